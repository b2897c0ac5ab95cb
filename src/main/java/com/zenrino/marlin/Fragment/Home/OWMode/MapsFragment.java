/*
 * Lets the user build an open-water course on a Google map, by tapping the map or typing
 * coordinates, then saves it to the local course database and uploads it through an
 * online-authenticated DynamoDB call. Waypoints live in wayPoints, and every change ends in draw:
 * a tap, a dialog entry, an undo, a loop-count change or a marker drag. draw clears the map,
 * repaints any loaded workout routes, re-adds numbered markers, connecting polylines and per-leg
 * distance labels, and refreshes the point count and total distance. draw rebuilds Marker,
 * MarkerID, Markerline and MidPt_Marker in waypoint order, so the drag listener can find a dragged
 * marker's neighbouring lines and labels by its index in MarkerID. Past workout tracks, keyed by
 * swim time, are kept in WorkoutRoute objects and repainted beneath the course. When the arguments
 * set edit mode, onMapReady loads the selected course and saving updates it instead of inserting a
 * new one.
 */
package com.zenrino.marlin.Fragment.Home.OWMode;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.nosql.MarlinCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnMapReadyCallback so setUpMapIfNeeded can pass itself to getMapAsync; mMap stays
 * null until onMapReady runs, and every drawing method below reads mMap.
 */
public class MapsFragment extends Fragment implements IMapsFragment, OnMapReadyCallback {

    private View rootView = null;
    private OnFragmentInteractionListener mListener;
    public final static int id = 7;
    private GoogleMap mMap;
    /**
     * Ordered course points: index 0 is the start marker and indexes 1..n-1 are the numbered
     * points counted in total_points. Created empty in onCreateView, and replaced by the selected
     * course's own list in edit mode.
     */
    private ArrayList<LatLng> wayPoints = null;
    private Button save_bn = null;
    private Button cancel_bn = null;

    private static final String TAG = "MapsFragment";
    /**
     * Equatorial radius in metres, used by gps2m to turn the haversine central angle into a ground
     * distance.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    private ImageButton undo_bn = null;
    private ImageButton plus_bn = null;
    private Button one_way_bn = null;
    private Button go_and_back_bn = null;
    private Button loop_to_start_bn = null;

    private boolean edited = false;

    private Button map_select_minus_button = null;
    private Button map_select_plus_button = null;
    private TextView loop_time_tv = null;
    /**
     * Number of laps over points 1..n-1. The plus and minus buttons keep it within 0..255, and 0
     * means the course is swum once with no closing line.
     */
    private int loop_time = 0;

    private EditText course_name = null;
    private TextView map_message = null;
    private View map_message_background = null;

    private TextView distance_text = null;
    private TextView total_points = null;
    private Course selectedCourse;

    private PolylineOptions polylineOptions;
    /**
     * Upper bound on wayPoints size, checked on map taps and dialog entries; because index 0 is
     * the start, this allows 16 numbered points.
     */
    private static final int MAX_WAYPOINTS_NUM = 17;
    /**
     * Scratch copy of wayPoints.size(), written by both draw and remove.
     */
    private int wayPointsSize = 0;

    /**
     * Index i holds the leg from point i to point i+1, with the optional closing loop line
     * appended after all legs; the drag listener depends on that order.
     */
    private ArrayList<Polyline> Markerline= new ArrayList<>();
    //Poly line store the line that link between waypoints
    private ArrayList<String> MarkerID=new ArrayList<>();
    // Marker ID STORE THE ID of the Marker
    private ArrayList<Marker> Marker= new ArrayList<>();
    // Marker store the marker object
    private ArrayList<Marker> MidPt_Marker= new ArrayList<>();
    //MidPt_marker were used to store the marker for the distance between 2 points;

    Polyline templine,templine2;
    //Template to store the Changing line
    int selectingState=0;
    // Index of the marker being dragged
    private Boolean Edit_Mode=false;
    /**
     * Read from the arguments in onAttach. When true, saving always inserts a new course, even in
     * edit mode, and shows a "Course saved" toast.
     */
    private Boolean From_Workout=false;
    /**
     * Argument flag that, like Edit_Mode, stops the first location fix from moving the camera.
     */
    private Boolean nearby=false;
    /**
     * Called after the upload inside the online-auth callback. If it is never set, saving only
     * logs that it is null.
     */
    private CourseEditedListener mCourseEditedListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment's
        // load-route menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once. When the fragment comes back from the back
        // stack, the same rootView, listeners and waypoint list are reused, and only the drawer
        // lock below runs again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_maps, container, false);

            // to bring select loop time view to front
            LinearLayout select_view = (LinearLayout) rootView.findViewById(R.id.loop_time_select_view);
            select_view.bringToFront();

            // save button
            save_bn = (Button) rootView.findViewById(R.id.save_bn);
            save_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving needs a non-empty name and at least two points (the start plus one
                    // numbered point); either failure shows a toast and leaves the fragment open.
                    String name = course_name.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        alertUser(getResources().getString(R.string.map_frag_course_name_empty));
                    } else if (wayPoints.size() > 1) {
                        // A new Course gets the current Unix time in seconds as its first
                        // constructor argument; in the edit-in-place branch this object is never
                        // used.
                        Course course = new Course((System.currentTimeMillis() / 1000), name);
                        // Copying into a separate list means later changes to wayPoints, such as
                        // more taps or undo, cannot alter the list handed to the course.
                        ArrayList<LatLng> temp = new ArrayList<>();
                        for(int i = 0; i < wayPoints.size(); i++) {
                            temp.add(wayPoints.get(i));
                        }
                        CourseDatabaseHelper helper = new CourseDatabaseHelper(getContext());
                        // Declared final so the anonymous auth handler below can read it once the
                        // branch has filled it.
                        final MarlinCourseTable marlinCourseTable = new MarlinCourseTable();

                        // Only an edit that did not come from a workout updates the selected
                        // course in place; every other case, including an edit from a workout,
                        // inserts a new course. Both branches store the mode "one_way_mode" and
                        // the current loop_time.
                        if(Edit_Mode && (!From_Workout)) {
                            selectedCourse.setLoop_time(loop_time);
                            selectedCourse.setWaypoints(temp);
                            Log.d(TAG,"Edit " + temp.size() + " waypoints to course");
                            selectedCourse.setCourse_name(name);
                            selectedCourse.setMode("one_way_mode");
                            helper.UpdateCourse(selectedCourse);

                            // The cloud record is filled from the course after the local write,
                            // taking its id, name, distance, waypoint string and loop count, with
                            // the cached user email as owner.
                            marlinCourseTable.setUserID(new UserSetting(getContext()).getCacheUserEmail());
                            marlinCourseTable.setCourseID(String.valueOf(selectedCourse.getCourse_id()));
                            marlinCourseTable.setCourseName(selectedCourse.getCourse_name());
                            marlinCourseTable.setDistance(selectedCourse.getDistance());
                            marlinCourseTable.setWayPoints(selectedCourse.getWayPointsToString());
                            marlinCourseTable.setLoopTime(selectedCourse.getLoop_time());
                        }
                        else {
                            course.setLoop_time(loop_time);
                            course.setWaypoints(temp);
                            Log.d(TAG,"Save " + temp.size() + " waypoints to course");
                            course.setCourse_name(name);
                            course.setMode("one_way_mode");
                            helper.insertCourse(course);

                            marlinCourseTable.setUserID(new UserSetting(getContext()).getCacheUserEmail());
                            marlinCourseTable.setCourseID(String.valueOf(course.getCourse_id()));
                            marlinCourseTable.setCourseName(course.getCourse_name());
                            marlinCourseTable.setDistance(course.getDistance());
                            marlinCourseTable.setWayPoints(course.getWayPointsToString());
                            marlinCourseTable.setLoopTime(course.getLoop_time());

                            if(From_Workout) {
                                Toast.makeText(getContext(), "Course saved", Toast.LENGTH_LONG).show();
                            }
                        }
                        // The upload and the listener call happen only when doOnlineAuthTask
                        // invokes doWithOnlineAuth; the local database write above has already
                        // taken place either way. Progress updates are ignored.
                        SystemHelper.doOnlineAuthTask(getActivity(), getContext(), new DoOnlineAuthTaskHandler() {
                            @Override
                            public void doWithOnlineAuth() {
                                new AWSDynamoDBOperation(getContext()).upload(marlinCourseTable);
                                if (mCourseEditedListener != null) {
                                    mCourseEditedListener.courseEdited();
                                }
                                else {
                                    Log.d("Course", "mCourseEditedListener=null");
                                }

                            }

                            @Override
                            public void onProgressUpdate(boolean inProgress) {

                            }
                        });
                        // The keyboard is hidden and the fragment popped straight after the auth
                        // task is started, without waiting on its callback.
                        SystemHelper.hideSoftKeyboard(getContext(), getActivity());
                        getFragmentManager().popBackStackImmediate();
                    } else {
                        alertUser(getResources().getString(R.string.map_frag_no_wpt));
                    }
                }
            });
            // cancel button
            cancel_bn = (Button) rootView.findViewById(R.id.cancel_bn);
            cancel_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves without saving; wayPoints is not written anywhere.
                    getFragmentManager().popBackStackImmediate();
                }
            });

            loop_time_tv = (TextView) rootView.findViewById(R.id.course_loop_time);
            // minus button for selecting loop time
            map_select_minus_button = (Button) rootView.findViewById(R.id.map_select_minus_button);
            map_select_minus_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decrements only while above zero, so loop_time never goes negative. draw(0)
                    // repaints without moving the camera so the closing line, leg labels and total
                    // distance follow the new count.
                    if (loop_time > 0) {
                        loop_time--;
                        loop_time_tv.setText(String.valueOf(loop_time));
                        draw(0);
                    }
                }
            });

            // plus button for selecting loop time
            map_select_plus_button = (Button) rootView.findViewById(R.id.map_select_plus_button);
            map_select_plus_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Caps loop_time at 255 before incrementing and redrawing.
                    if (loop_time < 255) {
                        loop_time++;
                        loop_time_tv.setText(String.valueOf(loop_time));
                        draw(0);
                    }
                }
            });

            // undo button
            undo_bn = (ImageButton) rootView.findViewById(R.id.undo_bn);
            undo_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A single tap removes only the last point, through remove.
                    remove();
                }
            });

            undo_bn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    // Clears every point. Returning false leaves the long press unconsumed, so on
                    // release the click handler also runs and calls remove on the now empty list,
                    // which calls setUpMap again.
                    removeall();
                    return false;
                }
            });

            // plus button
            plus_bn = (ImageButton) rootView.findViewById(R.id.plus_bn);
            plus_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on each tap; its two coordinate fields are read only
                    // when the add button is pressed.
                    final Dialog add_wpt_dialog = new Dialog(getContext());
                    add_wpt_dialog.setTitle(getResources().getString(R.string.input_wpt));

                    add_wpt_dialog.setContentView(R.layout.dialog3);
                    Button addbutton = (Button) add_wpt_dialog.findViewById(R.id.button1);
                    Button cancelbutton = (Button) add_wpt_dialog.findViewById(R.id.button2);
                    final EditText lat_input = (EditText) add_wpt_dialog.findViewById(R.id.input_Lat);
                    final EditText lon_input = (EditText) add_wpt_dialog.findViewById(R.id.input_Lon);

                    addbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Double lat = 0.0;
                            Double lon = 0.0;
                            // lat_valid and lon_valid stay true when their field is empty and
                            // become false once a number has been parsed; the range checks below
                            // treat true as "nothing entered".
                            Boolean lat_valid = true;
                            Boolean lon_valid = true;
                            Boolean double_check1 = false;
                            Boolean double_check2 = false;
                            String lat_string = lat_input.getText().toString();
                            String lon_string = lon_input.getText().toString();
                            if (lat_string.length() != 0) {
                                try {
                                    lat = Double.parseDouble(lat_input.getText().toString());
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_wrong), Toast.LENGTH_SHORT).show();
                                    // Text that does not parse as a double shows its own toast and
                                    // returns, keeping the dialog open with the input intact.
                                    return;
                                }
                                lat_valid = false;
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_empty), Toast.LENGTH_SHORT).show();
                                lat_valid = true;
                            }

                            if (lon_string.length() != 0) {
                                try {
                                    lon = Double.parseDouble(lon_input.getText().toString());
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_wrong), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                lon_valid = false;
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_empty), Toast.LENGTH_SHORT).show();
                                lon_valid = true;
                            }

                            // Entered when the number lies outside -90..90 or the field was empty.
                            // Only the out-of-range case gets a toast here, because the empty case
                            // was already reported above.
                            if (!((lat >= -90) && (lat <= 90)) || lat_valid) {
                                if (!lat_valid) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_wrong), Toast.LENGTH_SHORT).show();
                                    double_check1 = false;
                                }
                            } else {
                                // Counts the characters after the decimal point in
                                // Double.toString: 22.123456789 gives 9 and is refused, while
                                // 22.12345678 gives 8 and passes.
                                String temp = lat.toString();
                                int dotloc = temp.indexOf('.');
                                if (temp.length() - dotloc - 1 > 8) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_too_many_decimal_places), Toast.LENGTH_LONG).show();
                                    double_check1 = false;
                                } else {
                                    double_check1 = true;
                                }
                            }
                            // Same rule as for latitude, with the range -180..180.
                            if (!((lon >= -180) && (lon <= 180)) || lon_valid) {
                                if (!lon_valid) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_wrong), Toast.LENGTH_SHORT).show();
                                    double_check2 = false;
                                }
                            } else {
                                String temp2 = lon.toString();
                                int dotloc = temp2.indexOf('.');
                                if (temp2.length() - dotloc - 1 > 8) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_too_many_decimal_places), Toast.LENGTH_LONG).show();
                                    double_check2 = false;
                                } else {
                                    double_check2 = true;
                                }
                            }
                            // A point is added only when both coordinates parsed, are in range and
                            // have at most eight decimals; in every other case the dialog stays
                            // open.
                            if (double_check1 && double_check2) {
                                if (wayPoints.size() >= MAX_WAYPOINTS_NUM) {
                                    //avoid setting too many way points
                                    alertUser(getResources().getString(R.string.set_way_point_error_message));
                                    return;
                                }
                                LatLng latLng = new LatLng(lat, lon);
                                // The first point swaps the hint text to map_message_2 while the
                                // banner stays visible, and any later point hides the banner. The
                                // map-tap handler follows the same rule.
                                if(wayPoints.size() == 0){
                                    map_message.setText(getResources().getString(R.string.map_message_2));
                                }
                                else {
                                    map_message_background.setVisibility(View.GONE);
                                }
                                wayPoints.add(latLng);
                                // draw(1) repaints and pans to the new point before the dialog
                                // closes.
                                draw(1);
                                add_wpt_dialog.dismiss();
                            }
                        }
                    });

                    cancelbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            add_wpt_dialog.dismiss();
                        }
                    });
                    add_wpt_dialog.show();
                }
            });

            map_message = (TextView) rootView.findViewById(R.id.map_message);
            map_message_background = rootView.findViewById(R.id.map_message_background);
            distance_text = (TextView) rootView.findViewById(R.id.distance_view);
            total_points = (TextView) rootView.findViewById(R.id.points_num_view);

            course_name = (EditText) rootView.findViewById(R.id.course_name);
            wayPoints = new ArrayList<>();
            setUpMapIfNeeded();
        }
        ((DrawerLocker) getActivity()).setDrawerEnabled(false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        // Drops items contributed by the activity or other fragments so only the course map menu
        // is shown.
        menu.clear();
        inflator.inflate(R.menu.course_map_main, menu);
        super.onCreateOptionsMenu(menu, inflator);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        switch (item.getItemId()) {
            case R.id.action_load_route :
                // The workout list is added on top of this fragment, not swapped in, and receives
                // this fragment and the list of swim times already loaded.
                // executePendingTransactions makes it present before the handler returns.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.content_frame, OpenWorkoutListFragment.newInstance(this, workoutRouteSwimTime));
                transaction.addToBackStack(null);
                transaction.commit();
                getFragmentManager().executePendingTransactions();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {

        // Arguments are read before the listener check. Missing keys read as false, so with no
        // bundle the fragment starts in create mode.
        Bundle bundle =this.getArguments();
        if (bundle != null){
            Edit_Mode=bundle.getBoolean("Edit_Mode");
            From_Workout=bundle.getBoolean("From_Workout");
            nearby = bundle.getBoolean("nearby");
        }
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Check Google Map API ready, and set up map view
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
    }

    /**
     * Looks a drawable up by name at run time and scales it to width by height pixels without
     * filtering; draw uses it for the 100x100 start icon.
     */
    private Bitmap resizeMapIcons(String iconName, int width, int height){
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    /**
     * Returns the total course length as a formatted km string, or the zero-km string with fewer
     * than two points. The first leg, from the start to point 1, is counted once; legs among
     * points 1..n-1 are counted once per lap.
     */
    private String getWayPointsDistance(ArrayList<LatLng> wayPoints){
        String DistanceText="";
        if(wayPoints.size() > 1){
            // the first leg is swum once, the rest once per loop
            double firstDistance = gps2m(wayPoints.get(0), wayPoints.get(1));
            double distance = 0.0;
            for(int i=1; i< wayPoints.size()-1; i++){
                distance += gps2m(wayPoints.get(i), wayPoints.get(i+1));
            }
            // With laps set and more than two points, the closing leg from the last point back to
            // point 1 joins the lap, and the lap sum is multiplied by loop_time. For example, legs
            // 100, 200 and 300 m, a 250 m closing leg and loop_time 2 give (200+300+250)*2+100 =
            // 1600 m, shown as "1.6". With exactly three points the closing leg is counted here,
            // though draw and wptDistance only show it from four points up.
            if(loop_time > 0 && wayPoints.size() > 2){
                distance += gps2m(wayPoints.get(1), wayPoints.get(wayPoints.size() -1));
                distance *= ((double)loop_time);
            }
            distance += firstDistance;
            // Metres become km and "#.##" keeps at most two decimals with no trailing zeros, so
            // 0.6 stays "0.6" and 1.234 becomes "1.23".
            distance /= 1000;
            DecimalFormat formatter = new DecimalFormat("#.##");
            DistanceText = formatter.format(distance);
            DistanceText= getString(R.string.distance_skm,DistanceText);
            }
        else{
            DistanceText = getString(R.string.zero_km);
        }
        return DistanceText;
    }

    /**
     * Calculate the distance between two points
     */
    private double gps2m(LatLng p, LatLng q) {

        double t1 = p.latitude;
        double g1 = p.longitude;
        double t2 = q.latitude;
        double g2 = q.longitude;


        // Haversine formula on a sphere of EARTH_RADIUS metres. For example, points one degree of
        // latitude apart give a central angle of PI/180 radians, so 6378137 * PI/180 = 111319.4908
        // m.
        double radLat1 = (t1 * Math.PI / 180);
        double radLat2 = (t2 * Math.PI / 180);
        double a = radLat1 - radLat2;
        double b = (g1 - g2) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Multiplying by 10000, rounding to a long and dividing back keeps four decimal places,
        // i.e. tenths of a millimetre.
        long s2 = Math.round(s * 10000);
        s = s2 / 10000.0;
        return s;
    }

    protected void alertUser(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // setUpMap runs first so the click, location and map-type listeners exist before anything
        // is drawn.
        mMap = googleMap;
        setUpMap();

        if(Edit_Mode){

            Bundle bundle = getArguments();
            // Edit mode requires a "selectedCourse" parcelable in the arguments; its waypoint list
            // becomes wayPoints, replacing the empty list made in onCreateView.
            selectedCourse = bundle.getParcelable("selectedCourse");
            wayPoints = selectedCourse.getmWaypoints();
            loop_time = selectedCourse.getLoop_time();
            loop_time_tv.setText(String.valueOf(loop_time));
            course_name.setText(selectedCourse.getCourse_name());
            draw(1);
            // Follows draw(1)'s pan to the last point with a pan to the centre and a fit of all
            // points.
            zoomToWayPointsCenter();
            map_message_background.setVisibility(View.GONE);
        }
    }

    /**
     * Setup the map
     */
    public void setUpMap() {
        // myLocationListener centres the camera on the first fix and then unregisters itself.
        mMap.setOnMyLocationChangeListener(new myLocationListener());
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);


        // The two labels act as a toggle: the active one is tinted open_water and the other
        // textGrey2, matching the map type that is set.
        final TextView map_normal = (TextView) rootView.findViewById(R.id.map_type_normal);
        final TextView map_satellite = (TextView) rootView.findViewById(R.id.map_type_satellite);
        map_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(), R.color.open_water));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey2));
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
        map_satellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_normal.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey2));
                map_satellite.setTextColor(ContextCompat.getColor(getContext(), R.color.open_water));
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps beyond MAX_WAYPOINTS_NUM points are refused with a toast; otherwise the
                // tapped position is appended and draw(1) pans to it.
                if(wayPoints.size() < MAX_WAYPOINTS_NUM) {
                    if(wayPoints.size() == 0){
                        map_message.setText(getResources().getString(R.string.map_message_2));
                    }
                    else {
                        map_message_background.setVisibility(View.GONE);
                    }
                    wayPoints.add(latLng);
                    draw(1);
                }else{
                    //avoid setting too many way points
                    alertUser(getResources().getString(R.string.set_way_point_error_message));
                }
            }
        });

        // Without fine or coarse location permission the method returns here, so loaded workout
        // routes are not drawn and the my-location layer stays off. Map taps still work because
        // their listener was registered above.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                alertUser(getString(R.string.no_location_permission));
                return;
        }

        drawWorkoutRoute();
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Google Map Listener for marker
     */
    public void MarkerDragListener()
    {
        // Called at the end of every draw; the map keeps one drag listener, so each call replaces
        // the previous one with a new instance.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

                // selectingState is the dragged marker's index in MarkerID, which draw fills in
                // wayPoints order, so it is also the waypoint index. Distance labels are added
                // without draggable, so they cannot start a drag.
                String MarkerString = marker.getId();
                int flag_1 =0;
                flag_1=MarkerID.indexOf(MarkerString);
                selectingState=flag_1;
                int endpoint = wayPoints.size(); //初始終點位置
                LatLng latLng = marker.getPosition();   //設定拖曳景點位置
                LatLng latLng_2 = latLng;   //設定拖曳景點位置

                // For any point but the start, the leg from the previous point is swapped for a
                // temporary line (templine) to the marker, and that leg's label, MidPt_Marker
                // index selectingState-1, is taken off.
                if(selectingState!=0)
                {
                    Markerline.get(selectingState-1).remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add(wayPoints.get(selectingState-1)).add(latLng_2);
                    templine=mMap.addPolyline(polylineOptions);
                    MidPt_Marker.get(selectingState-1).remove();
                    // 距離tag也移除

                }
                // endpoint becomes the last index; a point before the last also has an outgoing
                // leg, which is likewise replaced by templine2.
                endpoint--;
                if(endpoint>selectingState)
                {
                    Markerline.get(selectingState).remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add(wayPoints.get(selectingState+1)).add(latLng_2);
                    templine2=mMap.addPolyline(polylineOptions);

                    MidPt_Marker.get(selectingState).remove();
                    // 距離tag也移除
                }
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The whole map is cleared and rebuilt from wayPoints, which onMarkerDrag kept
                // current, so every line drawn during the drag goes and all labels and totals are
                // recomputed.
                mMap.clear();
                draw(0);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                int endpoint = wayPoints.size(); //初始終點位置
                LatLng latLng = marker.getPosition();   //設定拖曳景點位置
                LatLng latLng_2 = latLng;   //設定拖曳景點位置
                // Each drag event writes the marker's position into wayPoints, then redraws the
                // incoming and outgoing legs and stores the new lines back into Markerline at the
                // same indexes.
                wayPoints.set(selectingState, latLng_2); //將新景點位置填入該景點位置資料

                if(selectingState!=0)
                {
                    Markerline.get(selectingState-1).remove();
                    templine.remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add(wayPoints.get(selectingState -1)).add(wayPoints.get(selectingState));
                    Markerline.set(selectingState-1,mMap.addPolyline(polylineOptions));
                }
                endpoint--;
                if(endpoint>selectingState)
                {
                    Markerline.get(selectingState).remove();
                    templine2.remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add(wayPoints.get(selectingState+1)).add(wayPoints.get(selectingState));
                    Markerline.set(selectingState,mMap.addPolyline(polylineOptions));
                }

            }
        });
    }


    @Override
    public void setCourseEditedListener(CourseEditedListener listener) {
        Log.d("Course", "setCourseEditedListener");
        if (listener != null) {
        mCourseEditedListener = listener;
        }
    }

    /**
     * move 1 pans the camera to the last point after drawing, and 0 leaves the camera. The four
     * marker lists are emptied first so their indexes match waypoint order again. The map is
     * cleared only when at least one point exists; with none, the lists stay empty while
     * wptDistance and the drag listener still run.
     */
    public void draw(int move){
        Marker.clear();// marker clear
        Markerline.clear();//Marker line clear
        MarkerID.clear();//Marker ID clear (String)
        MidPt_Marker.clear();//Mid_pt marker clear
        Marker marker;
        TextView piv;
        Bitmap pointIconBitmap_waypt;

        if(wayPoints != null && wayPoints.size() <= MAX_WAYPOINTS_NUM && wayPoints.size() > 0) {
            mMap.clear();
            // mMap.clear also removes the workout route polylines, so they are repainted before
            // the course markers are added on top.
            drawWorkoutRoute();
            for(int i = 0; i < wayPoints.size(); i++) {
                // The start point gets the 100x100 start icon with the default bottom-centre
                // anchor. Every other point gets its index printed on a point_icon background,
                // centred on its position.
                if(i == 0) {
                    marker = mMap.addMarker(new MarkerOptions()
                         .position(wayPoints.get(i))
                         .draggable(true)
                         .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_start", 100, 100))));
                    Marker.add(marker);
                    MarkerID.add(Marker.get(i).getId());
                    //Adding Start POINT
                } else {
                    // original point
                    piv = new TextView(getContext());
                    piv.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    piv.setBackground(getResources().getDrawable(R.drawable.point_icon));

                    // set the icon size 45 x 45
                    piv.setText(String.valueOf(i));
                    piv.setTextColor(Color.BLACK);
                    piv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    piv.setGravity(Gravity.CENTER);

                    // The TextView is rendered into a 120x120 bitmap by loadBitmapFromView, then
                    // shrunk to 45x45 pixels.
                    pointIconBitmap_waypt = Bitmap.createScaledBitmap(loadBitmapFromView(piv), 45, 45, false);
                    marker = mMap.addMarker(new MarkerOptions()
                         .position(wayPoints.get(i))
                         .draggable(true)
                         .anchor(0.5f,0.5f)
                         .icon(BitmapDescriptorFactory.fromBitmap(pointIconBitmap_waypt)));
                    Marker.add(marker);
                    MarkerID.add(Marker.get(i).getId());
                }
            }
                wayPointsSize = wayPoints.size();
                // One polyline per leg, so Markerline index i-1 is the leg into point i.
                for (int i = 1; i < wayPointsSize; i++) {
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251, 22, 123));
                    polylineOptions.width(7);
                    polylineOptions.add(wayPoints.get(i - 1)).add(wayPoints.get(i));
                    Markerline.add(mMap.addPolyline(polylineOptions));
                }

                // The closing line from the last point back to point 1 is drawn only with laps set
                // and at least four points; it is appended after the legs in Markerline.
                if (loop_time > 0) {
                    if(wayPoints.size() > 3) {
                        // a line of its own from the last point back to point 1
                        polylineOptions = new PolylineOptions();
                        polylineOptions.color(Color.rgb(251, 22, 123));
                        polylineOptions.width(7);
                        polylineOptions.add(wayPoints.get(1)).add(wayPoints.get(wayPointsSize - 1));
                        Markerline.add(mMap.addPolyline(polylineOptions));
                    }
                }

            if (move == 1) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(wayPoints.get(wayPoints.size() - 1)));
            }
            // Shows size minus one because the start point is not counted.
            total_points.setText(String.valueOf(wayPoints.size() - 1));
            distance_text.setText(getWayPointsDistance(wayPoints));
        }
        wptDistance();
        MarkerDragListener();
    }

    /**
     * Does nothing with no points. Otherwise it pans to the centre of the points' bounding box,
     * then fits that box with 130 pixels of padding.
     */
    public void zoomToWayPointsCenter() {

        if (wayPoints.size() != 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : wayPoints) {
                builder.include(point);
            }

            LatLngBounds bounds = builder.build();
            LatLng center = bounds.getCenter();
            mMap.animateCamera(CameraUpdateFactory.newLatLng(center));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 130));
        }
    }

    /**
     * Removes only the last point. When points remain, draw(0) repaints them; when none remain,
     * the banner, hint and counters return to their start values. With an already empty list
     * nothing is removed and setUpMap runs again, re-registering the map listeners.
     */
    public void remove() {
        // Remove the last waypoint and redraw
        wayPointsSize = wayPoints.size();
        if(wayPointsSize != 0) {
            wayPoints.remove(wayPointsSize - 1);
            wayPointsSize = wayPoints.size();
            mMap.clear();
            if(wayPointsSize > 0){
                draw(0);
            }
            else {
                //initial value
                map_message_background.setVisibility(View.VISIBLE);
                map_message.setText(getResources().getString(R.string.map_message_1));
                distance_text.setText(getString(R.string.zero_km));
                total_points.setText("0");
            }

            drawWorkoutRoute();
        }else{
            setUpMap();
        }
    }

    /**
     * Clears every point and the map, resets the banner and counters, and repaints only the loaded
     * workout routes. The marker bookkeeping lists keep their old entries until the next draw.
     */
    public void removeall() {

        mMap.clear();
        wayPoints.clear();
        //initial value
        map_message_background.setVisibility(View.VISIBLE);
        map_message.setText(getResources().getString(R.string.map_message_1));
        distance_text.setText(getString(R.string.zero_km));
        total_points.setText("0");

        drawWorkoutRoute();
    }
    /**
     * Lays the view out in a fixed 120x120 box without measuring it and paints it onto an ARGB
     * bitmap of the same size, so anything outside that box is cut off.
     */
    public static Bitmap loadBitmapFromView(View v) {

        Bitmap returnedBitmap = Bitmap.createBitmap(120,120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        v.layout(0, 0, 120,120);
        v.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Builds one label per leg, with the gps2m distance in metres formatted by "#.##", plus the
     * closing leg under the same four-point rule as draw. Label order matches the leg order in
     * Markerline, which the drag listener relies on. For example, points at (0,0) and (0,0.001)
     * give 111.32 m, labelled at (0,0.0005).
     */
    public void wptDistance()
    {
        ArrayList <String> Distance_list = new ArrayList<String>();
        ArrayList <LatLng> MidPt = new ArrayList<>();
        int endpoitn =wayPoints.size();
        for(int i=0;i<endpoitn-1;i++)
        {
            double distance_temp= gps2m(wayPoints.get(i), wayPoints.get(i+1));
            DecimalFormat formatter = new DecimalFormat("#.##");
            String distance_2 = formatter.format(distance_temp);
            distance_2 = getString(R.string.distance_sm,distance_2);
            Distance_list.add(distance_2);
            // The label sits at the plain average of the two coordinates, not at the great-circle
            // midpoint.
            double temp_lat =(wayPoints.get(i).latitude+wayPoints.get(i+1).latitude)/2;
            double temp_lon =(wayPoints.get(i).longitude+wayPoints.get(i+1).longitude)/2;
            MidPt.add(new LatLng(temp_lat,temp_lon));
        }

        if(loop_time > 0 && wayPoints.size() > 3) {
            double distance_temp= gps2m(wayPoints.get(1), wayPoints.get(endpoitn-1));
            DecimalFormat formatter = new DecimalFormat("#.##");
            String distance_2 = formatter.format(distance_temp);
            distance_2 = getString(R.string.distance_sm,distance_2);
            Distance_list.add(distance_2);
            double temp_lat =(wayPoints.get(1).latitude+wayPoints.get(endpoitn-1).latitude)/2;
            double temp_lon =(wayPoints.get(1).longitude+wayPoints.get(endpoitn-1).longitude)/2;
            MidPt.add(new LatLng(temp_lat,temp_lon));
        }

        Create_Bitmap(Distance_list,MidPt);
    }

    /**
     * Distance and midPT are read in step and must be the same length. Each label is a bold white
     * 30dp TextView drawn into a 600x120 bitmap, scaled to 250x50 and anchored by its bottom
     * centre at the midpoint; the markers go into MidPt_Marker in input order.
     */
    public void Create_Bitmap(ArrayList <String> Distance,ArrayList <LatLng>  midPT)
    {

        MarkerOptions markerOptions;
        //in for loop add bitmap for both pt
        int length= Distance.size();
        for(int i=0;i<length;i++)
        {
            Bitmap Distance_bm;
            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    600,
                    120));
            tv.setText(Distance.get(i));
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setTextColor(Color.rgb(255,255,255));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            tv.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);

            Distance_bm = Bitmap.createScaledBitmap(loadBitmapFromView_2(tv), 250, 50, false);
            markerOptions = new MarkerOptions()
                    .position(midPT.get(i))
                    .anchor(0.5f,1)
                    .icon(BitmapDescriptorFactory.fromBitmap(Distance_bm));
            MidPt_Marker.add(mMap.addMarker(markerOptions));
        }

    }
    /**
     * Same as loadBitmapFromView, but with a 600x120 box matching the label TextView's layout
     * params.
     */
    public static Bitmap loadBitmapFromView_2(View v) {

        Bitmap returnedBitmap = Bitmap.createBitmap(600,120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        v.layout(0, 0, 600,120);
        v.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Helper function to get point's LatLng information
     */
    private LatLng pointGetLatLng(Point pt) {
        // Copies the point's coordinates into a new LatLng for the map API.
        return new LatLng(pt.getLatLng().latitude, pt.getLatLng().longitude);
    }

    /**
     * In create mode without the nearby flag, the first fix zooms to level 15 around the user,
     * then the listener removes itself so later fixes leave the camera alone. In edit or nearby
     * mode it stays registered and does nothing.
     */
    public class myLocationListener implements GoogleMap.OnMyLocationChangeListener{
        @Override
        public void onMyLocationChange(Location location) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if(!Edit_Mode && !nearby) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                mMap.setOnMyLocationChangeListener(null);
            }
        }
    }

    /**
     * Holds one past swim's track as yellow, 20-pixel-wide polyline options with a very low
     * z-index, so the course lines draw over it. It also keeps the bounds of its points and the
     * Polyline now on the map, so that Polyline can be removed before a redraw.
     */
    private class WorkoutRoute {
        private PolylineOptions polylineOpts = null;

        // If using Google polyline, we need Polyline object to erase current path.
        private Polyline polyline = null;
        private ArrayList<MarkerOptions> markerOptionses;
        private ArrayList<Marker> markers;
        private LatLngBounds bound = null;
        private long swimTime;

        /**
         * Each point from index 1 on adds the segment from its predecessor, so every inner point
         * appears twice in a row inside one polyline through all points in order. An empty path
         * leaves bound null, which drawWorkoutRoute skips when fitting the camera.
         */
        public WorkoutRoute(ArrayList<Point> raw_path, long st) {
            swimTime = st;
            markerOptionses = new ArrayList<MarkerOptions>();
            polylineOpts = new PolylineOptions();
            LatLngBounds.Builder bound_builder = new LatLngBounds.Builder();
            Log.d("OWMapfragment", "Path size = " + String.valueOf(raw_path.size()));

            // Put all points to line options, from start to end
            if (!raw_path.isEmpty()) {
                bound_builder.include(pointGetLatLng(raw_path.get(0)));
                for(int i=1; i<raw_path.size(); i++) {
                    polylineOpts.color(Color.rgb(255,222,0));
                    polylineOpts.width(20);
                    polylineOpts.add(pointGetLatLng(raw_path.get(i-1))).add(pointGetLatLng(raw_path.get(i))).zIndex(-999.0f);
                    bound_builder.include(pointGetLatLng(raw_path.get(i)));
                }
                bound = bound_builder.build();
            } else {
                bound = null;
            }
        }
        /**
         * Leaves every field unset; setNearby must run before the route is drawn, as load_nearby
         * does.
         */
        public WorkoutRoute() {

        }

        /**
         * Builds the same options as the Point constructor from plain LatLng values. Unlike that
         * constructor, it reads the first element unconditionally, so the path must hold at least
         * one point.
         */
        public void setNearby(ArrayList<LatLng> raw_path, long st) {
            swimTime = st;
            markerOptionses = new ArrayList<MarkerOptions>();
            polylineOpts = new PolylineOptions();
            LatLngBounds.Builder bound_builder = new LatLngBounds.Builder();
            Log.d("OWMapfragment", "Path size = " + String.valueOf(raw_path.size()));

            // Put all points to line options, from start to end

                bound_builder.include(raw_path.get(0));
                for(int i=1; i<raw_path.size(); i++) {
                    polylineOpts.color(Color.rgb(255,222,0));
                    polylineOpts.width(20);
                    polylineOpts.add(raw_path.get(i-1)).add(raw_path.get(i)).zIndex(-999.0f);
                    bound_builder.include(raw_path.get(i));
                }
                bound = bound_builder.build();
        }

        public ArrayList<MarkerOptions> getMarkerOptionses() {
            return markerOptionses;
        }

        public PolylineOptions getPolylineOptions() {
            return polylineOpts;
        }

        /**
         * The markers list is created on first use.
         */
        public void addMarker(Marker m) {
            if (markers == null) {
                markers = new ArrayList<Marker>();
            }
            markers.add(m);
        }

        public LatLngBounds getBound() {
            return bound;
        }

        public Polyline getPolyline() {
            return polyline;
        }

        public void setPolyline(Polyline polyline) {
            this.polyline = polyline;
        }
    }

    /**
     * Swim times of loaded routes in load order. drawWorkoutRoute walks this list and looks each
     * entry up in swimTime2WorkoutRoutes, so both must hold the same keys; both stay null until
     * the first load.
     */
    private ArrayList<Long> workoutRouteSwimTime = null;
    private HashMap<Long, WorkoutRoute> swimTime2WorkoutRoutes = null;

    /**
     * Expects swimTime to be loaded and drawn, because it removes the route's polyline directly.
     * Long.valueOf makes the list call remove(Object) instead of remove(int index).
     */
    public void unload_route(long swimTime) {
        swimTime2WorkoutRoutes.get(swimTime).getPolyline().remove(); // Delete polyline
        swimTime2WorkoutRoutes.remove(swimTime);
        workoutRouteSwimTime.remove(Long.valueOf(swimTime));
        drawWorkoutRoute(); // Draw retained Polyline
    }

    /**
     * Both containers are created lazily. Loading the same swim time twice replaces the map entry
     * but leaves two list entries that both resolve to the newer route.
     */
    public void load_route(ArrayList<Point> raw_path, long swimTime) {

        if(workoutRouteSwimTime == null) {
            workoutRouteSwimTime = new ArrayList<>();
        }
        if(swimTime2WorkoutRoutes == null) {
            swimTime2WorkoutRoutes = new HashMap<>();
        }
        WorkoutRoute route = new WorkoutRoute(raw_path, swimTime);
        workoutRouteSwimTime.add(swimTime);
        swimTime2WorkoutRoutes.put(swimTime, route);
        drawWorkoutRoute();

    }

    /**
     * Same as load_route for a path already given as LatLng values, built through setNearby.
     */
    public void load_nearby(ArrayList<LatLng> raw_path, long swimTime) {

        if(workoutRouteSwimTime == null) {
            workoutRouteSwimTime = new ArrayList<>();
        }
        if(swimTime2WorkoutRoutes == null) {
            swimTime2WorkoutRoutes = new HashMap<>();
        }
        WorkoutRoute route = new WorkoutRoute();
        route.setNearby(raw_path, swimTime);
        workoutRouteSwimTime.add(swimTime);
        swimTime2WorkoutRoutes.put(swimTime, route);
        drawWorkoutRoute();
    }


    /**
     * Each loaded route's old Polyline is removed and a new one added from its options, so
     * repeated calls, including calls after mMap.clear, never stack copies.
     */
    public void drawWorkoutRoute() {
        if(!(swimTime2WorkoutRoutes == null) && !(workoutRouteSwimTime == null)
                && workoutRouteSwimTime.size() > 0 && swimTime2WorkoutRoutes.size() > 0) {

            WorkoutRoute route;
            PolylineOptions pOpt;
            LatLngBounds.Builder totalBounds = LatLngBounds.builder();
            // redraw map here also
            for (int i = 0; i < workoutRouteSwimTime.size(); i++) {
                route = swimTime2WorkoutRoutes.get(workoutRouteSwimTime.get(i));
                pOpt = route.getPolylineOptions();

                if (route.getPolyline() != null) {
                    route.getPolyline().remove();
                    route.setPolyline(null);
                }
                // Without a map yet, the route keeps no polyline and is drawn on a later call.
                if (mMap != null && pOpt != null) {
                    // Store polyline to route object
                    route.setPolyline(mMap.addPolyline(pOpt));
                }

                // Put Polyline bound to total bounds
                if (route.getBound() != null) {
                    // Only the two corners are needed to cover the route's whole bounding box.
                    totalBounds.include(route.getBound().northeast);
                    totalBounds.include(route.getBound().southwest);
                }
            }
            // Adjust zoom level to fit all paths
            if (wayPoints.size() == 0) {
                try {
                    // LatLngBounds.Builder.build throws IllegalStateException when nothing was
                    // included, for example when every loaded path was empty. That failure, like
                    // any other camera error here, is only logged.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(totalBounds.build(), 200));
                } catch (Exception e) {
                    Log.e("MapsFragment", e.getMessage());
                }
            }
        }
    }
}
