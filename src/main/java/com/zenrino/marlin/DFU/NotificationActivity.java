package com.zenrino.marlin.DFU;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened when the firmware-update notification is tapped: brings the app to the front (starting it
 * when it is not running) and closes itself.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }
        finish();
    }
}
