// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth;

/**
 * The sign-in providers the app registers; the type of the signed-in one is kept across starts.
 */
public enum IdentityProviderType {
    COGNITO_USER_POOL,
    MARLIN_L
}
