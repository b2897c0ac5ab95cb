// Stand-in for the AWS Mobile Hub helper (com.amazonaws.mobilehelper, not served): written from its callers.
package com.amazonaws.mobilehelper.auth;

/**
 * Outcome of the start-up sign-in: signed in with the provider used last time, or not, and whether
 * refreshing that provider failed with an error.
 */
public class StartupAuthResult {

    private final boolean userSignedIn;
    private final ErrorDetails errorDetails;

    StartupAuthResult(final boolean userSignedIn, final Exception providerRefreshException) {
        this.userSignedIn = userSignedIn;
        this.errorDetails = new ErrorDetails(providerRefreshException);
    }

    public boolean isUserSignedIn() {
        return userSignedIn;
    }

    public ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    public static class ErrorDetails {
        private final Exception providerRefreshException;

        ErrorDetails(final Exception providerRefreshException) {
            this.providerRefreshException = providerRefreshException;
        }

        public boolean didErrorOccurRefreshingProvider() {
            return providerRefreshException != null;
        }
    }
}
