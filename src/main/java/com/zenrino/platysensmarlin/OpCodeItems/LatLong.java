/*
 * Holds a mutable latitude and longitude that can be written into a Parcel and rebuilt through
 * CREATOR, e.g. for Intent extras. writeToParcel and the Parcel constructor must keep the same
 * order, latitude then longitude.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude / longitude pair in degrees.
 */
public class LatLong implements Parcelable {
    public double latitude;
    public double longitude;

    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reading in another order than writeToParcel writes would swap the two coordinates.
     */
    protected LatLong(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LatLong> CREATOR = new Creator<LatLong>() {
        @Override
        public LatLong createFromParcel(Parcel in) {
            return new LatLong(in);
        }

        @Override
        public LatLong[] newArray(int size) {
            return new LatLong[size];
        }
    };
}
