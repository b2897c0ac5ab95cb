package com.amazonaws.mobilehelper.marlinL

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.amazonaws.mobilehelper.R
import com.amazonaws.mobilehelper.SelectSignInActivity
import com.amazonaws.mobilehelper.auth.IdentityProvider
import com.amazonaws.mobilehelper.auth.IdentityProviderType
import com.amazonaws.mobilehelper.auth.signin.SignInManager
import com.amazonaws.mobilehelper.auth.signin.SignInProviderResultHandler
import com.amazonaws.mobilehelper.util.ViewHelper

/**
 * Sign-in screen for the MARLIN_L provider. Opening it signs out any existing session, and a click
 * goes to the provider only after all three fields are filled in.
 */
class MarlinLSignInActivity : AppCompatActivity() {
    var signInManager: SignInManager? = null
    companion object {
        val TAG = MarlinLSignInActivity::class.java.simpleName
    }

    var editTextSwimClubID: EditText? = null
    var editTextUsername: EditText? = null
    var editTextPassword: EditText? = null
    var btnSignIn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_marlin_lsign_in)
        // The status bar color setter only exists from API 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBar)
        }

        // Initialize member variables.
        editTextSwimClubID = findViewById(R.id.signIn_editText_club)
        editTextUsername = findViewById(R.id.signIn_editText_username)
        editTextPassword = findViewById(R.id.signIn_editText_password)
        btnSignIn = findViewById(R.id.signIn_button_login)

        // Reference the SignInManager singleton.
        signInManager = SignInManager.getInstance()

        // Sign out of any existing sessions when the sign in activity is presented.
        signInManager?.identityManager?.signOut()

        // Register this activity to handle the results of the sign in process. This includes handling results when the
        // process completes and also for when the user presses cancel on the sign in screen.
        signInManager?.setProviderResultsHandler(this, SignInProviderResultHandlerImpl())

        // Manage specific features on the sign in button, based on the IdentityProvider.
        val onSignInClickListener = signInManager?.initializeSignInButton(IdentityProviderType.MARLIN_L, btnSignIn)

        btnSignIn?.setOnClickListener(
            object : View.OnClickListener {
                // The order matters: validate first, then hand the click to the provider, then
                // hide the keyboard, then show the spinner if the provider took the click.
                override fun onClick(view: View) {
                    // Verify that the sign in fields are valid.
                    if (editTextSwimClubID?.text.toString().isEmpty() || editTextUsername?.text.toString().isEmpty() ||
                        editTextPassword?.text.toString().isEmpty()
                    ) {
                        ViewHelper.showDialog(
                            this@MarlinLSignInActivity,
                            getString(R.string.sign_in_failure_dialog_title),
                            getString(R.string.all_fields_required)
                        )
                        // Returning here keeps the provider listener from running and leaves the
                        // form visible while the dialog is shown.
                        return
                    }

                    // Note: The Sign In button only provides default styling for integration. The
                    // handling of what happens when the button is clicked is up to the developer.
                    if (onSignInClickListener != null) {
                        // initializeSignInButton may return null. In that case the click still
                        // hides the keyboard but keeps the form visible.
                        onSignInClickListener.onClick(view)
                    }

                    // Dismiss the keyboard before the authorization process.
                    val focusedView: View? = currentFocus
                    // The keyboard is hidden through the focused view's window token. When no view
                    // has focus there is nothing to dismiss.
                    if (focusedView != null) {
                        val input: InputMethodManager? = applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        input?.hideSoftInputFromWindow(focusedView.windowToken, 0)
                    }

                    showProgress(onSignInClickListener != null)
                }
            }
        )

        val txtOtherAccounts = findViewById<View>(R.id.txt_other_accounts)
        txtOtherAccounts.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Go back to the selection of sign-in providers.
                    val intent = Intent(this@MarlinLSignInActivity, SelectSignInActivity::class.java)
                    startActivity(intent)
                    // Finishing removes this screen from the back stack, so Back does not return
                    // to it from the provider selection screen.
                    finish()
                }
            }
        )


    }

    /**
     * Shows spinner.
     * @param show true to show the spinner and hide the form, false to hide the spinner and show the form
     */
    fun showProgress(show: Boolean) {
        // Exactly one of the spinner and the form is visible at a time. GONE also drops the hidden
        // view from the layout.
        val spinner = findViewById<ProgressBar>(R.id.signIn_progress)
        spinner.visibility = if (show) View.VISIBLE else View.GONE

        val form = findViewById<LinearLayout>(R.id.signIn_form)
        form.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Forwards provider callbacks to the manager's result handler, always passing this activity as
     * the context.
     */
    inner class SignInProviderResultHandlerImpl : SignInProviderResultHandler {

        override fun onSuccess(provider: IdentityProvider?) {
            Log.d(TAG, "MarlinL Sign in success")

            SignInManager.dispose()
            val manager = signInManager?.identityManager
            val destinationClassRef = signInManager?.resultHandler
            // The destination handler runs only after the user identity profile has finished
            // loading.
            manager?.loadUserIdentityProfile(provider,
                Runnable {
                    destinationClassRef?.onSuccess(this@MarlinLSignInActivity, provider)
                })
        }

        override fun onCancel(provider: IdentityProvider?) {
            Log.d(TAG, "MarlinL Sign in cancel")
            runOnUiThread { showProgress(false) }
            val destinationClassRef = signInManager?.resultHandler
            // A cancel or error is passed on as an intermediate-provider event, so the result
            // handler decides what happens next.
            destinationClassRef?.onIntermediateProviderCancel(this@MarlinLSignInActivity, provider)

        }

        override fun onError(provider: IdentityProvider?, ex: Exception?) {
            Log.d(TAG, "MarlinL Sign in error\n" + ex?.message)
            val destinationClassRef = signInManager?.resultHandler
            destinationClassRef?.onIntermediateProviderError(this@MarlinLSignInActivity, provider, ex)
        }
    }
}
