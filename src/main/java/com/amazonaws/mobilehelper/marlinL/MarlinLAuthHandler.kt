package com.amazonaws.mobilehelper.marlinL

/**
 * Callbacks of a MarlinL session request: the session, a request for the sign-in details (answered
 * through the continuation), or the failure.
 */
interface MarlinLAuthHandler {
    fun onSuccess(session: MarlinLUserSession)
    fun getAuthenticationDetails(continuation: MarlinLAuthContinuation)
    fun onFailure(e: Exception)
}
