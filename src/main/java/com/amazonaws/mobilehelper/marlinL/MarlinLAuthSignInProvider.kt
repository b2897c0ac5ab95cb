package com.amazonaws.mobilehelper.marlinL

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText

import com.amazonaws.mobilehelper.R
import com.amazonaws.mobilehelper.auth.IdentityProviderType
import com.amazonaws.mobilehelper.auth.signin.SignInProvider
import com.amazonaws.mobilehelper.auth.signin.SignInProviderResultHandler
import com.amazonaws.mobilehelper.auth.user.IdentityProfile
import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration

/**
 * Keeps track of user's identity and sign-in state.
 */
class MarlinLAuthSignInProvider : SignInProvider {

    /**
     * Set only by initialize; while it is null, currentUser() skips the cached values.
     */
    var context: Context? = null
    var activity: Activity? = null
    var resultsHandler: SignInProviderResultHandler? = null

    var identityProvider: MarlinLAuthIdentityProvider? = null

    /**
     * Completes an interactive sign-in: stores the session on the identity provider, then reports
     * this provider to resultsHandler.
     */
    private val authenticationHandler = object : com.amazonaws.mobilehelper.marlinL.MarlinLAuthHandler {
        override fun onSuccess(session: MarlinLUserSession) {
            this@MarlinLAuthSignInProvider.marlinLUserSession = session

            resultsHandler?.onSuccess(this@MarlinLAuthSignInProvider)
        }

        // The task continues only when club ID, username and password are all non-null; otherwise
        // the continuation is left as is and resultsHandler is not called from here.
        override fun getAuthenticationDetails(continuation: MarlinLAuthContinuation) {
            val clubID = swimClubID
            if(clubID != null) {
                val username = username
                if(username != null) {
                    val password = password
                    if(password != null) {
                        continuation.setAuthenticationDetails(MarlinLAuthDetails(clubID, username, password))

                        continuation.continueTask()
                    }
                }
            }
        }

        override fun onFailure(e: Exception) {
            resultsHandler?.onError(this@MarlinLAuthSignInProvider, e)
        }
    }

    /**
     * Reset before each refresh, so it holds only the session that refresh produced.
     */
    private val refreshHandler = object : com.amazonaws.mobilehelper.marlinL.MarlinLAuthHandler {
        var marlinLUserSession: MarlinLUserSession? = null

        override fun onSuccess(session: MarlinLUserSession) {
            marlinLUserSession = session
        }

        // No details are set and the task is not continued.
        override fun getAuthenticationDetails(continuation: MarlinLAuthContinuation) {
            // A silent refresh has no authentication details to supply, so the task is not continued.
            Log.d(this@MarlinLAuthSignInProvider.javaClass.simpleName, "Can't refresh the session silently, due to authentication details needed." + username)
        }

        override fun onFailure(e: Exception) {
            Log.e(this@MarlinLAuthSignInProvider.javaClass.simpleName, "Can't refresh session.", e)
        }
    }

    // Access to the username and password created for the MarlinL Authentication Control Flow Sequence.
    var swimClubID: String?
        get() = identityProvider?.swimClubID
        set(swimClubID) {
            // These setters and getters delegate to identityProvider, so before initialize gets a
            // configuration reads return null and writes are dropped.
            identityProvider?.swimClubID = swimClubID
        }

    var username: String?
        get() = identityProvider?.username
        set(username) {
            identityProvider?.username = username
        }

    var password: String?
        get() = identityProvider?.password
        set(password) {
            identityProvider?.password = password
        }

    val identityId: String?
        get() = identityProvider?.identityId

    // Access to the MarlinLUser and the UserSession associated to this account.
    var marlinLUserSession: MarlinLUserSession?
        get() = identityProvider?.marlinLUserSession
        set(marlinLUserSession) {
            identityProvider?.marlinLUserSession = marlinLUserSession
        }

    /**
     * The locals shadow the properties, so this. is needed to reach the properties.
     */
    fun currentUser(): MarlinLUser {
        var swimClubID: String? = null
        var username: String? = null

        context?.getSharedPreferences("MarlinLAuthProviderCache", Context.MODE_PRIVATE)?.let {
            swimClubID = it.getString("MarlinLAuthProvider.cachedSwimClubID", null)
            username = it.getString("MarlinLAuthProvider.cachedUsername", null)

            // Cached values replace the in-memory ones only when both are present; otherwise the
            // current properties are used.
            if (swimClubID != null && username != null) {
                this.swimClubID = swimClubID
                this.username = username
            }
        }
        // Built from the properties, not the locals, so it also covers the case with no cache.
        return MarlinLUser(this, this.swimClubID, this.username)
    }

    /** Initializes the identity provider using the AWS Mobile Helper configuration.  */
    override fun initialize(context: Context?, configuration: AWSMobileHelperConfiguration?) {
        this.context = context
        configuration?.let {
            // Without a configuration, identityProvider stays null and every delegated property
            // stays null.
            identityProvider = MarlinLAuthIdentityProvider(null, it.cognitoIdentityPoolId, it.cognitoRegion, context)
        }
    }

    /** Returns the identity provider type to be persisted.  */
    override fun getProviderType() = IdentityProviderType.MARLIN_L

    /** Returns the name of this identity provider to be displayed to the user.  */
    override fun getDisplayName() = "MarlinL"

    /**
     * Determines whether the user is signed in, refreshing the session if the current one
     * is missing or no longer valid.
     *
     * @return true if the user is signed in
     */
    override fun refreshUserSignInState(): Boolean {

        // Check if we have a valid session.
        if (marlinLUserSession?.isValid() == true) {
            return true
        } else {
            //  If not, try to get a new session for the current user.
            val currentUser = currentUser()
            refreshHandler.marlinLUserSession = null
            currentUser?.getSession(refreshHandler!!)

            // This check only sees a new session if getSession calls onSuccess before returning.
            if(refreshHandler?.marlinLUserSession != null) {
                marlinLUserSession = refreshHandler?.marlinLUserSession
                return true
            }
            else {
                // Cleared so a later call does not treat an earlier session as current.
                marlinLUserSession = null
                return false
            }
        }
    }

    /**
     * Returns the provider-generated token for the current user, refreshing the session
     * first if it is no longer valid.
     *
     * @return the provider-generated token for the current user
     */
    override fun refreshToken(): String {
        // A refresh happens only when a session exists but is no longer valid; with no session the
        // current token is returned as is.
        if (marlinLUserSession != null) {
            if (!marlinLUserSession?.isValid()!!) {
                val currentUser = currentUser()
                refreshHandler.marlinLUserSession = null
                currentUser.getSession(refreshHandler)

                if(refreshHandler.marlinLUserSession != null) {
                    marlinLUserSession = refreshHandler.marlinLUserSession
                }
                else {
                    Log.e(this@MarlinLAuthSignInProvider.javaClass.simpleName, "Could not refresh the MarlinL User Token.")
                }
            }
        }

        // Empty string when there is no identity provider or no token.
        return getToken()
    }

    /**
     * Signs the user out of the underlying provider.
     */
    override fun signOut() {
        // The user is built before the fields are cleared, because without cached values
        // currentUser() takes its club ID and username from them.
        val currentUser = currentUser()
        currentUser?.signOut()

        marlinLUserSession = null
        username = null
        swimClubID = null
        password = null
    }

    /**
     * Returns the IdentityProfile subclass for use with this identity provider.
     *
     * @return the IdentityProfile subclass for use with this identity provider.
     */
    override fun getIdentityProfileClass(): Class<out IdentityProfile> {
        return MarlinLIdentityProfile::class.java
    }

    /**
     * Initializes the sign-in button provided by this identity provider.
     *
     * @param signInActivity  the activity containing the sign-in button view.
     * @param buttonView the sign-in button view.
     * @param resultsHandler the handler when sign in completes.
     */
    override fun initializeSignInButton(signInActivity: Activity?, buttonView: View?, resultsHandler: SignInProviderResultHandler?): View.OnClickListener {
        this.activity = signInActivity
        this.resultsHandler = resultsHandler

        val onClickListener = View.OnClickListener {

            // A missing view yields null, and toString() turns it into the string "null", so these
            // fields are never set to null here.
            swimClubID =   (activity?.findViewById<View>(R.id.signIn_editText_club) as? EditText)?.text.toString()

            username = (activity?.findViewById<View>(R.id.signIn_editText_username) as? EditText)?.text.toString()

            password = (activity?.findViewById<View>(R.id.signIn_editText_password) as? EditText)?.text.toString()

            val user = MarlinLUser(this, swimClubID, username)

            // The result arrives through authenticationHandler, which calls resultsHandler.
            user.getSessionInBackground(authenticationHandler)
        }

        buttonView?.setOnClickListener(onClickListener)

        return onClickListener
    }

    /**
     * @param requestCode the integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  the integer result code returned by the child activity
     *                    through its setResult().
     * @param data        an Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // not needed for the MarlinL provider
    }

    /**
     * Key under which the token is put into the Cognito logins map on refresh.
     */
    override fun getCognitoLoginKey() = "cognito-identity.amazonaws.com"

    /**
     * This provider claims no request code.
     */
    override fun isRequestCodeOurs(requestCode: Int): Boolean {
        return false
    }

    override fun getToken(): String {
        return identityProvider?.token ?: ""
    }
}
