// Stand-in for android-maps-utils DefaultClusterRenderer (com.google.maps.android.clustering.view), which needs the real Google map: puts cluster and item markers on the map.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final float density;
    private int minClusterSize = 4;
    /** The markers put on the map by the last render. */
    public final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    public final Map<Marker, T> itemMarkers = new HashMap<>();

    /**
     * The clusterManager argument is ignored here.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setMinClusterSize(int minClusterSize) { this.minClusterSize = minClusterSize; }

    /** Hue from blue (small) to red (large), as the library does. */
    protected int getColor(int clusterSize) {
        float size = Math.min(clusterSize, 300f);
        float hue = (300f - size) * (300f - size) / (300f * 300f) * 220f;
        return Color.HSVToColor(new float[]{hue, 1f, .6f});
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) { return cluster.getSize() >= minClusterSize; }

    /** For ClusterManager: replaces the markers of the last render. */
    public void render(List<Cluster<T>> clusters) {
        // All old markers go and new ones are added at once, without the library's animated
        // transitions or marker reuse.
        for (Marker m : clusterMarkers.keySet()) m.remove();
        for (Marker m : itemMarkers.keySet()) m.remove();
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> c : clusters) {
            if (shouldRenderAsCluster(c)) {
                clusterMarkers.put(map.addMarker(new MarkerOptions().position(c.getPosition()).anchor(.5f, .5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(icon(c.getSize())))), c);
            } else {
                for (T item : c.getItems()) {
                    MarkerOptions o = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, o);
                    itemMarkers.put(map.addMarker(o), item);
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) { return clusterMarkers.get(marker); }
    public T getClusterItem(Marker marker) { return itemMarkers.get(marker); }

    /** A filled circle in getColor with the count in white. */
    private Bitmap icon(int size) {
        int d = (int) (40 * density);
        Bitmap b = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(getColor(size));
        c.drawCircle(d / 2f, d / 2f, d / 2f, p);
        p.setColor(Color.WHITE);
        p.setTextSize(14 * density);
        p.setTextAlign(Paint.Align.CENTER);
        // Draws the exact count; the library shows bucketed text such as 10+ or 50+ for clusters
        // of ten or more.
        c.drawText(String.valueOf(size), d / 2f, d / 2f - (p.descent() + p.ascent()) / 2, p);
        return b;
    }
}
