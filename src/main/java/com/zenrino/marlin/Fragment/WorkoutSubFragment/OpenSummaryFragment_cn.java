/*
 * Shows the summary of one open-water swim: it fills the duration, distance, calories, laps,
 * average time and stroke texts, offers a GPX file for sharing, and draws the swim route on an
 * AMap map coloured by pace. onCreateView inflates the view once, registers a callback on the
 * injected MapPathCreator and starts the map lookup. When the map arrives, onMapReady asks the
 * creator to compute the path if it has none yet. The creator's "ok" callback builds markers,
 * pace-coloured polylines and a bounds builder on a worker thread. It then moves to the UI thread
 * to add the pace legend, draw everything through addMarkerMap and wire the large-map actions. The
 * built options and bounds stay in fields that the getters expose.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.ColorMarkerHolder;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.GPXGenerator;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.MapPathCallbackListener;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.MapPathCreator;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn;
import com.zenrino.marlin.Object.CustomUI.PaceRange;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Use the {@link OpenSummaryFragment_cn#newInstance} factory method to
 * create an instance of this fragment.
 */
public class OpenSummaryFragment_cn extends Fragment implements IOpenSummaryFragment {
    /**
     * Set in onAttach and used as the Context for coordinate conversion, file paths and UI-thread
     * posting, so most work here needs the fragment to be attached first.
     */
    protected Activity mActivity;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = OpenSummaryFragment_cn.class.getSimpleName();
    /**
     * Injected by newInstance rather than read from the arguments Bundle, so it holds a value only
     * when the fragment was built through that factory.
     */
    private OpenWaterWorkout mOpenWaterWorkout;

    private View rootView = null;
    private AMap mMap = null;
    private MapPathCreator pathCreator;
    /**
     * Null until the path callback has run; addMarkerMap treats null as "nothing to draw yet".
     */
    private ArrayList<MarkerOptions> markerOptionses = null;
    private ArrayList<PolylineOptions> polylineOptionses = null;
    /**
     * Collects every converted route point so that the camera can be framed on the whole swim.
     */
    private LatLngBounds.Builder builder = null;
    /**
     * Built in addMarkerMap from builder and then re-applied by the map loaded and camera
     * listeners.
     */
    private LatLngBounds bounds = null;
    private int epsilon = 5;
    private TextureSupportMapFragment supportMapFragment;

    /**
     * Stores the workout and path creator directly in fields; the Bundle it attaches stays empty.
     */
    public static OpenSummaryFragment_cn newInstance(OpenWaterWorkout openWaterWorkout, MapPathCreator creator) {
        OpenSummaryFragment_cn fragment = new OpenSummaryFragment_cn();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mOpenWaterWorkout = openWaterWorkout;
        fragment.pathCreator = creator;
        return fragment;
    }

    public OpenSummaryFragment_cn() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_workout_open_summary, container, false);
            rootView.findViewById(R.id.gmap_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.amap_container).setVisibility(View.VISIBLE);


            mOpenWaterWorkout.getWorkoutPath(mActivity);

            final View summaryCircleView = rootView.findViewById(R.id.open_summary_circle);

            TextView durationValue = (TextView) summaryCircleView.findViewById(R.id.summary_duration_value);
            TextView distanceValue = (TextView) summaryCircleView.findViewById(R.id.summary_distance_value);
            TextView caloriesValue = (TextView) summaryCircleView.findViewById(R.id.summary_calories_value);
            TextView styleValue = (TextView) summaryCircleView.findViewById(R.id.summary_style_value);

            styleValue.setVisibility(View.GONE);

            durationValue.setText(mOpenWaterWorkout.getActualSwimTimeInString());
            distanceValue.setText(mOpenWaterWorkout.getDistanceInString(getContext()));
            caloriesValue.setText(getString(R.string.calories_d_kcal, (int)mOpenWaterWorkout.getCalories()));
            styleValue.setText(mOpenWaterWorkout.getSwimStyle());

            View summeryAnalysisView = rootView.findViewById(R.id.open_summary_analysis);

            TextView lapValue = (TextView) summeryAnalysisView.findViewById(R.id.summary_laps_value);
            TextView avgTimeValue = (TextView) summeryAnalysisView.findViewById(R.id.summary_avg_time_value);
            TextView avgStrokeValue = (TextView) summeryAnalysisView.findViewById(R.id.summary_avg_stroke_value);

            // The number of GPS report results is shown as the lap count and also decides whether
            // export is offered.
            int lengthCount = mOpenWaterWorkout.getReportGpsResult(mActivity).size();
            int totalLength = mOpenWaterWorkout.getDistance();

            lapValue.setText(String.valueOf(lengthCount));

            int totalTime = mOpenWaterWorkout.getActualSwimTime();

            int totalStroke = mOpenWaterWorkout.getStrokeRate();

            // Average time per 100 distance units: with 1800 s over 1500 units, 1800 / 1500 × 100
            // = 120.00. A zero distance shows 0 instead of dividing by zero.
            avgTimeValue.setText(getString(R.string.time_2fs, totalLength == 0 ? 0d : (double)totalTime/(double)totalLength*(double)100));
            avgStrokeValue.setText(String.format("%d", totalStroke));


            TextView button = (TextView) rootView.findViewById(R.id.export_gpx_bn);

            // With no GPS results, no click listener is attached, so the export button does
            // nothing.
            if (lengthCount != 0) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GPXGenerator generator = new GPXGenerator();
                        // Only the parent directory of the FileHelper path is kept; the file name
                        // is rebuilt below from the workout's start time.
                        String dir = new FileHelper(mActivity).gpxFile(mOpenWaterWorkout.getReal_time(), mOpenWaterWorkout.getSync_time(), true).getParent();
                        if (dir != null){
                            // real_time is in seconds; multiplying by a long gives milliseconds
                            // for Date and keeps the product in long arithmetic.
                            Date date = new Date(mOpenWaterWorkout.getReal_time() * (long)1000);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmm");
                            String formattedDate = sdf.format(date);
                            String fileName = "Marlin_op_" + formattedDate + ".gpx";

                            File gpxFile = new File(dir, fileName);
                            // The file is written before the share intent is built, so the
                            // attached URI points at finished content.
                            generator.saveToFile(mOpenWaterWorkout, gpxFile,mActivity);

                            // The attachment is shared through the app's FileProvider, as
                            // TabFragment.exportGPX does.
                            Uri uri = FileProvider.getUriForFile(mActivity, "com.zenrino.marlin.provider", gpxFile);

                            // ACTION_SEND with the message/rfc822 type offers mainly mail apps.
                            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("message/rfc822");
                            // Without this grant, the app that receives the intent could not open
                            // the FileProvider URI.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Marlin open water workout " + formattedDate + " GPX file");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, GPXGenerator.body);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.gpx_output)));
                        }


                    }
                });
            }
        }


        // Set on every onCreateView call, which replaces the listener on the shared creator. The
        // callback does the heavy point conversion on a new thread so the UI thread is not
        // blocked.
        pathCreator.setListener(new MapPathCallbackListener() {
            @Override
            public void mapCreateCallback(final String event, double lat, double lng) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any event other than "ok", or a callback arriving after the map is gone
                        // or the fragment is detached, is ignored.
                        if (event.equals("ok")
                                && mMap!=null
                                && getActivity()!=null){

                            // Fresh collections on each callback mean that a repeated callback
                            // replaces the drawn route instead of appending to it.
                            markerOptionses = new ArrayList<>();
                            polylineOptionses = new ArrayList<>();
                            builder = new LatLngBounds.Builder();
                            final ArrayList<Point> pointList = pathCreator.getPath();
                            MarkerOptions markerOptions = new MarkerOptions();
                            // The path must hold at least one point, because get(0) throws on an
                            // empty list. The start and end markers get zIndex size + 2, above
                            // every polyline; with 100 points the polylines range from 99 down to
                            // 1 and the markers sit at 102.
                            markerOptions.position(pointGetLatLng(pointList.get(0)))
                                    .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_start",
                                            80, 80)))
                                    .zIndex(pointList.size() + 2);
                            markerOptionses.add(markerOptions);
                            markerOptionses.add(new MarkerOptions()
                                    .position(pointGetLatLng(pointList.get(pointList.size() - 1)))
                                    .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_end",
                                            80, 80)))
                                    .zIndex(pointList.size() + 2));

                            if (pointList.size() > (double)250){
                                Math.round( (double)pointList.size() / (double)250);
                            }

                            if (pointList.size() > (double)30){
                                Math.round( (double)pointList.size() / (double)30);
                            }

                            ColorMarkerHolder colorMarkerHolder = new ColorMarkerHolder(getContext());

                            Point point;
                            LatLng currLatLng;
                            LatLng prevLatLng;
                            PolylineOptions polylineOptions;

                            // Point 0 only feeds the bounds; segments begin at i = 1 and join each
                            // point to the one before it.
                            for (int i=0; i<pointList.size(); i++){
                                if (i > 0){
                                    point = pointList.get(i);
                                    int level = point.getColorLevel();

                                    // A point whose pace colour matches the last polyline's colour
                                    // extends that line. For colours A, A, B: i = 1 makes the A
                                    // line [p0, p1], and i = 2 starts a B line [p1, p2].
                                    if ( polylineOptionses.size() > 0
                                            && polylineOptionses.get(polylineOptionses.size() - 1).getColor()==ColorMarkerHolder.get9LevelColorByPace(pointList.get(i).getPaceLevel()) ){
                                        currLatLng = pointGetLatLng(pointList.get(i));
                                        polylineOptionses.get(polylineOptionses.size() - 1).add(currLatLng);
                                    }else {
                                        // A new line starts at the previous point, so segments of
                                        // different colours share an endpoint and leave no gap.
                                        prevLatLng = pointGetLatLng(pointList.get(i-1));
                                        currLatLng = pointGetLatLng(pointList.get(i));
                                        polylineOptions = new PolylineOptions();
                                        polylineOptions.color(ColorMarkerHolder.get9LevelColorByPace(pointList.get(i).getPaceLevel()));
                                        polylineOptions.width(35f);
                                        // Earlier segments get a higher zIndex, so where the route
                                        // crosses itself the earlier part is drawn on top.
                                        polylineOptions.zIndex(pointList.size() - i);
                                        polylineOptions.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound);
                                        polylineOptions.lineCapType(PolylineOptions.LineCapType.LineCapRound);
                                        polylineOptions.geodesic(true);
                                        polylineOptionses.add(polylineOptions);
                                        polylineOptionses.get(polylineOptionses.size() - 1).add(prevLatLng);
                                        polylineOptionses.get(polylineOptionses.size() - 1).add(currLatLng);
                                    }
                                }
                                // Every point, including point 0, widens the bounds used by
                                // addMarkerMap.
                                builder.include(pointGetLatLng(pointList.get(i)));

                            }

                            // Map and view changes must run on the UI thread, so the built options
                            // are handed over here.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.open_workout_map_view);
                                    // Adds a legend built from the Point class's static pace
                                    // bounds, rounded to whole numbers.
                                    relativeLayout.addView(
                                            new PaceRange(
                                                    getContext(),
                                                    (int)Math.round(Point.pace_limit_down),
                                                    (int)Math.round(Point.pace_diff))
                                    );

                                    addMarkerMap();

                                    mMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
                                        @Override
                                        public void onMapLongClick(LatLng latLng) {
                                            OpenSummaryFragment_cn.this.onMapLongClick(latLng.latitude, latLng.longitude, pointList);
                                        }
                                    });
                                    // The open button opens the same large map.
                                    rootView.findViewById(R.id.btn_open_in_new).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The open button reuses the long-press path, so both
                                            // actions show the same large map for this route.
                                            OpenSummaryFragment_cn.this.onMapLongClick(0, 0, pointList);
                                        }
                                    });

                                    // Hides the spinner that onMapReady showed while the path was
                                    // being computed.
                                    showProgress(false);
                                }
                            });

                        }
                    }
                }).start();

            }
        });

        setUpMapIfNeeded();

        return rootView;
    }

    /**
     * Clears this map, then adds the large map fragment on top of content_frame with a back-stack
     * entry, so Back returns to this summary.
     */
    private void onMapLongClick(double lat, double lng, ArrayList<Point> pointLilst){
        clearMap();
        FragmentManager fm = getParentFragment().getFragmentManager();
        FragmentTransaction fTrans = fm.beginTransaction();
        // Passes this fragment as the IOpenSummaryFragment for the new map fragment.
        fTrans.add(R.id.content_frame, OpenWorkoutMapFragment_cn.newInstance(pointLilst, this));
        fTrans.addToBackStack("large map");
        fTrans.commit();
        // Runs the commit at once, so the back-stack entry already exists when it is logged on the
        // next line.
        fm.executePendingTransactions();

        Log.d("backstack name", fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName());
    }

    /**
     * Called from both onCreateView and onResume. Once the map lookup has started, later calls do nothing.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null && supportMapFragment == null) {
            // Try to obtain the map from the SupportMapFragment.
            supportMapFragment = ((TextureSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.open_workout_amap));
            // Posting defers getMap until the view's message queue runs, after onCreateView has
            // returned the view.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    onMapReady(supportMapFragment.getMap());
                }
            });

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void clearMap(){
        if (mMap != null){
            mMap.clear();
        }
    }

    /**
     * Draws the stored markers and polylines and frames the camera. It returns without drawing
     * until the path callback has built the lists and the map exists.
     */
    public void addMarkerMap(){
        if (markerOptionses==null
                || builder==null){
            return;
        }else if (markerOptionses.size() == 0 || mMap == null){
            return;
        }
        for(MarkerOptions markerOptions : markerOptionses){
            // Re-applies the start icon to the first entry and the end icon to the last; with the
            // usual two markers these are index 0 and index 1.
            if (markerOptionses.indexOf(markerOptions) == 0){
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                        resizeMapIcons("map_point_start", 80, 80)
                ));
            }
            if (markerOptionses.indexOf(markerOptions) == markerOptionses.size() - 1){
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                        resizeMapIcons("map_point_end", 80, 80)
                ));
            }
            mMap.addMarker(markerOptions);
        }

        if (polylineOptionses.size() > 0){
            for (int i=0; i<polylineOptionses.size(); i++){
                mMap.addPolyline(polylineOptionses.get(i));
            }
        }
        bounds = builder.build();
        // Frames the camera on all route points with 100 pixels of padding.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

        mMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        });
        // Every camera change snaps back to the route bounds, which keeps the small map fixed on
        // the whole swim.
        mMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

            }
        });
    }

    //ALI MAP API
    public void onMapReady(AMap aMap) {
        // Map state and listeners are set here because mMap stays null until this runs from the
        // posted lookup.
        mMap = aMap;
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        mMap.setMapType(AMap.MAP_TYPE_NORMAL);

        // Returning true consumes marker taps, so the map's default marker click handling does not
        // run.
        mMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        final TextView map_normal = (TextView) rootView.findViewById(R.id.map_type_normal);
        final TextView map_satellite = (TextView) rootView.findViewById(R.id.map_type_satellite);

        // The two texts work as a toggle: the chosen type gets the open_water colour and the other
        // turns grey.
        map_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(), R.color.open_water));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey2));
                mMap.setMapType(AMap.MAP_TYPE_NORMAL);
            }
        });

        map_satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey2));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(), R.color.open_water));
                mMap.setMapType(AMap.MAP_TYPE_SATELLITE);
            }
        });

        // The path is computed only when the creator has none. The spinner stays visible until the
        // "ok" callback hides it.
        if (pathCreator.isPathEmpty()){
            showProgress(true);
            try {
                pathCreator.execute(mOpenWaterWorkout.getWorkoutPath(mActivity),
                        15, 14);
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
            }

        }
    }

    private LatLng pointGetLatLng(Point point){
        // Converts a raw GPS position into the map's own coordinate system, using a new converter
        // for each point.
        CoordinateConverter converter = new CoordinateConverter(mActivity);
        converter.from(CoordinateConverter.CoordType.GPS);

        LatLng oriLatLng = new LatLng(point.getLatLng().latitude, point.getLatLng().longitude);

        converter.coord(oriLatLng);
        LatLng desLatLng = converter.convert();
        return desLatLng;
    }

    private Bitmap resizeMapIcons(String iconName, int width, int height){
        // Finds the drawable by its resource name at run time. The scaled copy is made without
        // filtering.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    public void showProgress(final Boolean show){
        // Posts to the UI thread, so it can be called from the path callback's worker thread as
        // well as from onMapReady.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.workout_map_progress_bar);
                if (show){
                    progressBar.setVisibility(View.VISIBLE);
                }else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the shared list itself, which is null until the path callback has run.
     */
    public ArrayList<MarkerOptions> getMarkerOptionses(){
        return markerOptionses;
    }
    public ArrayList<PolylineOptions> getPolylineOptionses(){
        return polylineOptionses;
    }
    /**
     * Null until addMarkerMap has built it.
     */
    public LatLngBounds getBounds(){
        return bounds;
    }

}
