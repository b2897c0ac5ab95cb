// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.user;

import com.amazonaws.mobilehelper.auth.IdentityProvider;

/**
 * The signed-in user's attributes, read from the provider that signed the user in.
 */
public interface IdentityProfile {
    IdentityProfile loadProfileInfo(IdentityProvider provider);
}
