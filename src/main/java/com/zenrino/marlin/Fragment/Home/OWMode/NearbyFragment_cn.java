/*
 * Shows shared swim courses near the visible area of an AMap map and lets the user open one in the
 * course editor. When the first location fix arrives or the scan button is pressed,
 * FetchCourseTask reads the visible bounds, converts them to WGS84 and queries DynamoDB by country
 * code and start-point range. It converts each result back into map coordinates and adds it to a
 * ClusterOverlay. Tapping a single-course cluster copies its waypoints into wayPoints and calls
 * draw, which rebuilds every marker, polyline and distance label from that list. The load button
 * then hands wayPoints to a MapsFragment_cn.
 */
package com.zenrino.marlin.Fragment.Home.OWMode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureSupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.apis.cluster.ClusterClickListener;
import com.amap.apis.cluster.ClusterItem;
import com.amap.apis.cluster.ClusterOverlay;
import com.amap.apis.cluster.ClusterRender;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.CoordinateTransformUtil;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.GeoHelper;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.AWS_DynamoDB_Util;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NearbyFragment_cn extends Fragment {
    /**
     * Public constant with no reader in this class.
     */
    public final static int id = 7;
    private static final String TAG = NearbyFragment_cn.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    private AppCompatActivity activity;

    /**
     * Waypoints of the selected course in map coordinates; null until a course is tapped, and draw
     * and the load button both read it.
     */
    private ArrayList<LatLng> wayPoints = null;
    private AMap mMap;
    private CoordinateConverter converter;
    private View rootView = null;
    private Button load_bn = null;
    private Button scan_bn = null;
    private ProgressBar progressBar = null;
    private TextView course_name = null;
    private TextView distance_text = null;
    private TextView total_points = null;

    private PolylineOptions polylineOptions;
    private int wayPointsSize = 0;
    /**
     * Marker, MarkerID, Markerline and MidPt_Marker hold the overlays from the last draw, so the
     * next draw can remove them before adding new ones.
     */
    private ArrayList<Polyline> Markerline = new ArrayList<>();
    private ArrayList<String> MarkerID = new ArrayList<>();
    private ArrayList<Marker> Marker = new ArrayList<>();
    private ArrayList<Marker> MidPt_Marker = new ArrayList<>();
    /**
     * Last reported own location; null until the first fix, which is what triggers the first
     * automatic search.
     */
    private LatLng myLaLng = null;
    private FragmentManager fm;
    private double currentZoom;
    private CoursesFragment mCoursesFragment = null;

    // Clustering
    private ClusterOverlay mClusterOverlay;
    /**
     * Equatorial radius in metres, used by gps2m.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    public NearbyFragment_cn() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs after onAttach, so activity is already set here; the converter treats its input as
        // GPS coordinates.
        converter = new CoordinateConverter(activity).from(CoordinateConverter.CoordType.GPS);
    }

    /**
     * The CoursesFragment is stored in a field rather than in the arguments bundle, so it is not
     * restored if the system recreates the fragment.
     */
    public static NearbyFragment_cn newInstance(CoursesFragment coursesFragment) {
        Bundle args = new Bundle();
        NearbyFragment_cn fragment = new NearbyFragment_cn();
        fragment.mCoursesFragment = coursesFragment;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu stops items from other fragments showing while this one is active.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and wired only once; when the fragment comes back from the back
        // stack, the cached rootView and the map setup are reused.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_nearby, container, false);
            // Use AMap
            rootView.findViewById(R.id.amap_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gmap_container).setVisibility(View.GONE);

            load_bn = rootView.findViewById(R.id.load_bn);
            scan_bn = rootView.findViewById(R.id.scan_bn);
            scan_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fetch runs only inside the online-auth callback, and the handler's
                    // progress callback drives the progress bar.
                    SystemHelper.doOnlineAuthTask(getActivity(), getContext(),
                            new DoOnlineAuthTaskHandler() {
                                @Override
                                public void doWithOnlineAuth() {
                                    new FetchCourseTask(NearbyFragment_cn.this).execute();
                                }

                                @Override
                                public void onProgressUpdate(boolean isLoading) {
                                    showProgress(isLoading);
                                }
                            }, true);
                }
            });
            load_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A single point has no segment, so the editor opens only for two or more
                    // waypoints.
                    if (wayPoints != null && wayPoints.size() > 1) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        // The current fragment is popped before the editor is added, so Back from
                        // the editor skips this screen.
                        fm.popBackStackImmediate();

                        Fragment newFragment = new MapsFragment_cn();
                        ((IMapsFragment) newFragment).setCourseEditedListener(mCoursesFragment);
                        Bundle args = new Bundle();
                        args.putBoolean("nearby", true);
                        newFragment.setArguments(args);
                        transaction.add(R.id.content_frame, newFragment);

                        transaction.addToBackStack(null);
                        transaction.commit();
                        // Pending transactions run at once so the new fragment is attached before
                        // load_nearby is called on it.
                        fm.executePendingTransactions();
                        ((IMapsFragment) newFragment).load_nearby(GeoHelper.aLatLng2gLatLng(wayPoints), 0);
                    }
                }
            });
            // The button stays dimmed and disabled until a course with at least two waypoints is
            // selected.
            load_bn.setEnabled(false);
            load_bn.setAlpha(0.5f);
            progressBar = rootView.findViewById(R.id.workout_map_progress_bar);
            course_name = rootView.findViewById(R.id.course_name);
            distance_text = rootView.findViewById(R.id.distance_view);
            total_points = rootView.findViewById(R.id.points_num_view);

            course_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles the title between selected and unselected, clearing focus
                    // when it leaves the selected state.
                    if (course_name.hasFocus()) {
                        course_name.setSelected(false);
                        course_name.clearFocus();
                    } else {
                        course_name.setSelected(true);
                    }
                }
            });

            setUpMapIfNeeded();
        }

        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        return rootView;
    }

    /**
     * Sends each point through the converter that was built with GPS as its source type, and
     * returns a new list in the same order.
     */
    public ArrayList<LatLng> listGCJ2WGS(ArrayList<LatLng> gcj_pts){
        ArrayList<LatLng> wgs_pts = new ArrayList<>();
        for (LatLng gcj : gcj_pts
                ) {
            wgs_pts.add(converter.coord(gcj).convert());
        }
        return wgs_pts;
    }

    /**
     * mMap is set by onMapReady, so this hands the map to setUpMap only once per fragment
     * instance.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Obtain the map from the AMap fragment and set it up
            TextureSupportMapFragment amapFragment = (TextureSupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.amap);
            onMapReady(amapFragment.getMap());
        }
    }


    /**
     * Looks up a drawable by name and scales it to the given pixel size without filtering.
     */
    private Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Sums the great-circle length of every consecutive pair. Above 1000 m it formats kilometres
     * to at most two decimals, so 2345.6 m gives 2.35; otherwise it truncates whole metres, so
     * 999.9 m gives 999. Fewer than two points give the zero text.
     */
    private String getWayPointsDistance(ArrayList<LatLng> wayPoints){
        double distance=0;
        if(wayPoints.size()>1){
            distance += gps2m(wayPoints.get(0), wayPoints.get(1));
            int pos = 1;
            for(int i = pos; i<wayPoints.size()-1; i++){
                distance += gps2m(wayPoints.get(i),wayPoints.get(i+1));
            }
            if(distance > 1000){
                DecimalFormat df = new DecimalFormat("#.##");
                return getString(R.string.distance_skm, df.format(distance/1000.0f));
            }else{
                return getString(R.string.distance_dm, (int)distance);
            }
        }
        else{
            return getString(R.string.zero_km);
        }
    }

    /**
     * Haversine distance in metres, rounded to four decimals. Two points one degree of latitude
     * apart give a = 0.017453 rad, so s = a and the result is 0.017453 × 6378137 ≈ 111319.49 m.
     */
    private double gps2m(LatLng latlng1, LatLng latlng2) {
        double lat1 = latlng1.latitude;
        double lng1 = latlng1.longitude;
        double lat2 = latlng2.latitude;
        double lng2 = latlng2.longitude;

        double radLat1 = (lat1 * Math.PI / 180.0);
        double radLat2 = (lat2 * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng1 - lng2) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000.0;
        return s;

    }

    protected void alertUser(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The map is assigned before setUpMap, which reads mMap throughout.
     */
    public void onMapReady(final AMap map) {
        mMap = map;
        setUpMap();
    }

    public void setUpMap() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Shows the own-location dot without moving the camera; the listener handles the camera
        // itself.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        mMap.setMyLocationStyle(myLocationStyle);
        mMap.setMyLocationEnabled(true);
        myLocationListener listener = new myLocationListener();
        mMap.setOnMyLocationChangeListener(listener);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setMapType(AMap.MAP_TYPE_NORMAL);

        TextView map_normal = rootView.findViewById(R.id.map_type_normal);
        TextView map_satellite = rootView.findViewById(R.id.map_type_satellite);

        // The two labels act as a toggle: the active map type gets the open_water colour and the
        // other gets grey.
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

        // Clustering, and so course display, is set up only if fine or coarse location is granted;
        // otherwise the user gets a toast and no overlay.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            alertUser(getString(R.string.no_location_permission));
        } else {
            initClusterOverlay();
        }
    }

    private void initClusterOverlay() {
        // The cluster radius is 100 dp converted to pixels; this needs activity to be attached.
        mClusterOverlay = new ClusterOverlay(mMap, dp2px(activity, 100), activity);
        CourseMarkerRenderer renderer = new CourseMarkerRenderer();
        mClusterOverlay.setClusterRenderer(renderer);
        mClusterOverlay.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClick(Marker clusterObject, List<ClusterItem> clusterItems) {
                if (clusterItems == null) return;
                // A multi-course cluster zooms to fit all its items with 200 px padding instead of
                // selecting a course.
                if (clusterItems.size() > 1) {
                    // Change camera position
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (ClusterItem slidingMarker : clusterItems) {
                        builder.include(slidingMarker.getPosition());
                    }
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
                    Log.d(TAG, "Cluster click handled");
                } else if (clusterItems.size() == 1) {
                    // Point click
                    CourseMarker courseMarker = (CourseMarker) clusterItems.get(0);
                    // The single item is always a CourseMarker built by FetchCourseTask, which
                    // passes waypoints.
                    wayPoints = courseMarker.getWaypoints();
                    if (wayPoints.size() > 1) {
                        load_bn.setEnabled(true);
                        load_bn.setAlpha(1.0f);
                    }
                    course_name.setText(courseMarker.getTitle());
                    course_name.setSelected(false);
                    course_name.clearFocus();
                    // Passing 1 makes draw also move the camera to the course.
                    draw(1);
                }
            }
        });
        // Camera and marker events go to the overlay so it can recluster on zoom and route taps to
        // the listener above.
        mMap.setOnCameraChangeListener(mClusterOverlay);
        mMap.setOnMarkerClickListener(mClusterOverlay);
    }

    /**
     * Clears the previous overlays and then rebuilds them from wayPoints. Index 0 gets a draggable
     * start icon at z 2. Each later index i gets a marker labelled i at z 1 and a polyline from
     * i−1 to i at z 0, which keeps lines under markers. c_d_init equal to 1 also zooms to the
     * course.
     */
    public void draw(int c_d_init){

        for(Marker pt:Marker) {
            pt.remove();
        }
        for(Polyline seg:Markerline) {
            seg.remove();
        }
        for(Marker md_pt:MidPt_Marker){
            md_pt.remove();
        }
        Marker.clear();
        Markerline.clear();
        MarkerID.clear();
        MidPt_Marker.clear();

        if (wayPoints != null) {
            for (int i = 0; i < wayPoints.size(); i++) {
                if (i == 0) {
                    Marker.add(mMap.addMarker(new MarkerOptions()
                            .zIndex(2.0f)
                            .position(wayPoints.get(i))
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_start", 100, 100)))));
                    // Marker and MarkerID were just cleared and gain one entry per index, so
                    // Marker.get(i) is the marker added in this pass.
                    MarkerID.add(Marker.get(i).getId());
                } else {
                    TextView tv = new TextView(getContext());
                    LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(rprms);
                    tv.setBackground(getResources().getDrawable(R.drawable.point_icon));
                    tv.setText(String.valueOf(i));
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    tv.setGravity(Gravity.CENTER);
                    //加载view
                    Bitmap photo = loadBitmapFromView(tv);
                    int newHeight = 45;
                    int newWidth = 45;
                    Bitmap point = Bitmap.createScaledBitmap(photo, newWidth, newHeight, false);
                    Marker.add(mMap.addMarker(new MarkerOptions().zIndex(1.0f)
                            .position(wayPoints.get(i))
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(point))));
                    MarkerID.add(Marker.get(i).getId());
                }
            }
            wayPointsSize = wayPoints.size();
            for (int i = 1; i < wayPointsSize; i++) {
                polylineOptions = new PolylineOptions();
                polylineOptions.color(Color.rgb(251, 22, 123));
                polylineOptions.width(7);
                polylineOptions.add(wayPoints.get(i - 1)).add(wayPoints.get(i)).zIndex(0.0f);
                Markerline.add(mMap.addPolyline(polylineOptions));
            }
            if (c_d_init == 1) {
                zoomToWayPointsCenter();
            }
            // The start marker is not counted, so a course of 5 waypoints shows 4 points.
            total_points.setText(String.valueOf(wayPoints.size()-1));
            distance_text.setText(getWayPointsDistance(wayPoints));
        }
        // use wayPoints to calculate the distance
        wptDistance();
    }

    /**
     * Pans to the centre of the waypoint bounds and then fits the bounds with 130 px padding; an
     * empty list leaves the camera alone.
     */
    public void zoomToWayPointsCenter(){
        // Check if user added any waypoints
        if(wayPoints.size() != 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng wayPoint : wayPoints) {
                builder.include(wayPoint);
            }
            LatLngBounds bounds = builder.build();
            LatLng center = GeoHelper.getBoundCenter(bounds);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(center));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 130));
        }
    }
    /**
     * Removes every overlay on the map, not only the course, and empties wayPoints in place.
     */
    public void removeall(){
        mMap.clear();
        wayPoints.clear();
        distance_text.setText(getString(R.string.zero_km));
        total_points.setText("0");
    }

    /**
     * Reacts to own-location updates from AMap.
     */
    public class myLocationListener implements AMap.OnMyLocationChangeListener{
        @Override
        public void onMyLocationChange(Location location) {
            final LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            if (mMap == null) {
                return;
            }
            // Only the first fix zooms to level 15 and then starts an authorised course search
            // when the animation finishes; a cancelled animation starts no search.
            if(myLaLng == null){
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 15), new AMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFinish() {
                        SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
                            @Override
                            public void doWithOnlineAuth() {
                                new FetchCourseTask(NearbyFragment_cn.this).execute();
                            }

                            @Override
                            public void onProgressUpdate(boolean isLoading) {
                                showProgress(isLoading);
                            }
                        }, true);
                    }
                });
            }
            // Set after the check, so later fixes only record the position.
            myLaLng = myLatLng;
        }
    }

    /**
     * Lays the view out at a fixed 120×120 px without measuring it and draws it onto a transparent
     * ARGB bitmap of the same size.
     */
    public static Bitmap loadBitmapFromView(View v)
    {
        //测量使得view指定大小
        int w = 120;
        int h = 120;
        //将要绘制的图像大小，传入Bitmap，用于view的绘制
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        //初始化绘图空间
        Canvas c = new Canvas(bitmap);
        //将view中的内容绘制在给定的空间中
        v.layout(0, 0, w, h);
        //将view的内容绘制在画布上
        v.draw(c);
        return bitmap;
    }

    /**
     * Builds one metre label and one midpoint per segment and hands them to Create_Bitmap. The
     * midpoint is the plain mean of latitudes and longitudes, so (0,0) and (2,4) give (1,2).
     */
    public void wptDistance(){
        ArrayList<String> distance_string = new ArrayList<>();
        ArrayList<LatLng> distance_latlng = new ArrayList<>();
        int list_size = wayPoints.size();
        for(int i = 0; i < list_size-1; i++){
            double distance = gps2m(wayPoints.get(i), wayPoints.get(i+1));
            DecimalFormat df = new DecimalFormat("#.##");
            distance_string.add(getString(R.string.distance_sm, df.format(distance)));

            double mid_tar_x = (wayPoints.get(i).latitude + wayPoints.get(i+1).latitude)/2.0;
            double mid_tar_y = (wayPoints.get(i).longitude + wayPoints.get(i+1).longitude)/2.0;
            distance_latlng.add(new LatLng(mid_tar_x, mid_tar_y));
        }
        Create_Bitmap(distance_string, distance_latlng);
    }

    /**
     * The two lists are parallel, and each entry becomes one label marker. The anchor (0.5, 1)
     * puts the bottom centre of the label on the segment midpoint, so the text sits above the
     * line.
     */
    public void Create_Bitmap(ArrayList<String> distance_string, ArrayList<LatLng> distance_latlng){
        for(int i = 0; i < distance_string.size(); i++) {
            //初始化TextView
            TextView tv = new TextView(getContext());
            LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(600, 120);
            tv.setLayoutParams(rprms);
            tv.setText(distance_string.get(i));
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setTextColor(Color.rgb(255, 255, 255));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            //加载view
            Bitmap photo = loadBitmapFromView_2(tv);
            // 600×120 is scaled to 250×50, which keeps the 5:1 aspect ratio.
            Bitmap md_pt = Bitmap.createScaledBitmap(photo, 250, 50, false);
            MidPt_Marker.add(mMap.addMarker(new MarkerOptions()
                    .position(distance_latlng.get(i))
                    .anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(md_pt))));
        }
    }

    /**
     * Same as loadBitmapFromView but at 600×120 px, matching the layout params given to the
     * distance labels.
     */
    public static Bitmap loadBitmapFromView_2(View v) {
        //测量使得view指定大小
        int w = 600;
        int h = 120;
        //将要绘制的图像大小，传入Bitmap，用于view的绘制
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        //初始化绘图空间
        Canvas c = new Canvas(bitmap);
        //将view中的内容绘制在给定的空间中
        v.layout(0, 0, w, h);
        //将view的内容绘制在画布上
        v.draw(c);
        return bitmap;
    }

    // custom cluster renderer
    private class CourseMarkerRenderer implements ClusterRender {
        /**
         * Both drawables are built when the renderer is constructed, so activity must be attached
         * by then.
         */
        Drawable circle = new BitmapDrawable(activity.getResources(),
                drawCircle(dp2px(activity, 30), Color.parseColor("#ddfd7f4f"), dp2px(activity, 5), Color.WHITE));
        Drawable swim = activity.getDrawable(R.drawable.ic_pool_black_24dp);
        @Override
        public Drawable getDrawAble(int clusterNum) {
            // A group of two or more courses shows the ring drawable; a lone course shows the pool
            // icon.
            if (clusterNum > 1) {
                return circle;
            } else {
                return swim;
            }
        }

        @Override
        public int getTextSize(int clusterNum) {
            return 20;
        }

        @Override
        public int getTextColor(int clusterNum) {
            return Color.WHITE;
        }

        /**
         * Fills the whole 2r square's circle with the stroke colour, then paints a circle inset by
         * strokeWidth on top in the fill colour, which leaves a ring strokeWidth wide. With r = 30
         * and stroke 5 the inner circle spans 5 to 55.
         */
        private Bitmap drawCircle(int radius, int color, int strokeWidth, int strokeColor) {
            Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint strokePiant = new Paint();
            RectF rectF = new RectF(0, 0, radius * 2, radius * 2);
            strokePiant.setColor(strokeColor);
            canvas.drawArc(rectF, 0, 360, true, strokePiant);
            Paint piant = new Paint();
            RectF rectFStroke = new RectF(strokeWidth, strokeWidth, radius * 2 - strokeWidth, radius * 2 - strokeWidth);
            piant.setColor(color);
            canvas.drawArc(rectFStroke, 0, 360, true, piant);
            return bitmap;
        }

    }


    /**
     * Cluster item for one shared course, positioned at the course start in map coordinates.
     */
    private static class CourseMarker implements ClusterItem {
        private LatLng mPosition;
        private String mTitle;
        private String mSnippet;
        private MarkerOptions mMarkerOptions;
        private ArrayList<LatLng> mWaypoints;


        public CourseMarker(double latitude, double longitude,
                            String title, MarkerOptions markerOptions,
                            ArrayList<LatLng> waypoints) {
            mPosition = new LatLng(latitude, longitude);
            mMarkerOptions = markerOptions;
            mWaypoints = waypoints;
            mTitle = title;
        }

        /**
         * This constructor leaves waypoints and marker options null.
         */
        public CourseMarker(double latitude, double longitude,
                            String title, String snippet) {
            mPosition = new LatLng(latitude, longitude);
            mTitle = title;
            mSnippet = snippet;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }


        public String getTitle() {return mTitle;}
        public String getSnippet() {return mSnippet;}
        public MarkerOptions getMarkerOptions() {return mMarkerOptions;}
        public ArrayList<LatLng> getWaypoints() {return mWaypoints;}

    }

    /**
     * Holds the fragment through a strong reference. It must be created and executed on the UI
     * thread, because onPreExecute reads the map.
     */
    private static class FetchCourseTask extends AsyncTask<Object, Void, Boolean> {
        private NearbyFragment_cn self;
        private LatLngBounds bounds = null;
        private LatLng center = null;
        private ArrayList<MarkerOptions> markerOptionses = new ArrayList<>();
        private int count = 0;
        private ClusterOverlay overlay = null;

        public FetchCourseTask(NearbyFragment_cn self) { this.self = self; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            self.showProgress(true);
            // Clearing the map and building a new overlay gives any earlier task a different
            // overlay than self.mClusterOverlay, which is what makes that task stop adding items.
            self.mMap.clear();
            self.initClusterOverlay();
            overlay = self.mClusterOverlay;
            // Get bound location
            bounds = self.mMap.getProjection().getVisibleRegion().latLngBounds;
            center = self.mMap.getCameraPosition().target;
            self.course_name.setText(self.getString(R.string.Searching));
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Geocoder geocoder = new Geocoder(self.activity, Locale.getDefault());
            try {
                // Each converted array is longitude first, then latitude, as the indices used
                // below show.
                double[] wgs84 = CoordinateTransformUtil.gcj02towgs84_nocheck(
                        center.longitude, center.latitude
                );
                double[] southwestWGS84 = CoordinateTransformUtil.gcj02towgs84_nocheck(
                        bounds.southwest.longitude, bounds.southwest.latitude
                );
                double[] northeastWGS84 = CoordinateTransformUtil.gcj02towgs84_nocheck(
                        bounds.northeast.longitude, bounds.northeast.latitude
                );
                List<Address> addresses = geocoder.getFromLocation(wgs84[1], wgs84[0], 1);
                // "--" is queried when the geocoder finds no address for the map centre.
                String country = "--";
                if (addresses.size() > 0) {
                    country = addresses.get(0).getCountryCode();
                }
                Log.d(TAG, country);
                MarlinShareCourseTable courseTable = new MarlinShareCourseTable();
                courseTable.setCountry(country);
                Map<String, AttributeValue> eav = new HashMap<>();
                eav.put(":lat1", new AttributeValue().withN(String.valueOf(southwestWGS84[1])));
                eav.put(":lat2", new AttributeValue().withN(String.valueOf(northeastWGS84[1])));
                eav.put(":lng1", new AttributeValue().withN(String.valueOf(southwestWGS84[0])));
                eav.put(":lng2", new AttributeValue().withN(String.valueOf(northeastWGS84[0])));
                // Country is the hash key. The start-point range is a filter expression, so
                // DynamoDB reads the whole country partition and drops the courses outside the
                // box.
                DynamoDBQueryExpression<MarlinShareCourseTable> queryExpression = new DynamoDBQueryExpression<MarlinShareCourseTable>()
                        .withHashKeyValues(courseTable)
                        .withFilterExpression(
                                "(StartLat between :lat1 and :lat2) and (StartLng between :lng1 and :lng2)"
                        )
                        .withExpressionAttributeValues(eav);
                List<MarlinShareCourseTable> list = AWS_DynamoDB_Util.getDynamoDBMapper(self.activity).query(MarlinShareCourseTable.class, queryExpression);
                for (MarlinShareCourseTable table : list) {
                    ArrayList<LatLng> wptMap = new ArrayList<>();
                    for (Map<String, Double> p:table.getWaypoints()) {
                        LatLng wpt = new LatLng(p.get("Lat"), p.get("Lng"));
                        // Stored waypoints are converted through the GPS converter into map
                        // coordinates before display.
                        LatLng gcjWPT = self.converter.coord(wpt).convert();
                        wptMap.add(gcjWPT);
                    }
                    LatLng start = new LatLng(table.getStartLat(), table.getStartLng());
                    LatLng gcjStart = self.converter.coord(start).convert();
                    // Stops adding once a newer task has replaced the overlay, so results from two
                    // searches do not mix.
                    if (overlay != self.mClusterOverlay) {
                        break;
                    }
                    overlay.addClusterItem(new CourseMarker(
                            gcjStart.latitude, gcjStart.longitude, table.getTitle(),
                            new MarkerOptions().position(new LatLng(table.getStartLat(), table.getStartLng()))
                                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(self.getResources(), R.drawable.ic_pool_black_24dp)))
                                    .zIndex(-1.0f), wptMap
                    ));
                }
                // This is the number of query results, even if the loop stopped early.
                count = list.size();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Course search failed", e);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Handle result
            self.course_name.setText(
                    (count == 0) ? self.getString(R.string.search_done_no) :
                    (count == 1) ? self.getString(R.string.search_done_one) :
                    self.getString(R.string.search_done_some, count)
            );
            self.showProgress(false);
            super.onPostExecute(result);
        }
    }

    // to set parent activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is assumed to be an AppCompatActivity; onCreate, the renderer and the task
        // all rely on this field.
        activity = (AppCompatActivity) context;
        fm = getFragmentManager();
    }



    /**
     * Copies the Point's latitude and longitude into a new LatLng.
     */
    private LatLng pointGetLatLng(Point p) {
        return new LatLng(p.getLatLng().latitude, p.getLatLng().longitude);
    }

    /**
     * Posts to the UI thread so callers on any thread can toggle the progress bar.
     */
    public void showProgress(final Boolean show) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 30 dp at density 2.75 gives
        // 82.5 + 0.5, which is 83.
        return (int) (dpValue * scale + 0.5f);  // 四舍五入
    }
}
