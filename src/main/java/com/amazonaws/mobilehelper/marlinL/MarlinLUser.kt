/*
 * Keeps one user's sign-in session for a swim club and user ID: it keeps the tokens in memory, in
 * SharedPreferences and on the server, and delivers results to callbacks. getSession and
 * getSessionInBackground both go through getCachedSession. That method tries the in-memory session
 * first, then the tokens saved on disk, then an HTTPS refresh against the API root; each success
 * is written back to memory and to disk. The in-memory session lives on the shared sign-in
 * provider, so every user object built on that provider sees and replaces the same session.
 * Coroutine work runs on the IO dispatcher, and its handler callbacks run on the main dispatcher.
 */
package com.amazonaws.mobilehelper.marlinL

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.os.Handler
import android.util.Log
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoInternalErrorException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every plain launch in this class runs on Dispatchers.IO, because the class delegates
 * CoroutineScope to a scope built on it; callbacks switch to Dispatchers.Main explicitly.
 */
class MarlinLUser(var signInProvider: MarlinLAuthSignInProvider, var swimClubID: String?, var userID: String?): CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * If the provider has no apiUriRoot, request URLs become "null/login" or
     * "null/changepassword". The URL constructor rejects these for lacking a protocol, so the
     * request fails with an exception before any connection is made.
     */
    private val apiUriRoot: String? = signInProvider.identityProvider?.apiUriRoot
    val context: Context? = signInProvider.context

    /**
     * The session is read from and written to the sign-in provider, not to a field of this object.
     */
    var session: MarlinLUserSession?
        get() = signInProvider.marlinLUserSession
        set(value) { signInProvider.marlinLUserSession = value }

    /**
     * Runs on the caller's thread, and a refresh here blocks for the network round trip. With no
     * context it returns without calling the callback, and if the session reads null afterward, no
     * callback runs either.
     */
    fun getSession(callback: MarlinLAuthHandler) {
        context ?: return
         val runnable = try {
             getCachedSession()
             session?.let { userSession ->
                 Runnable { callback.onSuccess(userSession) }
             }
         } catch (ex: CognitoNotAuthorizedException) {
             // A not-authorized result does not fail the call; it hands the callback a
             // continuation so that it can collect credentials and retry.
             Runnable {
                 val continuation = MarlinLAuthContinuation(this, context, userInitiated=true, handler = callback)
                 callback.getAuthenticationDetails(continuation)
             }
         } catch (ex: Exception) {
             Runnable { callback.onFailure(ex) }
         }

        runnable?.run()
    }

    fun getSessionInBackground(callback: MarlinLAuthHandler){
        context?:return
        Thread(Runnable {
            // The handler is bound to the main looper, so the outcome computed on this worker
            // thread is posted to the UI thread.
            val uiHandler = Handler(context.mainLooper)
            val runnable = try {
                getCachedSession()
                session?.let {userSession ->
                    Runnable { callback.onSuccess(userSession) }
                }
            } catch (ex: CognitoNotAuthorizedException){
                Runnable {
                    val continuation =
                        MarlinLAuthContinuation(this, context, userInitiated=true, handler = callback)
                    callback.getAuthenticationDetails(continuation)
                }
            } catch (ex: Exception){
                Runnable { callback.onFailure(ex) }
            }
            runnable?.let { uiHandler.post(it) }
        }).start()
    }

    /**
     * For example, an expired in-memory session with valid cached tokens is replaced from disk
     * with no network call. If nothing is cached, readCachedTokens gives an all-null session, its
     * refreshToken is null, and the method throws CognitoNotAuthorizedException.
     */
    @Throws(CognitoNotAuthorizedException::class, CognitoInternalErrorException::class)
    internal fun getCachedSession(): MarlinLUserSession? {
        var session = this.session
        if (session != null && session.isValidForThreshold()) {
            return session
        }
        val tokens: MarlinLUserSession = readCachedTokens()

        session = tokens
        if (tokens.isValidForThreshold()) {
            this.session = session
            return tokens
        }

        // Without a refresh token the session cannot be renewed, so the caller must sign the user
        // in again.
        if (tokens.refreshToken == null) {
            throw CognitoNotAuthorizedException("User is not authenticated")
        } else {
            try {
                session = refreshSession(tokens)
                this.session = session

                // refreshSession has already cached these tokens, so the same values are written a
                // second time here.
                cacheTokens(session)
                return session
            } catch (ex: NotAuthorizedException) {
                // clearCachedTokens empties the whole preferences file, which includes entries for
                // other users and clubs.
                clearCachedTokens()
                throw CognitoNotAuthorizedException("User is not authenticated", ex)
            } catch (ex: MarlinLAuthProviderException.NotAuthorized) {
                clearCachedTokens()
                throw CognitoNotAuthorizedException("User is not authenticated", ex)
            } catch (ex: Exception) {
                // Any other failure, including the refresh's other auth-provider exceptions, is
                // wrapped as an internal error.
                throw CognitoInternalErrorException("Failed to authenticate user", ex)
            }
        }
    }

    /**
     * Sends the IDs and the refresh token as a JSON POST to "<root>/login" and builds a new
     * session from IdentityId, Token and RefreshToken.
     */
    @Throws(Exception::class)
    private fun refreshSession(tokens: MarlinLUserSession): MarlinLUserSession {
        val urlString = "${apiUriRoot}/login"
        val url = URL(urlString)
        val loginUrlConnection = url.openConnection() as HttpsURLConnection
        loginUrlConnection.requestMethod = "POST"
        loginUrlConnection.doInput = true
        loginUrlConnection.doOutput = true

        try {
        // The request body stream is closed before responseCode is read; reading the code is what
        // waits for the server's reply.
        val os:OutputStream = BufferedOutputStream(loginUrlConnection.outputStream)
        try {
        val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
        val loginRequest = JsonObject()
        loginRequest.addProperty("swimClubID", swimClubID)
        loginRequest.addProperty("userID", userID)
        loginRequest.addProperty("refreshToken", tokens.refreshToken)
        writer.write(loginRequest.toString())
        writer.flush()
        } finally {
        os.close()
        }

        val responseCode = loginUrlConnection.responseCode
        // Any status other than 200, including server errors, is reported as NoInternet, which
        // getCachedSession wraps as an internal error.
        if (responseCode != 200) {
            throw MarlinLAuthProviderException.NoInternet()
        } else {
            val authSessionJson = loginUrlConnection.inputStream.getString()
            val authSessionElement = JsonParser().parse(authSessionJson)
            val authSessionJsonObject = authSessionElement.asJsonObject
            if (authSessionJsonObject.has("IdentityId") && authSessionJsonObject.has("Token") && authSessionJsonObject.has("RefreshToken")) {
                val identityId = authSessionJsonObject.get("IdentityId").asString
                val token = CognitoIdToken(authSessionJsonObject.get("Token").asString)
                val refreshToken = authSessionJsonObject.get("RefreshToken").asString
                val session = MarlinLUserSession(identityId, token, refreshToken)
                cacheTokens(session)
                return session
            } else if (authSessionJsonObject.has("Error")) {
                Log.e(this.javaClass.simpleName, authSessionJsonObject.get("Error").asString)
                // PasswordNotMatch and UserNotFound are not NotAuthorized, so getCachedSession
                // turns them into CognitoInternalErrorException and leaves the cache in place. Any
                // other error text clears the cache and becomes CognitoNotAuthorizedException.
                when (authSessionJsonObject.get("Error").asString) {
                    "PasswordNotMatch" -> throw MarlinLAuthProviderException.PasswordNotMatch()
                    "UserNotFound" -> throw MarlinLAuthProviderException.UserNotFound()
                    else -> throw MarlinLAuthProviderException.NotAuthorized()
                }
            } else {
                throw MarlinLAuthProviderException.NotAuthorized()
            }
        }
        } finally {
            // Runs whether the request succeeds or throws, so the connection is released on every
            // path.
            loginUrlConnection.disconnect()
        }
    }

    /**
     * Keys are built from the IDs. For example, club "A" and user "u1" give
     * "MarlinLAuthProvider.A.u1.idToken"; a null ID is written as "null". Failures are only
     * logged, and the empty session is returned.
     */
    private fun readCachedTokens():  MarlinLUserSession {
        var session = MarlinLUserSession(null, null, null)
        try {
            val sharedPrefs = context?.getSharedPreferences("MarlinLAuthProviderCache", MODE_PRIVATE)
            sharedPrefs?.let {
                val cachedIdTokenIdentifier = "MarlinLAuthProvider.${swimClubID}.${userID}.idToken"
                val cachedIdentityIdTokenIdentifier =
                    "MarlinLAuthProvider.${swimClubID}.${userID}.identityId"
                val cachedRefreshTokenIdentifier =
                    "MarlinLAuthProvider.${swimClubID}.${userID}.refreshToken"
                // Whether a cache entry exists is decided by the ID-token key alone; a missing
                // identity ID or refresh token comes back as null.
                if (it.contains(cachedIdTokenIdentifier)) {
                    val idToken = CognitoIdToken(it.getString(cachedIdTokenIdentifier, null))
                    val identityId = it.getString(cachedIdentityIdTokenIdentifier, null)
                    val refreshToken = it.getString(cachedRefreshTokenIdentifier, null)
                    // update our variables
                    session = MarlinLUserSession(identityId, idToken, refreshToken)
                }
            }
        } catch (ex: Exception) {
            Log.e(this.javaClass.simpleName,"Error while reading SharedPreferences"+ex.localizedMessage)
        }
        return session
    }

    private fun clearCachedTokens(){
        val sharedPrefs = context?.getSharedPreferences("MarlinLAuthProviderCache", MODE_PRIVATE)
        val editor = sharedPrefs?.edit()
        editor?.clear()?.apply()
    }

    /**
     * The first apply commits the token, identity, refresh and last-user entries. The club and
     * username entries are put on the same editor afterward and committed by the second apply.
     */
    private fun cacheTokens(session: MarlinLUserSession) {
        try {
            val sharedPrefs = context?.getSharedPreferences("MarlinLAuthProviderCache", MODE_PRIVATE)
            val cachedIdTokenIdentifier = "MarlinLAuthProvider.${swimClubID}.${userID}.idToken"
            val cachedIdentityIdTokenIdentifier = "MarlinLAuthProvider.${swimClubID}.${userID}.identityId"
            val cachedRefreshTokenIdentifier = "MarlinLAuthProvider.${swimClubID}.${userID}.refreshToken"
            // This key is per club, not per user, so each cache write overwrites the last user
            // recorded for that club.
            val lastAuthUserIdentifier = "MarlinLAuthProvider.${swimClubID}.LastAuthUser"
            val editor = sharedPrefs?.edit()
            editor?.let {
                it.putString(cachedIdTokenIdentifier, session.idToken?.jwtToken)
                it.putString(cachedIdentityIdTokenIdentifier, session.identityId)
                it.putString(cachedRefreshTokenIdentifier, session.refreshToken)
                it.putString(lastAuthUserIdentifier, userID).apply()
                it.putString("MarlinLAuthProvider.cachedSwimClubID", swimClubID)
                editor.putString("MarlinLAuthProvider.cachedUsername", userID)?.apply()
            }
        } catch (ex: Exception) {
            Log.e(this.javaClass.simpleName,"Error while writing to SharedPreferences"+ex.localizedMessage)
        }
    }

    /**
     * Nothing happens until the returned Runnable is run. A null authDetails throws NotSignedIn
     * out of run() rather than reaching the callback.
     */
    fun initiateUserAuthentication(authDetails: MarlinLAuthDetails?, callback: MarlinLAuthHandler, runInBackground: Boolean): Runnable {
        val userAuthRunnable = Runnable {
            authDetails ?: throw MarlinLAuthProviderException.NotSignedIn()
            signInProvider.swimClubID
            signInProvider.username = authDetails.username
            signInProvider.password = authDetails.password

            try {
                // No network call is made here. Success requires the provider to already hold an
                // identity ID and a session, and that session is then cached and returned.
                if (signInProvider.identityId != null) {
                    val session = session
                    if (session != null) {
                        cacheTokens(session)
                        callback.onSuccess(session)
                    } else {
                        callback.onFailure(MarlinLAuthProviderException.NotAuthorized())
                    }
                } else {
                    callback.onFailure(MarlinLAuthProviderException.NoIdentityId())
                }
            } catch (ex: Exception) {
                callback.onFailure(ex)
            }
        }
        return Runnable {
            // In background mode, callbacks run on the new thread, not on the main thread.
            if (runInBackground) {
                Thread(userAuthRunnable).start()
            } else {
                userAuthRunnable.run()
            }
        }
    }

    /**
     * Clears the memory session, then the whole preferences file.
     */
    fun signOut() {
        session = null
        clearCachedTokens()
    }

    /**
     * Both methods are called on the main dispatcher.
     */
    interface GetDetailHandler {
        fun onSuccess(marlinLUserDetail: MarlinLUserTable)
        fun onError(ex: Exception)
    }

    /**
     * Loads the row whose hash key is swimClubID and whose range key is userID; a null result is
     * reported as UserNotFound.
     */
    fun getDetailsInBackground(mapper: DynamoDBMapper, handler: GetDetailHandler) {
            launch() {
                try {
                    val user = mapper.load(
                        MarlinLUserTable::class.java,
                        swimClubID,
                        userID
                    )
                    launch(Dispatchers.Main) {
                        if (user != null) handler.onSuccess(user) else handler.onError(MarlinLUserException.UserNotFound())
                    }
                } catch (ex: Exception) {
                    launch(Dispatchers.Main) {
                        handler.onError(ex)
                    }
                }
            }
    }

    /**
     * Posts the old and new passwords to "<root>/changepassword". Every path that reaches the
     * handler calls it on the main dispatcher, and exceptions are passed to onFailure.
     */
    fun changePasswordInBackground(oldPassword: String, newPassowrd: String, handler: GenericHandler) {
        launch() {
            try {
            val urlString = "${apiUriRoot}/changepassword"
            val url = URL(urlString)
            val loginUrlConnection = url.openConnection() as HttpsURLConnection
            loginUrlConnection.requestMethod = "POST"
            loginUrlConnection.doInput = true
            loginUrlConnection.doOutput = true

            val stream:OutputStream = BufferedOutputStream(loginUrlConnection.outputStream)
            val writer = BufferedWriter(OutputStreamWriter(stream, "UTF-8"))
            val request = JsonObject()

            request.addProperty("swimClubID", swimClubID)
            request.addProperty("userID", userID)
            request.addProperty("password", oldPassword)
            request.addProperty("newPassword", newPassowrd)
            writer.write(request.toString())
            writer.flush()
            // The body is sent before the response code is read, which is what blocks for the
            // server's reply.
            stream.close()

            val responseCode = loginUrlConnection.responseCode
            if (responseCode == 200 ) {
                val jsonResponse = loginUrlConnection.inputStream.getString()
                val jsonElement = JsonParser().parse(jsonResponse)
                val jsonObject = jsonElement.asJsonObject
                // A Status other than "Success" is reported only if Error is also present;
                // otherwise the handler is never called.
                if (jsonObject.has("Status")) {
                    val status = jsonObject.get("Status").asString
                    if (status == "Success") {
                        launch(Dispatchers.Main) {
                            handler.onSuccess()
                        }
                    } else {
                        if (jsonObject.has("Error")) {
                            Log.e(this.javaClass.simpleName, jsonObject.get("Error").asString)
                            launch(Dispatchers.Main) {
                                handler.onFailure(MarlinLUserException.ChangePasswordFail())
                            }
                        }
                    }
                } else if (jsonObject.has("Error")) {
                    Log.e(this.javaClass.simpleName, jsonObject.get("Error").asString)
                    // Unlike refreshSession, unmatched error text maps to UnknowError rather than
                    // NotAuthorized.
                    val err = when (jsonObject.get("Error").asString) {
                        "PasswordNotMatch" -> MarlinLUserException.PasswordNotMatch()
                        "UserNotFound" -> MarlinLUserException.UserNotFound()
                        else -> MarlinLUserException.UnknowError()
                    }
                    launch(Dispatchers.Main) {
                        handler.onFailure(err)
                    }
                } else {
                    launch(Dispatchers.Main) {
                        handler.onFailure(MarlinLAuthProviderException.NotAuthorized())
                    }
                }
            } else {
                // As with login, any status other than 200 is reported as NoInternet.
                launch(Dispatchers.Main) {
                    handler.onFailure(MarlinLUserException.NoInternet())
                }
            }
            } catch (ex: Exception) {
                launch(Dispatchers.Main) {
                    handler.onFailure(ex)
                }
            }
        }
    }
}
