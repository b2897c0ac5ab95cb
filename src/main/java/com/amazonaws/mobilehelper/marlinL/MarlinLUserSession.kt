/*
 * Holds an identity id, a Cognito id token and a refresh token, and judges the session only by the
 * id token's expiration date. isValid compares that expiration with the current time, while
 * isValidForThreshold also corrects the clock by the SDK's global time offset and requires that
 * more than the client config's refresh threshold remain.
 */
package com.amazonaws.mobilehelper.marlinL

import com.amazonaws.SDKGlobalConfiguration
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken
import com.amazonaws.mobileconnectors.cognitoidentityprovider.util.CognitoIdentityProviderClientConfig

import java.util.Date

class MarlinLUserSession {
    var identityId: String? = null
    var idToken:    CognitoIdToken? = null
    var refreshToken:   String? =   null

    // MarlinLUserSession: Constructor
    constructor(identityId: String?, idToken: CognitoIdToken?, refreshToken: String?)
    {
        this.identityId = identityId
        this.idToken = idToken
        this.refreshToken = refreshToken
    }

    // isValid
    // If the session id token is valid, returns true.  Otherwise, returns false.
    fun isValid(): Boolean {

        val currentDate: Date = Date()
        if (idToken?.expiration != null)
            return currentDate.before(idToken?.expiration)
        else
            return false
    }

    // isValidForThreshold
    // If the session will be valid for more than the refresh threshold, returns true.
    fun isValidForThreshold(): Boolean {

        var dateAdjusted: Long
        var threshold = false

        try {
            if (idToken != null) {
                // The global offset is in seconds, so SECS_CONVERSION turns it into milliseconds;
                // an offset of 5 moves the clock back 5000 ms.
                dateAdjusted = System.currentTimeMillis() - SECS_CONVERSION * SDKGlobalConfiguration.getGlobalTimeOffset()
                // A token without an expiration makes !! throw, and the empty catch turns that
                // into a false result.
                threshold = idToken?.expiration?.time!! - dateAdjusted > CognitoIdentityProviderClientConfig.getRefreshThreshold()
            }
        } catch (e: java.lang.Exception) {
        }
        return threshold
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Private attributes
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private val SECS_CONVERSION: Int = 1000
}
