/*
 * Contract for a map view that draws and removes workout routes keyed by a long id; the list
 * fragment below uses each workout's real_time as that id.
 */
package com.zenrino.marlin.Fragment.Home.OWMode;

import com.google.android.gms.maps.model.LatLng;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.util.ArrayList;

public interface IMapsFragment {
    public void setCourseEditedListener(CourseEditedListener listener);
    public void load_route(ArrayList<Point> points, long id);
    public void unload_route(long id);
    public void load_nearby(ArrayList<LatLng> poolPoints, long id);
}
