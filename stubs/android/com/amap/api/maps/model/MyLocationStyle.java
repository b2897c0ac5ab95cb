// Stand-in for the AMap (AutoNavi) 3D map SDK MyLocationStyle (com.amap.api.maps.model), whose map needs native libraries: keeps what it is given.
package com.amap.api.maps.model;

public class MyLocationStyle {
    public static final int LOCATION_TYPE_SHOW = 0;
    public int myLocationType = 4;

    public MyLocationStyle myLocationType(int type) { myLocationType = type; return this; }
}
