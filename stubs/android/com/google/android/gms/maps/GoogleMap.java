// Stand-in for the Google Maps SDK GoogleMap (com.google.android.gms.maps), which needs Google Play services: keeps the markers, lines and camera it is given and calls the listeners set on it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    /** What the map shows and the listeners set on it, for a test to read or call. */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    /**
     * Nothing in this stub calls the map-click, long-click, marker-click, drag or
     * my-location-button listeners, as taps on its plain view reach none of them; in the SDK,
     * gestures on the map do.
     */
    public OnMapClickListener onMapClickListener;
    public OnMapLongClickListener onMapLongClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnMarkerDragListener onMarkerDragListener;
    public OnMyLocationChangeListener onMyLocationChangeListener;
    public OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    public OnCameraIdleListener onCameraIdleListener;

    private final SupportMapFragment fragment;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f);
    private int nextMarkerId;
    private boolean locationPending;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
        context = fragment.requireContext().getApplicationContext();
    }

    public Marker addMarker(MarkerOptions options) { return new Marker("m" + nextMarkerId++, options, markers); }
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

    /** Moves at once; the callback's onFinish and, if the camera changed, the idle listener follow on the main looper. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.apply(camera, width(), height(), context.getResources().getDisplayMetrics().density);
        boolean moved = !next.target.equals(camera.target) || next.zoom != camera.zoom;
        camera = next;
        // onCancel is never called, since the move is done before any later one can interrupt it;
        // the SDK calls it when an animation is cut short.
        main.post(() -> {
            if (callback != null) callback.onFinish();
            if (moved && onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    public void setOnMapClickListener(OnMapClickListener l) { onMapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { onMapLongClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClickListener = l; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { onMarkerDragListener = l; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { onMyLocationButtonClickListener = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { onCameraIdleListener = l; }

    /** The map counts as loaded at once: the callback runs on the main looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) main.post(callback::onMapLoaded);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) {
        onMyLocationChangeListener = l;
        postMyLocation();
    }

    /** The my-location layer reports Android's last known location (GPS, else network). */
    public void setMyLocationEnabled(boolean enabled) {
        // No location-permission check here, unlike the SDK, which throws SecurityException when
        // no location permission is granted.
        myLocationEnabled = enabled;
        postMyLocation();
    }

    /**
     * Reports the location once per call, folding calls made in the same looper turn into one, and
     * does not follow later fixes as the SDK's my-location layer does.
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
            if (l != null) onMyLocationChangeListener.onMyLocationChange(l);
        });
    }

    /** The map view drawn into a bitmap, handed over on the main looper. */
    public void snapshot(SnapshotReadyCallback callback) {
        main.post(() -> {
            Bitmap b = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
            View v = fragment.getView();
            // The bitmap holds only what the fragment's plain view draws, with no map tiles,
            // markers or lines, unlike the SDK's snapshot of the rendered map.
            if (v != null) v.draw(new Canvas(b));
            callback.onSnapshotReady(b);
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
