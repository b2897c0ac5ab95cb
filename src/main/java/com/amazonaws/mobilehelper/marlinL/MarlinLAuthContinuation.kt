package com.amazonaws.mobilehelper.marlinL

import android.content.Context
import android.os.Handler

/**
 * Carries a session request that waits for the sign-in details. continueTask() signs in with them;
 * a user-initiated sign-in runs on a new thread and its callbacks are posted to the main looper.
 */
class MarlinLAuthContinuation(
    private val user: MarlinLUser,
    private val context: Context,
    private val userInitiated: Boolean,
    private val handler: MarlinLAuthHandler
) {
    private var authenticationDetails: MarlinLAuthDetails? = null

    fun setAuthenticationDetails(authenticationDetails: MarlinLAuthDetails) {
        this.authenticationDetails = authenticationDetails
    }

    fun continueTask() {
        val callback = if (!userInitiated) handler else object : MarlinLAuthHandler {
            val mainHandler = Handler(context.mainLooper)

            override fun onSuccess(session: MarlinLUserSession) {
                mainHandler.post { handler.onSuccess(session) }
            }

            override fun getAuthenticationDetails(continuation: MarlinLAuthContinuation) {
                mainHandler.post { handler.getAuthenticationDetails(continuation) }
            }

            override fun onFailure(e: Exception) {
                mainHandler.post { handler.onFailure(e) }
            }
        }
        user.initiateUserAuthentication(authenticationDetails, callback, userInitiated).run()
    }
}
