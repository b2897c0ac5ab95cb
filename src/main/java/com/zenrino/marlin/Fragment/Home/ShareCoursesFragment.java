/*
 * Lists open-water workouts handed in as a parcelable argument, lets the user pick which ones to
 * publish as shared courses, and uploads them to a DynamoDB table through an AsyncTask. onCreate
 * reads the list, and onCreateView wraps that same list in the adapter. A tap toggles a workout in
 * selectedWorkouts and builds its Course. The publish dialog passes selectedWorkouts to
 * PublishAsCoursesTask. When the always-publish setting is on, onCreateView hides the choice
 * buttons and starts the task on the whole list at once. The task shows progress, saves each
 * course in the background, then shows a result dialog and pops this fragment off the back stack.
 */
package com.zenrino.marlin.Fragment.Home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.gms.maps.model.LatLng;
import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.WorkoutHistoryFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareCoursesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key for the workout list; only the list factory writes it and only onCreate reads it.
     */
    private static final String ARG_OW = "open_water_workouts";
    /**
     * Context-menu group id; onContextItemSelected acts only on items in this group and passes
     * every other selection to super.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_ID = UniqueFragmentGroupID.ShareCourseFragment.ordinal();

    private ListView listView;
    private TextView textView, textView2;
    private Button btn_cancel,btn_publish;
    private ProgressBar progressBar;

    private OpenWaterWorkoutListAdapter openWaterWorkoutListAdapter;

    /**
     * The adapter is built on this same list reference, so a list position also indexes this list
     * in the click and context-menu handlers.
     */
    private ArrayList<OpenWaterWorkout> mOpenWaterWorkouts = new ArrayList<>();
    /**
     * Workouts the user has tapped, matched with contains/indexOf (equals). This list sets the row
     * icon and whether publish is enabled, and it is what the publish dialog uploads.
     */
    private ArrayList<OpenWaterWorkout> selectedWorkouts = new ArrayList<>();
    private ArrayList<Long> swimTimes = new ArrayList<>();

    private String mParam1;
    private String mParam2;
    /**
     * Read from the always-publish setting in onCreateView; when true, every workout is uploaded
     * without a choice.
     */
    private boolean auto = false;
    private View rootView = null;
    private Activity mActivity;
    private LayoutInflater minflater;
    private FragmentManager fm;
    private int openLast;
    /**
     * Used by getCourseTitle to look up the saved name of a workout's linked course.
     */
    private CourseDatabaseHelper courseDatabaseHelper;

    /**
     * Stores two strings but no ARG_OW, so a fragment made here starts with the empty workout list
     * from the field initializer.
     */
    public static ShareCoursesFragment newInstance(String param1, String param2) {
        ShareCoursesFragment fragment = new ShareCoursesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ows.size() is logged before the list is stored, so this factory needs a non-null list.
     */
    public static ShareCoursesFragment newInstance(ArrayList<OpenWaterWorkout> ows) {
        ShareCoursesFragment fragment = new ShareCoursesFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_OW, ows);
        Log.d("ShareCoursesFragment","ows.size()=" + ows.size());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateView because the adapter's getView reaches the database through
        // getCourseTitle.
        courseDatabaseHelper = new CourseDatabaseHelper(getContext());

        // Needed so onCreateOptionsMenu is called, where the menu is emptied for this screen.
        setHasOptionsMenu(true);

        // Without ARG_OW the empty list from the field initializer stays in place and the screen
        // shows no rows.
        if (getArguments() != null && getArguments().containsKey(ARG_OW)) {
            mOpenWaterWorkouts = getArguments().getParcelableArrayList(ARG_OW);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        // Removes any items already in the menu, so no options menu items show on this screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflator);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Ids 0 and 1 are the cases matched in onContextItemSelected; the order argument puts View
        // above Rename.
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, 0, 0, getString(R.string.View));
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, 1, 1, getString(R.string.Rename));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row, and it also indexes mOpenWaterWorkouts because
        // the adapter shares that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.d("OpenWorkoutList", "context item selected = " + item.getItemId());
        if (item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID) {
            switch (item.getItemId()) {
                case 0:
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right);
                    // The raw path feeds one of two map fragments, chosen by the isUseAutoNaviMap
                    // setting.
                    ArrayList<Point> path = mOpenWaterWorkouts.get(info.position).getWorkoutPath(mActivity);
                    fragmentTransaction.add(R.id.content_frame, new UserSetting(mActivity).isUseAutoNaviMap()
                            ? OpenWorkoutMapFragment_cn.newInstanceWithRawPath(path) : OpenWorkoutMapFragment.newInstanceWithRawPath(path));
                        // Adding to the back stack lets Back return to this list;
                        // executePendingTransactions runs the transaction at once instead of
                        // later.
                        fragmentTransaction.addToBackStack("large map");
                        fragmentTransaction.commit();
                        fragmentManager.executePendingTransactions();

                    break;
                case 1:
                        // Opens the name dialog. If the workout is already selected, its course
                        // name follows the new title.
                        rename(mOpenWaterWorkouts.get(info.position));
                    break;
                default:
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_share_courses, container, false);
        listView = (ListView) rootView.findViewById(R.id.history_list);
        textView = (TextView) rootView.findViewById(R.id.text1);
        textView2 = (TextView) rootView.findViewById(R.id.text2);
        btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btn_publish = (Button) rootView.findViewById(R.id.btn_publish);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        minflater = inflater;

        // Read on each view creation, so ticking "always publish" in the publish dialog changes
        // later visits.
        auto = new UserSetting(getContext()).isAlwaysPublishRoutes();

        openWaterWorkoutListAdapter = new OpenWaterWorkoutListAdapter(mOpenWaterWorkouts, inflater);
        fm = getFragmentManager();

        // In auto mode the texts change and the double_button view is hidden, so no cancel or
        // publish choice is shown while the whole list uploads below.
        if(auto){
            textView.setText(getString(R.string.publishing_routes));
            textView2.setText(getString(R.string.turn_off_auto_publish_hint));
            rootView.findViewById(R.id.double_button).setVisibility(View.GONE);
        }

        listView.setAdapter(openWaterWorkoutListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenWaterWorkout ow = mOpenWaterWorkouts.get(position);
                Log.d("OpenWokroutListFragment","onItemClick, position=" + String.valueOf(position));
                // Tapping a selected workout only unselects it; the Course built when it was
                // selected stays attached to it.
                if(selectedWorkouts.contains(ow)){
                    selectedWorkouts.remove(selectedWorkouts.indexOf(ow));
                }else{
                    // A new Course is built on every selection and replaces any earlier one.
                    ow.setCourse(WorkoutHistoryFragment.openWaterWorkout2Course(mActivity, ow));
                    // With no address, city stays null and the country code defaults to "--".
                    String city = null, country = "--";
                    Address address = ow.getAddress();
                    if(address != null){
                        city = address.getAddressLine(0);
                        country = address.getCountryCode();
                    }
                    // An untitled workout gets a "swim near" title from the first address line if
                    // there is one, and then the rename dialog opens. The dialog does not block,
                    // so the lines below run at once with the current title, which may be null.
                    // The dialog's OK handler renames the course later, because by then the course
                    // is set.
                    if(ow.getTitle() == null) {
                        if(city != null)
                            ow.setTitle(getString(R.string.swim_near,city));
                        rename(ow);
                    }
                    ow.getCourse().setCountry(country);
                    ow.getCourse().setCourse_name(ow.getTitle());
                    selectedWorkouts.add(ow);
                }
                openWaterWorkoutListAdapter.notifyDataSetChanged();
                // Publish is enabled only while something is selected; at 0.5 alpha it looks
                // disabled.
                btn_publish.setEnabled(selectedWorkouts.size() > 0);
                btn_publish.setAlpha(selectedWorkouts.size() > 0 ? 1f : 0.5f);
            }
        });
        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(listView);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog has only an OK button. Dismissing it another way keeps the user on
                // this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.publish_single_later_hint));
                final CheckBox input = new CheckBox(getContext());
                input.setText(getString(R.string.never_pubish_checklabel));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                LinearLayout linearLayout = new LinearLayout(ShareCoursesFragment.this.getContext());
                linearLayout.setLayoutParams(params);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.addView(input);
                builder.setView(linearLayout);

                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ticking the box stores never-publish before leaving; this screen never
                        // reads that setting itself.
                        if(input.isChecked()){
                            UserSetting setting = new UserSetting(getContext());
                            setting.setNeverPublishRoutes(true);
                        }

                        // Leaves this screen whether or not the box was ticked.
                        getFragmentManager().popBackStackImmediate();
                    }
                });
                builder.show();
            }
        });

        btn_publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.publish_confirm));
                final CheckBox input = new CheckBox(getContext());
                input.setText(getString(R.string.always_publsih_checklabel));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                LinearLayout linearLayout = new LinearLayout(ShareCoursesFragment.this.getContext());
                linearLayout.setLayoutParams(params);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.addView(input);
                builder.setView(linearLayout);

                builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ticking the box turns on auto mode, which onCreateView reads on later
                        // visits.
                        if(input.isChecked()){
                            UserSetting setting = new UserSetting(getContext());
                            setting.setAlwaysPublishRoutes(true);
                        }

                        // The task iterates selectedWorkouts itself in the background, so the list
                        // should not change while it runs; the list and buttons are disabled in
                        // onPreExecute.
                        PublishAsCoursesTask task = new PublishAsCoursesTask(ShareCoursesFragment.this);
                        task.execute(selectedWorkouts);
                    }
                });
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        if(auto){
            // Started at the end of onCreateView because onPreExecute calls showProgress, which
            // uses the views and buttons assigned above.
            final PublishAsCoursesTask task = new PublishAsCoursesTask(this);
            task.execute(mOpenWaterWorkouts);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity; it is used for map paths, settings, course
        // building and the result dialog.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns null when no saved course has this id, and getView then falls back to another title.
     */
    private String getCourseTitle(long i) {
        Course course = courseDatabaseHelper.getCourse(i);
        return course != null ? course.getCourse_name() : null;
    }

    /**
     * Formats seconds as h:mm:ss, m:ss or s. Minutes are zero-padded only when hours show, and
     * seconds only when minutes show. For 3725: hours 1, minutes 125/60=2 padded to "02", seconds
     * 5 padded to "05", giving "1:02:05". For 125 the result is "2:05", and for 45 it is "45".
     */
    public String get_time(int sec) {
        double secd = (double) sec;
        String ret = "";
        if (sec >= 3600)
            ret += String.valueOf((int) (secd / 3600)) + ":";
        if (sec >= 60) {
            int min = (int) ((secd % 3600) / 60);
            if (min < 10 && sec >= 3600)
                ret += "0" + String.valueOf(min) + ":";
            else
                ret += String.valueOf(min) + ":";
        }
        int sec_in_min = sec % 60;
        if (sec_in_min < 10 && sec >= 60) {
            ret += "0" + String.valueOf(sec_in_min);
        } else
            ret += String.valueOf(sec_in_min);
        return ret;
    }

    /**
     * The dialog is prefilled with the current title. OK with empty text changes nothing. The
     * course name is updated only if a Course is attached, which happens once the workout is
     * selected.
     */
    private void rename(final OpenWaterWorkout ow){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.Please_name_your_route));
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(ow.getTitle());
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(input.getText())) {
                    ow.setTitle(input.getText().toString());
                    if(ow.getCourse() != null)
                        ow.getCourse().setCourse_name(ow.getTitle());
                    openWaterWorkoutListAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Reads the fragment's workout list and selection directly. Item ids are plain positions.
     */
    private class OpenWaterWorkoutListAdapter extends BaseAdapter {
        private ArrayList<OpenWaterWorkout> mWorkouts;
        private LayoutInflater mInflator;

        public OpenWaterWorkoutListAdapter(ArrayList<OpenWaterWorkout> o_w, LayoutInflater inf) {
            mWorkouts = o_w;
            mInflator = inf;
        }

        public OpenWaterWorkout getRecord(int idx) {
            return mWorkouts.get(idx);
        }

        public void clear() {
            // Because the adapter holds the fragment's list reference, this also empties
            // mOpenWaterWorkouts.
            mWorkouts.clear();
        }

        @Override
        public int getCount() {
            return mWorkouts.size();
        }

        @Override
        public Object getItem(int i) {
            return mWorkouts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private class ViewHolder {
            TextView mCourseName, mDate, mDistance, mTime,mCalories;
            ImageView mIcon;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.openwater_workout_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mDate = (TextView) view.findViewById(R.id.workout_real_time);
                viewHolder.mDistance = (TextView) view.findViewById(R.id.distance);
                viewHolder.mTime = (TextView) view.findViewById(R.id.total_time);
                viewHolder.mCourseName = (TextView) view.findViewById(R.id.course_name);
                viewHolder.mIcon = (ImageView) view.findViewById(R.id.ow_workout_more);
                viewHolder.mCalories = (TextView) view.findViewById(R.id.calories);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            OpenWaterWorkout ow = mWorkouts.get(i);

            // Real_time is in seconds, so it is multiplied by 1000 for Date. It is formatted in
            // the device's default time zone and locale.
            SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy h:mm a");
            Date date = new Date(ow.getReal_time() * 1000L);
            viewHolder.mDate.setText(String.valueOf(sf.format(date)));
            // Distance is divided by 1000.0 before formatting, so 1500 becomes 1.5.
            viewHolder.mDistance.setText(getString(R.string.distance_2fkm, ow.getDistance() / 1000.0));
            viewHolder.mTime.setText(get_time((int) ow.getTotal_time()));
            // The name scrolls as a marquee that repeats forever (-1); setSelected(true) is what
            // makes a TextView marquee run.
            viewHolder.mCourseName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            viewHolder.mCourseName.setMarqueeRepeatLimit(-1);
            viewHolder.mCourseName.setSelected(true);
            // Calories are computed from the weight stored in user settings, read again for every
            // row.
            viewHolder.mCalories.setText(getString(R.string.calories_d_kcal, ow.getTotalCalories(new UserSetting(mActivity).getUserWeightInt())));

            String title = null;
            // The icon shows whether the row is in selectedWorkouts, so notifyDataSetChanged after
            // a toggle refreshes it.
            if(selectedWorkouts.contains(ow))
                viewHolder.mIcon.setImageResource(R.drawable.courses_icon_selected);
            else
                viewHolder.mIcon.setImageResource(R.drawable.courses_icon_not_selected);

            // Title order: the workout's own title, then the linked course's saved name (looked up
            // only for ids above 0), then a label for the local hour the swim started.
            long c_id = ow.getCourseID();
            if (c_id > 0)
                title = getCourseTitle(ow.getCourseID());
            if (!TextUtils.isEmpty(ow.getTitle())) {
                title = ow.getTitle();
            } else if(TextUtils.isEmpty(title)){
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(ow.getReal_time() * 1000L));
                // HOUR_OF_DAY is 0 to 23. For example, hour 19 falls in 18 to 20 and gets the
                // evening label.
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    if (hour >= 0 && hour < 6)
                        title = getString(R.string.workout_title_midnight);
                    else if (hour >= 6 && hour < 12)
                        title = getString(R.string.workout_title_morning);
                    else if (hour >= 12 && hour < 18)
                        title = getString(R.string.workout_title_afternoon);
                    else if (hour >= 18 && hour < 21)
                        title = getString(R.string.workout_title_evening);
                    else if (hour >= 21 && hour < 24)
                        title = getString(R.string.workout_title_night);
                    else
                        title = getResources().getString(R.string.course_name_unknown);
            }
            viewHolder.mCourseName.setText(title);
            return view;
        }
    }

    /**
     * Locks the list and both buttons during an upload. Afterwards publish comes back only if
     * something is still selected.
     */
    private void showProgress(final boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        listView.setEnabled(!show);
        btn_cancel.setEnabled(!show);
        btn_publish.setEnabled(!show && selectedWorkouts.size() > 0);
    }

    /**
     * Static, so it holds the fragment only through this field. error keeps the message of the
     * exception that stopped the upload.
     */
    private static class PublishAsCoursesTask extends AsyncTask<Object, Void, Boolean> {
        private ShareCoursesFragment self;
        private String error = null;
        public PublishAsCoursesTask(ShareCoursesFragment context) {
            self = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            self.showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Object... param) {
            // The single argument is the workout list, either selectedWorkouts or the full list in
            // auto mode.
            ArrayList<OpenWaterWorkout> arrayList = (ArrayList<OpenWaterWorkout>)param[0];
            for(OpenWaterWorkout ow: arrayList){

                // A workout the user never tapped has no course yet, so one is built here. With no
                // address, "--" is stored as the country, as in the click handler.
                if(ow.getCourse() == null){
                    ow.setCourse(WorkoutHistoryFragment.openWaterWorkout2Course(self.mActivity, ow));
                    ow.getCourse().setCountry(ow.getAddress() != null ? ow.getAddress().getCountryCode() : "--");
                    ow.getCourse().setCourse_name(ow.getTitle());
                }

                // Past this point every workout has a Course, either built on tap or built above.
                Course course = ow.getCourse();

                final String user_id = ow.getUser_id();
                final String real_time = String.valueOf(ow.getReal_time());
                final String country = course.getCountry();
                // The first waypoint is the start point stored with the record.
                final LatLng start = course.getmWaypoints().get(0);
                // The share id depends only on user id and start time, so publishing the same
                // workout again gives the same id. For example, user "u1" and time 1234 give
                // "u1_swim_1234".
                final String shareCourseID = user_id + "_swim_" + real_time;
                try {

                    final MarlinShareCourseTable shareCourseTable = new MarlinShareCourseTable();
                    shareCourseTable.setCountry(country);
                    shareCourseTable.setShareCourseID(shareCourseID);
                    shareCourseTable.setStartLat(start.latitude);
                    shareCourseTable.setStartLng(start.longitude);

                    // Each waypoint becomes a map with "Lat" and "Lng" keys for the table's
                    // waypoint list.
                    List<Map<String, Double>> waypoints = new ArrayList<>();
                    for (LatLng wp : course.getmWaypoints()) {
                        Map<String, Double> entitys = new HashMap<String, Double>();
                        entitys.put("Lat", wp.latitude);
                        entitys.put("Lng", wp.longitude);
                        waypoints.add(entitys);
                    }
                    shareCourseTable.setWaypoints(waypoints);
                    shareCourseTable.setDistance(course.getDistance());
                    shareCourseTable.setTitle(course.getCourse_name());
                    // The save is a blocking network call, so it is safe here only because
                    // doInBackground runs off the main thread.
                    AWSMobileClient.defaultMobileClient()
                        .getDynamoDBMapper().save(shareCourseTable);
                }catch (Exception e){
                    // The loop stops at the first failure. Workouts saved before it stay saved,
                    // and this message becomes the body of the failure dialog.
                    error = e.getMessage();
                    return false;
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The fragment may have left its activity while the upload ran. Then the views and
            // getString cannot be used, so all UI work is skipped.
            if (!self.isAdded()) return;
            self.showProgress(false);
            // The title shows success or failure. The body is the discovery hint on success, or
            // the stored exception message on failure.
            ViewHelper.showDialog(self.mActivity, self.getString(success ? R.string.Publish_Success :R.string.Publish_Fail),
                    success ? self.getString(R.string.Other_users_can_now_discover_your_course) : error);
            // Leaves this screen after every finished upload, success or failure.
            self.getFragmentManager().popBackStackImmediate();
            super.onPostExecute(success);
        }

    }
}
