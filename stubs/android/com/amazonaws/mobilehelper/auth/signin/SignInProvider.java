// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.signin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.amazonaws.mobilehelper.auth.IdentityProvider;

/**
 * An identity provider with its own sign-in button and screens.
 */
public interface SignInProvider extends IdentityProvider {

    boolean isRequestCodeOurs(int requestCode);

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    View.OnClickListener initializeSignInButton(Activity signInActivity, View buttonView,
                                                SignInProviderResultHandler resultsHandler);
}
