// Stand-in for android-maps-utils ClusterManager (com.google.maps.android.clustering), whose clustering needs the real Google map: groups items within 100 dp at the current zoom.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> { boolean onClusterClick(Cluster<T> cluster); }
    public interface OnClusterItemClickListener<T extends ClusterItem> { boolean onClusterItemClick(T item); }

    private final GoogleMap map;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Items may be added from a worker thread. */
    private final List<T> items = Collections.synchronizedList(new ArrayList<>());
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private float clusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.render(Collections.emptyList());
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> l) { clusterClickListener = l; }
    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> l) { itemClickListener = l; }
    public void addItem(T item) { items.add(item); }
    public void clearItems() { items.clear(); }

    /**
     * Greedy distance clustering as in NonHierarchicalDistanceBasedAlgorithm: each unvisited item gathers the items within a
     * 100 dp square around it. Drawn on a main-looper post, as the library clusters in the background and draws after the
     * camera has settled.
     */
    public void cluster() {
        main.post(this::clusterNow);
    }

    private void clusterNow() {
        float zoom = map.getCameraPosition().zoom;
        clusteredZoom = zoom;
        double half = 100.0 / Math.pow(2, (int) zoom) / 256 / 2;
        List<T> left;
        synchronized (items) { left = new ArrayList<>(items); }
        List<Cluster<T>> clusters = new ArrayList<>();
        while (!left.isEmpty()) {
            T seed = left.get(0);
            Cluster<T> c = new Cluster<>(seed.getPosition());
            double sx = x(seed), sy = y(seed);
            for (T t : left) {
                if (Math.abs(x(t) - sx) <= half && Math.abs(y(t) - sy) <= half) c.items.add(t);
            }
            left.removeAll(c.items);
            clusters.add(c);
        }
        renderer.render(clusters);
    }

    private static double x(ClusterItem t) { return t.getPosition().longitude / 360 + 0.5; }
    private static double y(ClusterItem t) {
        double s = Math.sin(Math.toRadians(t.getPosition().latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    /** Clusters again when the zoom has changed. */
    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> c = renderer.getCluster(marker);
        if (c != null) return clusterClickListener != null && clusterClickListener.onClusterClick(c);
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }
}
