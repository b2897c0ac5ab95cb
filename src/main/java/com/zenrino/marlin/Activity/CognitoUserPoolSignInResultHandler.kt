/*
 * Reacts to each outcome of the sign-in screens on behalf of a SplashActivity: success, sign-up
 * requests and results, forgot-password failures, confirmations and provider errors. User rows in
 * MarlinUserTable are keyed by email (userID). They are loaded, changed and saved back inside
 * coroutines on the IO dispatcher, and UI work hops back to the main thread. Error handling
 * matches substrings of the exception text, and the first match picks which dialog appears.
 * Several handlers cast callingActivity to SignInActivity, so they must only be called from that
 * screen.
 */
package com.zenrino.marlin.Activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression
import com.amazonaws.mobilehelper.auth.DefaultSignInResultHandler
import com.amazonaws.mobilehelper.auth.IdentityProvider
import com.amazonaws.mobilehelper.auth.signin.CognitoUserPoolsSignInProvider
import com.amazonaws.mobilehelper.auth.signin.SignInActivity
import com.amazonaws.mobilehelper.auth.signin.SignInManager
import com.amazonaws.mobilehelper.util.ViewHelper
import com.zenrino.marlin.R
import com.zenrino.platysensaws.AWSHTTPOperation
import com.zenrino.platysensaws.mobile.AWSMobileClient
import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener
import com.zenrino.platysensaws.nosql.MarlinUserTable
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The delegated scope uses a SupervisorJob, so a failed table operation does not cancel sibling
 * coroutines. The exception handler logs any uncaught failure and shows it as a long toast on the
 * splash screen.
 */
class CognitoUserPoolSignInResultHandler(private val splashActivity: SplashActivity):DefaultSignInResultHandler(),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(CognitoUserPoolSignInResultHandler::class.java.simpleName, "Table operation failed", e)
        /**
         * The handler runs on an IO worker thread, and a Toast must be shown from the UI thread.
         */
        splashActivity.runOnUiThread {
            Toast.makeText(splashActivity, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show()
        }
    })
{

    // A null provider makes this a no-op. Otherwise it toasts success, calls preGoMain and only
    // then sets isLoginSuccess.
    override fun onSuccess(callingActivity: Activity, provider: IdentityProvider?) {
        if (provider != null) {
            Log.d(this::class.java.simpleName, String.format("User sign-in with %s provider succeeded", provider.getDisplayName()));
            Toast.makeText(callingActivity,
                splashActivity.getString(R.string.sign_in_succeeded_message_format, provider.getDisplayName()),
                Toast.LENGTH_LONG).show()
            splashActivity.preGoMain(callingActivity)
            splashActivity.isLoginSuccess = true
        }
    }

    override fun onSignUpRequest(
        callingActivity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        signInManager: SignInManager?
    ) {
        // All arguments are forwarded unchanged to SplashActivity.SignUpCheckDb, which does the
        // actual handling.
        SplashActivity.SignUpCheckDb(splashActivity, callingActivity, requestCode, resultCode, data, signInManager).execute()
    }

    override fun onSignUpResult(
        callingActivity: Activity,
        email: String?,
        username: String?,
        nickname: String?,
        old_email: String?,
        yob: Int?,
        gdprValid: Boolean?
    ) {
        launch {
            // A null old_email, or one that differs from email, takes the else branch and writes a
            // brand-new row. Only a matching pair updates the existing row keyed by that email.
            if (old_email != null && old_email == email){
                val mobileClient = AWSMobileClient.defaultMobileClient()
                val dynamoDBMapper = mobileClient.dynamoDBMapper
                val userSourceList : MarlinUserTable
                        = dynamoDBMapper.load(MarlinUserTable::class.java, old_email)
                userSourceList.cognitoID = username
                // The row is flagged as not yet confirmed. onConfirmationSuccess clears this flag
                // again.
                userSourceList.cognitoNotConfirmed = true
                dynamoDBMapper.save(userSourceList)
            } else {
                val mobileClient = AWSMobileClient.defaultMobileClient()
                val dynamoDBMapper = mobileClient.dynamoDBMapper
                dynamoDBMapper.save(MarlinUserTable().apply {
                    userID = email
                    userName = nickname
                    cognitoID = username
                    // The creation time is stored in whole seconds, for example 1_700_000_000_123
                    // ms / 1000 = 1_700_000_000.
                    userCreationTime = System.currentTimeMillis() / 1000
                    this.gdprValid = gdprValid
                    // A null year of birth stores null. A year such as 1990 is stored as the
                    // string "1990".
                    userDOB = yob?.toString()
                })
            }
        }
    }

    override fun onForgotPasswordFail(callingActivity: Activity?, e: Exception?, username: String?) {
        val eMsg = e.toString()
        // A null e turns into the string "null" here, so it falls through to the final branch.
        if (eMsg.contains("UserNotFoundException")){
            username?.let {
                // Only usernames containing "@" are looked up, because the table key is an email.
                // A null username shows nothing at all.
                if(username.contains("@")){
                    // This cast runs on the calling thread before launch. It throws if the caller
                    // is not a SignInActivity.
                    val signInActivity = callingActivity as SignInActivity
                    launch {
                        val mobileClient = AWSMobileClient.defaultMobileClient()
                        val dynamoDBMapper = mobileClient.dynamoDBMapper
                        // The query is a hash-key query on userID, so it matches at most the rows
                        // stored under this exact email.
                        val queryExpression = DynamoDBQueryExpression<MarlinUserTable>().withHashKeyValues(MarlinUserTable().apply{
                            userID = username
                        })
                        val userSourceList : List<MarlinUserTable>
                                = dynamoDBMapper.query(MarlinUserTable::class.java, queryExpression)
                        // Dialogs and progress changes need the main thread. This child coroutine
                        // still belongs to the supervised scope and its exception handler.
                        launch(Dispatchers.Main){
                            signInActivity.showProgress(false)
                            if (userSourceList.isEmpty())ViewHelper.showDialog(
                                signInActivity,// parent activity
                                signInActivity.getString(R.string.title_activity_forgot_password),
                                signInActivity.getString(R.string.forgot_password_no_user_message)
                            )else{
                                // Only the first matching row is considered.
                                val googleUserSearch = userSourceList[0]
                                val cognitoID = googleUserSearch.cognitoID
                                // A row without a cognitoID cannot be reset through Cognito, so an
                                // old-account message is shown instead.
                                if (cognitoID == null){
                                    ViewHelper.showDialog(
                                        signInActivity,// parent activity
                                        signInActivity.getString(R.string.title_activity_forgot_password),
                                        signInActivity.getString(R.string.forgot_password_old_acc_message)
                                    )
                                }else{
                                    // The row is linked to a Cognito user, so the reset is retried
                                    // under that user's Cognito ID instead of the email.
                                    signInActivity.retryForgetPasswordWithCognitoID(cognitoID)
                                }
                            }
                        }
                    }

                }else{
                    // A username without "@" is not looked up and gets the no-user dialog straight
                    // away.
                    ViewHelper.showDialog(callingActivity,
                        callingActivity?.getString(R.string.title_activity_forgot_password),
                        callingActivity?.getString(R.string.forgot_password_no_user_message)
                    )
                }
            }
        }else if (e.toString().contains("InvalidParameterException")){
            // This failure is treated as an unconfirmed email. Choosing YES resends the
            // confirmation code, provided username is non-null, and choosing NO only closes the
            // dialog.
            ViewHelper.showDialog(callingActivity,
                callingActivity?.getString(R.string.title_activity_forgot_password),
                callingActivity?.getString(R.string.email_not_confirmed_short),
                callingActivity?.getString(R.string.YES),
                DialogInterface.OnClickListener { dialog, which ->
                    username?.let {
                        splashActivity.tryResendConfirmationCode(callingActivity, username)
                    }
                },
                callingActivity?.getString(R.string.NO),
                DialogInterface.OnClickListener { dialog, which ->

                }
            )
        }else if (e.toString().contains("LimitExceededException")){
            // Too many reset attempts produce a fixed attempt-limit message.
            ViewHelper.showDialog(callingActivity,
                callingActivity?.getString(R.string.title_activity_forgot_password),
                callingActivity?.getString(R.string.attempt_limit_exceed)
            )
        }else {
            // Any other failure shows the exception's own localized message.
            ViewHelper.showDialog(callingActivity,
                callingActivity?.getString(R.string.title_activity_forgot_password),
                e?.localizedMessage)
        }
    }

    override fun onConfirmationSuccess(
        callingActivity: Activity,
        username: String?,
        old_email: String?,
        email: String?
    ) {
        // Nothing happens when old_email is null.
        old_email?.let {
            // The row under the old email has its password and not-confirmed flag cleared.
            launch {
                val mobileClient = AWSMobileClient.defaultMobileClient()
                val dynamoDBMapper = mobileClient.dynamoDBMapper
                val userSourceList = dynamoDBMapper.load(MarlinUserTable::class.java, old_email)
                userSourceList.userPassword = null
                userSourceList.cognitoNotConfirmed = null
                dynamoDBMapper.save(userSourceList)
            }
            // The table save above runs concurrently with this request, and nothing orders the
            // two. A null email is sent as the text "null" because of email.toString().
            if (old_email!=email){
                val signInActivity = callingActivity as SignInActivity
                signInActivity.showProgress(true)
                AWSHTTPOperation(object : AWSHTTPOperationListener {
                    override fun AWSHTTPOperationListenerDone(res: String) {
                        // An empty response body is logged as "no response".
                        Log.d(this@CognitoUserPoolSignInResultHandler::class.java.simpleName, if (res.count()==0) "no response" else res)
                        signInActivity.showProgress(false)
                    }

                }).post_secure(
                    splashActivity.getString(R.string.change_email_url),
                    "olID="+URLEncoder.encode(old_email, "UTF-8")+"&newID="+URLEncoder.encode(email.toString(), "UTF-8"))
            }
        }
    }

    override fun onIntermediateProviderError(callingActivity: Activity, provider: IdentityProvider?, ex: Exception?)
    {
        // Errors from any other provider are ignored without feedback.
        if (provider !is CognitoUserPoolsSignInProvider) return
        // The entered credentials are copied onto the splash activity before the error is
        // classified.
        splashActivity.username = provider.username
        splashActivity.password = provider.password

        // A null ex becomes "null" and reaches the final generic dialog.
        val exs = ex.toString()

        val signInActivity = callingActivity as SignInActivity
        // Progress is hidden first. Only the UserNotFoundException path with both fields filled
        // shows it again.
        signInActivity.showProgress(false)

        // The checks run in order and the first substring found wins. A text containing both
        // "LimitExceededException" and "NotAuthorizedException" shows the limit message.
        if(exs.contains("LimitExceededException")) {
            ViewHelper.showDialog(callingActivity,
                callingActivity.getString(R.string.title_activity_sign_in),
                callingActivity.getString(R.string.login_failed) + " "+ callingActivity.getString(R.string.attempt_limit_exceed)
            )
        }
        else if(exs.contains("UsernameExistsException")) {
            ViewHelper.showDialog(callingActivity,
                callingActivity.getString(R.string.title_activity_sign_up),
                callingActivity.getString(R.string.sign_up_failed) + " "+ splashActivity.getString(R.string.User_already_exist)
            )
        }
        else if(exs.contains("InvalidParameterException")) {
            // This specific Cognito message gets its own dialog. Every other invalid-parameter
            // error is reported as an invalid username.
            if(exs.contains("Username cannot be of email format")) {
                ViewHelper.showDialog(callingActivity,
                    callingActivity.getString(R.string.title_activity_sign_up),
                    callingActivity.getString(R.string.sign_up_failed) + " "+ splashActivity.getString(R.string.username_cannot_be_email_format)
                )
            }
            else {
                ViewHelper.showDialog(callingActivity,
                    callingActivity.getString(R.string.title_activity_sign_up),
                    callingActivity.getString(R.string.sign_up_failed) + " "+ splashActivity.getString(R.string.username_invalid)
                )
            }
        }
        else if(exs.contains("UserNotFoundException")) {
            // With both fields filled, the sign-in falls back to SplashActivity.CheckDb. If both
            // are empty, the username check comes first, so only Username_required is shown.
            if(provider.username.length>0 && provider.password.length>0) {
                signInActivity.showProgress(true)
                SplashActivity.CheckDb(splashActivity, callingActivity).execute()
            }
            else if(provider.username.length == 0) {
                ViewHelper.showDialog(callingActivity,
                    callingActivity.getString(R.string.title_activity_sign_in),
                    callingActivity.getString(R.string.login_failed) + " "+ splashActivity.getString(R.string.Username_required)
                )
            }
            else if(provider.password.length == 0) {
                ViewHelper.showDialog(callingActivity,
                    callingActivity.getString(R.string.title_activity_sign_in),
                    callingActivity.getString(R.string.login_failed) + " "+ splashActivity.getString(R.string.Password_required)
                )
            }
        }
        else if(exs.contains("Unable to resolve host")) {
            // A DNS failure is reported as having no internet connection.
            ViewHelper.showDialog(callingActivity,
                callingActivity.getString(R.string.title_activity_sign_in),
                callingActivity.getString(R.string.login_failed) + " " + splashActivity.getString(R.string.message_not_connect_to_internet)
            )
        }
        else if(exs.contains("NotAuthorizedException")) {
            ViewHelper.showDialog(callingActivity,
                callingActivity.getString(R.string.title_activity_sign_in),
                callingActivity.getString(R.string.login_failed) + " "+ splashActivity.getString(R.string.incorrect_username_pw)
            )
        }
        else {
            // Any unmatched error shows the exception's localized message, which is null when ex
            // is null.
            ViewHelper.showDialog(callingActivity,
                callingActivity.getString(R.string.title_activity_sign_in),
                ex?.localizedMessage)
        }
    }

    // This always returns false and does nothing else on cancel.
    override fun onCancel(callingActivity: Activity): Boolean {
        return false
    }
}
