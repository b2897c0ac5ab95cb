/*
 * Lists the courses stored on the phone, lets the user pick one and send its waypoints to the
 * connected Marlin device, and opens map, nearby and published-course screens stacked over it.
 * onAttach captures the activity and fragment manager that onCreate, onCreateView and the
 * back-stack listener depend on. onCreateView loads courses from CourseDatabaseHelper into the
 * list that CourseListAdapter draws, and selected_position is shared by the tap handler, the
 * context-menu delete and the adapter's selected_pos. Device uploads are queued as Handler
 * callbacks 800 ms apart, while the context menu deletes a course locally and in DynamoDB, opens
 * it for editing, or publishes it with PublishCourseTask. Map fragments report saved edits through
 * courseEdited, which reloads the list in place.
 */
package com.zenrino.marlin.Fragment.Home.OWMode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.gms.maps.model.LatLng;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCourseTable;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.Marlin;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CoursesFragment extends Fragment implements CourseEditedListener {

    /**
     * Used as the group id of every context-menu item this fragment adds, so onContextItemSelected
     * can tell its own items from those of other fragments.
     */
    public static final int id = 5;
    /**
     * Set when edit or share is chosen and read later by the share callback, so it keeps the last
     * picked course; being static, it is shared by all instances.
     */
    static public Course selectedCourse;
    /**
     * bn changes meaning with the list: with no courses it opens a map to create one, otherwise it
     * sends the selected course to the device, or clears the device's course when nothing is
     * selected.
     */
    private Button bn,btnPublishedCourse;
    private AppCompatActivity mActivity;
    private View rootView = null;
    private ListView mListView = null;
    private LayoutInflater mInflater = null;
    private CourseDatabaseHelper c_db;
    /**
     * Index into courses of the highlighted row, or -1 for none; it must be copied into the
     * adapter's selected_pos and shifted when rows above it are deleted.
     */
    private int selected_position = -1;
    /**
     * The same list object is handed to CourseListAdapter, and refreshCoursesListUI clears and
     * refills it in place, so the adapter sees new data without being rebuilt.
     */
    private ArrayList<Course> courses;
    private TextView no_course_message;
    private View course_list_view;
    private static final String ARG_CONFIG = "arg_config";
    private Marlin mMarlin = null;
    /**
     * Created in onCreateView on the main thread; all timed device writes are posted to it.
     */
    private Handler mHandler;
    private CoursesFragment self = this;
    private CourseListAdapter mCourseListAdapter = null;
    /**
     * Picks MapsFragment_cn and NearbyFragment_cn when true, MapsFragment and NearbyFragment when
     * false; onCreate reads it from UserSetting.
     */
    private boolean useAMap = true;
    /**
     * Captured in onAttach; the published-course button and the back-stack listener use it instead
     * of calling getFragmentManager again.
     */
    private FragmentManager fm;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     */
    public static CoursesFragment newInstance(Marlin arg) {
        // The Marlin is stored as a Parcelable argument, so onCreate reads it back even when the
        // system recreates the fragment.
        CoursesFragment fragment = new CoursesFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONFIG, arg);
        fragment.setArguments(args);

        return fragment;
    }

    public CoursesFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mMarlin stays null without arguments; the button enablement checks treat null the
            // same as not connected.
            mMarlin=getArguments().getParcelable(ARG_CONFIG);
        }

        setHasOptionsMenu(true);

        // mActivity is already set here because onAttach runs before onCreate.
        UserSetting userSetting = new UserSetting(mActivity);
        useAMap = userSetting.isUseAutoNaviMap();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title is set on every resume.
        mActivity.getSupportActionBar().setTitle(R.string.courses);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_courses, container, false);

        mInflater = inflater;
        bn = (Button)rootView.findViewById(R.id.course_fragment_button);
        btnPublishedCourse = rootView.findViewById(R.id.btnPublishedCourse);
        no_course_message = (TextView)rootView.findViewById(R.id.no_course_message);
        course_list_view = rootView.findViewById(R.id.course_list_view);

        c_db = new CourseDatabaseHelper(getContext());
        // Courses are read synchronously from the local database each time the view is created.
        courses = c_db.getCourseList();

        bn.setText(getString(R.string.CLEAR_COURSE));
        // The button is enabled only when the device state string equals "marlin_state_connected";
        // alpha 0.5 is the disabled look used throughout.
        bn.setEnabled(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") );
        bn.setAlpha(mMarlin != null && mMarlin.getState().equals("marlin_state_connected")?1f:0.5f);

        mHandler = new Handler();
        // Restores the highlight for the course the device reports as current, when that id is
        // above 1. index is raised before the compare, so the first course is 0; if the device's
        // id matches the third course, selected_position becomes 2, and with no match it stays -1.
        if(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") && mMarlin.getCurrentCourseID() > 1){
            int index = -1;
            for(Course course : courses){
                index+=1;
                if(course.getCourse_id()==mMarlin.getCurrentCourseID()){
                    selected_position = index;
                    bn.setText(getString(R.string.CLEAR_COURSE));
                    bn.setEnabled(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") );
                    bn.setAlpha(mMarlin != null && mMarlin.getState().equals("marlin_state_connected")?1f:0.5f);
                    break;
                }
            }
        }

        // With no courses the list is hidden, the message shown, and the button turned into
        // create-a-course, enabled even without a device because it needs none.
        if(courses.size() == 0){
            no_course_message.setVisibility(View.VISIBLE);
            course_list_view.setVisibility(View.GONE);
            bn.setText(getResources().getString(R.string.map_frag_create_a_course));
            bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    // The listener is set before the map is added, so saving a course there calls
                    // courseEdited and reloads this list.
                    Fragment map = useAMap ? new MapsFragment_cn() : new MapsFragment();
                    ( (IMapsFragment) map).setCourseEditedListener(CoursesFragment.this);
                    // add keeps this fragment underneath, addToBackStack lets Back remove the map,
                    // and executePendingTransactions runs the change at once.
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, map);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    getFragmentManager().executePendingTransactions();
                }
            });

            bn.setEnabled(true);
            bn.setAlpha(1f);
        }else {

            no_course_message.setVisibility(View.GONE);
            course_list_view.setVisibility(View.VISIBLE);

            // With courses present the button uploads the selected course, or clears the device's
            // course when selected_position is -1.
            bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Progress is shown first, which also disables the button until the final
                    // callback hides it again.
                    showProgress(true);
                    if (selected_position != -1) {
                        final Course course = courses.get(selected_position);
                        // The device's current course id is set to the chosen course before any
                        // waypoints go out.
                        mMarlin.setCurrentCourseID(course.getCourse_id());
                        final byte[][] coord = course.getCourse_waypoints();
                        final int course_id = (int) course.getCourse_id();
                        final int loop_time = course.getLoop_time();
                        Log.d("CourseFragment", "course_id=" + course_id);
                        // Each step runs 800 ms after the previous one: start, then rows 1 onward,
                        // then stop. With coord of length 4, start fires at 800, rows 1 to 3 at
                        // 1600, 2400 and 3200, and stop at 4000 with a count of 3; row 0 is never
                        // sent as a waypoint.
                        int time = 800;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMarlin.syncWayPointsStart(course_id, loop_time);
                            }
                        }, time);
                        for (int i = 1; i < coord.length; i++) {
                            final byte[] aCoord = coord[i];
                            time += 800;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMarlin.setWayPoints(aCoord);
                                }
                            }, time);
                        }

                        time += 800;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // coord.length - 1 equals the number of rows the loop sent, since
                                // it starts at index 1.
                                mMarlin.syncWayPointsStop(coord.length - 1);
                                alertUser(mActivity.getString(R.string.message_set_course_success));
                                showProgress(false);
                            }
                        }, time);
                    } else {
                        //Remove course
                        mMarlin.syncWayPointsStart(0);
                        // Clearing sends start and stop with 0, the stop 800 ms later, and then
                        // reports success and hides the progress bar.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMarlin.syncWayPointsStop(0);
                                alertUser(mActivity.getString(R.string.message_remove_course));
                                showProgress(false);
                            }
                        }, 800);
                    }

                }
            });

        }

        // This button always opens an empty map for a new course, whether or not the list is
        // empty.
        View add_new_course_button = rootView.findViewById(R.id.add_new_course);
        add_new_course_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                Fragment map = useAMap ? new MapsFragment_cn() : new MapsFragment();
                ( (IMapsFragment) map).setCourseEditedListener(CoursesFragment.this);
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.content_frame, map);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                getFragmentManager().executePendingTransactions();
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.course_list);
        // Long-pressing a row opens the menu built in onCreateContextMenu; onDetach unregisters
        // it.
        registerForContextMenu(mListView);

        // The adapter starts from the restored selection; later changes are copied into its
        // selected_pos field directly.
        mCourseListAdapter = new CourseListAdapter(courses, mInflater, selected_position);
        mListView.setAdapter(mCourseListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // A tap toggles selection: with none selected the row becomes selected, tapping
                // the selected row clears it and the button reverts to clear course, and tapping
                // another row moves the selection; any selection makes the label set course.
                if(selected_position == -1){
                    selected_position = position;
                    bn.setEnabled(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") );
                    bn.setAlpha(mMarlin != null && mMarlin.getState().equals("marlin_state_connected")?1f:0.5f);
                    bn.setText(getResources().getString(R.string.map_frag_set_course));
                }else if(selected_position == position){
                    selected_position = -1;
                    bn.setEnabled(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") );
                    bn.setAlpha(mMarlin != null && mMarlin.getState().equals("marlin_state_connected")?1f:0.5f);
                    bn.setText(getString(R.string.CLEAR_COURSE));
                }else {
                    selected_position = position;
                    bn.setEnabled(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") );
                    bn.setAlpha(mMarlin != null && mMarlin.getState().equals("marlin_state_connected")?1f:0.5f);
                    bn.setText(getResources().getString(R.string.map_frag_set_course));
                }
                // The adapter only reads selected_pos inside getView, so the field is updated
                // before notifyDataSetChanged redraws the icons.
                mCourseListAdapter.selected_pos = selected_position;
                mCourseListAdapter.notifyDataSetChanged();
            }
        });

        btnPublishedCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the fm captured in onAttach rather than calling getFragmentManager.
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.content_frame, PublishedCourseFragment.newInstance());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                fm.executePendingTransactions();
            }
        });

        ((DrawerLocker) mActivity).setDrawerEnabled(fm != null && fm.getBackStackEntryCount() == 0);
        // The drawer is enabled only while nothing is stacked above this fragment; the listener
        // re-checks on each back-stack change and onDetach removes it.
        fm.addOnBackStackChangedListener (onBackStackChangedListener);

        return rootView;
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity, and later a DrawerLocker too, or these casts
        // throw ClassCastException.
        mActivity = (AppCompatActivity) activity;
        fm = getFragmentManager();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the context-menu and back-stack registrations made in onCreateView.
        unregisterForContextMenu(mListView);
        fm.removeOnBackStackChangedListener (onBackStackChangedListener);
    }

    @Override
    public void courseEdited() {
        // Called by a map fragment after it saves a course; the list is reloaded from the
        // database.
        refreshCoursesListUI();
    }

    /**
     * One item per entry of the course_list_menu array, with the array index as item id and order,
     * so onContextItemSelected can map an item back to its entry.
     */
    public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo){
        if (paramView.getId() == R.id.course_list){
            String courseMenuList[] = getResources().getStringArray(R.array.course_list_menu);

            for(int i=0; i<courseMenuList.length; i++){
                paramContextMenu.add(id, i, i, courseMenuList[i]);
            }

        }
    }

    public boolean onContextItemSelected(MenuItem paramMenuItem){
        // Returning false for other groups lets another fragment handle the item.
        if(paramMenuItem.getGroupId() != id)
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) paramMenuItem.getMenuInfo();
        int index = paramMenuItem.getItemId();

        String courseMenuList[] = getResources().getStringArray(R.array.course_list_menu);

        // The chosen entry is compared with entries 0, 1 and 2 of the same array, which select
        // delete, edit and share.
        String clickOption = courseMenuList[index];

        if (clickOption.equals(courseMenuList[0])){// Delete Courses
            Course rCourse = courses.get(info.position);

            //delete on AWS
            MarlinCourseTable marlinCourse = new MarlinCourseTable();
            // The DynamoDB record is rebuilt from the local course, keyed by the cached user email
            // and course id, and deleted before the local row.
            marlinCourse.setUserID(new UserSetting(getContext()).getCacheUserEmail());
            marlinCourse.setCourseID(String.valueOf(rCourse.getCourse_id()));
            marlinCourse.setCourseName(rCourse.getCourse_name());
            marlinCourse.setDistance(rCourse.getDistance());
            marlinCourse.setWayPoints(rCourse.getWayPointsToString());
            marlinCourse.setLoopTime(rCourse.getLoop_time());
            AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(getContext());
            awsDynamoDBOperation.delete(marlinCourse);

            //delete local
            c_db.deleteCourse(rCourse);
            // Keeps the selection on the same course after a row is removed. With
            // selected_position 3, deleting row 1 makes it 2, deleting row 3 makes it -1, and
            // deleting row 5 leaves it at 3.
            if (selected_position >= info.position) selected_position = (selected_position == info.position) ? -1 : selected_position - 1;
            mCourseListAdapter.selected_pos = selected_position;
            refreshCoursesListUI();

        }else if (clickOption.equals(courseMenuList[1])){
            Log.d("CoursesFragment","start edit course");
            // Edit opens the map with Edit_Mode true and the course as a Parcelable, and this
            // fragment as listener so the list reloads after saving.
            selectedCourse = courses.get(info.position);
            Fragment map = useAMap ? new MapsFragment_cn() : new MapsFragment();
            ( (IMapsFragment) map).setCourseEditedListener(this);
            Bundle args = new Bundle();
            args.putBoolean("Edit_Mode",true);
            args.putParcelable("selectedCourse", selectedCourse);
            map.setArguments(args);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .add(R.id.content_frame, map);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            getFragmentManager().executePendingTransactions();

        }else if (clickOption.equals(courseMenuList[2])){
            Log.d("CoursesFragment","Share course");
            selectedCourse = courses.get(info.position);



            // Sharing needs at least one point, since the task reads waypoint 0; then it needs a
            // connection, and only after auth succeeds does the task start with the course, the
            // cached email and the course id.
            if (selectedCourse.getNum_of_points()>0) {
                if (SystemHelper.isOnline(getContext())) {
                    SystemHelper.doOnlineAuthTask(getActivity(), getContext(),
                            new DoOnlineAuthTaskHandler() {
                                @Override
                                public void doWithOnlineAuth() {
                                    new PublishCourseTask().execute(selectedCourse,
                                            new UserSetting(getContext()).getCacheUserEmail(),
                                            String.valueOf(selectedCourse.getCourse_id()));
                                }

                                @Override
                                public void onProgressUpdate(boolean show) {

                                }
                            }, true);
                }else {
                    ViewHelper.showDialog(getActivity(),
                            getString(R.string.Unable_to_publish),
                            getString(R.string.Please_connect_to_the_Internet));
                }
            }else {
                ViewHelper.showDialog(getActivity(),
                        getString(R.string.Fail_to_publish),
                        getString(R.string.Not_enough_waypoints));
            }

        }

        return true;
    }

    /**
     * Clears and refills the same list the adapter holds, logging the count before and after.
     */
    private void refreshCoursesListUI(){
        Log.d("CourseFragment","courses.size()=" + courses.size());
        courses.clear();
        courses.addAll(c_db.getCourseList());
        Log.d("CourseFragment","courses.size()=" + courses.size());
        mCourseListAdapter.notifyDataSetChanged();

        // Repeats the empty-list setup from onCreateView, because an edit or delete can empty or
        // fill the list and the button's click handler must be swapped to match.
        if(courses.size() == 0){
            no_course_message.setVisibility(View.VISIBLE);
            course_list_view.setVisibility(View.GONE);
            bn.setText(getResources().getString(R.string.map_frag_create_a_course));
            bn.setEnabled(true);
            bn.setAlpha(1f);
            bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Fragment map = useAMap ? new MapsFragment_cn() : new MapsFragment();
                    ( (IMapsFragment) map).setCourseEditedListener(CoursesFragment.this);
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, map);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    getFragmentManager().executePendingTransactions();
                }
            });
        }else {
            no_course_message.setVisibility(View.GONE);
            course_list_view.setVisibility(View.VISIBLE);

            // With courses present, the button's enablement goes back to depending on the device
            // connection.
            bn.setEnabled(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") );
            bn.setAlpha(mMarlin != null && mMarlin.getState().equals("marlin_state_connected")?1f:0.5f);

            // Same 800 ms upload schedule as the handler set in onCreateView: start, rows from
            // index 1, then stop with the row count.
            bn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress(true);
                    if (selected_position != -1) {
                        final Course course = courses.get(selected_position);
                        final byte[][] coord = course.getCourse_waypoints();
                        final int course_id = (int) course.getCourse_id();
                        final int loop_time = course.getLoop_time();
                        Log.e("CourseFragment", "course_id = " + course_id);
                        int time = 800;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMarlin.syncWayPointsStart(course_id, loop_time);               //send start datas
                            }
                        }, time);
                        for (int i = 1; i < coord.length; i++) {
                            final byte[] aCoord = coord[i];
                            time += 800;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMarlin.setWayPoints(aCoord);
                                }
                            }, time);
                        }

                        time += 800;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMarlin.syncWayPointsStop(coord.length - 1);
                                alertUser(mActivity.getString(R.string.message_set_course_success));
                                showProgress(false);
                            }
                        }, time);
                    } else {
                        //Remove course
                        mMarlin.syncWayPointsStart(0);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMarlin.syncWayPointsStop(0);
                                alertUser(mActivity.getString(R.string.message_remove_course));
                                showProgress(false);
                            }
                        }, 800);
                    }
                }
            });

            // After reloading, the still-selected course is flagged on its Course object and the
            // label set to set course; with no selection the label reads clear course.
            if (selected_position != -1) {
                Course course_selected = courses.get(selected_position);
                course_selected.is_selected(true);
                bn.setText(getResources().getString(R.string.map_frag_set_course));
            } else {
                bn.setText(getString(R.string.CLEAR_COURSE));
            }
        }
    }

    protected void alertUser(String message){
        // Long toast shown on the host activity.
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Posted to the UI thread because it is also called from AsyncTask callbacks. While shown, the
     * button is disabled; when hidden, its enablement returns to the connection check. enable is
     * unboxed, so it must not be null.
     */
    public void showProgress(final Boolean enable) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                ProgressBar p_bar = (ProgressBar) rootView.findViewById(R.id.program_set_progress_bar);

                if(enable){
                    p_bar.setVisibility(View.VISIBLE);
                    bn.setEnabled(false);
                    bn.setAlpha(0.5f);
                }else{
                    p_bar.setVisibility(View.GONE);
                    bn.setEnabled(mMarlin != null && mMarlin.getState().equals("marlin_state_connected") );
                    bn.setAlpha(mMarlin != null && mMarlin.getState().equals("marlin_state_connected")?1f:0.5f);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflator){
        // The menu is cleared before course_main is inflated, so only this fragment's items
        // appear.
        menu.clear();
        inflator.inflate(R.menu.course_main, menu);
        super.onCreateOptionsMenu(menu, inflator);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem){
        // Only the nearby item is handled; the return value always comes from the superclass, even
        // after the nearby screen opens.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        switch (menuItem.getItemId()) {
            case R.id.action_nearby:
                fragmentTransaction = getFragmentManager().beginTransaction();
                // The nearby fragment receives this fragment through newInstance.
                Fragment nearbyFragment = useAMap ? NearbyFragment_cn.newInstance(this) : NearbyFragment.newInstance(this);

                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.content_frame, nearbyFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                //now to execute transaction immediately
                getFragmentManager().executePendingTransactions();
                break;
        }

        return super.onOptionsItemSelected(menuItem);

    }

    /**
     * Built when the fragment is constructed; it reads fm and mActivity, both set in onAttach.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            ((DrawerLocker) mActivity).setDrawerEnabled(fm != null && fm.getBackStackEntryCount() == 0);
        }
    };

    /**
     * Holds the fragment's own courses list, not a copy. getItemId returns the position, so ids
     * shift when rows are deleted.
     */
    private class CourseListAdapter extends BaseAdapter {
        private ArrayList<Course> mCourses;
        private LayoutInflater inflater;
        private int selected_pos;
        public CourseListAdapter(ArrayList<Course> courses, LayoutInflater l, int selected_pos) {
            mCourses = courses;
            inflater = l;
            this.selected_pos = selected_pos;
        }

        public Course getRecord(int position){
            return mCourses.get(position);
        }

        /**
         * Empties the list shared with the fragment, since both hold the same object.
         */
        public void clear (){
            mCourses.clear();
        }

        @Override
        public int getCount() {
            return mCourses.size();
        }

        @Override
        public Object getItem(int position) {
            return mCourses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is inflated once and its child views cached in a ViewHolder tag, then
            // reused when the ListView passes it back as convertView.
            View v = convertView;

            ViewHolder holder;

            if(v == null)
            {
                v = inflater.inflate(R.layout.course_item, null);

                holder = new ViewHolder();
                holder.mName = (TextView) v.findViewById(R.id.course_list_name);
                holder.mDistance = (TextView) v.findViewById(R.id.course_list_distance);
                holder.mSelectedIcon = (ImageView) v.findViewById(R.id.course_selected_icon);
                v.setTag(holder);

            }else{
                holder = (ViewHolder) v.getTag();
            }

            Course course = mCourses.get(position);
            holder.mName.setText(String.valueOf(course.getCourse_name()));
            // The stored distance is divided by 1000 and shown with at most two decimals: 1234
            // becomes 1.23 and 5000 becomes 5.
            double distance = (double)course.getDistance()/1000d;
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            holder.mDistance.setText(getString(R.string.distance_skm,decimalFormat.format(distance)));

            // The icon depends only on selected_pos; the Course's own selected flag is not read
            // here.
            if (position == selected_pos) {
                holder.mSelectedIcon.setImageResource(R.drawable.courses_icon_selected);
            }else {
                holder.mSelectedIcon.setImageResource(R.drawable.courses_icon_not_selected);
            }

            return v;
        }
        private class ViewHolder {
            TextView mName;
            TextView mDistance;
            ImageView mSelectedIcon;
        }

    }

    /**
     * Params are the Course, the user email and the course id as Objects, in that order; error
     * keeps the exception message for the failure dialog.
     */
    private class PublishCourseTask extends AsyncTask<Object, Void, Boolean>{
        private String error = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work starts, showing the progress bar
            // and disabling the button.
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Course course = (Course) params[0];
            String userEmail = (String) params[1];
            String publishedCourseID = (String) params[2];
            // The first waypoint is both the published start point and the point sent to the
            // geocoder; the caller checks there is at least one point.
            LatLng latLng = (LatLng) course.getmWaypoints().get(0);

            try {
                // Country stays "--" when the geocoder returns no address; the lookup can block or
                // throw, which is why it runs in doInBackground inside the try.
                String country = "--";
                Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
                List<Address> addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses.size() > 0)
                    country = addresses.get(0).getCountryCode();
                Log.d("gcd","local: " + country);

                //Whatever course is "selected", publish it.

                MarlinShareCourseTable marlinShareCourseTable = new MarlinShareCourseTable();
                marlinShareCourseTable.setCountry(country);
                // The shared id joins the email, "_course_" and the course id, so course 7 gives
                // the email followed by "_course_7", and each user's course maps to one record.
                marlinShareCourseTable.setShareCourseID(userEmail + "_course_" + publishedCourseID);
                marlinShareCourseTable.setStartLat(latLng.latitude);
                marlinShareCourseTable.setStartLng(latLng.longitude);

                // Every waypoint becomes a map with Lat and Lng keys, kept in course order.
                List<Map<String, Double>> waysPoints = new ArrayList<>();
                for (LatLng waypoint : course.getmWaypoints()) {
                    Map<String, Double> mapWaypoint = new HashMap<>();
                    mapWaypoint.put("Lat", waypoint.latitude);
                    mapWaypoint.put("Lng", waypoint.longitude);
                    waysPoints.add(mapWaypoint);
                }
                marlinShareCourseTable.setWaypoints(waysPoints);
                marlinShareCourseTable.setDistance(course.getDistance());
                marlinShareCourseTable.setTitle(course.getCourse_name());
                // The save runs on this background thread; any exception here returns false with
                // its message stored in error.
                AWSMobileClient.defaultMobileClient().getDynamoDBMapper().save(marlinShareCourseTable);
                return true;
            }catch (Exception e){
                error = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Title and message are chosen by success; on failure the message is the stored
            // exception text, which can be null.
            showProgress(false);
            ViewHelper.showDialog(getActivity(),
                    success ? getString(R.string.Publish_Success) : getString(R.string.Publish_Fail),
                    success ? getString(R.string.Other_users_can_now_discover_your_course) : error );
            super.onPostExecute(success);
        }
    }

}
