/*
 * Routes every sign-in callback to one of two delegate handlers. A MarlinLAuthSignInProvider goes
 * to the MarlinL handler, and any other provider, or none, goes to the Cognito user pool handler.
 * Callbacks that carry a provider are routed by that argument. The others look up the identity
 * manager's current provider at the moment of the call. Both delegates are built once, with the
 * same splashActivity, so any state they write on it is shared.
 */
package com.zenrino.marlin.Activity

import android.app.Activity
import android.content.Intent

import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler
import com.amazonaws.mobilehelper.auth.IdentityManager
import com.amazonaws.mobilehelper.auth.IdentityProvider
import com.amazonaws.mobilehelper.auth.signin.SignInManager
import com.amazonaws.mobilehelper.marlinL.MarlinLAuthSignInProvider

class BridgeSignInResultHandler(
        splashActivity: SplashActivity,
        private val identityManager: IdentityManager
) : DefaultSignInResultHandler() {

    /**
     * Created eagerly with the handler and reused for every MarlinL callback.
     */
    private val marlinLSignInResultHandler: MarlinLSignInResultHandler =
            MarlinLSignInResultHandler(splashActivity)

    private val cognitoUserPoolSignInResultHandler: CognitoUserPoolSignInResultHandler =
            CognitoUserPoolSignInResultHandler(splashActivity)

    /**
     * Reads currentIdentityProvider on each call, so routing follows whichever provider is current
     * at that moment, not the one at construction.
     */
    private fun getHandler(): DefaultSignInResultHandler {
        return handlerFor(identityManager.currentIdentityProvider)
    }

    /**
     * Anything that is not a MarlinLAuthSignInProvider falls to the Cognito handler. For example,
     * a null provider gets cognitoUserPoolSignInResultHandler.
     */
    private fun handlerFor(provider: IdentityProvider?): DefaultSignInResultHandler {
        return when (provider) {
            is MarlinLAuthSignInProvider -> marlinLSignInResultHandler
            else -> cognitoUserPoolSignInResultHandler
        }
    }

    /**
     * Routed by the provider passed in, not by the identity manager's current provider.
     */
    override fun onSuccess(callingActivity: Activity?, provider: IdentityProvider?) {
        handlerFor(provider).onSuccess(callingActivity, provider)
    }

    /**
     * There is no provider argument, so the current provider decides. The delegate's boolean is
     * returned unchanged.
     */
    override fun onCancel(callingActivity: Activity?): Boolean {
        return getHandler().onCancel(callingActivity)
    }

    override fun onSignUpRequest(
            callingActivity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
            signInManager: SignInManager?
    ) {
        getHandler().onSignUpRequest(callingActivity, requestCode, resultCode, data, signInManager)
    }

    override fun onSignUpResult(
            callingActivity: Activity?,
            email: String?,
            username: String?,
            nickname: String?,
            old_email: String?,
            yob: Int?,
            gdprValid: Boolean?
    ) {
        getHandler().onSignUpResult(callingActivity, email, username, nickname, old_email, yob, gdprValid)
    }

    override fun onForgotPasswordFail(callingActivity: Activity?, e: Exception?, username: String?) {
        getHandler().onForgotPasswordFail(callingActivity, e, username)
    }

    override fun onConfirmationSuccess(
            callingActivity: Activity?,
            username: String?,
            old_email: String?,
            email: String?
    ) {
        getHandler().onConfirmationSuccess(callingActivity, username, old_email, email)
    }

    override fun onIntermediateProviderCancel(callingActivity: Activity?, provider: IdentityProvider?) {
        // Like onSuccess, this uses the provider argument for routing.
        handlerFor(provider).onIntermediateProviderCancel(callingActivity, provider)
    }

    override fun onIntermediateProviderError(
            callingActivity: Activity?,
            provider: IdentityProvider?,
            ex: Exception?
    ) {
        handlerFor(provider).onIntermediateProviderError(callingActivity, provider, ex)
    }
}
