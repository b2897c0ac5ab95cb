// Stand-in for the Google Maps SDK RoundCap (com.google.android.gms.maps.model), which needs Google Play services: a round polyline end.
package com.google.android.gms.maps.model;

public final class RoundCap {
}
