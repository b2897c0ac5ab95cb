// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.mobilehelper.auth.signin.SignInManager;

/**
 * The app's side of the sign-in screens: told of each outcome with the screen it happened on.
 */
public abstract class DefaultSignInResultHandler {

    private static final String LOG_TAG = DefaultSignInResultHandler.class.getSimpleName();

    public abstract void onSuccess(Activity callingActivity, IdentityProvider provider);

    /** @return true if the sign-in screen may be left without signing in. */
    public abstract boolean onCancel(Activity callingActivity);

    /**
     * A filled-in sign-up form came back; the app checks it and then passes it on with
     * signInManager.handleActivityResult(requestCode, resultCode, data).
     */
    public abstract void onSignUpRequest(Activity callingActivity, int requestCode, int resultCode,
                                         Intent data, SignInManager signInManager);

    public abstract void onSignUpResult(Activity callingActivity, String email, String username,
                                        String nickname, String oldEmail, Integer yob, Boolean gdprValid);

    public abstract void onForgotPasswordFail(Activity callingActivity, Exception e, String username);

    public abstract void onConfirmationSuccess(Activity callingActivity, String username,
                                               String oldEmail, String email);

    public void onIntermediateProviderCancel(final Activity callingActivity, final IdentityProvider provider) {
        Log.d(LOG_TAG, "Sign-in with " + (provider == null ? null : provider.getDisplayName()) + " cancelled.");
    }

    public abstract void onIntermediateProviderError(Activity callingActivity, IdentityProvider provider,
                                                     Exception ex);
}
