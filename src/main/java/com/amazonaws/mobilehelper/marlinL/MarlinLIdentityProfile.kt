package com.amazonaws.mobilehelper.marlinL

import com.amazonaws.mobilehelper.auth.IdentityProvider
import com.amazonaws.mobilehelper.auth.user.AbstractIdentityProfile
import com.amazonaws.mobilehelper.auth.user.IdentityProfile

/**
 * Wraps identity attributes that are accessible to the app.
 */
class MarlinLIdentityProfile : AbstractIdentityProfile() {

    var username: String? = null

    var swimClubID: String? = null

    /**
     * Loads profile information from the given identity provider.
     *
     * @param provider the provider from which to load user profile attributes.
     * @return this identity profile object with attributes set
     */
    override fun loadProfileInfo(provider: IdentityProvider?): IdentityProfile {
        // Other provider types leave both fields unchanged.
        if (provider is MarlinLAuthSignInProvider) {
            swimClubID = provider.swimClubID
            username = provider.username
        }
        // Returns this so the call can be chained.
        return this
    }
}
