/*
 * Callback for downloads: a Parcelable list on success, error text on failure.
 */
package com.zenrino.marlin.CloudHelper;

import android.os.Parcelable;

import java.util.ArrayList;

public interface CloudDownloadListener {

    void downloadComplete(ArrayList<Parcelable> content);
    void downloadFailed(String error);

}
