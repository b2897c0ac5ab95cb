/*
 * Shows a summary of one open-water swim: it fills duration, distance, calories, lap count,
 * average time per 100 units and stroke rate into text views, and draws the swim route on an
 * embedded map. Once the map is ready and the path creator has no path, it starts the creator on
 * the workout's path and shows a progress bar. The creator's "ok" callback builds start and end
 * markers, pace-colored polylines and a bounds builder. It then adds them to the map on the UI
 * thread and wires controls that push a larger map fragment. Sharing turns the summary layout into
 * an image with a logo and offers it through a share chooser.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.ColorMarkerHolder;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.MapPathCreator;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment;
import com.zenrino.marlin.Object.CustomUI.PaceRange;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.KotlinExtensionsKt;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so that getMapAsync in setUpMapIfNeeded can deliver the map to
 * onMapReady, and IOpenSummaryFragment, whose clearMap is overridden below.
 */
public class OpenSummaryFragment extends Fragment implements OnMapReadyCallback, IOpenSummaryFragment {

    private static final String TAG = OpenSummaryFragment.class.getSimpleName();

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The workout and the path creator are set directly by newInstance and are not stored in the
     * arguments bundle, so they exist only on instances created through that factory.
     */
    private OpenWaterWorkout mOpenWaterWorkout;
    private MapPathCreator pathCreator;
    /**
     * Kept across onCreateView calls, so the layout is inflated and the summary text filled in
     * only the first time; later calls reuse the same view tree.
     */
    View rootView = null;
    /**
     * Null until onMapReady runs; setUpMapIfNeeded, the path callback, addMarkerMap and clearMap
     * all check it before touching the map.
     */
    GoogleMap mMap = null;

    private LinearLayout containerLayout;

    private SupportMapFragment supportMapFragment;
    private View mapContainer;


    protected Activity mActivity;

    /**
     * These three stay null until the path creator reports "ok"; addMarkerMap returns early while
     * they are missing, and the public getters can return null before then.
     */
    private ArrayList<MarkerOptions> markerOptionses = null;
    private ArrayList<PolylineOptions> polylineOptionses = null;
    private LatLngBounds.Builder builder = null;
    private LatLngBounds bounds = null;
    private int epsilon = 5;

    /**
     * The arguments bundle is left empty; all state is passed through fields instead.
     */
    public static OpenSummaryFragment newInstance(OpenWaterWorkout workout, MapPathCreator pathCreator) {
        OpenSummaryFragment fragment = new OpenSummaryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mOpenWaterWorkout = workout;
        fragment.pathCreator = pathCreator;

        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OpenSummaryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView ==null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_workout_open_summary, container, false);
            mOpenWaterWorkout.getWorkoutPath(mActivity);

            imgMapSnapShot = rootView.findViewById(R.id.img_map_snapshot);
            mapContainer = rootView.findViewById(R.id.gmap_container);
            containerLayout = rootView.findViewById(R.id.container);
            View view = rootView.findViewById(R.id.gmap_container);
            view.setVisibility(View.VISIBLE);

            View openSummaryLayout = rootView.findViewById(R.id.open_summary_circle);
            TextView valueDuration = openSummaryLayout.findViewById(R.id.summary_duration_value);
            TextView valueDistance = openSummaryLayout.findViewById(R.id.summary_distance_value);
            TextView valueCalories = openSummaryLayout.findViewById(R.id.summary_calories_value);
            TextView textViewStyleValue = openSummaryLayout.findViewById(R.id.summary_style_value);
            textViewStyleValue.setVisibility(View.GONE);

            valueDuration.setText(mOpenWaterWorkout.getActualSwimTimeInString());
            valueDistance.setText(mOpenWaterWorkout.getDistanceInString(getContext()));
            valueCalories.setText(getString(R.string.calories_d_kcal, (int) mOpenWaterWorkout.getCalories()));
            textViewStyleValue.setText(mOpenWaterWorkout.getSwimStyle());

            View openAnalysisLayout = rootView.findViewById(R.id.open_summary_analysis);
            TextView textViewLapsValue = openAnalysisLayout.findViewById(R.id.summary_laps_value);
            TextView textViewTimeValue = openAnalysisLayout.findViewById(R.id.summary_avg_time_value);
            TextView textViewStrokeValue = openAnalysisLayout.findViewById(R.id.summary_avg_stroke_value);
            TextView textViewStrokeLabel = openAnalysisLayout.findViewById(R.id.summary_avg_stroke_value_label);
            // The yard flag chooses both the pace unit label and the distance conversion below, so
            // the two always agree.
            boolean isYard = mOpenWaterWorkout.isYard();
            Log.e(OpenSummaryFragment.class.getSimpleName(), "isYard = " + ((isYard)? "true": "false"));
            ((TextView)openAnalysisLayout.findViewById(R.id.textViewPaceUnit)).setText((isYard)? R.string.AvgTimeper100y: R.string.AvgTimeper100m);

            // The lap count shown is the number of entries in the GPS report result list.
            int laps = (int) mOpenWaterWorkout.getReportGpsResult(mActivity).size();
            int distance = (int) mOpenWaterWorkout.getDistance();
            textViewLapsValue.setText(String.valueOf(laps));

            double time = mOpenWaterWorkout.getActualSwimTime();
            // 1.0936133 is the number of yards in a meter, so when yards are chosen a distance of
            // 1000 becomes about 1093.61 before the pace is divided out.
            double dis =  (double)distance * (isYard? 1.0936133:1);
            int avgStroke = mOpenWaterWorkout.getStrokeRate();
            // Average time per 100 units of distance. For example, 1800 s over 1500 m gives 120.00
            // s per 100 m. A distance of 0 shows 0.00.
            textViewTimeValue.setText(getString(R.string.time_2fs, dis > 0 ? (double)time / dis * 100 : 0.0));

            // With a target stroke rate the text reads average then target in brackets, for
            // example "32(30)"; otherwise only the average, such as "32", is shown.
            textViewStrokeValue.setText(
                    (mOpenWaterWorkout.getTargetStrokeRate() > 0) ?
                            String.format(Locale.getDefault(),"%d(%d)", avgStroke, mOpenWaterWorkout.getTargetStrokeRate()):
                            String.format(Locale.getDefault(),"%d", avgStroke));
            StringBuilder strokes = new StringBuilder(getString(R.string.Strokepermin));

            // The "(Target)" suffix is added only when a target rate exists and the program ID is
            // zero or negative, so a program-driven workout keeps the plain label.
            if(mOpenWaterWorkout.getTargetStrokeRate() > 0 && mOpenWaterWorkout.getProgramID() <= 0) {
                strokes.append("(");
                strokes.append(getString(R.string.Target));
                strokes.append(")");
            }

            textViewStrokeLabel.setText(strokes.toString());
        }

        // Registered on every onCreateView call, after the inflate guard. Only the "ok" status is
        // handled, and nothing is built while the map or the host activity is missing.
        pathCreator.setListener((status, pathId, totalPathC) -> {
            if( status.equals("ok") ) {
                if ( mMap ==null ||  getActivity() ==null)
                    return;
                // Fresh lists and a fresh builder on each successful callback, so a repeated
                // callback rebuilds the overlays rather than appending to old ones.
                markerOptionses = new ArrayList<>();
                polylineOptionses = new ArrayList<>();
                builder = new LatLngBounds.Builder();

                ArrayList<Point> path = pathCreator.getPath();

                // The path must hold at least one point, since index 0 and the last index are
                // read. A z-index of size plus two puts both markers above every polyline, whose
                // z-index is at most size minus one.
                markerOptionses.add(new MarkerOptions()
                        .position(pointGetLatLng(path.get(0))).icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_start",80,80))).zIndex(path.size() + 2));
                markerOptionses.add(new MarkerOptions()
                        .position(pointGetLatLng(path.get(path.size() - 1))).icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_end", 80, 80))).zIndex(path.size() + 2));

                int epsilon3 = (int) (path.size() > 250 ? Math.round(path.size() / 250.0) : 0);
                int epsilon = (int) (path.size() > 30 ? Math.round(path.size() / 30.0) : 0);

                // The constructed instance is not kept; only the static get9LevelColorByPace is
                // used afterwards.
                new ColorMarkerHolder(getContext());

                for (int i = 0; i < path.size(); i++) {
                    // Each segment needs a previous point
                    if (i > 0) {
                        path.get(i).getColorLevel();

                        // Consecutive points with the same pace color extend the current polyline
                        // instead of starting a new one. For points 0 to 4 with pace colors at
                        // indexes 1 to 4 of A, A, B, B, index 1 creates line A [p0, p1] and index
                        // 2 appends p2. Index 3 creates line B [p2, p3] and index 4 appends p4, so
                        // two polylines share p2.
                        if ( polylineOptionses.size() > 0 && polylineOptionses.get(polylineOptionses.size() - 1).getColor() == ColorMarkerHolder.get9LevelColorByPace(path.get(i).getPaceLevel() )
                             ) {
                            LatLng latLng = pointGetLatLng(path.get(i));
                            polylineOptionses.get(polylineOptionses.size()-1).add(latLng);
                        } else {
                            LatLng latLngStart = pointGetLatLng(path.get(i-1));
                            LatLng latLngEnd = pointGetLatLng(path.get(i));
                            PolylineOptions tmpLine = new PolylineOptions();
                            tmpLine.color(ColorMarkerHolder.get9LevelColorByPace( path.get(i).getPaceLevel() ));
                            tmpLine.width(35);
                            // Earlier segments get higher z-index, so where the route crosses
                            // itself the earlier part draws on top; with 100 points the segment
                            // ending at index 1 gets 99.
                            tmpLine.zIndex(path.size() - i);
                            tmpLine.jointType(JointType.ROUND);
                            tmpLine.endCap(new RoundCap());
                            tmpLine.startCap(new RoundCap());
                            tmpLine.geodesic(true);
                            polylineOptionses.add(tmpLine);
                            polylineOptionses.get(polylineOptionses.size()-1).add(latLngStart);
                            polylineOptionses.get(polylineOptionses.size()-1).add(latLngEnd);
                        }
                    }
                    // Every point, including the first, goes into the bounds so the camera fit
                    // covers the whole route.
                    builder.include(pointGetLatLng(path.get(i)));
                }



                // Views and the map are changed inside a Runnable posted with runOnUiThread, so
                // the work runs on the UI thread whatever thread called the listener.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        RelativeLayout layout = rootView.findViewById(R.id.open_workout_map_view);
                        // The pace legend is built from the static Point pace limit and pace
                        // difference, each rounded to the nearest integer.
                        int swolf = (int) Math.round(Point.pace_limit_down);
                        int diff = (int) Math.round(Point.pace_diff);
                        layout.addView(new PaceRange(getContext(),swolf,diff));

                        addMarkerMap();

                        // The long-press coordinates are passed on but ignored; any long press
                        // opens the large map with this path.
                        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                            @Override
                            public void onMapLongClick(LatLng arg0) {
                                OpenSummaryFragment.this.onMapLongClick(arg0.latitude,arg0.longitude, path);
                            }
                        });

                        btnOpenInNew = rootView.findViewById(R.id.btn_open_in_new);
                        btnOpenInNew.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openLargeMap(path);
                            }
                        });

                        // Hides the progress bar that onMapReady showed before starting the path
                        // creator.
                        showProgress(false);
                    }
                });
            }
        });


        setUpMapIfNeeded();


        return rootView;
    }

    /**
     * Does nothing until the map is ready. The live map is swapped for a still snapshot because a
     * map view does not render into a plain view bitmap. Each post waits a frame so the swap is
     * laid out before the layout is captured. The live map and button come back right after
     * capture.
     */
    public void shareSummaryImageToIntent() {
        if (mMap != null) {
            mMap.snapshot(snapshot -> {
                imgMapSnapShot.setImageBitmap(snapshot);
                mapContainer.setVisibility(View.GONE);
                btnOpenInNew.setVisibility(View.GONE);
                imgMapSnapShot.setVisibility(View.VISIBLE);
                // Capturing inside a post lets the snapshot image be drawn in place of the hidden
                // map first.
                imgMapSnapShot.post(() -> {
                    Bitmap bitmap = KotlinExtensionsKt.toBitmap(containerLayout);

                    containerLayout.post(() -> {
                        imgMapSnapShot.setVisibility(View.GONE);
                        mapContainer.setVisibility(View.VISIBLE);
                        btnOpenInNew.setVisibility(View.VISIBLE);

                        //Draw on bitmap

                        float density = mActivity.getResources().getDisplayMetrics().density;

                        Canvas canvas = new Canvas(bitmap);

                        Bitmap logo = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.logo_zenrino_white);

                        // The logo is scaled to a quarter of the captured width and set in the
                        // bottom-right corner, inset by 8 dp. For example, a 1080 px capture and a
                        // 540 px logo give a scale of 0.5 and a 270 px logo, and at density 3 the
                        // inset is 24 px.
                        float logoScale = (bitmap.getWidth() / 4f) / logo.getWidth();
                        int logoSpace = (int) (8 * density);
                        Matrix logoMatrix = new Matrix();
                        logoMatrix.setTranslate(0f, 0f);
                        logoMatrix.setScale(logoScale, logoScale);
                        logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), logoMatrix, true);
                        int logoLeft = canvas.getWidth() - logo.getWidth() - logoSpace;
                        int logoTop = canvas.getHeight() - logo.getHeight() - logoSpace;

                        Paint rectPaint = new Paint();
                        rectPaint.setStyle(Paint.Style.FILL);
                        rectPaint.setColor(Color.WHITE);
                        rectPaint.setAlpha(128);
                        rectPaint.setAntiAlias(true);
                        // A white rectangle at alpha 128 out of 255 sits under the logo, giving it
                        // a half-transparent backing.
                        canvas.drawRect(new Rect(logoLeft, logoTop, canvas.getWidth() - logoSpace, canvas.getHeight() - logoSpace), rectPaint);

                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        rectPaint.setAlpha(128);
                        canvas.drawBitmap(logo, logoLeft, logoTop, paint);

                         // insertImage writes the bitmap to the shared image store and returns its
                         // URI as a string, or null on failure, in which case sharing stops after
                         // logging.
                         String bitmapPath = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, null, null);
                         if (bitmapPath == null) {
                             Log.e(TAG, "insertImage returned null");
                             return;
                         }
                         Uri bitmapUri = Uri.parse(bitmapPath);

                         Intent sendIntent = new Intent();
                         sendIntent.setAction(Intent.ACTION_SEND);

                         sendIntent.setType("image/*");
                         sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                         // The chooser title is the third entry of the share_ow string array.
                         startActivity(Intent.createChooser(sendIntent , getResources().getStringArray(R.array.share_ow)[2]));
                    });
                });
            });
        }
    }

    /**
     * Latitude and longitude are not used; the long press only opens the large map.
     */
    final void onMapLongClick(double latitude, double longitude, ArrayList<Point> path){
        openLargeMap(path);
    }

    /**
     * The current map is cleared first, even when the method then returns early for lack of a
     * parent fragment or fragment manager. The large map is added over content_frame through the
     * parent's manager under the back-stack name "large map". executePendingTransactions runs the
     * commit at once, so the log line sees the new back-stack entry.
     */
    final void openLargeMap(ArrayList<Point> path){
        clearMap();
        Fragment parentFragment = this.getParentFragment();
        if(parentFragment == null){
            return;
        }
        FragmentManager fm = parentFragment.getFragmentManager();
        if (null==fm){
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        ft.add(R.id.content_frame, OpenWorkoutMapFragment.newInstance(path, this));
        ft.addToBackStack("large map");
        ft.commit();
        fm.executePendingTransactions();
        Log.d("backstack name",fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName());
    }


    /**
     * Looks up the map fragment among this fragment's children and requests the map
     * asynchronously; onMapReady receives it. Called from both onCreateView and onResume, and
     * skipped once a map is held.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            supportMapFragment = ((SupportMapFragment) (getChildFragmentManager().findFragmentById(R.id.open_workout_map)));
            if (supportMapFragment != null)
                supportMapFragment.getMapAsync(this);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other context makes this cast throw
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
    public void clearMap() {
        // Removes every marker, polyline and other overlay from the map; the built option lists
        // are kept and can be re-added by addMarkerMap.
        if( mMap != null)
            mMap.clear();
    }
    /**
     * Requires both a finished path callback and a ready map. The polyline list is not
     * null-checked because the callback creates it together with the marker list.
     */
    public void addMarkerMap(){
        if( markerOptionses == null || builder == null) {
            return;
        }
        if( markerOptionses.size() == 0 || mMap == null) {
            return;
        }
        for (MarkerOptions marker : markerOptionses) {
            mMap.addMarker(marker);
        }

        if(polylineOptionses.size()>0){
            for(int i=0;i<polylineOptionses.size();i++){
                mMap.addPolyline(polylineOptionses.get(i));
            }
        }


        // The builder always holds at least one point here, because the callback reads the first
        // path element before filling it.
        bounds = builder.build();
        // The bounds fit, with 100 px padding, waits until the map has loaded so that it has a
        // size to fit into. The idle listener reapplies the same fit every time the camera stops,
        // so panning or zooming settles back onto the whole route.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        });
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map starts in satellite view, matching the satellite label's role as the default.
        mMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);


        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Consume marker clicks so no info window is shown
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // The two labels act as a toggle: the chosen one turns the open_water color, the other
        // grey, and the map type switches to match.
        TextView map_normal = rootView.findViewById(R.id.map_type_normal);
        TextView map_satellite = rootView.findViewById(R.id.map_type_satellite);

        map_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map_normal.setTextColor(ContextCompat.getColor(OpenSummaryFragment.this.getContext(),R.color.open_water));
                map_satellite.setTextColor(ContextCompat.getColor(OpenSummaryFragment.this.getContext(),R.color.textGrey2));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });

        map_satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map_normal.setTextColor(ContextCompat.getColor(OpenSummaryFragment.this.getContext(),R.color.textGrey2));
                map_satellite.setTextColor(ContextCompat.getColor(OpenSummaryFragment.this.getContext(),R.color.open_water));
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        // Work starts only when the creator has no path yet; the progress bar stays visible until
        // the "ok" callback hides it. Exceptions thrown when starting the creator are logged and
        // not rethrown.
        if ( pathCreator.isPathEmpty() ) {
            showProgress(true);

            try {
                pathCreator.execute( mOpenWaterWorkout.getWorkoutPath(mActivity) );
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds a new LatLng from the point's own coordinates for the map API.
     */
    private LatLng pointGetLatLng(Point pp){
        return new LatLng( pp.getLatLng().latitude, pp.getLatLng().longitude );
    }

    /**
     * The drawable is looked up by name at run time. Scaling uses no filtering, so icons are
     * resized to exactly 80 by 80 with nearest-pixel sampling.
     */
    private Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    /**
     * Posts to the UI thread, so it may be called from any thread, including the path creator's
     * callback.
     */
    public void showProgress(final Boolean enable){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar p = rootView.findViewById(R.id.workout_map_progress_bar);
                if( enable ){
                    p.setVisibility(View.VISIBLE);
                } else {
                    p.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy; it is null before the first successful path callback.
     */
    public ArrayList<MarkerOptions> getMarkerOptionses() {
        return this.markerOptionses;
    }
    public ArrayList<PolylineOptions> getPolylineOptionses() {
        return this.polylineOptionses;
    }
    /**
     * Null until addMarkerMap has run with a ready map and built markers.
     */
    public LatLngBounds getBounds() {
        return this.bounds;
    }

    /**
     * The snapshot view is set in onCreateView; the open-in-new button is looked up only inside
     * the path callback's UI runnable.
     */
    private ImageView imgMapSnapShot;
    ImageButton btnOpenInNew;
}
