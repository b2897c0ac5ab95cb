package com.zenrino.marlin.CloudHelper;

/**
 * Interface of {@code CloudHelper}
 * Use Listener will help application about upload status.
 */
public interface CloudUploadListener {
    void uploadComplete();
    /**
     * The reason is text for the caller; no structured error code is passed.
     */
    void uploadFailed(String reason);
}
