/*
 * Shows a workout route on a Google Map with start and end markers and pace-coloured lines. A
 * factory fills the arguments bundle; onCreate reads the points and optional fixed colour back,
 * and onCreateView asks the child map fragment for the map, which calls onMapReady. There the
 * fragment either reuses markers, lines and bounds already built by an OpenSummaryFragment, or,
 * for a raw path, runs MapPathCreator in the background and draws when its callback fires, or
 * draws the given path straight away. drawMapContent builds the options and drawMarkersAndLines
 * puts them on the map and fits the camera once the map has loaded.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.maps.android.clustering.ClusterManager;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.OpenSummaryFragment;
import com.zenrino.marlin.Object.CustomUI.PaceRange;
import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.util.ArrayList;

public class OpenWorkoutMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set in onMapReady; every drawing method needs it, so they run only after the map callback.
     */
    private GoogleMap mMap;
    private ClusterManager<MarkerItem> mClusterManager;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_COLOR = "color";
    /**
     * Points to draw; after background pace processing it is replaced by the filtered list from
     * MapPathCreator.
     */
    private ArrayList<Point> path;
    private static final int MAX_POINT_NUM = 256;
    private View root;
    /**
     * When set, onMapReady draws this fragment's prepared markers and lines instead of building
     * them from path.
     */
    private OpenSummaryFragment mOpenSummaryFragment = null;
    /**
     * Set only by the raw-path factories; tells onMapReady to compute paces before drawing.
     */
    private boolean neadPathCreate = false;
    private boolean cameramoved = false;
    /**
     * Fixed line colour; when null, each segment takes its pace colour and a pace legend is shown.
     */
    private Integer color = null;

    /**
     * Host activity captured in onAttach, used for runOnUiThread and the failure toast.
     */
    protected Activity mActivity;

    public OpenWorkoutMapFragment() {
        // Required empty public constructor
    }

    /**
     * color must be non-null here, since putInt unboxes it.
     */
    public static OpenWorkoutMapFragment newInstanceWithRawPath(ArrayList<Point> path, Integer color){
        OpenWorkoutMapFragment fragment = new OpenWorkoutMapFragment();

        Bundle args = new Bundle();
        // Points travel as a Parcelable list in the arguments and are read back in onCreate.
        args.putParcelableArrayList(ARG_PARAM1,path);
        args.putInt(ARG_COLOR,color);

        fragment.setArguments(args);
        fragment.neadPathCreate = true;
        return fragment;
    }

    public static OpenWorkoutMapFragment newInstanceWithRawPath(ArrayList<Point> path) {
        OpenWorkoutMapFragment fragment = new OpenWorkoutMapFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, path);

        fragment.setArguments(args);
        fragment.neadPathCreate = true;
        return fragment;
    }

    public static OpenWorkoutMapFragment newInstance(ArrayList<Point> points, OpenSummaryFragment openSummaryFragment) {
        OpenWorkoutMapFragment fragment = new OpenWorkoutMapFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PARAM1, points);

        fragment.setArguments(args);

        // The summary fragment reference is held in a field, not in the arguments bundle.
        fragment.setCallingFragment(openSummaryFragment);
        return fragment;
    }

    public void setCallingFragment(OpenSummaryFragment frag){
        mOpenSummaryFragment = frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            path = getArguments().getParcelableArrayList(ARG_PARAM1);
            // color stays null unless the key was stored, which only the coloured factory does.
            if(getArguments().containsKey(ARG_COLOR)){
                color = getArguments().getInt(ARG_COLOR);
            }
        }
        // Lets onCreateOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator){

        // Removes the items already in the menu so this screen shows none of them.
        menu.clear();
        super.onCreateOptionsMenu(menu,inflator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_open_workout_map, container, false);

        View map_view = root.findViewById(R.id.gmap_container);
        // Makes sure the map container is visible before the map is requested.
        map_view.setVisibility(View.VISIBLE);

        // Requests the map asynchronously; onMapReady runs later and needs root, which is set
        // above.
        setUpMapIfNeeded();

        ((DrawerLocker)getActivity()).setDrawerEnabled(false);

        return root;
    }

    @Override
    public void onDestroy(){

        super.onDestroy();

        // Lets the summary fragment put its own map markers back once this map is destroyed.
        if(mOpenSummaryFragment != null)
            mOpenSummaryFragment.addMarkerMap();

    }



    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Initial map
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // Returning true consumes marker taps, so the map's default tap behaviour does not run.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });


        //Map Type buttons
        TextView map_normal = (TextView)root.findViewById(R.id.map_type_normal);
        TextView map_satellite = (TextView)root.findViewById(R.id.map_type_satellite);

        // Each button highlights itself, greys the other and switches the map type; the satellite
        // button uses the hybrid type, which is also the initial one.
        map_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(),R.color.open_water));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(),R.color.textGrey2));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        map_satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(),R.color.textGrey2));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(),R.color.open_water));
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        });


        // Prepared summary content wins over path; an empty or null path only logs and draws
        // nothing.
        if(mOpenSummaryFragment != null){

            drawMarkersAndLines(mOpenSummaryFragment.getMarkerOptionses(),mOpenSummaryFragment.getPolylineOptionses(),mOpenSummaryFragment.getBounds());

        }else if(path != null){

           if(path.size() != 0) {

                if (neadPathCreate) {
                    showProgress(true);

                    final MapPathCreator pathCreator = new MapPathCreator();
                    // The callback runs on the main thread from onPostExecute; it ignores the
                    // event and limits and draws the filtered path.
                    pathCreator.setListener(new MapPathCallbackListener() {
                        @Override
                        public void mapCreateCallback(String event,double pace_up,double pace_down) {

                            path = pathCreator.getPath();
                            drawMapContent();
                        }
                    });

                    // Only the path is passed, so MapPathCreator uses its default window sizes.
                    pathCreator.execute(path);

                } else {
                    drawMapContent();
                }
            }else{
               Log.d("OWMapFragment","Path size is zero");
            }
        }else{
           Log.d("OWMapfragment","Path is null");
        }

    }

    private void drawMapContent(){

        // Clears anything drawn before so a redraw does not stack duplicates.
        mMap.clear();

        final ArrayList<MarkerOptions> markerOptionses = new ArrayList<>();

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        // Start and end markers get a z-index of path.size() + 2, above every polyline, whose
        // highest z-index is path.size() - 1.
        markerOptionses.add(new MarkerOptions().position(pointGetLatLng(path.get(0))).icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_start", 80, 80))).zIndex(path.size()+2));
        markerOptionses.add(new MarkerOptions().position(pointGetLatLng(path.get(path.size()-1))).icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_end", 80, 80))).zIndex(path.size()+2));

        int mpre = 30;
        int msep = 1;

        if(path.size() > mpre) {
            // Aims at about 30 groups, e.g. 100 points gives round(3.33) = 3.
            msep = (int) Math.round((double)path.size() / (double)mpre);
        }

        ColorMarkerHolder colorHolder = new ColorMarkerHolder(getContext());
        Log.d("OWMapfragment","Path size = "+String.valueOf(path.size()));


        final ArrayList<PolylineOptions> polylineOptionses = new ArrayList<>();

        for(int i=0;i<path.size();i++){

            if(i>0) {

                int current_bound_color = path.get(i).getColorLevel();
                // A point whose 9-level pace colour equals the latest polyline's colour extends
                // that line; otherwise a new polyline starts at the previous point, so segments
                // join without gaps.
                if (polylineOptionses.size()>0 && polylineOptionses.get(polylineOptionses.size()-1).getColor() == colorHolder.get9LevelColorByPace(path.get(i).getPaceLevel())) {
                    LatLng latLng = pointGetLatLng(path.get(i));
                    polylineOptionses.get(polylineOptionses.size()-1).add(latLng);

                } else {
                    LatLng last_latlng = pointGetLatLng(path.get(i - 1));
                    LatLng current_latlng = pointGetLatLng(path.get(i));

                    PolylineOptions polyOptions = new PolylineOptions();
                    polyOptions.color(color!=null?color:colorHolder.get9LevelColorByPace(path.get(i).getPaceLevel()));
                    polyOptions.width(35);
                    // Earlier segments get higher z-index and are drawn over later ones where the
                    // route crosses itself.
                    polyOptions.zIndex(path.size()-i);
                    polyOptions.jointType(JointType.ROUND);
                    polyOptions.endCap(new RoundCap());
                    polyOptions.startCap(new RoundCap());
                    polyOptions.geodesic(true);
                    polylineOptionses.add(polyOptions);
                    polylineOptionses.get(polylineOptionses.size()-1).add(last_latlng).add(current_latlng);
                }

            }


            // Every point is included so the camera can frame the whole route; path is non-empty
            // here because path.get(0) was read above.
            bounds.include(pointGetLatLng(path.get(i)));
        }

        final LatLngBounds latLngBounds = bounds.build();


        // Posts the drawing to the UI thread; when already called from the main thread,
        // runOnUiThread runs it at once.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawMarkersAndLines(markerOptionses, polylineOptionses, latLngBounds);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity; it is kept for the methods that post to the UI thread.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.open_workout_map);
            // Check if we were successful in obtaining the map.
            if (mapFragment != null){
                // Registers this fragment as the OnMapReadyCallback, which leads to onMapReady.
                mapFragment.getMapAsync(this);
            }
            else
                Toast.makeText(mActivity, "Fail to create map",Toast.LENGTH_LONG).show();
        }
    }

    public void showProgress(final Boolean enable) {

        // Posting to the UI thread lets this be called from any thread; the progress bar is looked
        // up in root each time.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ProgressBar mProgressView = (ProgressBar) root.findViewById(R.id.workout_map_progress_bar);
                if (enable) {
                    mProgressView.setVisibility(View.VISIBLE);
                } else {
                    mProgressView.setVisibility(View.GONE);
                }
            }
        });
    }


    private Bitmap resizeMapIcons(String iconName, int width, int height) {

        // Resolves the drawable by name at run time, then scales it to the requested size without
        // filtering.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);

        return resizedBitmap;
    }

    /**
     * Centres the map on the given position at zoom 10 and routes camera-idle and marker-click
     * events to a new cluster manager.
     */
    private void setUpClusterer(LatLng init_position) {
        // Position the map.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(init_position.latitude, init_position.longitude), 10));

        // Initialize the manager with the context and the map.
        mClusterManager = new ClusterManager<>(getContext(), mMap);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        mMap.setOnCameraIdleListener(mClusterManager);
        // This replaces the marker click listener set in onMapReady.
        mMap.setOnMarkerClickListener(mClusterManager);

    }

    private void addItems(LatLng init_position) {

        mClusterManager.addItem(new MarkerItem(init_position.latitude, init_position.longitude));

    }

    /**
     * Converts the device point's coordinates into a Maps LatLng.
     */
    private LatLng pointGetLatLng(Point data){
        return new LatLng(data.getLatLng().latitude, data.getLatLng().longitude);
    }

    private void drawMarkersAndLines(ArrayList<MarkerOptions> markerOptionses, ArrayList<PolylineOptions> polylineOptionses, final LatLngBounds latLngBounds) {

        RelativeLayout rel_map_view = (RelativeLayout)root.findViewById(R.id.map_view);

        // Legend bounds come from the static limits on Point, set by MapPathCreator, and are
        // rounded to whole numbers.
        final int pace_min = (int)Math.round(Point.pace_limit_down);
        final int pace_diff = (int)Math.round(Point.pace_diff);

        // The pace legend is added only when lines use pace colours.
        if(color == null) {
            rel_map_view.addView(new PaceRange(getContext(), pace_min, pace_diff));
        }

        // The camera is fitted to the bounds with 100 px padding only after the map has loaded,
        // since a bounds update needs the map laid out; the progress bar is hidden at the same
        // moment.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
                showProgress(false);
            }
        });


        // Null or empty lists are skipped, so a summary fragment without content draws nothing.
        if(markerOptionses != null && markerOptionses.size() != 0) {
            for (MarkerOptions op : markerOptionses) {
                mMap.addMarker(op);
            }
        }

        if(polylineOptionses != null && polylineOptionses.size() > 0){
            for(int i = 0;i< polylineOptionses.size();i++){
                mMap.addPolyline(polylineOptionses.get(i));
            }
        }

    }
}
