package com.zenrino.marlin;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's geocoder for the tests (@Config(shadows = ShadowPlaces.class)): Robolectric's answers no address, and its
 * setFromLocation holds only for the one Geocoder the test makes, not those the app makes. Each test names the places of
 * the points it uses; a point gets the nearest place within 20 km, else no address.
 */
@Implements(Geocoder.class)
public class ShadowPlaces {
    private static final List<Address> places = Collections.synchronizedList(new ArrayList<>());

    public static void add(double lat, double lng, String countryCode, String line) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setCountryCode(countryCode);
        a.setAddressLine(0, line);
        places.add(a);
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
        Address nearest = null;
        double best = 20;
        synchronized (places) {
            for (Address a : places) {
                double km = Math.hypot(a.getLatitude() - lat, (a.getLongitude() - lng) * Math.cos(Math.toRadians(lat))) * 111.2;
                if (km < best) {
                    best = km;
                    nearest = a;
                }
            }
        }
        return nearest == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(nearest));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
