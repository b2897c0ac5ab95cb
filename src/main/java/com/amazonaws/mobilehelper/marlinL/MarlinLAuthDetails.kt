package com.amazonaws.mobilehelper.marlinL

/**
 * The swim club ID, username and password typed for a MarlinL sign-in.
 */
class MarlinLAuthDetails(val swimClubID: String, val username: String, val password: String)
