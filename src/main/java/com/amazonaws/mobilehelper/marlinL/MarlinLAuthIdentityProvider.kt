package com.amazonaws.mobilehelper.marlinL

import android.content.Context
import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken
import com.amazonaws.mobilehelper.R
import com.amazonaws.regions.Regions
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cognito developer identity of a swim-club (MarlinL) user. The identity id and token come from the
 * club API's password login, which runs whenever the identity id is asked for without a valid
 * session.
 */
class MarlinLAuthIdentityProvider(
    accountId: String?,
    identityPoolId: String,
    region: Regions,
    private val context: Context? = null
) : AWSAbstractCognitoDeveloperIdentityProvider(accountId, identityPoolId, region) {

    var swimClubID: String? = null
    var username: String? = null
    var password: String? = null
    var marlinLUserSession: MarlinLUserSession? = null

    /** Base URL of the club API (string resource marlinl_api_root). */
    val apiUriRoot: String?
        get() = context?.getString(R.string.marlinl_api_root)

    override fun getProviderName(): String = "login.marlinl"

    override fun getIdentityId(): String? {
        if (marlinLUserSession?.isValid() != true) {
            refresh()
        }
        return marlinLUserSession?.identityId
    }

    override fun getToken(): String? = marlinLUserSession?.idToken?.jwtToken

    /** Signs in to the club API with club ID, username and password; keeps the session it returns. */
    override fun refresh(): String? {
        val session = login()
        marlinLUserSession = session
        update(session.identityId, session.idToken?.jwtToken)
        return getToken()
    }

    /**
     * POST {apiUriRoot}/login with {"swimClubID","userID","password"}. A 200 answer carries
     * IdentityId, Token and RefreshToken, or an Error ("PasswordNotMatch", "UserNotFound", ...).
     */
    private fun login(): MarlinLUserSession {
        val loginUrlConnection = URL("${apiUriRoot}/login").openConnection() as HttpURLConnection
        loginUrlConnection.requestMethod = "POST"
        loginUrlConnection.doInput = true
        loginUrlConnection.doOutput = true
        loginUrlConnection.setRequestProperty("Content-Type", "application/json")

        val loginRequest = JsonObject()
        loginRequest.addProperty("swimClubID", swimClubID)
        loginRequest.addProperty("userID", username)
        loginRequest.addProperty("password", password)
        OutputStreamWriter(loginUrlConnection.outputStream, "UTF-8").use { it.write(loginRequest.toString()) }

        if (loginUrlConnection.responseCode != 200) {
            throw MarlinLAuthProviderException.NoInternet()
        }
        val response = JsonParser.parseString(loginUrlConnection.inputStream.getString()).asJsonObject
        if (response.has("IdentityId") && response.has("Token") && response.has("RefreshToken")) {
            return MarlinLUserSession(
                response.get("IdentityId").asString,
                CognitoIdToken(response.get("Token").asString),
                response.get("RefreshToken").asString
            )
        }
        throw when (response.get("Error")?.asString) {
            "PasswordNotMatch" -> MarlinLAuthProviderException.PasswordNotMatch()
            "UserNotFound" -> MarlinLAuthProviderException.UserNotFound()
            else -> MarlinLAuthProviderException.NotAuthorized()
        }
    }
}
