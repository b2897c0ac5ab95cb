// Stand-in for Google Play services FusedLocationProviderClient (com.google.android.gms.location), which needs Google Play services: answers from Android's LocationManager (GPS, then network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager lm;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known fix comes first (posted), then each new fix of the GPS and network providers. A null looper means the calling thread's. */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper l = looper != null ? looper : Looper.myLooper();
        removeLocationUpdates(callback);
        LocationListener listener = loc -> callback.onLocationResult(LocationResult.create(Collections.singletonList(loc)));
        listeners.put(callback, listener);
        for (String p : PROVIDERS) {
            if (lm.getAllProviders().contains(p)) lm.requestLocationUpdates(p, request.interval, 0f, listener, l);
        }
        Location last = lm.getLastKnownLocation(PROVIDERS[0]);
        if (last == null) last = lm.getLastKnownLocation(PROVIDERS[1]);
        if (last != null) {
            Location fix = last;
            new Handler(l).post(() -> { if (listeners.get(callback) == listener) listener.onLocationChanged(fix); });
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) lm.removeUpdates(listener);
    }
}
