/*
 * Shows a Google map around the user and finds shared courses whose start point lies in the
 * visible region and in the country at the camera centre. Once the map is ready and a location
 * permission is held, setUpMap builds the cluster manager and asks for a location fix. The fix
 * moves the camera, and FetchCourseTask then reads the visible bounds, geocodes the country,
 * queries a DynamoDB table in the background and feeds one CourseMarker per course into the
 * cluster manager. Tapping a course stores its waypoints in wayPoints, and draw renders them as a
 * start marker, numbered markers, segment lines and distance labels. The load button hands those
 * waypoints to a MapsFragment. Camera-idle work queued in mapCameraIdleTasks runs once, after the
 * camera next settles.
 */
package com.zenrino.marlin.Fragment.Home.OWMode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Display the public course nearby.
 */
public class NearbyFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Also used by the static FetchCourseTask for its log lines.
     */
    private static final String TAG = NearbyFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    public static final int id = 7;
    /**
     * Cached, so onCreateView inflates and wires the views only on its first call; later calls
     * return the same view.
     */
    private View rootView = null;

    private GoogleMap mMap;
    /**
     * Created in setUpMap only after a location permission check passes, so it stays null until
     * then; the scan button tests for that null.
     */
    private ClusterManager<CourseMarker> mClusterManager;
    /**
     * Updated on every camera idle; CourseMarkerRenderer reads it to stop clustering at zoom 16
     * and above.
     */
    private double currentZoom;
    /**
     * Waypoints of the course tapped last, with the start point first; null until a course is
     * tapped.
     */
    private ArrayList<LatLng> wayPoints = null;
    private Button load_bn = null;
    private Button scan_bn = null;
    private ProgressBar progressBar = null;
    private TextView course_name = null;
    private TextView distance_text = null;
    private TextView total_points = null;
    private int wayPointsSize = 0;
    /**
     * Markerline, MarkerID, Marker and MidPt_Marker hold what draw put on the map, so the next
     * draw can remove it before redrawing. MarkerID keeps the ids of Marker in the same order.
     */
    private ArrayList<Polyline> Markerline = new ArrayList<Polyline>() ;
    private ArrayList<String> MarkerID = new ArrayList<String>();
    private ArrayList<Marker> Marker = new ArrayList<Marker>() ;
    private ArrayList<Marker> MidPt_Marker = new ArrayList<Marker>() ;
    private PolylineOptions polylineOptions;
    private LatLng myLaLng =null;
    private AppCompatActivity activity;
    private FragmentManager fm;


    /**
     * Sphere radius in metres used by gps2m.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * Set only by newInstance and passed to MapsFragment as its course-edited listener; it is kept
     * in the field, not in the arguments bundle.
     */
    private CoursesFragment mCoursesFragment = null;
    /**
     * One-shot tasks that the cluster manager's onCameraIdle runs and then drops.
     */
    ArrayList<Runnable> mapCameraIdleTasks = new ArrayList<Runnable>();
    /**
     * The search started last. Each task compares itself against this field to stop adding results
     * once a newer search has begun, and onDetach cancels it.
     */
    FetchCourseTask fetchCourseTask;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Handles the first location result. It zooms to level 15 around the fix, starts a search when
     * that animation ends, and unregisters itself so that only one fix is used.
     */
    LocationCallback locationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            Location location = locationResult.getLocations().get(0);
            LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
            // The search waits for onFinish because FetchCourseTask reads the visible region and
            // camera target in onPreExecute, so an earlier start would search the old view.
            // onCancel is empty, so an interrupted animation starts no search.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,15), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
                        @Override
                        public void onProgressUpdate(boolean progress) {
                            showProgress(progress);
                        }

                        @Override
                        public void doWithOnlineAuth() {
                            fetchCourseTask = new FetchCourseTask(NearbyFragment.this);
                            fetchCourseTask.execute();
                        }
                    }, true);
                }

                @Override
                public void onCancel() {

                }
            });
            mFusedLocationClient.removeLocationUpdates(this);
        }
    };

    /**
     * Returning false lets the map do its default move to the user's location. The queued task
     * runs when that movement settles, so the search covers the new region.
     */
    GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener = ()->{
        // reload nearby courses once the camera has settled
        mapCameraIdleTasks.add( ()->{
            SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
                @Override
                public void onProgressUpdate(boolean progress) {
                    showProgress(progress);
                }

                @Override
                public void doWithOnlineAuth() {
                    fetchCourseTask = new FetchCourseTask(NearbyFragment.this);
                    fetchCourseTask.execute();
                }
            }, true);
        });
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called; that method clears the menu, so no items
        // show while this fragment is displayed.
        setHasOptionsMenu(true);
    }

    /**
     * The bundle is empty. The caller is stored directly on the new instance.
     */
    public static NearbyFragment newInstance(CoursesFragment caller)
    {
        Bundle bundle = new Bundle();

        NearbyFragment mf = new NearbyFragment();
        mf.mCoursesFragment = caller;
        mf.setArguments(bundle);
        return mf;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator){
        menu.clear();
        super.onCreateOptionsMenu(menu, inflator);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedinstancestate){
        if(rootView==null){
            rootView = inflater.inflate (R.layout.fragment_nearby, container, false);
            load_bn = (Button)rootView.findViewById(R.id.load_bn);
            scan_bn = (Button)rootView.findViewById(R.id.scan_bn);
            scan_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a location permission setUpMap stops before the cluster manager the
                    // search fills is built, so the user is told again instead.
                    if (mClusterManager == null) {
                        alertUser(getString(R.string.no_location_permission));
                        return;
                    }
                    // The search is started through SystemHelper.doOnlineAuthTask with a handler
                    // that toggles the progress bar and creates a FetchCourseTask. The task is not
                    // stored here, but its onPreExecute records itself in fetchCourseTask.
                    SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
                        @Override
                        public void doWithOnlineAuth() {
                            new FetchCourseTask(NearbyFragment.this).execute();
                        }

                        @Override
                        public void onProgressUpdate(boolean progress) {
                            showProgress(progress);
                        }
                    }, true);
                }
            });
            load_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same two-point threshold that enables the button in onClusterItemClick.
                    if(wayPoints!=null && wayPoints.size()>1) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        // The top back-stack entry is popped at once. The MapsFragment is then
                        // added with its own back-stack entry.
                        fm.popBackStackImmediate();
                        MapsFragment mf = new MapsFragment();
                        mf.setCourseEditedListener(mCoursesFragment);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("nearby", true);
                        mf.setArguments(bundle);
                        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                                R.anim.enter_from_left, R.anim.exit_to_right)
                                .add(R.id.content_frame, mf);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        // Runs the commit synchronously, so the MapsFragment is attached before
                        // load_nearby is given the waypoints.
                        fm.executePendingTransactions();
                        mf.load_nearby(wayPoints, 0L);
                    }
                }
            });
            // Stays disabled and half transparent until a course with at least two waypoints is
            // tapped.
            load_bn.setEnabled(false);
            load_bn.setAlpha((float) 0.5);

            progressBar = (ProgressBar)rootView.findViewById(R.id.workout_map_progress_bar);
            course_name = (TextView)rootView.findViewById(R.id.course_name);
            distance_text = (TextView)rootView.findViewById(R.id.distance_view);
            total_points = (TextView)rootView.findViewById(R.id.points_num_view);

            course_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the focused name clears both selection and focus; any other tap
                    // marks it selected.
                    if(course_name.hasFocus()) {
                        course_name.setSelected(false);
                        course_name.clearFocus();
                    }else{
                        course_name.setSelected(true);
                    }
                }
            });
            setUpMapIfNeeded();
        }
        // The host activity must implement DrawerLocker. The drawer is disabled each time the view
        // is returned.
        DrawerLocker dl = (DrawerLocker) getActivity();
        dl.setDrawerEnabled(false);

        return rootView;
    }

    /**
     * getMapAsync calls onMapReady later. Only then are mMap and everything built in setUpMap
     * available.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            FragmentManager fm = this.getChildFragmentManager();
            ((SupportMapFragment) fm.findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    /**
     * Finds a drawable by name in the app package at run time and scales it. The only call passes
     * 100 for both sides, which gives a 100x100 bitmap.
     */
    private Bitmap resizeMapIcons(String iconName, int height, int width){
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, height, width, false);
    }
    /**
     * Sums gps2m over consecutive pairs. The first pair is added before the loop, and the loop
     * covers each later pair, so every segment counts once. For segments of 600 m and 700 m, the
     * 1300 m total exceeds 1000 and becomes "1.3" in distance_skm. A 950 m total becomes the
     * integer 950 in distance_dm, and exactly 1000 m also takes the metre branch. Fewer than two
     * points give zero_km.
     */
    private String getWayPointsDistance(ArrayList<LatLng> wpts){
        double m = 0;
        if(wpts.size()>1){
            m += gps2m(wpts.get(0),wpts.get(1));

            for(int i=1;i<wpts.size()-1;i++){
                m += gps2m(wpts.get(i),wpts.get(i+1));
            }
            if(m>1000){
                DecimalFormat df = new DecimalFormat("#.##");
                return getString(R.string.distance_skm, df.format(m/1000));
            }else{
                return getString(R.string.distance_dm, (int)m);
            }
        }else{
            return getString(R.string.zero_km);
        }
    }
    /**
     * Haversine distance on a sphere of EARTH_RADIUS, in metres, rounded to four decimals. Two
     * points 0.002 degrees of latitude apart on one meridian give 3.4907e-5 rad, which times
     * 6378137 is about 222.64 m.
     */
    private double gps2m(LatLng a, LatLng b){

        double latA = a.latitude;
        double lonA = a.longitude;
        double latB = b.latitude;
        double lonB = b.longitude;
        double radLatA = latA* Math.PI /180;
        double radLatB = latB*Math.PI/180;
        double a2 = radLatA - radLatB;
        double b2 = (lonA - lonB)*Math.PI /180;
        double s = 2*Math.asin(Math.sqrt(Math.pow(Math.sin(a2/2),2)+Math.cos(radLatA)*Math.cos(radLatB)*Math.pow(Math.sin(b2/2), 2)));
        s = s*EARTH_RADIUS;
        s = Math.round(s*10000)/10000.0;
        return s;
    }
    protected void alertUser(String msg){
        Toast.makeText(getActivity(),msg, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
    }
    /**
     * Returns at once when the fragment has no context. onRequestPermissionsResult calls it again
     * after a grant.
     */
    public void setUpMap(){
        Context context = getContext();
        if(context==null){
            return;
        }
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        TextView map_normal = (TextView)rootView.findViewById(R.id.map_type_normal);
        TextView map_satellite = (TextView)rootView.findViewById(R.id.map_type_satellite);
        // Each label turns open_water when chosen and greys the other, so the colour marks the
        // active map type.
        map_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_normal.setTextColor(ContextCompat.getColor(context, R.color.open_water));
                map_satellite.setTextColor(ContextCompat.getColor(context, R.color.textGrey2));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
        map_satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_normal.setTextColor(ContextCompat.getColor(context, R.color.textGrey2));
                map_satellite.setTextColor(ContextCompat.getColor(context, R.color.open_water));
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });
        // Setup continues if either fine or coarse location is granted. Otherwise only fine
        // location is requested, with code 1, and the method returns before the location layer,
        // cluster manager and listeners exist.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            alertUser(getString(R.string.no_location_permission));
            // Runtime permission requests exist from API 23; on older devices nothing is requested
            // here.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            return;
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A failure to read a provider's state counts as that provider being off.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
        // With both providers off, a snackbar appears after 1000 ms offering the location settings
        // screen; setup still continues.
        if(!gps_enabled && !network_enabled){
            rootView.postDelayed(()->{
                Snackbar.make(rootView, getString(R.string.location_is_not_used), Snackbar.LENGTH_LONG)
                        .setAction(R.string.use, view -> {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }).show();
            }, 1000);
        }

        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationButtonClickListener(onMyLocationButtonClickListener);
        // Initialize the manager with the context and the map.
        mClusterManager = new ClusterManager<CourseMarker>(context, mMap) {
            @Override
            public void onCameraIdle() {
                super.onCameraIdle();
                currentZoom = mMap.getCameraPosition().zoom;
                ArrayList<Runnable> toRemove = new ArrayList<>();
                for (Runnable task : mapCameraIdleTasks) {
                    toRemove.add(task);
                    task.run();
                }
                mapCameraIdleTasks.removeAll(toRemove);
            }
        };

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5);
        // Updates use the main looper because the looper argument is null. The callback removes
        // itself after its first result.
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);


        CourseMarkerRenderer renderer = new CourseMarkerRenderer(context, mMap, mClusterManager);
        // DefaultClusterRenderer clusters any group whose size is at least the minimum. With 1,
        // even a single course shows as a cluster bubble while zoom is below 16.
        renderer.setMinClusterSize(1);
        mClusterManager.setRenderer(renderer);
        // Fits the camera to every course in the tapped cluster, with 200 px padding. Returning
        // true stops the default marker handling.
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CourseMarker>() {
            @Override
            public boolean onClusterClick(Cluster<CourseMarker> cluster) {
                LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
                for(CourseMarker marker : cluster.getItems()){
                    boundBuilder.include(marker.getPosition());
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(),200));
                Log.d(TAG, "Cluster click handled");
                return true;
            }
        });
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<CourseMarker>() {
            @Override
            public boolean onClusterItemClick(CourseMarker clusterItem){
                //set waypoint
                wayPoints = clusterItem.getWaypoints();
                if(wayPoints.size()>1) {
                    load_bn.setEnabled(true);
                    load_bn.setAlpha((float) 1.0);
                }
                course_name.setText(clusterItem.getTitle());
                course_name.setSelected(false);
                course_name.clearFocus();
                // Argument 1 makes draw also zoom to the course.
                draw(1);
                return true;
            }
        });
        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 and a granted fine-location entry trigger a retry of setUpMap.
        if(requestCode==1){
            for(int i=0;i<permissions.length;i++){
                if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                    if(grantResults[i]==PackageManager.PERMISSION_GRANTED){
                        setUpMap();
                    }
                }
            }
        }
    }

    /**
     * Clears the previous drawing, then draws wayPoints: a start marker, numbered markers, one
     * line per segment and distance labels. Camera_move equal to 1 also fits the camera to the
     * course.
     */
    public void draw(int Camera_move){

        for(Marker mL2 :Marker){
            mL2.remove();
        }
        for(Polyline mL :Markerline){
            mL.remove();
        }
        for(Marker mL3 :MidPt_Marker){
            mL3.remove();
        }

        Marker.clear();
        Markerline.clear();
        MarkerID.clear();
        MidPt_Marker.clear();

        if (wayPoints != null) {
            for (int i = 0; i < wayPoints.size(); i++) {
                // The start point uses the start icon at zIndex 2, above the numbered markers (1)
                // and the lines (0).
                if(i==0){
                    Marker.add(mMap.addMarker((new MarkerOptions().zIndex(2).position(wayPoints.get(i)).draggable(true)
                            .icon(BitmapDescriptorFactory.fromBitmap((resizeMapIcons("map_point_start", 100,100)))))));
                    MarkerID.add(Marker.get(i).getId());
                }else{
                    // create marker
                    TextView text = new TextView(getContext());
                    text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    text.setBackground(getResources().getDrawable((R.drawable.point_icon)));
                    text.setText(String.valueOf(i));
                    text.setTextColor(Color.BLACK);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    text.setGravity( Gravity.CENTER);
                    Bitmap bitmap2 =  loadBitmapFromView(text);
                    Bitmap resize = Bitmap.createScaledBitmap(bitmap2, 45 ,45, false);
                    // add marker
                    Marker.add(mMap.addMarker(new MarkerOptions().zIndex(1)
                            .position(wayPoints.get(i))
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(resize))));
                    // One marker is added per index, so MarkerID index i matches Marker index i.
                    MarkerID.add(Marker.get(i).getId());
                }
            }

            wayPointsSize = wayPoints.size();

            // A course of n points gives n-1 two-point polylines.
            for(int j=1;j<wayPointsSize;j++){
                polylineOptions = new PolylineOptions();
                polylineOptions.color(Color.rgb(251,22,123)).width(7);
                polylineOptions.add(wayPoints.get(j-1)).add(wayPoints.get(j)).zIndex(0);
                Markerline.add(mMap.addPolyline(polylineOptions));
            }

            if (Camera_move == 1)
                zoomToWayPointsCenter();

            total_points.setText(String.valueOf(wayPoints.size()-1));
            distance_text.setText(getWayPointsDistance((wayPoints)));
        }
        // Adds the segment distance labels. It runs after the null check and reads wayPoints
        // itself.
        wptDistance();
    }

    /**
     * Two animations are started in a row. The second, which fits the bounds with 130 px padding,
     * takes over from the first.
     */
    public void zoomToWayPointsCenter(){
        if(wayPoints.size()!=0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng n : wayPoints) {
                builder.include(n);
            }
            LatLngBounds bounds = builder.build();
            LatLng center = bounds.getCenter();
            mMap.animateCamera(CameraUpdateFactory.newLatLng(center));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 130));
        }
    }
    public void removeall(){
        // Removes every marker and line from the map, including cluster markers, and empties the
        // current waypoint list.
        mMap.clear();
        wayPoints.clear();
        distance_text.setText(getString(R.string.zero_km));
        total_points.setText("0");
    }

    /**
     * Lays the view out at a fixed 120x120 without measuring it and draws it into a new ARGB
     * bitmap of that size.
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, 120, 120);
        v.draw(c);
        return b;
    }
    /**
     * For each segment it builds a label in metres with "#.##" and the midpoint as the plain
     * average of latitudes and longitudes. Points (10, 20) and (10.002, 20) give "222.64" at
     * (10.001, 20).
     */
    public void wptDistance(){
        ArrayList<String> Distance = new ArrayList<String>();
        ArrayList<LatLng> midPT = new ArrayList<LatLng>();
        int num = wayPoints.size();

        for (int i = 0; i < num - 1; i++) {
            double m = gps2m(wayPoints.get(i), wayPoints.get(i + 1));
            DecimalFormat df = new DecimalFormat("#.##");
            Distance.add(getString(R.string.distance_sm, df.format(m)));

            double mid_La = (wayPoints.get(i).latitude + wayPoints.get(i + 1).latitude) / 2;
            double mid_Lo = (wayPoints.get(i).longitude + wayPoints.get(i + 1).longitude) / 2;
            midPT.add(new LatLng(mid_La, mid_Lo));
        }
        Create_Bitmap(Distance, midPT);
    }


    /**
     * Distance and midPT are built in the same loop, so index j pairs each label with its
     * midpoint. The 600x120 rendering is scaled to 250x50. Anchor (0.5, 1.0) puts the label's
     * bottom centre on the midpoint, so the text sits above the line.
     */
    public void Create_Bitmap(ArrayList<String> Distance, ArrayList<LatLng> midPT){
        for(int j = 0; j<Distance.size();j++){
            TextView text = new TextView(getContext());
            text.setLayoutParams(new LinearLayout.LayoutParams(600, 120));
            text.setText(String.valueOf(Distance.get(j)));
            text.setTypeface(text.getTypeface(),Typeface.BOLD);
            text.setTextColor(Color.rgb(255,255,255));
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            text.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            Bitmap bitmap2 =  loadBitmapFromView_2(text);
            Bitmap resize = Bitmap.createScaledBitmap(bitmap2, 250 ,50, false);
            MidPt_Marker.add(mMap.addMarker(new MarkerOptions().position(midPT.get(j)).anchor(0.5f, 1.0f).icon(BitmapDescriptorFactory.fromBitmap(resize))));
        }
    }
    /**
     * Same as loadBitmapFromView, but with a 600x120 layout that fits a distance label.
     */
    public static Bitmap loadBitmapFromView_2(View v) {
        Bitmap b = Bitmap.createBitmap(600, 120, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, 600, 120);
        v.draw(c);
        return b;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The context must be an AppCompatActivity. FetchCourseTask passes this reference to its
        // Geocoder.
        activity = (AppCompatActivity)context;
        fm = getFragmentManager();
    }
    @Override
    public void onDetach(){
        super.onDetach();
        // A task that has not finished is cancelled with interruption. AsyncTask then calls
        // onCancelled instead of onPostExecute, so no view updates follow.
        if(fetchCourseTask!=null && !fetchCourseTask.getStatus().equals(AsyncTask.Status.FINISHED)){
            fetchCourseTask.cancel(true);
        }
    }


    /**
     * Builds a fresh LatLng from the point's coordinates.
     */
    private LatLng pointGetLatLng(Point point){
        return new LatLng(point.getLatLng().latitude, point.getLatLng().longitude);
    }


    /**
     * The class is static and keeps the fragment in self. onPreExecute prepares the map on the UI
     * thread, doInBackground geocodes and queries, and onPostExecute clusters and reports the
     * count.
     */
    static class FetchCourseTask extends AsyncTask<Object, Void, Boolean> {
        private ArrayList<MarkerOptions> markerOptionses = new ArrayList<MarkerOptions>();
        private LatLngBounds bounds = null;
        private LatLng center = null;
        private int count = 0;
        private NearbyFragment self;

        public FetchCourseTask(NearbyFragment nf){
            self = nf;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            self.showProgress(true);
            // Makes this the current search. An older task still in its result loop sees the
            // mismatch and stops adding items.
            self.fetchCourseTask = this;
            // Clears previous courses and every map overlay, including any course drawn by draw.
            self.mClusterManager.clearItems();
            self.mMap.clear();
            // The bounds and target are captured here on the UI thread, because GoogleMap must be
            // used from the main thread; doInBackground only reads the copies.
            bounds = self.mMap.getProjection().getVisibleRegion().latLngBounds;
            center = self.mMap.getCameraPosition().target;
            self.course_name.setText(self.getString(R.string.Searching));
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            // If the geocoder returns no address, "--" is used as the hash key.
            String country = "--";
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(self.activity, Locale.getDefault());

            try {
                // Any geocoder exception ends the search with false; onPostExecute still runs and
                // reports a count of 0.
                addresses = geocoder.getFromLocation(center.latitude, center.longitude, 1); // 1 = max number of results
                if(addresses.size()>0){
                    country = addresses.get(0).getCountryCode();
                }
                Log.d(TAG, country);

            } catch (Exception e) {
                Log.e(TAG, "Course search failed", e);
                return false;
            }

            try {
                //add Hash Key here (for searching)
                MarlinShareCourseTable courseDAO2 = new MarlinShareCourseTable();
                courseDAO2.setCountry(country);
                //add condition expression here
                Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
                eav.put(":lat1", new AttributeValue().withN(String.valueOf(bounds.southwest.latitude)));
                eav.put(":lat2", new AttributeValue().withN(String.valueOf(bounds.northeast.latitude)));
                eav.put(":lng1", new AttributeValue().withN(String.valueOf(bounds.southwest.longitude)));
                eav.put(":lng2", new AttributeValue().withN(String.valueOf(bounds.northeast.longitude)));

                //combine the querys
                DynamoDBQueryExpression<MarlinShareCourseTable> queryExpressionss = new DynamoDBQueryExpression<MarlinShareCourseTable>()
                        .withHashKeyValues(courseDAO2)
                        .withFilterExpression("(StartLat between :lat1 and :lat2) and (StartLng between :lng1 and :lng2)")
                        .withExpressionAttributeValues(eav);
                List<MarlinShareCourseTable> results = AWSMobileClient.defaultMobileClient().getDynamoDBMapper().query(MarlinShareCourseTable.class, queryExpressionss);

                for (MarlinShareCourseTable courseDao : results) {
                    ArrayList<LatLng> wpts = new ArrayList<LatLng>();
                    // Each waypoint is a map read through the keys "Lat" and "Lng". An exception
                    // while building the list is caught below and ends the search with false.
                    for(Map<String, Double> wpt : courseDao.getWaypoints()){
                        wpts.add(new LatLng(wpt.get("Lat"), wpt.get("Lng")));
                    }
                    LatLng pos = new LatLng(courseDao.getStartLat(),courseDao.getStartLng());
                    // A newer search has taken over, so this one stops adding stale items.
                    if (self.fetchCourseTask != this) {
                        break;
                    }
                    self.mClusterManager.addItem(new CourseMarker(courseDao.getStartLat(),
                            courseDao.getStartLng(),
                            courseDao.getTitle(),
                            new MarkerOptions()
                                    .position(pos)
                                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(self.getResources(),
                                            R.drawable.ic_pool_black_24dp)))
                                    .zIndex(-1),
                            wpts));
                }
                // Counts the query's results, not the items added before any early stop.
                count = results.size();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Course search failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // Reclusters to render the added items. It runs whatever the result flag says.
            self.mClusterManager.cluster();
            self.course_name.setText(
                    count==0?self.getString(R.string.search_done_no):(count==1?self.getString(R.string.search_done_one):self.getString(R.string.search_done_some,count)));
            self.showProgress(false);
            super.onPostExecute(b);
        }
    }

    /**
     * Posts the change to the UI thread, so background code can call it. It needs the fragment to
     * be attached to an activity.
     */
    public void showProgress(final Boolean run){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(run) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Cluster item for one course. The search uses the first constructor; its MarkerOptions supply
     * only the icon the renderer copies, and the waypoints feed draw and the load button.
     */
    private static class CourseMarker implements ClusterItem{
        private LatLng mPosition;
        private String mTitle;
        private String mSnippet;
        private MarkerOptions mMarkerOptions;
        private ArrayList<LatLng> mWaypoints;

        public CourseMarker(double lat, double lng, String title, MarkerOptions markerOptions, ArrayList<LatLng> waypoints) {
            mPosition = new LatLng(lat, lng);
            mMarkerOptions = markerOptions;
            mWaypoints = waypoints;
            mTitle = title;
        }
        public CourseMarker(double lat, double lng, String title, String snippet) {
            mPosition = new LatLng(lat, lng);
            mTitle = title;
            mSnippet = snippet;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public String getSnippet() {
            return mSnippet;
        }

        public MarkerOptions getMarkerOptions(){
            return mMarkerOptions;
        }

        public ArrayList<LatLng> getWaypoints(){
            return  mWaypoints;
        }
    }

    /**
     * Draws clusters in one fixed colour and gives each single course the icon from its
     * CourseMarker.
     */
    private class CourseMarkerRenderer extends DefaultClusterRenderer<CourseMarker> {

        public CourseMarkerRenderer(Context context, GoogleMap map, ClusterManager<CourseMarker> clusterManager) {
            super(context, map, clusterManager);
        }
        @Override
        protected int getColor(int clusterSize) {
            return Color.parseColor("#fd7f4f");
        }

        @Override
        protected void onBeforeClusterItemRendered(CourseMarker item, MarkerOptions markerOptions) {
            markerOptions.icon(item.getMarkerOptions().getIcon());
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<CourseMarker> cluster) {
            // At zoom 16 and above, every course is drawn on its own whatever its cluster size.
            return super.shouldRenderAsCluster(cluster) && currentZoom<16;
        }
    }
}
