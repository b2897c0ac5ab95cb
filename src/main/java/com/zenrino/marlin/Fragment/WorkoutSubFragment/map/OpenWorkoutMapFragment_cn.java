/*
 * Shows a workout route on an AMap map, with a toggle between normal and satellite views. A
 * factory stores the route points, and optionally a fixed line color, in the fragment arguments.
 * onCreateView inflates the layout and posts a runnable that fetches the map and calls onMapReady.
 * onMapReady either draws the marker, polyline and bounds lists held by the calling summary
 * fragment, or builds those lists from the point list itself; raw paths are first passed through
 * MapPathCreator. The lists may be built on a worker thread, but every change to the map and views
 * is posted to the UI thread through mActivity.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureSupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.OpenSummaryFragment_cn;
import com.zenrino.marlin.Object.CustomUI.PaceRange;
import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.util.ArrayList;

public class OpenWorkoutMapFragment_cn extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_COLOR = "color";
    private static final int MAX_POINT_NUM = 256;
    protected Activity mActivity;
    private View root;
    private AMap mMap;
    private ArrayList<Point> path;
    private OpenSummaryFragment_cn mOpenSummaryFragment = null;
    /**
     * Set only by the raw-path factories. When true, onMapReady runs the points through
     * MapPathCreator and draws its output instead of the stored points.
     */
    private boolean neadPathCreate = false;
    @SuppressWarnings("unused")
    private boolean cameramoved = false;
    /**
     * Null means each segment is colored by its pace level. A value from the arguments paints
     * every segment in that one color.
     */
    private Integer color = null;
    private ClusterManager<MarkerItem> mClusterManager;

    /**
     * color is unboxed for Bundle.putInt, so it must not be null. The one-argument overload leaves
     * ARG_COLOR absent, so pace colors are used instead.
     */
    @SuppressWarnings("unused")
    public static OpenWorkoutMapFragment_cn newInstanceWithRawPath(ArrayList<Point> paramThrd, Integer color) {
        OpenWorkoutMapFragment_cn fragment = new OpenWorkoutMapFragment_cn();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, paramThrd);
        args.putInt(ARG_COLOR, color);
        fragment.setArguments(args);
        fragment.neadPathCreate = true;
        return fragment;
    }

    @SuppressWarnings("unused")
    public static OpenWorkoutMapFragment_cn newInstanceWithRawPath(ArrayList<Point> paramThrd) {
        OpenWorkoutMapFragment_cn fragment = new OpenWorkoutMapFragment_cn();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, paramThrd);
        fragment.setArguments(args);
        fragment.neadPathCreate = true;
        return fragment;
    }

    /**
     * Used when the summary fragment already holds prepared overlays. No path processing is
     * flagged, and onMapReady draws that fragment's lists, although the point list is still stored
     * in the arguments.
     */
    public static OpenWorkoutMapFragment_cn newInstance(ArrayList<Point> paramThrd, OpenSummaryFragment_cn callingFragment) {
        OpenWorkoutMapFragment_cn fragment = new OpenWorkoutMapFragment_cn();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, paramThrd);
        fragment.setArguments(args);
        fragment.setCallingFragment(callingFragment);
        return fragment;
    }

    public void setCallingFragment(OpenSummaryFragment_cn fragment) {
        mOpenSummaryFragment = fragment;
    }

    //Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARG_COLOR is read only when present, which keeps color null for factories that never set
        // it; getInt alone would return 0 and that value would be used as the line color.
        if (getArguments() != null) {
            path = getArguments().getParcelableArrayList(ARG_PARAM1);
            if (getArguments().containsKey(ARG_COLOR)) {
                color = getArguments().getInt(ARG_COLOR);
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu before the super call removes every item, so the host's action items
        // are hidden while this map is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_open_workout_map, container, false);
        // The layout holds two map containers, and only the AMap one is made visible here.
        View gView = root.findViewById(R.id.gmap_container);
        gView.setVisibility(View.GONE);
        View aView = root.findViewById(R.id.amap_container);
        aView.setVisibility(View.VISIBLE);
        // The host activity must implement DrawerLocker, or the cast on the next line throws. The
        // drawer stays disabled while this fragment is shown.
        setUpMapIfNeeded();
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls addMarkerMap on the calling summary fragment when this map is destroyed. Instances
        // from the raw-path factories have no calling fragment and skip this step.
        if (mOpenSummaryFragment != null) {
            mOpenSummaryFragment.addMarkerMap();
        }
    }

    /**
     * Called on the UI thread through the runnable posted by setUpMapIfNeeded. root is already
     * inflated by then because onCreateView inflates it before posting that runnable.
     */
    public void onMapReady(final AMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(AMap.MAP_TYPE_NORMAL);
        // Returning true marks every marker click as handled, so the map's default click handling
        // is not applied.
        mMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });
        final TextView map_normal= (TextView) root.findViewById(R.id.map_type_normal);
        final TextView map_satellite= (TextView) root.findViewById(R.id.map_type_satellite);
        // The two labels act as a toggle: the label for the active map type is tinted open_water
        // and the other is tinted grey.
        map_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(), R.color.open_water));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey2));
                mMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }
        });
        map_satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey2));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(), R.color.open_water));
                mMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            }
        });
        // Prepared overlays from the summary fragment take priority, and the local path is used
        // only when no calling fragment was set.
        if (mOpenSummaryFragment != null) {
            //load markers and lines
            drawMarkersAndLines(mOpenSummaryFragment.getMarkerOptionses(),
                                mOpenSummaryFragment.getPolylineOptionses(),
                                mOpenSummaryFragment.getBounds());
        } else if (path != null){
            if (path.size() != 0) {
                if (neadPathCreate) {
                    showProgress(true);
                    final MapPathCreator pathCreator = new MapPathCreator();
                    pathCreator.setListener(new MapPathCallbackListener() {
                        @Override
                        public void mapCreateCallback(String msg, double distance, double pace) {
                            // The callback only signals that getPath now holds the processed
                            // points. drawMapContent then runs on a new worker thread, which is
                            // why it passes every map and view change to runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    path = pathCreator.getPath();
                                    drawMapContent();
                                }
                            }).start();
                        }
                    });
                    pathCreator.execute(path, 15, 14);
                } else {
                    showProgress(true);
                    drawMapContent();
                }
            } else {
                Log.d("OWMapFragment", "Path size is zero");
            }
        } else {
            Log.d("OWMapfragment", "Path is null");
        }
    }

    /**
     * Builds the start and end markers, pace-colored polylines and bounds from path, then applies
     * them on the UI thread. path must hold at least one point, which onMapReady checks before
     * calling this.
     */
    private void drawMapContent() {
        showProgress(true);
        final ArrayList<MarkerOptions> markerOptionses = new ArrayList<>();
        // The builder collects every converted point below. Both markers get zIndex path.size()+2,
        // above the highest polyline zIndex of path.size()-1, so they are drawn over the line.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        //create first and last Marker
        markerOptionses.add(new MarkerOptions()
                .position(pointGetLatLng(path.get(0)))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_start", 80, 80)))
                .zIndex(path.size() + 2));
        markerOptionses.add(new MarkerOptions()
                .position(pointGetLatLng(path.get(path.size() - 1)))
                .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_end", 80, 80)))
                .zIndex(path.size() + 2));
        final double pathSize = path.size();
        final double MID_MARKER_NUM = 30;
        int itr_count = 0;
        if (pathSize > MID_MARKER_NUM) {
            itr_count = (int)java.lang.Math.round(pathSize / MID_MARKER_NUM);
        }
        ColorMarkerHolder clrMapMarkers = new ColorMarkerHolder(getContext());
        Log.d("OWMapfragment", "Path size = " + String.valueOf(path.size()));
        final ArrayList<PolylineOptions> polylineOptionses = new ArrayList<>();
        // Points are grouped into polylines of equal color. For example, take points A, B, C, D
        // whose pace colors at B, C and D are red, red and blue: at i=1 the loop creates a red
        // line [A,B]; at i=2 the color matches, so the line grows to [A,B,C]; at i=3 it starts a
        // blue line [C,D].
        for (int i = 0; i < path.size(); i++) {
            if (i > 0) {//joint the last point
                path.get(i).getColorLevel();
                if (polylineOptionses.size() > 0 &&
                        polylineOptionses.get(polylineOptionses.size() - 1).getColor() ==
                                ColorMarkerHolder.get9LevelColorByPace(path.get(i).getPaceLevel())) {
                    LatLng latLng = pointGetLatLng(path.get(i));
                    polylineOptionses.get(polylineOptionses.size() - 1).add(latLng);
                } else {
                    // A new line starts at the previous point, so adjacent polylines share a
                    // vertex and the route has no gaps.
                    LatLng start = pointGetLatLng(path.get(i - 1));
                    LatLng end = pointGetLatLng(path.get(i));
                    PolylineOptions p = new PolylineOptions();
                    p.color(color != null ? color : ColorMarkerHolder.get9LevelColorByPace(path.get(i).getPaceLevel()));
                    p.width(35);
                    // Earlier lines get a higher zIndex, so where the route crosses itself the
                    // earlier part is drawn on top. With 10 points, a line starting at i=1 gets
                    // zIndex 9.
                    p.zIndex(path.size() - i);
                    p.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound);
                    p.lineCapType(PolylineOptions.LineCapType.LineCapRound);
                    p.geodesic(true);

                    polylineOptionses.add(p);
                    polylineOptionses.get(polylineOptionses.size() - 1).add(start);
                    polylineOptionses.get(polylineOptionses.size() - 1).add(end);
                }
            }
            // Every point, including the first, widens the bounds, so the camera can fit the whole
            // route.
            builder.include(pointGetLatLng(path.get(i)));
        }
        final LatLngBounds bounds = builder.build();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clear removes any overlays already on the map before this route is added.
                mMap.clear();
                // drawMarkersAndLines moves the camera once right away. This listener moves it
                // again with the same bounds and a padding of 100 after the map finishes loading.
                mMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                    @Override
                    public void onMapLoaded() {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,100));
                    }
                });
                //add range bar
                RelativeLayout mapLayout = (RelativeLayout) root.findViewById(R.id.map_view);
                // The pace legend uses the static pace limits from Point, rounded to whole
                // numbers. Each run of this block adds another PaceRange view to map_view.
                int paceLow = (int) Math.round(Point.pace_limit_down);
                int paceUp = (int) Math.round(Point.pace_diff);
                PaceRange paceRange = new PaceRange(getContext(),paceLow,paceUp);
                mapLayout.addView(paceRange);
                drawMarkersAndLines(markerOptionses, polylineOptionses ,bounds);
                showProgress(false);
            }
        });
    }

    /**
     * Shared by both drawing paths. Null or empty lists are skipped, and a null bounds leaves the
     * camera where it is.
     */
    private void drawMarkersAndLines(ArrayList<MarkerOptions> markerOptionses, ArrayList<PolylineOptions> polylineOptionses, LatLngBounds bounds) {
        //draw markers
        if (markerOptionses != null) {
            if (markerOptionses.size() != 0) {
                for (MarkerOptions marker : markerOptionses) {
                    mMap.addMarker(marker);
                }
            }
        }
        //draw polyline
        if (polylineOptionses != null) {
            if (polylineOptionses.size() > 0) {
                for (int i = 0; i < polylineOptionses.size(); i++) {
                    mMap.addPolyline(polylineOptionses.get(i));//Draw path on the map
                }
            }
        }
        if (bounds != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,100));//Camera to make the bounds
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is kept because drawMapContent and showProgress may run off the UI thread
        // and need runOnUiThread. pointGetLatLng also uses it as its context.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * mMap is only assigned in onMapReady, so a null value here means the map has not been
     * obtained yet. getMap is called on the UI thread from a runnable posted to root.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            final TextureSupportMapFragment supportMapFragment =
                (TextureSupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.open_workout_amap);
            // The child fragment is looked up now, but its map is read only when the posted
            // runnable runs.
            root.post(new Runnable() {
                @Override
                public void run() {
                    onMapReady(supportMapFragment.getMap());
                }
            });
        }
  }

    public void showProgress(final Boolean enable) {
        // Posting to the UI thread lets worker-thread callers such as drawMapContent toggle the
        // progress bar. enable is unboxed, so it must not be null.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar pg = (ProgressBar) root.findViewById(R.id.workout_map_progress_bar);
                if (enable) {
                    pg.setVisibility(View.VISIBLE);
                } else {
                    pg.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Resolves the drawable by name in the app package at run time, so the name must match a
     * drawable resource. The result is scaled to width by height without filtering.
     */
    private Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    private void addItems(LatLng point) {
        double lat = point.latitude;
        double lng = point.longitude;

        MarkerItem item = new MarkerItem(lat, lng);
        mClusterManager.addItem(item);
    }

    /**
     * Converts a point from GPS coordinates to the coordinate system AMap draws in. A new
     * converter is made on each call, so drawMapContent creates one for every point it looks up.
     */
    private LatLng pointGetLatLng(Point point) {
        CoordinateConverter converter  = new CoordinateConverter(mActivity);
        converter.from(CoordinateConverter.CoordType.GPS);
        return converter.coord(new LatLng(point.getLatLng().latitude, point.getLatLng().longitude)).convert();
    }

}
