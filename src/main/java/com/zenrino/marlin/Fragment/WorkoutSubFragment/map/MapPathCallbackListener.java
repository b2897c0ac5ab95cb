/*
 * Callback that reports a map path color with a latitude and longitude.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

public interface MapPathCallbackListener {
    void mapCreateCallback(String color, double maxLat, double minLng);
}
