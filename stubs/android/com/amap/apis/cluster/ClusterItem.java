// Stand-in for the AMap cluster sample's ClusterItem (com.amap.apis.cluster), not in the tree.
package com.amap.apis.cluster;

import com.amap.api.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
