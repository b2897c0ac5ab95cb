/*
 * Handles sign-in outcomes for the MarlinL provider and ignores calls about any other provider. On
 * success it shows a toast, calls splashActivity.preGoMainL, then marks the login as successful.
 * On an intermediate error it copies the attempted username and password onto splashActivity and
 * hides the progress view of the calling MarlinLSignInActivity. It then shows a dialog with a
 * failure reason. The sign-up, forgot-password and confirmation callbacks do nothing, and cancel
 * returns false.
 */
package com.zenrino.marlin.Activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler
import com.amazonaws.mobilehelper.auth.IdentityProvider
import com.amazonaws.mobilehelper.auth.signin.SignInManager
import com.amazonaws.mobilehelper.marlinL.MarlinLAuthProviderException
import com.amazonaws.mobilehelper.marlinL.MarlinLAuthSignInProvider
import com.amazonaws.mobilehelper.marlinL.MarlinLSignInActivity
import com.amazonaws.mobilehelper.util.ViewHelper
import com.zenrino.marlin.R

/*
    This class handles the provider-specified sign-in UX upon success/failure/cancellation
    of the sign-in flow.
*/
class MarlinLSignInResultHandler(
        private val splashActivity: SplashActivity
) : DefaultSignInResultHandler() {

    override fun onSuccess(callingActivity: Activity?, provider: IdentityProvider?) {
        // Only a MarlinLAuthSignInProvider is acted on. Any other provider, or null, produces no
        // toast and no state change.
        if (provider as? MarlinLAuthSignInProvider != null) {
            val marlinl = provider as? MarlinLAuthSignInProvider

            Log.d(javaClass.simpleName, "User sign-in with ${provider.displayName} provider succeeded")
            Toast.makeText(
                    callingActivity,
                    splashActivity.getString(R.string.sign_in_succeeded_message_format, marlinl!!.displayName),
                    Toast.LENGTH_LONG)
                    .show()

            // isLoginSuccess becomes true only after preGoMainL has returned.
            splashActivity.preGoMainL(callingActivity, marlinl)
            splashActivity.isLoginSuccess = true
        }
    }

    override fun onIntermediateProviderError(
            callingActivity: Activity?,
            provider: IdentityProvider?,
            ex: Exception?
    ) {
        // Returns early for non-MarlinL providers. Past this point marlinl is smart-cast and
        // non-null.
        val marlinl = if (provider !is MarlinLAuthSignInProvider) {
            // Ignore
            return
        } else {
            provider
        }

        // The credentials of the failed attempt are copied onto splashActivity before the dialog
        // is shown.
        splashActivity.username = marlinl.username
        splashActivity.password = marlinl.password
        (callingActivity as MarlinLSignInActivity).showProgress(false)

        // Chooses the reason by checking whether the exception's string form contains the string
        // form of a known MarlinL exception. A password mismatch gives error_incorrect_password,
        // and an unknown user gives user_not_found. With no match it falls back to ex.message. If
        // that is null, for example when ex itself is null, unknown_error is used.
        val errorReason = when {
            ex.toString().contains(MarlinLAuthProviderException.PasswordNotMatch().toString()) ->
                R.string.error_incorrect_password
            ex.toString().contains(MarlinLAuthProviderException.UserNotFound().toString()) ->
                R.string.user_not_found
            else -> null
        }?.let { splashActivity.getString(it) }
        ?: ex?.message
        ?: splashActivity.getString(R.string.unknown_error)

        // The message is the login_failed text, a space, then the chosen reason.
        ViewHelper.showDialog(
                callingActivity,
                callingActivity.getString(R.string.title_activity_sign_in),
                "${callingActivity.getString(R.string.login_failed)} $errorReason")
    }

    /**
     * Always reports the cancel as not handled.
     */
    override fun onCancel(callingActivity: Activity?): Boolean {
        return false
    }

    /**
     * Sign-up results are not handled for this provider.
     */
    override fun onSignUpResult(
            callingActivity: Activity?,
            email: String?,
            username: String?,
            nickname: String?,
            old_email: String?,
            yob: Int?,
            gdprValid: Boolean?
    ) {
    }

    override fun onSignUpRequest(
            callingActivity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
            signInManager: SignInManager?
    ) {
    }

    override fun onForgotPasswordFail(callingActivity: Activity?, e: Exception?, username: String?) {}
    override fun onConfirmationSuccess(callingActivity: Activity?, username: String?, old_email: String?, email: String?) {}
}
