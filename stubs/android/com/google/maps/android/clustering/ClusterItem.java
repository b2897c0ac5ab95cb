// Stand-in for android-maps-utils 2.x ClusterItem (com.google.maps.android.clustering), whose clustering needs the real Google map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
    String getTitle();
    String getSnippet();
}
