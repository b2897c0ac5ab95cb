/*
 * Groups exception types under one class; each carries only a fixed message and adds no fields or
 * behavior.
 */
package com.amazonaws.mobilehelper.marlinL

class MarlinLUserException {
    class NoInternet : Exception("NoInternet")
    class PasswordNotMatch : Exception("PasswordNotMatch")
    class ChangePasswordFail : Exception("ChangePasswordFail")
    class UserNotFound : Exception("UserNotFound")
    class UnknowError : Exception("UnknownError")
}
