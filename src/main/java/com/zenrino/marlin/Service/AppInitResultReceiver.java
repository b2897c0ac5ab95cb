/*
 * A ResultReceiver whose callbacks run on the given Handler; onReceiveResult ignores every result
 * code and bundle, so delivered results have no effect.
 */
package com.zenrino.marlin.Service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class AppInitResultReceiver extends ResultReceiver {

    public AppInitResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }
}
