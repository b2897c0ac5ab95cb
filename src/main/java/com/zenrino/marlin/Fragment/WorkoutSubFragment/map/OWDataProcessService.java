/*
 * Declares an Android Service with no binding interface: onBind always throws
 * UnsupportedOperationException, and no other method is overridden.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OWDataProcessService extends Service {
    public OWDataProcessService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
