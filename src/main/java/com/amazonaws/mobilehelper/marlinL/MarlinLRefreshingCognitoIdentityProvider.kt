package com.amazonaws.mobilehelper.marlinL

import android.util.Log

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions

/**
 * Cognito developer identity provider that refreshes the MarlinL token before refreshing the Cognito identity.
 */
class MarlinLRefreshingCognitoIdentityProvider(
        private val provider: MarlinLAuthSignInProvider,
        accountId: String?,
        identityPoolId: String,
        region: Regions
):AWSAbstractCognitoDeveloperIdentityProvider(accountId, identityPoolId, region) {

    init {
        // Sets the region on cib to the one passed to the constructor.
        cib.setRegion(Region.getRegion(region))
    }
    /**
     * @return the provider name to use with the Amazon Cognito developer
     * authentication APIs.
     */
    override fun getProviderName(): String? = provider.identityProvider?.providerName

    override fun getIdentityId(): String? = provider.identityProvider?.identityId

    override fun  getToken(): String? = provider.identityProvider?.token 

    override fun refresh(): String? {
        Log.d(this.javaClass.simpleName, "Refreshing token...")
        // The MarlinL token is refreshed and stored in logins before super.refresh(), so the
        // Cognito refresh uses it; without an identity provider, logins are left unchanged.
        if (provider?.identityProvider != null) {
            val token = provider.refreshToken()

            // Replaces any earlier token under the same key.
            logins.put(provider.getCognitoLoginKey(), token)
        }
        return super.refresh()
    }
}
