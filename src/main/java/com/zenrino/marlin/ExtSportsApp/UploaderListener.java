/*
 * Callback interface that an uploader invokes to signal its request has completed.
 */
package com.zenrino.marlin.ExtSportsApp;

public interface UploaderListener {
    void uploaderComplete();
}
