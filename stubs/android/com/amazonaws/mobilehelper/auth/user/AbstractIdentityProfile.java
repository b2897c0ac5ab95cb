// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth.user;

/**
 * Base of the providers' profile classes; the identity manager creates them by their no-arg
 * constructor.
 */
public abstract class AbstractIdentityProfile implements IdentityProfile {
}
