// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.signin;

import com.amazonaws.mobilehelper.auth.IdentityProvider;

/**
 * Outcome of one provider's sign-in.
 */
public interface SignInProviderResultHandler {

    void onSuccess(IdentityProvider provider);

    void onCancel(IdentityProvider provider);

    void onError(IdentityProvider provider, Exception ex);
}
