/*
 * Builds a swim course on an AMap map: the user adds up to 17 waypoints by tapping the map or
 * typing a latitude and longitude, drags markers to move them, and can undo the last point or
 * clear them all. Every change calls draw, which rebuilds the markers, the segment lines and the
 * per-segment distance labels from wayPoints, plus a closing segment from point 1 to the last
 * point when the loop count is above zero. Saving converts each point from GCJ-02 to WGS-84,
 * writes the course to the local database, uploads a MarlinCourseTable row inside an online-auth
 * callback and pops the back stack. Workout routes passed in through load_route or load_nearby are
 * kept by swim time, and drawWorkoutRoute puts them back after each map clear.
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
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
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
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.CoordinateTransformUtil;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.GeoHelper;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.nosql.MarlinCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map state lives in fields shared by the listeners: wayPoints is the source of truth, and the
 * Marker, MarkerID, Markerline and MidPt_Marker lists are rebuilt from it by draw and patched in
 * place only while a marker is being dragged.
 */
public class MapsFragment_cn extends Fragment implements IMapsFragment {
    private static final String TAG = MapsFragment_cn.class.getSimpleName();
    public static final int id = 7;
    private View rootView = null;
    private AMap mMap = null;
    /**
     * Ordered course points in map coordinates. Index 0 is the start marker and later points are
     * numbered from 1. It is created once in onCreateView, or replaced in onMapReady when editing
     * a course.
     */
    private ArrayList<LatLng> wayPoints = null;
    private Button save_bn = null;
    private Button cancel_bn = null;
    private ImageButton undo_bn = null;
    private ImageButton plus_bn = null;
    private Button one_way_bn = null;
    private Button go_and_back_bn = null;
    private Button loop_to_start_bn = null;
    private boolean edited = false;
    private CoordinateConverter convertor;
    private Button map_select_minus_button = null;
    private Button map_select_plus_button = null;
    private TextView loop_time_tv = null;
    /**
     * Number of laps of the loop part of the course; the plus and minus buttons keep it between 0
     * and 255.
     */
    private int loop_time = 0;
    private EditText course_name = null;
    private TextView map_message = null;
    private View map_message_background = null;
    private TextView distance_text = null;
    private TextView total_points = null;
    /**
     * Cached wayPoints size, refreshed by draw and remove before it is used.
     */
    private int wayPointsSize = 0;
    private PolylineOptions polylineOptions;
    /**
     * Segment lines: entry i joins waypoints i and i+1, and when the loop is shown one more entry
     * joins point 1 to the last point.
     */
    private ArrayList<Polyline> Markerline = new ArrayList<>();
    /**
     * Marker ids in waypoint order, so a dragged marker's id can be turned back into its wayPoints
     * index.
     */
    private ArrayList<String> MarkerID = new ArrayList<>();
    private ArrayList<Marker> Marker = new ArrayList<>();
    /**
     * Distance label markers, in the same order as Markerline, so entry i labels segment i.
     */
    private ArrayList<Marker> MidPt_Marker = new ArrayList<>();
    /**
     * wayPoints index of the marker being dragged, set on drag start and used by every later drag
     * event.
     */
    int selectingState = 0;
    private Boolean Edit_Mode = false;
    private Boolean From_Workout = false;
    private Boolean nearby = false;

    /**
     * Earth radius in metres used by gps2m.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    /**
     * Cap on course points: the start point plus 16 numbered points.
     */
    private static final int MAX_WAYPOINTS_NUM = 17;

    private Course selectedCourse;
    private OnFragmentInteractionListener mListener;
    /**
     * Temporary lines drawn at drag start to stand in for the removed segments on either side of
     * the dragged marker; onMarkerDrag removes them.
     */
    Polyline templine;
    Polyline templine2;
    private CourseEditedListener mCourseEditedListener=null;
    private Context context;
    /**
     * Swim times of the loaded workout routes in load order; drawWorkoutRoute walks this list and
     * looks each route up in swimTime2WorkoutRoutes.
     */
    private ArrayList<Long> workoutRouteSwimTime=null;
    private HashMap<Long, WorkoutRoute> swimTime2WorkoutRoutes=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // context was stored in onAttach, which runs before onCreate, so it is set here. The
        // converter takes GPS coordinates as input and returns AMap map coordinates.
        convertor = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once, so a fragment brought back from the back stack keeps its
        // views, waypoints and map state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_maps, container, false);
            rootView.findViewById(R.id.amap_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.gmap_container).setVisibility(View.GONE);

            LinearLayout map_ui = (LinearLayout) rootView.findViewById(R.id.loop_time_select_view);
            // Keeps the loop-count controls drawn above the map view.
            map_ui.bringToFront();

            save_bn = (Button) rootView.findViewById(R.id.save_bn);
            save_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A course needs a name and at least two points. Each failed check shows a
                    // toast and leaves the screen open.
                    String course_name_string = course_name.getText().toString();
                    if (TextUtils.isEmpty(course_name_string)) {
                        alertUser(getResources().getString(R.string.map_frag_course_name_empty));
                    }
                    else if (wayPoints.size() > 1) {

                        Course course = new Course(System.currentTimeMillis() / 1000, course_name_string);
                        // Raw list, filled with WGS-84 points that are built in longitude/latitude
                        // order for the converter and then put back into LatLng as latitude,
                        // longitude.
                        ArrayList converted_wayPoint = new ArrayList();
                        for (int i = 0; i < wayPoints.size(); i++) {
                            LatLng temp = (LatLng) wayPoints.get(i);
                            // The converter takes (longitude, latitude) and returns {longitude,
                            // latitude}, which is why the indices are swapped on the next line.
                            double[] converted_data = CoordinateTransformUtil.gcj02towgs84_nocheck(temp.longitude, temp.latitude);
                            converted_wayPoint.add(new LatLng(converted_data[1], converted_data[0]));
                        }

                        CourseDatabaseHelper course_db = new CourseDatabaseHelper(getContext());

                        final MarlinCourseTable courseTable = new MarlinCourseTable();

                        // Editing an existing course updates it in place. A course opened from a
                        // workout is saved as a new course, even in edit mode.
                        if (Edit_Mode && !From_Workout) {
                            selectedCourse.setLoop_time(loop_time);
                            selectedCourse.setWaypoints(GeoHelper.aLatLng2gLatLng(converted_wayPoint));
                            Log.d(TAG, "Edit " + String.valueOf(converted_wayPoint.size()) + " waypoints to course");
                            selectedCourse.setCourse_name(course_name_string);
                            // The mode string is written as "one_way_mode" whatever the loop count
                            // is; the loop is carried by loop_time.
                            selectedCourse.setMode("one_way_mode");
                            course_db.UpdateCourse(selectedCourse);

                            // The cloud row is keyed by the cached user email and the course id,
                            // and carries the same name, distance, waypoint string and loop count
                            // as the local record.
                            courseTable.setUserID(new UserSetting(getContext()).getCacheUserEmail());
                            courseTable.setCourseID(String.valueOf(selectedCourse.getCourse_id()));
                            courseTable.setCourseName(selectedCourse.getCourse_name());
                            courseTable.setDistance(selectedCourse.getDistance());
                            courseTable.setWayPoints(selectedCourse.getWayPointsToString());
                            courseTable.setLoopTime(selectedCourse.getLoop_time());
                        }
                        else {
                            course.setLoop_time(loop_time);
                            course.setWaypoints(GeoHelper.aLatLng2gLatLng(converted_wayPoint));
                            Log.d(TAG, "Save " + String.valueOf(converted_wayPoint.size()) + " waypoints to course");
                            course.setCourse_name(course_name_string);
                            course.setMode("one_way_mode");
                            course_db.insertCourse(course);

                            courseTable.setUserID(new UserSetting(getContext()).getCacheUserEmail());
                            courseTable.setCourseID(String.valueOf(course.getCourse_id()));
                            courseTable.setCourseName(course.getCourse_name());
                            courseTable.setDistance(course.getDistance());
                            courseTable.setWayPoints(course.getWayPointsToString());
                            courseTable.setLoopTime(course.getLoop_time());

                            if(From_Workout){
                                Toast.makeText(getContext(),"Course saved", Toast.LENGTH_LONG).show();
                            }
                        }

                        // The upload and the courseEdited notification run only inside the
                        // online-auth callback. The local database write above has already
                        // happened, whether or not that callback runs.
                        SystemHelper.doOnlineAuthTask(getActivity() ,getContext(), new DoOnlineAuthTaskHandler() {
                            @Override
                            public void doWithOnlineAuth() {
                                // upload to cloud
                                new AWSDynamoDBOperation(getContext()).upload(courseTable);

                                // notify the listener that the course changed
                                if(mCourseEditedListener!=null){
                                    mCourseEditedListener.courseEdited();
                                } else {
                                    Log.d("Course", "mCourseEditedListener=null");
                                }
                            }

                            @Override
                            public void onProgressUpdate(boolean b) {

                            }
                        });

                        // The keyboard is hidden before the fragment is popped, while getActivity
                        // still returns the host.
                        SystemHelper.hideSoftKeyboard(getContext(), getActivity());
                        getFragmentManager().popBackStackImmediate();
                    } else {
                        alertUser(getResources().getString(R.string.map_frag_no_wpt));
                    }
                }
            });
            cancel_bn = (Button) rootView.findViewById(R.id.cancel_bn);
            cancel_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStackImmediate();
                }
            });
            loop_time_tv = (TextView) rootView.findViewById(R.id.course_loop_time);
            map_select_minus_button = (Button) rootView.findViewById(R.id.map_select_minus_button);
            map_select_minus_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lower bound 0. Redrawing with draw(0) adds or removes the closing loop
                    // segment and its label without moving the camera.
                    if (loop_time > 0) {
                        loop_time--;
                        loop_time_tv.setText(String.valueOf(loop_time));
                        draw(0);
                    }
                }
            });
            map_select_plus_button = (Button) rootView.findViewById(R.id.map_select_plus_button);
            map_select_plus_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Upper bound 255, same redraw as the minus button.
                    if (loop_time < 255) {
                        loop_time++;
                        loop_time_tv.setText(String.valueOf(loop_time));
                        draw(0);
                    }
                }
            });
            undo_bn = (ImageButton) rootView.findViewById(R.id.undo_bn);
            undo_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops only the last waypoint.
                    remove();
                }
            });
            undo_bn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press clears every waypoint. The return value of false leaves the press
                    // unconsumed.
                    removeall();
                    return false;
                }
            });
            plus_bn = (ImageButton) rootView.findViewById(R.id.plus_bn);
            plus_bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Dialog for typing a waypoint. It stays open until a valid point is added or
                    // the user cancels.
                    final Dialog add_wpt_dialog = new Dialog(getContext());
                    add_wpt_dialog.setTitle(getResources().getString(R.string.input_wpt));
                    add_wpt_dialog.setContentView(R.layout.dialog3);

                    Button OK_bn = (Button) add_wpt_dialog.findViewById(R.id.button1);
                    Button Cancel_bn = (Button) add_wpt_dialog.findViewById(R.id.button2);
                    final EditText lat_EDtext = (EditText) add_wpt_dialog.findViewById(R.id.input_Lat);
                    final EditText lon_EDtext = (EditText) add_wpt_dialog.findViewById(R.id.input_Lon);

                    OK_bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String s_Lat = lat_EDtext.getText().toString();
                            String s_Lon = lon_EDtext.getText().toString();
                            Boolean Lat_valid = false;
                            Boolean Lon_valid = false;
                            Boolean Lat_empty = true;
                            Boolean Lon_empty = true;
                            Double lat = 0.0;
                            Double lon = 0.0;
                            // An empty field and an unparsable field each show their own toast and
                            // leave the empty flag true, so the range check below shows no second
                            // message.
                            if (s_Lat.length() != 0) {
                                try {
                                    lat = Double.parseDouble(s_Lat);
                                    Lat_empty = false;
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_empty),
                                        Toast.LENGTH_SHORT).show();
                            }
                            if (s_Lon.length() != 0) {
                                try {
                                    lon = Double.parseDouble(s_Lon);
                                    Lon_empty = false;
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_empty),
                                        Toast.LENGTH_SHORT).show();
                            }
                            // Accepts latitudes from -90 to 90 with at most 8 digits after the
                            // point in Double.toString form; for example 22.123456789 has 9 digits
                            // there and is rejected.
                            if (lat >= -90 && lat <= 90 && !Lat_empty) {
                                String s_lat = lat.toString();
                                int decimal_point_index = s_lat.indexOf('.');
                                if ((s_lat.length() - decimal_point_index -1) <= 8 ) {
                                    Lat_valid = true;
                                }
                                else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_too_many_decimal_places),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (!Lat_empty){
                                Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lat_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Same check for longitude, with the range -180 to 180.
                            if (lon >= -180 && lon <= 180 && !Lon_empty) {
                                String s_lon = lon.toString();
                                int decimal_point_index = s_lon.indexOf('.');
                                if (s_lon.length() - decimal_point_index - 1 <= 8) {
                                    Lon_valid = true;
                                }
                                else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_too_many_decimal_places),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (!Lon_empty){
                                Toast.makeText(getActivity(), getResources().getString(R.string.map_frag_lon_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }

                            if (Lat_valid && Lon_valid) {
                                // At the cap, the alert is shown and the dialog stays open with
                                // its input.
                                if (wayPoints.size() >= MAX_WAYPOINTS_NUM) {
                                    alertUser(getResources().getString(R.string.set_way_point_error_message));
                                    return;
                                }
                                LatLng input_LatLng = new LatLng(lat, lon);
                                // The first point switches the prompt to its second message. After
                                // that, the whole message panel is hidden.
                                if (wayPoints.size() == 0) {
                                    map_message.setText(getResources().getString(R.string.map_message_2));
                                }
                                else {
                                    map_message_background.setVisibility(View.GONE);
                                }
                                wayPoints.add(input_LatLng);
                                // draw(1) redraws and pans the camera to the new point, which is
                                // the last one.
                                draw(1);
                                add_wpt_dialog.dismiss();
                            }
                        }
                    });
                    Cancel_bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            add_wpt_dialog.dismiss();
                        }
                    });
                    add_wpt_dialog.show();
                }
            });
            map_message = (TextView) rootView.findViewById(R.id.map_message);
            map_message_background = (View) rootView.findViewById(R.id.map_message_background);
            distance_text = (TextView) rootView.findViewById(R.id.distance_view);
            total_points = (TextView) rootView.findViewById(R.id.points_num_view);
            course_name = (EditText)  rootView.findViewById(R.id.course_name);
            wayPoints = new ArrayList<>();
            setUpMapIfNeeded();
        }
        ((DrawerLocker)getActivity()).setDrawerEnabled(false);
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's menu items so only this screen's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.course_map_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (item.getItemId() == R.id.action_load_route){

            FragmentTransaction tx = getFragmentManager().beginTransaction();
            // Opens the workout list over the content frame, passing this fragment as its callback
            // and the swim times already loaded. executePendingTransactions runs the transaction
            // now rather than later.
            tx.add(R.id.content_frame, OpenWorkoutListFragment.newInstance(this, workoutRouteSwimTime));
            tx.addToBackStack(null);
            tx.commit();
            getFragmentManager().executePendingTransactions();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        // Stored before the super call because onCreate and pointGetLatLng need a Context.
        this.context = context;

        // Mode flags come from the arguments; any missing key reads as false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Edit_Mode = bundle.getBoolean("Edit_Mode");
            From_Workout = bundle.getBoolean("From_Workout");
            nearby = bundle.getBoolean("nearby");
        }

        super.onAttach(context);
        // The host must implement the interaction listener, or attaching fails with a
        // RuntimeException.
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
     * Takes the map from the child TextureSupportMapFragment at once rather than through a
     * callback. It is called at the end of onCreateView, so every view that onMapReady touches
     * already exists.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            onMapReady(((TextureSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.amap)).getMap());
        }
    }

    /**
     * Looks up a drawable by name in this package, decodes it and scales it to the given pixel
     * size without filtering.
     */
    private Bitmap resizeMapIcons(String iconName, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName()));
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false);
        return resizedBitmap;
    }

    /**
     * Returns the course length in km as a string. The first leg (point 0 to point 1) is counted
     * once, and the legs from point 1 onward are counted per lap. With a loop count above zero and
     * more than two points, the closing leg from the last point back to point 1 is added and that
     * lap is multiplied by loop_time. Example: legs 0-1=100, 1-2=200, 2-3=300 and 3-1=250 m with
     * loop_time 2 give (200+300+250)*2+100 = 1600 m, shown as 1.6. With fewer than two points it
     * returns the zero-km string.
     */
    private String getWayPointsDistance(ArrayList wayPoints) {
        double firstLeg;
        if (wayPoints.size() > 1) {
            firstLeg = gps2m((LatLng) wayPoints.get(0), (LatLng)wayPoints.get(1));
        }
        else {
            return getString(R.string.zero_km);
        }
        double distance = 0;
        for (int i = 1; i < wayPoints.size()-1; i++) {
            distance += gps2m((LatLng) wayPoints.get(i), (LatLng)wayPoints.get(i+1));
        }
        if (loop_time > 0 && wayPoints.size() > 2) {
            // the loop (from point 1 back to point 1) is swum loop_time times
            distance += gps2m((LatLng)wayPoints.get(1), (LatLng)wayPoints.get(wayPoints.size()-1));
            distance = distance * loop_time + firstLeg;
        }
        else {
            distance += firstLeg;
        }
        distance /= 1000;
        DecimalFormat sd = new DecimalFormat("#.##");
        return getString(R.string.distance_skm, sd.format(distance));
    }

    /**
     * Great-circle distance in metres by the haversine formula, rounded to 4 decimal places.
     * Example: two points one degree of latitude apart on the same meridian give 2*asin(sin(0.5
     * deg))*6378137, about 111319.49 m.
     */
    private double gps2m(LatLng latlng1, LatLng latlng2) {
        double lat1 = latlng1.latitude;
        double lng1 = latlng1.longitude;
        double lat2 = latlng2.latitude;
        double lng2 = latlng2.longitude;
        lat1 = lat1 * Math.PI / 180.0;
        lat2 = lat2 * Math.PI / 180.0;
        double sa = Math.sin((lat1 - lat2) / 2);
        double sb = Math.sin(((lng1 - lng2) * Math.PI / 180.0) / 2);
        return Math.round(Math.asin(Math.sqrt(sa * sa + Math.cos(lat1) * Math.cos(lat2) * sb * sb)) * 2 * EARTH_RADIUS * 10000) / 10000.0;
    }

    protected void alertUser(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs setUpMap first so the listeners exist. In edit mode it then loads the course parcel
     * from the arguments, converts its stored points into map coordinates, restores the loop count
     * and name, draws, and fits the camera to the points.
     */
    public void onMapReady(AMap map) {
        mMap = map;
        setUpMap();
        if (Edit_Mode) {
            Bundle bundle = getArguments();
            selectedCourse = bundle.getParcelable("selectedCourse");
            wayPoints = listGCJ2WGS(GeoHelper.gLatLng2aLatLng(selectedCourse.getmWaypoints()));
            loop_time = selectedCourse.getLoop_time();
            loop_time_tv.setText(String.valueOf(loop_time));
            course_name.setText(selectedCourse.getCourse_name());
            draw(1);
            zoomToWayPointsCenter();
            map_message_background.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new list with each point run through the shared converter; the input list is not
     * changed.
     */
    public ArrayList<LatLng> listGCJ2WGS(ArrayList<LatLng> incoming){
        ArrayList<LatLng> converted = new ArrayList<>();

        for(LatLng gcjLatlng: incoming){
            converted.add(convertor.coord(gcjLatlng).convert());
        }
        return converted;
    }

    /**
     * Sets up location display, map-type toggles and map-click waypoint entry. It is also called
     * again from remove when there are no points, which re-registers these listeners and zooms
     * back to level 15.
     */
    public void setUpMap() {
        //gps settings.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(0);
        mMap.setMyLocationStyle(myLocationStyle);
        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationChangeListener(new myLocationListener());
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.setMapType(AMap.MAP_TYPE_NORMAL);
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));


        final TextView map_normal = (TextView) rootView.findViewById(R.id.map_type_normal);
        final TextView map_satellite = (TextView) rootView.findViewById(R.id.map_type_satellite);
        // The two map-type labels work as a toggle: the selected one takes the highlight colour
        // and the other turns grey.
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


        //AddMarker & draw route
        mMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps beyond the cap only show the alert; the first tap changes the prompt, and
                // later taps hide the message panel.
                if (wayPoints.size() < MAX_WAYPOINTS_NUM) {
                    if (wayPoints.size() == 0) {
                        map_message.setText(getResources().getString(R.string.map_message_2));
                    }
                    else {
                        map_message_background.setVisibility(View.GONE);
                    }
                    wayPoints.add(latLng);
                    draw(1);
                }
                else {
                    alertUser(getResources().getString(R.string.set_way_point_error_message));
                }
            }
        });
        // Without either location permission, the user is alerted and the method returns before
        // the loaded workout routes are drawn.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            alertUser(getString(R.string.no_location_permission));
            return;
        }

        drawWorkoutRoute();
    }

    /**
     * When creating a new course that is not a nearby view, centres the camera on the first
     * location fix and then unregisters itself, so later fixes do not move the map.
     */
    public class myLocationListener implements AMap.OnMyLocationChangeListener {
        @Override
        public void onMyLocationChange(Location location) {
            if (!Edit_Mode && !nearby) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                mMap.setOnMyLocationChangeListener(null);
            }
        }
    }

    /**
     * Registered again by every draw call. While a marker is dragged, only the lines next to it
     * are redrawn; the full rebuild waits for the drag to end.
     */
    public void MarkerDragListener() {
        mMap.setOnMarkerDragListener(new AMap.OnMarkerDragListener() {
            public void onMarkerDragStart(Marker marker) {
                String id = marker.getId();
                // The marker id is mapped back to its wayPoints index through MarkerID, which draw
                // fills in waypoint order.
                int on_selected_Marker_index = MarkerID.indexOf(id);
                selectingState = on_selected_Marker_index;
                int selectedMarkerIndex = wayPoints.size();
                //pre line
                LatLng Last_on_Map = marker.getPosition();
                // Except for the start point, the segment into the dragged point and its distance
                // label are removed, and a temporary line from the previous point follows the
                // marker.
                if(selectingState != 0) {
                    Markerline.get(selectingState -1).remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add((LatLng)wayPoints.get(selectingState -1)).add(Last_on_Map);
                    templine=mMap.addPolyline(polylineOptions);
                    MidPt_Marker.get(selectingState -1).remove();
                }

                //post line
                if ( (selectedMarkerIndex-1) > selectingState) {
                    Markerline.get(selectingState).remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add((LatLng)wayPoints.get(selectingState + 1)).add(Last_on_Map);
                    templine2=mMap.addPolyline(polylineOptions);
                    MidPt_Marker.get(selectingState).remove();
                }
            }
            // Clears the map and does a full redraw so that markers, labels, the loop segment and
            // every tracking list match the moved point.
            public void onMarkerDragEnd(Marker marker) {
                mMap.clear();
                draw(0);
            }

            public void onMarkerDrag(Marker marker) {
                int selectedMarkerIndex = wayPoints.size();
                //update position
                LatLng Last_on_Map = marker.getPosition();
                // The point is written into wayPoints on every drag event, so the saved course
                // follows the marker even before the drag ends.
                wayPoints.set(selectingState, Last_on_Map);
                //pre line
                if(selectingState !=0) {
                    Markerline.get(selectingState -1).remove();
                    templine.remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add((LatLng)wayPoints.get(selectingState -1)).add((LatLng)wayPoints.get(selectingState ));
                    Markerline.set(selectingState-1, mMap.addPolyline(polylineOptions));
                }

                //post line
                if ((selectedMarkerIndex-1) > selectingState) {
                    Markerline.get(selectingState).remove();
                    templine2.remove();
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(Color.rgb(251,22,123));
                    polylineOptions.width(7);
                    polylineOptions.add((LatLng)wayPoints.get(selectingState +1 )).add((LatLng)wayPoints.get(selectingState ));
                    Markerline.set(selectingState, mMap.addPolyline(polylineOptions));
                }
            }
        });
    }

    @Override
    public void setCourseEditedListener(CourseEditedListener listener){
        Log.d("Course", "setCourseEditedListener");
        // A null listener is ignored, so any earlier listener is kept.
        if(listener!=null)
            mCourseEditedListener=listener;
    }

    /**
     * Rebuilds every course overlay from wayPoints. The tracking lists are always emptied, but the
     * map is cleared only when there are between 1 and MAX_WAYPOINTS_NUM points. Clearing the map
     * also removes the workout route lines, so drawWorkoutRoute puts them back under the course.
     * MarkerState 1 pans the camera to the last point.
     */
    public void draw (int MarkerState) {
        Marker.clear();
        Markerline.clear();
        MarkerID.clear();
        MidPt_Marker.clear();
        if (wayPoints != null && wayPoints.size() <= MAX_WAYPOINTS_NUM && wayPoints.size() > 0) {
            mMap.clear();
            drawWorkoutRoute();
            for (int i = 0; i < wayPoints.size(); i++) {
                if (i == 0) {
                    // The start point uses a 100x100 px start icon anchored at its default point.
                    Marker.add(mMap.addMarker(new MarkerOptions()
                            .position((LatLng) wayPoints.get(i))
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("map_point_start", 100, 100)))));
                    MarkerID.add(Marker.get(i).getId());
                }
                else {
                    // Other points are drawn as a TextView showing their index, rendered to a
                    // 120x120 bitmap, shrunk to 45x45 and centred on the point.
                    TextView temp = new TextView(getContext());
                    temp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    temp.setBackground(getResources().getDrawable(R.drawable.point_icon));
                    temp.setText(String.valueOf(i));
                    temp.setTextColor(Color.BLACK);
                    temp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    temp.setGravity(Gravity.CENTER);

                    Bitmap markerBitmap = loadBitmapFromView(temp);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(markerBitmap, 45, 45, false);

                    Marker.add(mMap.addMarker(new MarkerOptions()
                            .position((LatLng) wayPoints.get(i))
                            .draggable(true)
                            .anchor((float) 0.5, (float) 0.5)
                            .icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap))));
                    MarkerID.add(Marker.get(i).getId());
                }
            }

            wayPointsSize = wayPoints.size();

            // Segment i-1 to i is stored at Markerline index i-1, which is the index the drag
            // handlers use.
            for (int i = 1; i < wayPointsSize; i++) {
                polylineOptions = new PolylineOptions();
                polylineOptions.color(Color.rgb(251,22,123));
                polylineOptions.width(7);
                polylineOptions.add((LatLng)wayPoints.get(i-1)).add((LatLng)wayPoints.get(i));
                Markerline.add(mMap.addPolyline(polylineOptions));
            }

            // The closing loop segment is drawn only with a loop count above zero and at least
            // four points, the same test wptDistance uses for its label.
            if (loop_time > 0 && wayPoints.size() > 3) {
                polylineOptions = new PolylineOptions();
                polylineOptions.color(Color.rgb(251,22,123));
                polylineOptions.width(7);
                polylineOptions.add((LatLng)wayPoints.get(1)).add((LatLng)wayPoints.get(wayPointsSize - 1));
                Markerline.add(mMap.addPolyline(polylineOptions));
            }
            //Marker move to last
            if (MarkerState == 1) {
                mMap.animateCamera(CameraUpdateFactory.changeLatLng((LatLng)wayPoints.get(wayPoints.size() - 1)));
            }
            // The count shown leaves out the start point, so 5 points display as 4.
            total_points.setText(String.valueOf(wayPoints.size()-1));
            distance_text.setText(getWayPointsDistance(wayPoints));
        }
        // Runs even when there are no points; with an empty list wptDistance adds no labels.
        wptDistance();
        MarkerDragListener();
    }

    /**
     * Pans to the centre of the waypoints' bounding box, then animates to fit the box with 130 px
     * padding. Nothing happens when there are no points.
     */
    public void zoomToWayPointsCenter() {
        LatLngBounds bounds;
        LatLng center;
        if (wayPoints.size() !=0 ) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng wayPoint : wayPoints) {
                builder.include(wayPoint);
            }
            bounds = builder.build();
            center = GeoHelper.getBoundCenter(bounds);
            mMap.animateCamera(CameraUpdateFactory.newLatLng(center));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 130));
        }
    }

    /**
     * Removes the last point. When points remain, draw(0) redraws them; otherwise the map is
     * cleared and the empty-course prompt and zero counters return. The later drawWorkoutRoute
     * call removes each route's old line before adding it again, so drawing twice does not
     * duplicate lines.
     */
    public void remove() {
        wayPointsSize = wayPoints.size();
        if (wayPointsSize != 0) {
            wayPoints.remove(wayPointsSize - 1);
            wayPointsSize = wayPoints.size();
            mMap.clear();
            if (wayPointsSize > 0) {
                draw(0);
            }
            else {
                map_message_background.setVisibility(View.VISIBLE);
                map_message.setText(getResources().getString(R.string.map_message_1));
                distance_text.setText(getString(R.string.zero_km));
                total_points.setText("0");
            }
            drawWorkoutRoute();
        }
        else
        {
            setUpMap();
        }

    }

    /**
     * Clears the map and all points and restores the empty-course prompt and counters. The marker
     * tracking lists are left as they are until the next draw empties them.
     */
    public void removeall() {
        mMap.clear();
        wayPoints.clear();
        map_message_background.setVisibility(View.VISIBLE);
        map_message.setText(getResources().getString(R.string.map_message_1));
        distance_text.setText(getString(R.string.zero_km));
        total_points.setText("0");
        drawWorkoutRoute();
    }

    /**
     * The TextView is never attached to a window, so it is laid out by hand at a fixed 120x120
     * before it is drawn onto the ARGB bitmap.
     */
    public static Bitmap loadBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(120,120,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0,0, 120, 120);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Builds one distance label in metres (formatted "#.##") for each segment, placed at the
     * average of the two points' latitudes and longitudes, and adds the loop segment's label under
     * the same condition draw uses. The label order matches Markerline, so MidPt_Marker index i
     * belongs to segment i.
     */
    public void wptDistance() {
        ArrayList<String> wptDis = new ArrayList<>();
        ArrayList<LatLng> MidPt = new ArrayList<>();
        int lists_size = wayPoints.size();

        for (int i = 0; i < lists_size - 1; i++) {
            double distance_data = gps2m(wayPoints.get(i),wayPoints.get(i + 1));
            DecimalFormat sd = new DecimalFormat("#.##");
            wptDis.add(getString(R.string.distance_sm, sd.format(distance_data)));

            double MidLat = (wayPoints.get(i).latitude + wayPoints.get(i + 1).latitude) / 2;
            double MidLon = (wayPoints.get(i).longitude + wayPoints.get(i + 1).longitude) / 2;
            LatLng Last_on_Map = new LatLng(MidLat, MidLon);
            MidPt.add(Last_on_Map);
        }
        if (loop_time > 0  && wayPoints.size() > 3) {
            double distance_data = gps2m(wayPoints.get(1),wayPoints.get(lists_size - 1));
            DecimalFormat sd = new DecimalFormat("#.##");
            wptDis.add(getString(R.string.distance_sm, sd.format(distance_data)));

            double MidLat = (wayPoints.get(1).latitude + wayPoints.get(lists_size - 1).latitude) / 2;
            double MidLon = (wayPoints.get(1).longitude + wayPoints.get(lists_size - 1).longitude) / 2;
            LatLng Last_on_Map = new LatLng(MidLat, MidLon);
            MidPt.add(Last_on_Map);
        }
        Create_Bitmap(wptDis,MidPt);
    }

    /**
     * Draws each label as a bold white 600x120 TextView, shrinks it to 250x50 and anchors its
     * bottom centre on the midpoint, so the text sits just above the line.
     */
    public void Create_Bitmap(ArrayList<String> wptDis, ArrayList<LatLng> MidPt) {
        for (int i = 0; i < wptDis.size(); i++) {
            TextView temp = new TextView(getContext());
            temp.setLayoutParams(new LinearLayout.LayoutParams(600, 120));
            temp.setText(wptDis.get(i));
            temp.setTypeface(temp.getTypeface(), Typeface.BOLD);
            temp.setTextColor(Color.rgb(255,255,255));
            temp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            temp.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            Bitmap markerBitmap = loadBitmapFromView_2(temp);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap (markerBitmap, 250, 50, false);
            MidPt_Marker.add(mMap.addMarker(new MarkerOptions()
                    .position(MidPt.get(i))
                    .anchor((float)0.5, (float)1)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap))));
        }
    }

    /**
     * Same hand layout as loadBitmapFromView, but at the 600x120 size of the distance labels.
     */
    public static Bitmap loadBitmapFromView_2(View view) {
        Bitmap bitmap = Bitmap.createBitmap(600,120,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0,0, 600, 120);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    public void unload_route(long swimtime){
        // The swim time must have been loaded, otherwise the map lookup returns null and the call
        // throws.
        swimTime2WorkoutRoutes.get(swimtime).getPolyline().remove();
        swimTime2WorkoutRoutes.remove(swimtime);
        // The argument is a primitive long, so Java picks remove(Object) and removes the matching
        // swim time by value, not by index.
        workoutRouteSwimTime.remove(swimtime);
        drawWorkoutRoute();

    }
    /**
     * Both collections are created on first use. The route is stored under its swim time and added
     * to the order list, then every loaded route is redrawn.
     */
    @Override
    public void load_route(ArrayList<Point> incoming, long swimTime) {
        if(workoutRouteSwimTime==null){
            workoutRouteSwimTime = new ArrayList<>();
        }
        if(swimTime2WorkoutRoutes==null){
            swimTime2WorkoutRoutes=new HashMap<>();
        }
        WorkoutRoute workoutRoute = new WorkoutRoute(incoming,swimTime);
        workoutRouteSwimTime.add(swimTime);
        swimTime2WorkoutRoutes.put(swimTime, workoutRoute);
        drawWorkoutRoute();

    }
    @Override
    public void load_nearby(ArrayList<com.google.android.gms.maps.model.LatLng> incoming, long swimTime) {
        if(workoutRouteSwimTime==null){
            workoutRouteSwimTime = new ArrayList<>();
        }
        if(swimTime2WorkoutRoutes==null){
            swimTime2WorkoutRoutes=new HashMap<>();
        }
        // Nearby routes arrive in Google Maps LatLng form and are converted to AMap LatLng before
        // the route is built through setNearby.
        WorkoutRoute workoutRoute = new WorkoutRoute();
        workoutRoute.setNearby(GeoHelper.gLatLng2aLatLng(incoming), swimTime);
        workoutRouteSwimTime.add(swimTime);
        swimTime2WorkoutRoutes.put(swimTime, workoutRoute);
        drawWorkoutRoute();
    }

    /**
     * Returns early when no route is loaded. Otherwise it removes each route's old line, adds a
     * fresh one from its stored options, and merges each route's bounds. Only when the course has
     * no points does it move the camera to fit all routes with 200 px padding. Any exception from
     * building the bounds or moving the camera is logged.
     */
    public void drawWorkoutRoute(){

        if(swimTime2WorkoutRoutes==null || workoutRouteSwimTime==null || workoutRouteSwimTime.size()<=0 || swimTime2WorkoutRoutes.size()<=0)
            return;


        LatLngBounds.Builder builder = LatLngBounds.builder();
        for(int i=0;i<workoutRouteSwimTime.size();i++){
            WorkoutRoute route = swimTime2WorkoutRoutes.get(workoutRouteSwimTime.get(i));
            PolylineOptions polylineOptions = route.getPolylineOptions();
            if(route.getPolyline()!=null){
                route.getPolyline().remove();
                route.setPolyline(null);
            }
            if(mMap!=null && polylineOptions!=null)
                route.setPolyline(mMap.addPolyline(polylineOptions));
            if (route.getBound() != null) {
                builder.include(route.getBound().northeast);
                builder.include(route.getBound().southwest);
            }
        }


        if(wayPoints.size()==0) {
            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200));
            } catch (Exception e) {
                Log.e("MapsFragment", e.getMessage());
            }
        }
    }

    /**
     * Makes a new converter for each call and maps the point's GPS latitude and longitude into
     * AMap coordinates.
     */
    private LatLng pointGetLatLng(Point point){
        CoordinateConverter converter = new CoordinateConverter(this.context);
        converter.from(CoordinateConverter.CoordType.GPS);
        return converter.coord(new LatLng(point.getLatLng().latitude, point.getLatLng().longitude)).convert();

    }

    /**
     * One loaded workout track: its line options, its bounds for camera fitting, and the line
     * currently on the map, which the fragment removes before redrawing.
     */
    private class WorkoutRoute{
        private PolylineOptions polylineOpts=null;
        private LatLngBounds bound=null;
        private Polyline polyline=null;
        private long swimTime;
        private ArrayList<Marker> markers;
        private ArrayList<MarkerOptions> markerOptionses;

        /**
         * Adds each consecutive pair of converted points to the options, so inner points appear
         * twice; a path A, B, C gives A, B, B, C. The yellow width-20 line uses z-index -999 so it
         * sits below the course lines. An empty path leaves bound null, and drawWorkoutRoute then
         * skips it when fitting the camera.
         */
        public WorkoutRoute(ArrayList<Point> path, long swimTime){
            this.swimTime=swimTime;
            markerOptionses = new ArrayList<>();
            polylineOpts = new PolylineOptions();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Log.d("OWMapfragment", "Path size = " + String.valueOf(path.size()));
            if(!path.isEmpty()){
                builder.include(pointGetLatLng(path.get(0)));
                for (int i=1;i<path.size();i++){
                    polylineOpts.color(Color.rgb(255,222,0));
                    polylineOpts.width(20);
                    polylineOpts.add(pointGetLatLng(path.get(i-1))).add(pointGetLatLng(path.get(i))).zIndex(-999);
                    builder.include(pointGetLatLng(path.get(i)));

                }

                this.bound= builder.build();
            }
            else { //warning : markeroptionses and polylineopts are still empty
                this.bound=null;
            }
        }
        /**
         * Leaves every field null; until setNearby runs, getPolylineOptions returns null and
         * drawWorkoutRoute adds no line for it.
         */
        public WorkoutRoute(){}

        /**
         * Same construction as the point constructor, but for points already in AMap coordinates,
         * with round joins and caps. An empty path makes path.get(0) throw.
         */
        public void setNearby(ArrayList<LatLng> path, long swimTime){
            this.swimTime=swimTime;
            markerOptionses = new ArrayList<>();
            polylineOpts = new PolylineOptions();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Log.d("OWMapfragment", "Path size = " + String.valueOf(path.size()));
            builder.include(path.get(0));
            for (int i=1;i<path.size();i++){
                polylineOpts.color(Color.rgb(255,222,0));
                polylineOpts.width(20);
                polylineOpts.add(path.get(i-1)).add(path.get(i)).zIndex(-999);
                polylineOpts.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound);
                polylineOpts.lineCapType(PolylineOptions.LineCapType.LineCapRound);
                builder.include(path.get(i));

            }

            this.bound= builder.build();
            }


        public ArrayList<MarkerOptions> getMarkerOptionses(){return this.markerOptionses;}

        public PolylineOptions getPolylineOptions(){return this.polylineOpts;}

        /**
         * The marker list is created on the first add.
         */
        public void addMarker(Marker m){
           if(this.markers==null) {
               this.markers = new ArrayList<>();
           }
            this.markers.add(m);
        }

        public LatLngBounds getBound(){return this.bound;}

        public Polyline getPolyline(){return this.polyline;}

        public void setPolyline(Polyline polyline){this.polyline=polyline;}


    }


}
