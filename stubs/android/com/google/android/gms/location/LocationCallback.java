// Stand-in for Google Play services location LocationCallback (com.google.android.gms.location), which needs Google Play services.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {}
}
