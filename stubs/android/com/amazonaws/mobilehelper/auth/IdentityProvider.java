// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth;

import android.content.Context;

import com.amazonaws.mobilehelper.auth.user.IdentityProfile;
import com.amazonaws.mobilehelper.config.AWSMobileHelperConfiguration;

/**
 * A provider of a signed-in identity whose token the identity manager hands to Cognito identity
 * under getCognitoLoginKey().
 */
public interface IdentityProvider {

    void initialize(Context context, AWSMobileHelperConfiguration configuration);

    IdentityProviderType getProviderType();

    String getDisplayName();

    String getCognitoLoginKey();

    /** @return true if a previous sign-in is still (or again) valid. May use the network. */
    boolean refreshUserSignInState();

    String getToken();

    /** @return the token, renewed first if it is no longer valid. May use the network. */
    String refreshToken();

    void signOut();

    Class<? extends IdentityProfile> getIdentityProfileClass();
}
