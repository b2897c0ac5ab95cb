// Stand-in for the AMap (AutoNavi) 3D map SDK TextureSupportMapFragment (com.amap.api.maps), whose map needs native libraries: a plain view and an AMap handed out at once.
package com.amap.api.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class TextureSupportMapFragment extends Fragment {
    private AMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public AMap getMap() {
        if (map == null) map = new AMap(this);
        return map;
    }
}
