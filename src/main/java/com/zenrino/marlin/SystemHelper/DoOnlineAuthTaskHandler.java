/*
 * Callback with an action method and a progress report carrying a done flag.
 */
package com.zenrino.marlin.SystemHelper;

public interface DoOnlineAuthTaskHandler {
    public void doWithOnlineAuth();
    public void onProgressUpdate(final boolean isDone);
}
