// Stand-in for the AMap cluster sample's ClusterOverlay (com.amap.apis.cluster), not in the tree: as the sample does, each item joins the first cluster whose centre lies within gridPx on screen at the current zoom, else starts one.
package com.amap.apis.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterOverlay implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
    private final AMap map;
    private final int gridPx;
    private final float density;
    /** Items may be added from a worker thread; markers are drawn on the main looper. */
    private final List<ClusterItem> items = Collections.synchronizedList(new ArrayList<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The cluster markers on the map and the items each stands for. */
    public final Map<Marker, List<ClusterItem>> clusterMarkers = new HashMap<>();
    private ClusterRender renderer;
    private ClusterClickListener clickListener;

    public ClusterOverlay(AMap map, int gridPx, Context context) {
        this.map = map;
        this.gridPx = gridPx;
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setClusterRenderer(ClusterRender renderer) { this.renderer = renderer; }
    public void setOnClusterClickListener(ClusterClickListener l) { clickListener = l; }

    public void addClusterItem(ClusterItem item) {
        items.add(item);
        main.post(this::assignClusters);
    }

    @Override public void onCameraChange(CameraPosition position) {}

    @Override public void onCameraChangeFinish(CameraPosition position) { assignClusters(); }

    @Override
    public boolean onMarkerClick(Marker marker) {
        List<ClusterItem> c = clusterMarkers.get(marker);
        if (c != null && clickListener != null) clickListener.onClick(marker, c);
        return true;
    }

    private void assignClusters() {
        for (Marker m : clusterMarkers.keySet()) m.remove();
        clusterMarkers.clear();
        CameraPosition camera = map.getCameraPosition();
        double reach = gridPx * 40075016.686 * Math.cos(Math.toRadians(camera.target.latitude)) / (256 * Math.pow(2, camera.zoom) * density);
        List<List<ClusterItem>> clusters = new ArrayList<>();
        synchronized (items) {
            for (ClusterItem it : items) {
                List<ClusterItem> joined = null;
                for (List<ClusterItem> c : clusters) {
                    if (metres(c.get(0).getPosition(), it.getPosition()) < reach) {
                        joined = c;
                        break;
                    }
                }
                if (joined == null) clusters.add(joined = new ArrayList<>());
                joined.add(it);
            }
        }
        for (List<ClusterItem> c : clusters) {
            Marker m = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(c.get(0).getPosition())
                    .icon(BitmapDescriptorFactory.fromBitmap(icon(c.size()))));
            clusterMarkers.put(m, c);
        }
    }

    private static double metres(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        return 6371000 * Math.hypot(dLat, dLng * Math.cos(Math.toRadians(a.latitude)));
    }

    /** The renderer's drawable, with the count on it when more than one. */
    private Bitmap icon(int n) {
        Drawable d = renderer.getDrawAble(n);
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : gridPx / 2;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : gridPx / 2;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        if (n > 1) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(renderer.getTextColor(n));
            p.setTextSize(renderer.getTextSize(n) * density);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText(String.valueOf(n), w / 2f, h / 2f - (p.descent() + p.ascent()) / 2, p);
        }
        return b;
    }
}
