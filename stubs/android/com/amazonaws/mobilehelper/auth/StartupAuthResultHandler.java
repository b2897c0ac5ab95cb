// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth;

/**
 * Receives the outcome of IdentityManager.doStartupAuth, on the main thread.
 */
public interface StartupAuthResultHandler {
    void onComplete(StartupAuthResult authResults);
}
