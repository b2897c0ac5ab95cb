package com.amazonaws.mobilehelper.marlinL

/**
 * Failures of a MarlinL sign-in. Each nested exception carries a fixed message string, so callers
 * can match on type alone.
 */
class MarlinLAuthProviderException {
    class NoInternet : Exception("NoInternet")
    class PasswordNotMatch : Exception("PasswordNotMatch")
    class UserNotFound : Exception("UserNotFound")
    class NotAuthorized : Exception("NotAuthorized")
    class NotSignedIn : Exception("NotSignedIn")
    class NoIdentityId : Exception("NoIdentityId")
}
