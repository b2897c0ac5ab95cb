// Stand-in for the AMap cluster sample's ClusterRender (com.amap.apis.cluster), not in the tree: how a cluster of n items looks.
package com.amap.apis.cluster;

import android.graphics.drawable.Drawable;

public interface ClusterRender {
    Drawable getDrawAble(int clusterNum);
    int getTextSize(int clusterNum);
    int getTextColor(int clusterNum);
}
