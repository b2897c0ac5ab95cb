// Stand-in for the AMap cluster sample's ClusterClickListener (com.amap.apis.cluster), not in the tree.
package com.amap.apis.cluster;

import com.amap.api.maps.model.Marker;

import java.util.List;

public interface ClusterClickListener {
    void onClick(Marker marker, List<ClusterItem> clusterItems);
}
