/*
 * Holds one fixed map position with a title so it can be passed anywhere a ClusterItem is
 * expected.
 */
package com.amap.apis.cluster.demo;

import com.amap.api.maps.model.LatLng;
import com.amap.apis.cluster.ClusterItem;

/**
 * 表示一个区域item,该item实现了ClusterItem接口，并且添加了标题成员变量，
 *
 */
public class RegionItem implements ClusterItem {
	private LatLng mLatLng;
	private String mTitle;

	public RegionItem(LatLng latLng, String title) {
		mLatLng = latLng;
		mTitle = title;
	}

	@Override
	public LatLng getPosition() {
		return mLatLng;
	}

	public String getTitle(){
		return mTitle;
	}

}
