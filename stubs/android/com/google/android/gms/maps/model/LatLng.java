// Stand-in for the Google Maps SDK LatLng (com.google.android.gms.maps.model), which needs Google Play services: an immutable point.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLng implements Parcelable {
    public final double latitude;
    public final double longitude;

    /** Latitude is clamped to [-90, 90], longitude wrapped to [-180, 180), as the SDK does. */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0) ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;
        LatLng p = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(p.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(p.longitude);
    }

    @Override public int hashCode() {
        long t = Double.doubleToLongBits(latitude);
        int h = 31 + (int) (t ^ (t >>> 32));
        t = Double.doubleToLongBits(longitude);
        return 31 * h + (int) (t ^ (t >>> 32));
    }

    @Override public String toString() { return "lat/lng: (" + latitude + "," + longitude + ")"; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
        @Override public LatLng createFromParcel(Parcel in) { return new LatLng(in.readDouble(), in.readDouble()); }
        @Override public LatLng[] newArray(int size) { return new LatLng[size]; }
    };
}
