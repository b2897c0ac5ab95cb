/*
 * A bare Service with no start handling; onBind returns null, so binding yields no interface.
 */
package com.zenrino.marlin.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CloudService extends Service {

    public CloudService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
