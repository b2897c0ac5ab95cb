package com.amazonaws.mobilehelper.auth;

/**
 * Implement this interface to receive identity info, or an error,
 * from objects that obtain it.
 */
public interface IdentityHandler {

    /**
     * This will be called to notify the listener that identity information 
     * has been successfully obtained.
     * @param identityId the identity ID for the user who will be using the app.
     */
    public void onIdentityId(final String identityId);
    
    /**
     * The implementer should handle the error in appropriate fashion
     * for their situation.
     * @param exception the exception that caused the error.
     */
    public void handleError( final Exception exception );
}
