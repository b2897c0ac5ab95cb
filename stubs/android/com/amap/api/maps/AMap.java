// Stand-in for the AMap (AutoNavi) 3D map SDK AMap (com.amap.api.maps), whose map needs native libraries: keeps the markers, lines and camera it is given and calls the listeners set on it.
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }
    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    /** What the map shows and the listeners set on it, for a test to read or call. */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    public MyLocationStyle myLocationStyle;
    public OnMapClickListener onMapClickListener;
    public OnMapLongClickListener onMapLongClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnMarkerDragListener onMarkerDragListener;
    public OnMyLocationChangeListener onMyLocationChangeListener;
    public OnCameraChangeListener onCameraChangeListener;

    private final TextureSupportMapFragment fragment;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private int nextMarkerId;
    private boolean locationPending;

    AMap(TextureSupportMapFragment fragment) {
        this.fragment = fragment;
        context = fragment.requireContext().getApplicationContext();
    }

    public Marker addMarker(MarkerOptions options) { return new Marker("Marker" + nextMarkerId++, options, markers); }
    public Polyline addPolyline(PolylineOptions options) { return new Polyline(options, polylines); }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setMapType(int type) { mapType = type; }
    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Projection(new VisibleRegion(CameraUpdate.visible(camera, width(), height(), dm.density)));
    }

    public void moveCamera(CameraUpdate update) { animateCamera(update, null); }
    public void animateCamera(CameraUpdate update) { animateCamera(update, null); }

    /** Moves at once; if the camera changed the camera listener follows on the main looper, then the callback's onFinish. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.apply(camera, width(), height(), context.getResources().getDisplayMetrics().density);
        boolean moved = !next.target.equals(camera.target) || next.zoom != camera.zoom;
        camera = next;
        main.post(() -> {
            if (moved && onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(next);
                onCameraChangeListener.onCameraChangeFinish(next);
            }
            if (callback != null) callback.onFinish();
        });
    }

    public void setOnMapClickListener(OnMapClickListener l) { onMapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { onMapLongClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClickListener = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { onMarkerDragListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { onCameraChangeListener = l; }
    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }

    /** The map counts as loaded at once: the listener runs on the main looper. */
    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        if (l != null) main.post(l::onMapLoaded);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) {
        onMyLocationChangeListener = l;
        postMyLocation();
    }

    /** The my-location layer reports Android's last known location (GPS, else network), shifted to GCJ-02 like the map. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        postMyLocation();
    }

    /**
     * Reports one fix per enable or listener change, and calls made while a post is pending share
     * it; the SDK's location layer instead keeps locating and calls the listener again on each new
     * fix.
     */
    private void postMyLocation() {
        if (locationPending) return;
        locationPending = true;
        main.post(() -> {
            locationPending = false;
            if (!myLocationEnabled || onMyLocationChangeListener == null) return;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l == null) l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (l == null) return;
            LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(l.getLatitude(), l.getLongitude())).convert();
            Location shown = new Location(l);
            shown.setLatitude(gcj.latitude);
            shown.setLongitude(gcj.longitude);
            onMyLocationChangeListener.onMyLocationChange(shown);
        });
    }

    /** Size of the map view, or of the screen before it is laid out. */
    private int width() {
        View v = fragment.getView();
        return v != null && v.getWidth() > 0 ? v.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        View v = fragment.getView();
        return v != null && v.getHeight() > 0 ? v.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
    }
}
