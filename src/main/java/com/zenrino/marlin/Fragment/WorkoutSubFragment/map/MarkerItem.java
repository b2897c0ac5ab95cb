/*
 * Wraps a latitude and longitude as a cluster item, with no title or snippet.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One point of a workout path handed to the map's ClusterManager.
 */
public class MarkerItem implements ClusterItem {
    /**
     * Made once in the constructor and never replaced.
     */
    private final LatLng mPosition;

    public MarkerItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        // No title or snippet is given.
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
