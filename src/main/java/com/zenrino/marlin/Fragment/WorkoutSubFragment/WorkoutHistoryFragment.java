/*
 * Shows the user's pool and open-water workout history in one ListView, switching between two
 * adapters by the is_pool flag, and loads ten more rows at a time as the list nears its end.
 * Tapping a row pushes a TabFragment for that workout, and the options menu opens a TrendFragment.
 * A long press offers delete on both lists, and retitle and publish-as-course on the open-water
 * list only. Each change touches the local database helpers, the workout's data file and the cloud
 * tables, with background work done in AsyncTask subclasses that report back on the UI thread.
 * Publishing turns a recorded GPS path into a course by filtering out implausible points and then
 * thinning the polyline.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.gms.maps.model.LatLng;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.Service.WorkoutSummaryProcessingService;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.GeoHelper;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.DynamoDBUploadListener;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.LatLong;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WorkoutHistoryFragment extends Fragment {

    /**
     * Group ID for every context-menu item this fragment adds; onContextItemSelected returns false
     * for items of any other group, so selections from other fragments' menus are not handled
     * here.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_ID = UniqueFragmentGroupID.WorkoutHistoryFragment.ordinal();

    /**
     * Item IDs compared in onContextItemSelected; the last two are added to the menu only while
     * the open-water list is shown.
     */
    private static final int MENU_OPTION_1 = 0; //delete Swim
    private static final int MENU_OPTION_2 = 1; //edit title
    private static final int MENU_OPTION_3 = 2; //publish as course

    private static final int MAX_WAYPOINTS_NUM = 17;
    private View rootView = null;
    private ListView listView = null;

    private WorkoutDatabaseHelper workoutDB = null;
    private CourseDatabaseHelper courseDatabaseHelper;
    private PoolWorkoutListAdapter poolWorkoutListAdapter;
    private OpenWaterWorkoutListAdapter openWaterWorkoutListAdapter;
    private ArrayList<OpenWaterWorkout> openWaterWorkouts;
    private ArrayList<PoolWorkout> poolWorkouts;
    private OnSubFragmentListener subFragmentListener;
    private LayoutInflater minflater = null;
    /**
     * Host activity saved in onAttach; it is used for the databases, dialogs, services and
     * background tasks, and is cast to MainActivity when workouts are re-uploaded.
     */
    private Activity activity;
    /**
     * For each list, the value of totalItemCount - 2 that last triggered a page load; a new load
     * starts only after that value has grown, so one scroll position cannot request the same page
     * twice.
     */
    private int poolLast, openLast;
    /**
     * True while the pool list is shown; it picks the adapter, the context-menu items, the delete
     * branch and the list that a new LoadMoreWorkoutTask appends to.
     */
    private boolean is_pool = true;
    private FragmentManager fm;
    /**
     * First options-menu item, disabled by showProgress while a publish is running.
     */
    private MenuItem btnTrend;
    /**
     * Detail fragment opened from the list, or null; switchToPool and switchToOpen pop it off the
     * back stack before changing lists.
     */
    private TabFragment tabFragment = null;

    public static WorkoutHistoryFragment newInstance() {
        return new WorkoutHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only by getCourseTitle to name open-water rows that were recorded on a course.
        courseDatabaseHelper = new CourseDatabaseHelper(getContext());
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an Activity, or the cast throws ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterForContextMenu(listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_workout_history, container, false);
        listView = rootView.findViewById(R.id.history_list);
        minflater = inflater;

        // Every view creation reloads the first page of each list with arguments 0 and 10 and
        // resets both paging markers, so paging restarts from the top; later pages pass (current
        // size, current size + 10) in the same form.
        workoutDB = new WorkoutDatabaseHelper(activity);
        poolWorkouts = workoutDB.getPoolWorkoutList(0, 10);
        openWaterWorkouts = workoutDB.getOpenWaterWorkoutList(0,10);
        poolLast = 0;
        openLast = 0;

        // Both adapters wrap these same ArrayList objects, so adding or removing entries in
        // poolWorkouts or openWaterWorkouts and then calling notifyDataSetChanged updates the
        // rows.
        poolWorkoutListAdapter = new PoolWorkoutListAdapter(poolWorkouts, inflater);
        openWaterWorkoutListAdapter = new OpenWaterWorkoutListAdapter(openWaterWorkouts, inflater);
        fm = getFragmentManager();
        // is_pool may already have been changed by switchToOpen before the view existed, so the
        // adapter is chosen from it here.
        listView.setAdapter(is_pool ? poolWorkoutListAdapter : openWaterWorkoutListAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the list is scrolled near its end
                int last = totalItemCount-2;
                if(is_pool) {
                    // Example: with 10 rows, last is 8; showing rows 3 through 8 gives 3 + 6 = 9
                    // >= 8, so a load starts and poolLast becomes 8, and further scrolling does
                    // nothing until the list grows, say to 20 rows making last 18. An empty page
                    // leaves the count unchanged, so loading stops at the end of the data, and an
                    // empty list gives last = -2, which never triggers a load.
                    if (last > poolLast && firstVisibleItem + visibleItemCount >= last) {
                        Log.d("ListView", "pool Last");
                        poolLast = last;
                        // Requests the page that starts at the current size; the task remembers
                        // which list it was created for.
                        new LoadMoreWorkoutTask(WorkoutHistoryFragment.this).execute(poolWorkouts.size(), poolWorkouts.size() + 10);
                    }
                }
                else{
                    if (last > openLast && firstVisibleItem + visibleItemCount >= last) {
                        Log.d("ListView", "open Last");
                        openLast = last;
                        new LoadMoreWorkoutTask(WorkoutHistoryFragment.this).execute(openWaterWorkouts.size(), openWaterWorkouts.size() + 10);
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("ListView", "Item clicked");
                if(is_pool) {
                    Log.d("ListView", "pool");
                    // Only the pool detail gets a reference back to this fragment; the open-water
                    // detail gets just the workout.
                    tabFragment = TabFragment.newInstance(WorkoutHistoryFragment.this,poolWorkouts.get(position));
                }
                else{
                    Log.d("ListView", "open");
                    tabFragment = TabFragment.newInstance(openWaterWorkouts.get(position));
                }
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.workout_content_frame,tabFragment);
                ft.addToBackStack(null);
                ft.commit();
                // Runs the transaction at once, so the detail is already on the back stack when a
                // later popBackStackImmediate is called.
                fm.executePendingTransactions();
            }
        });
        // Long presses on rows now open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        // The size check guards an empty menu; the kept item is the one showProgress enables and
        // disables.
        if (menu.size() > 0) btnTrend = menu.getItem(0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_trend:
                Fragment fragment = null;
                FragmentTransaction ft = fm.beginTransaction();
                // The first argument is true when the open-water list is shown; the trend view
                // goes into content_frame, not workout_content_frame.
                fragment = TrendFragment.newInstance(!is_pool, false);
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.content_frame,fragment);
                ft.addToBackStack("TrendFragment");
                ft.commit();
                fm.executePendingTransactions();
        }
        // The super call's result is returned even after the trend item has been handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the given listener; null clears it.
     */
    public void setOnSubFragmentListener(OnSubFragmentListener L) {
        if (L != null) {
            subFragmentListener = L;
        }
        else
            subFragmentListener = null;
    }
    /**
     * Returns the stored course's name, or null when no course has that ID, so the row falls back
     * to a time-of-day name.
     */
    private String getCourseTitle(long courseID) {
        Course item = courseDatabaseHelper.getCourse(courseID);
        if(item!=null){
            return item.getCourse_name();
        }
        else
            return null;
    }
    /**
     * Formats seconds as hours:minutes:seconds. Example: 3725 gives "1:", then 125 / 60 = 2
     * minutes padded to "02:" because the time is at least an hour, then 3725 % 60 = 5 padded to
     * "05", giving "1:02:05". Below an hour the minutes are not padded, so 125 gives "0:2:05";
     * below a minute the middle is fixed, so 45 gives "0:00:45".
     */
    public String get_time(int sec){
        String all_time;
        if(sec>=3600) {
            all_time = String.valueOf((int) (sec / (double) 3600.0)) + ":";
        }
        else{
            all_time = "0:";
        }
        int temp2 = 2;
        if(sec>=60){
            // Taking sec % 3600 first strips the whole hours, so only the minutes within the
            // current hour remain after dividing by 60.
            temp2 = (int)(sec%(double)3600.0/(double)60.0);
            if(temp2<10 && sec>=3600){
                all_time += "0";
            }
            all_time += String.valueOf(temp2) + ":";
        }
        else{
            all_time += "00:";
        }
        temp2 = sec%60;
        if(temp2<10){
            all_time += "0";
        }
        all_time += String.valueOf(temp2);
        return all_time;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Delete is offered on both lists; retitling and publishing are added only while the
        // open-water list is shown.
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, MENU_OPTION_1, 0, R.string.src1);
        if(!is_pool) {
            menu.add(UNIQUE_FRAGMENT_GROUP_ID, MENU_OPTION_2, 1, R.string.edit_title);
            menu.add(UNIQUE_FRAGMENT_GROUP_ID, MENU_OPTION_3, 2, R.string.publish_as_course);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu info carries the long-pressed row's position in the adapter currently set on
        // the list.
        final android.widget.AdapterView.AdapterContextMenuInfo info =
                (android.widget.AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Items of other groups fall through to return false, so the selection can still be
        // handled elsewhere.
        if(item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID){
            switch(item.getItemId()){
                case MENU_OPTION_1:
                    // Deletion order: the workout's data file if it exists, then the cloud record
                    // keyed by the cached user email and the workout's real time as a string, then
                    // the local database row, and last the in-memory entry and the visible row.
                    if(is_pool) {
                        PoolWorkout m = poolWorkouts.get(info.position);
                        File f = m.getDatFile(activity);
                        if (f.exists()) f.delete();
                        MarlinPoolSwimTable table = new MarlinPoolSwimTable();
                        table.setUserID(new UserSetting(activity).getCacheUserEmail());
                        table.setSwimTime(String.valueOf(m.getReal_time()));
                        new AWSDynamoDBOperation(activity).delete(table);
                        workoutDB.deletePoolWorkout(m);
                        poolWorkouts.remove(info.position);
                        poolWorkoutListAdapter.notifyDataSetChanged();
                        // WorkoutSummaryProcessingService is started after every delete, once the
                        // workout is gone from the local database.
                        Intent intent_summary = new Intent(activity, WorkoutSummaryProcessingService.class);
                        activity.startService(intent_summary);
                    }
                    else {
                        OpenWaterWorkout m = openWaterWorkouts.get(info.position);
                        File f = m.getDatFile(activity);
                        if(f.exists()) f.delete();
                        MarlinOpenSwimTable table = new MarlinOpenSwimTable();
                        table.setUserID(new UserSetting(activity).getCacheUserEmail());
                        table.setSwimTime(String.valueOf(m.getReal_time()));
                        new AWSDynamoDBOperation(activity).delete(table);
                        workoutDB.deleteOpenWaterWorkout(m);
                        openWaterWorkouts.remove(info.position);
                        openWaterWorkoutListAdapter.notifyDataSetChanged();
                        Intent intent_summary = new Intent(activity, WorkoutSummaryProcessingService.class);
                        activity.startService(intent_summary);
                    }
                    return true;
                case MENU_OPTION_2:{
                    if(!is_pool) {
                        // Positions outside the current list do nothing.
                        if (info.position>=0 && info.position<openWaterWorkouts.size()) {
                            final OpenWaterWorkout workout = openWaterWorkouts.get(info.position);
                            SystemHelper.prompt(activity,
                                    getString(R.string.Set_Swim_Title), null,
                                    getString(R.string.OK), getString(R.string.Cancel), InputType.TYPE_CLASS_TEXT, s -> {
                                            workoutDB.deleteOpenWaterWorkout(workout); //delete with title, not uploaded
                                            // An empty entry is stored as null, so the row name
                                            // falls back to the course name or the time-of-day
                                            // name.
                                            workout.setTitle(TextUtils.isEmpty(s) ? null : s);
                                            // The workout stays marked as not uploaded until
                                            // EditTitleTask's upload finishes and saves it again
                                            // as uploaded.
                                            workout.uploaded_cloud(false);
                                            workout.getWorkoutPath(activity); //make sure waypoint is updated
                                            workout.setLast_edit_time(System.currentTimeMillis()/1000); //update edit time of local
                                            // The delete above followed by this insert replaces
                                            // the local row with the new title and edit time.
                                            workoutDB.insertOpenWaterWorkout(workout);

                                            // The cloud update is started only from
                                            // doWithOnlineAuth; the local change above has already
                                            // been saved by then.
                                            SystemHelper.doOnlineAuthTask(activity, activity, new DoOnlineAuthTaskHandler() {
                                                @Override
                                                public void doWithOnlineAuth(){
                                                    new EditTitleTask(WorkoutHistoryFragment.this, workout).execute(s); //update in cloud DB
                                                }

                                                @Override
                                                public void onProgressUpdate(boolean progress) {
                                                    //not use
                                                }
                                            });


                                            // The edited workout is the same object the list
                                            // holds, so the refreshed row shows its new title.
                                            openWaterWorkoutListAdapter.notifyDataSetChanged();
                                    });
                        }
                    }
                }
                    return true;
                case MENU_OPTION_3:{
                    if(!is_pool) {
                        // The course is built only inside doWithOnlineAuth, from the row at the
                        // long-pressed position.
                        SystemHelper.doOnlineAuthTask(activity, activity, new DoOnlineAuthTaskHandler() {
                            @Override
                            public void doWithOnlineAuth(){
                                if (info.position>=0 && info.position<openWaterWorkouts.size()) {
                                    final OpenWaterWorkout workout = openWaterWorkouts.get(info.position);
                                    // This is null when the path has fewer than two points, and it
                                    // has no waypoints when filtering drops every point; both
                                    // cases lead to the not-enough-waypoints dialog.
                                    final Course item = openWaterWorkout2Course(activity, workout);

                                    if (item != null && item.getNum_of_points()>0) {
                                        if (SystemHelper.isOnline(activity)) {
                                            // Defaults kept when reverse geocoding yields nothing:
                                            // no address and the country code "--".
                                            String desultory_address = null, country_code = "--";
                                            Geocoder gcd = new Geocoder(activity, Locale.getDefault());
                                            List<Address> addresses = null;
                                            Address address = null;
                                            // The course's first waypoint is reverse-geocoded,
                                            // asking for a single result.
                                            LatLng p = item.getmWaypoints().get(0);
                                            try {
                                                // Any exception, including one from a null result
                                                // list, is logged and leaves address null.
                                                addresses = gcd.getFromLocation(p.latitude,
                                                        p.longitude, 1);
                                                if (addresses.size() > 0)
                                                    address = addresses.get(0);
                                            } catch (Exception e) {
                                                Log.e("gcd", e.getMessage());
                                            }

                                            if (address != null) {
                                                desultory_address = address.getAddressLine(0);
                                                country_code = address.getCountryCode();
                                            }
                                            // Copied to a final local so the lambda below can
                                            // capture it.
                                            final String country = country_code;
                                            String _title = workout.getTitle();
                                            // A workout without its own title is offered a "swim
                                            // near" name built from the address; a workout with a
                                            // title starts the prompt from that title; with
                                            // neither, the prompt gets null.
                                            if(_title==null && desultory_address!=null) _title = getString(R.string.swim_near, desultory_address);
                                            SystemHelper.prompt(getContext(), getString(R.string.pls_name_route), null,
                                                    getString(R.string.OK), getString(R.string.Cancel), InputType.TYPE_CLASS_TEXT, _title,
                                                    s -> {
                                                item.setCourse_name(s); //set course name
                                                // The four arguments arrive in doInBackground as
                                                // objects[0] to objects[3]: the course, the user ID,
                                                // the workout's real time as a string, and the
                                                // country code.
                                                new PublishAsCourseTask(WorkoutHistoryFragment.this).execute(item, workout.getUser_id(), String.valueOf(workout.getReal_time()), country);
                                            });
                                        } else
                                            ViewHelper.showDialog(activity, getString(R.string.Unable_to_publish), getString(R.string.Please_connect_to_the_Internet));
                                    } else {
                                        ViewHelper.showDialog(activity, getString(R.string.Fail_to_publish), getString(R.string.Not_enough_waypoints));
                                    }
                                }
                            }

                            @Override
                            public void onProgressUpdate(boolean progress) {
                                //not use
                            }
                        }, true);
                    }
                }
                    return true;
            }
            // Any other item of this group is treated as handled.
            return true;
        }
        return false;
    }

    /**
     * If the view does not exist yet, only the flag changes, and onCreateView later picks the pool
     * adapter from it.
     */
    public void switchToPool(){
        is_pool = true;
        if(listView!=null && poolWorkoutListAdapter != null) {
            if(tabFragment != null) {
                // The open detail is popped first so the list switch is not hidden beneath it.
                fm.popBackStackImmediate();
                tabFragment = null;
            }
            listView.setAdapter(poolWorkoutListAdapter);
        }
    }

    public void switchToOpen(){
        is_pool = false;
        if(listView!=null && openWaterWorkoutListAdapter != null) {
            if(tabFragment != null) {
                fm.popBackStackImmediate();
                tabFragment = null;
            }
            listView.setAdapter(openWaterWorkoutListAdapter);
        }
    }

    /**
     * Builds an unsaved course from an open-water workout: the stored path is filtered, converted
     * to LatLng, and thinned by GeoHelper.approxPolylineDP with tolerance epsilon (5). Returns
     * null whenever filterPath does, that is, for fewer than two points.
     */
    public static Course openWaterWorkout2Course(Context c, OpenWaterWorkout ow){
        ArrayList<LatLng> list = new ArrayList<>();
        ArrayList<Point> points = filterPath(ow.getWorkoutPath(c));
        if( points != null) {
            Course item = new Course(Calendar.getInstance().getTimeInMillis(), null);
            for(Point p : points){
                list.add(new LatLng(p.getLatLng().latitude, p.getLatLng().longitude));
            }
            item.setWaypoints(GeoHelper.approxPolylineDP(list, epsilon));
            return item;
        }
        return null;
    }

    /**
     * Fetches one more page of workouts off the UI thread and appends it to the list that was
     * showing when the task was created. As an inner class it reads the fragment's database helper
     * and lists directly.
     */
    private class LoadMoreWorkoutTask extends AsyncTask<Object, Void, Boolean> {

        WorkoutHistoryFragment self;
        /**
         * Captured at construction, so switching lists while the task runs does not redirect the
         * page.
         */
        private final boolean pool = is_pool;
        private ArrayList<PoolWorkout> poolPage;
        private ArrayList<OpenWaterWorkout> openPage;

        public LoadMoreWorkoutTask(WorkoutHistoryFragment s){
            self = s;
        }

        protected Boolean doInBackground(Object... workout)
        {
            Log.d("ListView", "Async load workout start");
            // The list type is taken when the task is created, so the page goes to the list that
            // started the task.
            if(pool) {
                // workout[0] and workout[1] are the two Integer arguments passed from onScroll,
                // unboxed by the casts.
                ArrayList<PoolWorkout> temp = workoutDB.getPoolWorkoutList((int) workout[0], (int) workout[1]);
                for (PoolWorkout i : temp) {
                    // Each workout on this page that is not marked uploaded is handed to
                    // MainActivity for another upload attempt.
                    if (!i.is_uploaded_cloud() && activity != null) {
                        ((MainActivity) activity).reUploadPoolWorkout(i);
                    }
                }
                // The page is added to the list in onPostExecute; an empty page skips the refresh.
                poolPage = temp;
                return !temp.isEmpty();
            }
            else{
                ArrayList<OpenWaterWorkout> temp = workoutDB.getOpenWaterWorkoutList((int) workout[0], (int) workout[1]);
                for (OpenWaterWorkout i : temp) {
                    if (!i.is_uploaded_cloud() && activity != null) {
                        ((MainActivity) activity).reUploadOpenWaterWorkout(i);
                    }
                }
                openPage = temp;
                return !temp.isEmpty();
            }

        }

        protected void onProgressUpdate(Integer... values)
        {

        }

        protected void onPostExecute(Boolean result)
        {

            Log.d("ListView", "Async load workout end");
            // The page is appended here on the UI thread, because the adapters read these lists
            // while drawing rows.
            if(result) {
                if(pool) {
                    poolWorkouts.addAll(poolPage);
                    poolWorkoutListAdapter.notifyDataSetChanged();
                } else {
                    openWaterWorkouts.addAll(openPage);
                    openWaterWorkoutListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row adapter over the same poolWorkouts list the fragment pages into and deletes from; row
     * IDs are simply positions.
     */
    private class PoolWorkoutListAdapter extends BaseAdapter {
        private ArrayList<PoolWorkout> mWorkouts;
        private LayoutInflater mInflator;

        public PoolWorkoutListAdapter(ArrayList<PoolWorkout> Workouts, LayoutInflater inflater){
            super();
            mWorkouts = Workouts;
            mInflator = inflater;
        }

        public PoolWorkout getRecord(int position){
            return mWorkouts.get(position);
        }

        /**
         * Clears the shared list itself, so the fragment's poolWorkouts empties too.
         */
        public void clear(){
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
            TextView mDate;
            TextView mLap;
            TextView mTime;
            TextView mStroke;
            TextView mStyle;
        }

        private class ViewHolder2 {
            TextView mDate;
            TextView mLap;
            TextView mTime;
            TextView mStroke;
            TextView mStyle;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder2 viewHolder;
            // Recycled rows keep their ViewHolder2 in the view tag, so the findViewById lookups
            // run only when a row is first inflated.
            if (view == null){
                view = mInflator.inflate(R.layout.pool_workout_item, null);
                viewHolder = new ViewHolder2();
                viewHolder.mDate = view.findViewById(R.id.workout_real_time);
                viewHolder.mLap = view.findViewById(R.id.workout_total_laps);
                viewHolder.mTime = view.findViewById(R.id.avg_lap_time);
                viewHolder.mStroke = view.findViewById(R.id.avg_lap_stroke);
                viewHolder.mStyle = view.findViewById(R.id.workout_style);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder2) view.getTag();
            }

            PoolWorkout record = mWorkouts.get(i);

            // real_time is in seconds; widening to long before multiplying by 1000 keeps the
            // millisecond value from overflowing an int.
            Date date = new Date(((long)record.getReal_time())*1000);

            viewHolder.mDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date));
            viewHolder.mLap.setText(String.valueOf(record.getTotal_lap()));
            // Shows the actual swim time when it is positive, otherwise the total time cut to a
            // whole value by the int cast.
            if(record.getActualSwimTime()>0)
                viewHolder.mTime.setText(SystemHelper.long_time_str((long) record.getActualSwimTime()));
            else
                viewHolder.mTime.setText(SystemHelper.long_time_str((long) (int) record.getTotal_time()));
            // The stored calories are shown in mStroke when their integer part is positive;
            // otherwise a total is computed from the user's weight setting.
            if((int)record.getCalories() > 0){
                viewHolder.mStroke.setText(String.valueOf((int)record.getCalories()));
            } else {
                viewHolder.mStroke.setText(String.valueOf(
                        record.getTotalCalories(new UserSetting(activity).getUserWeightInt())
                ));
            }
            viewHolder.mStyle.setText(record.getStyleString(activity));

            return view;
        }
    }

    /**
     * Same recycling pattern for open-water workouts, with distance, calories and a row name
     * instead of laps and style.
     */
    private class OpenWaterWorkoutListAdapter extends BaseAdapter {
        private ArrayList<OpenWaterWorkout> mWorkouts;
        private LayoutInflater mInflator;

        public OpenWaterWorkoutListAdapter(ArrayList<OpenWaterWorkout> Workouts, LayoutInflater inflater){
            super();
            mWorkouts = Workouts;
            mInflator = inflater;
        }

        public OpenWaterWorkout getRecord(int position){
            return mWorkouts.get(position);
        }

        public void clear(){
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
            TextView mDate;
            TextView mDistance;
            TextView mTime;
            TextView mCalories;
            TextView mCourseName;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null){
                view = mInflator.inflate(R.layout.openwater_workout_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mDate = view.findViewById(R.id.workout_real_time);
                viewHolder.mDistance = view.findViewById(R.id.distance);
                viewHolder.mTime = view.findViewById(R.id.total_time);
                viewHolder.mCourseName = view.findViewById(R.id.course_name);
                viewHolder.mCalories = view.findViewById(R.id.calories);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            OpenWaterWorkout record = mWorkouts.get(i);

            Date date = new Date(((long)record.getReal_time())*1000);
            viewHolder.mDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date));
            // The fragment's context is null while it is detached; then the distance falls back to
            // the raw distance divided by 1000 in the distance_2fkm format.
            Context c = WorkoutHistoryFragment.this.getContext();
            if(c!=null) {
                viewHolder.mDistance.setText(
                        record.getDistanceInString(c)
                );
            }
            else {
                viewHolder.mDistance.setText(getString(R.string.distance_2fkm, record.getDistance() / (double) 1000.0));
            }
            if(record.getActualSwimTime()>0)
                viewHolder.mTime.setText(SystemHelper.long_time_str((long) record.getActualSwimTime()));
            else
                viewHolder.mTime.setText(SystemHelper.long_time_str((long) (int) record.getTotal_time()));
            // Calories rounded to a whole number in the default locale.
            viewHolder.mCalories.setText(String.format("%.0f", record.getCalories()));

            // title: own title, else course name, else a name by time of day
            String name=null;
            // A course ID of zero or less means no course, so no lookup is made.
            if(record.getCourseID()>0) {
                name = getCourseTitle(record.getCourseID());
            }
            if(!TextUtils.isEmpty(record.getTitle())){
                name = record.getTitle();
            }
            else if(TextUtils.isEmpty(name)){
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(((long)record.getReal_time())*1000));
                // HOUR_OF_DAY runs from 0 to 23 in the default time zone and is bucketed as 0–5,
                // 6–11, 12–17, 18–20 and 21–23; for example, a swim started at 07:30 is named
                // morning and one started at 19:00 is named evening.
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                if(hour>=0 && hour<6) name = getString(R.string.workout_title_midnight);
                else if(hour>=6 && hour<12) name = getString(R.string.workout_title_morning);
                else if(hour>=12 && hour<18) name = getString(R.string.workout_title_afternoon);
                else if(hour>=18 && hour<21) name = getString(R.string.workout_title_evening);
                else if(hour>=21 && hour<24) name = getString(R.string.workout_title_night);
                else name =  getResources().getString(R.string.course_name_unknown);
            }
            viewHolder.mCourseName.setText(name);

            return view;
        }
    }

    /**
     * Tolerance handed to GeoHelper.approxPolylineDP in openWaterWorkout2Course.
     */
    private static final int epsilon = 5;    //approximated ploy-line param : epsilon

    /**
     * Earth's equatorial radius in metres; the distance formulas scale their central angle in
     * radians by it.
     */
    private static final double EARTH_RADIUS = 6378137.0;    // radius in meters

    private static double perpendicularDistance(final LatLng pt, final LatLng lineStart, final LatLng lineEnd) {
        double pd = gps2m(lineStart, pt);
        double brng1 = bearing(lineStart, pt);
        double brng2 = bearing(lineStart, lineEnd);

        return Math.abs(Math.asin(Math.sin(pd / EARTH_RADIUS) * Math.sin(brng1 - brng2)) * EARTH_RADIUS);
    }


    private static double bearing(LatLng p, LatLng q){
        double lat1 = p.latitude * Math.PI / 180.0;
        double lon1 = p.longitude * Math.PI / 180.0;
        double lat2 = q.latitude * Math.PI / 180.0;
        double lon2 = q.longitude * Math.PI / 180.0;

        double dLon = lon2 - lon1;
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        return Math.atan2(y, x);
    }

    // haversine distance in meters
    private static double gps2m(LatLng p, LatLng q) {
        double lat_a = p.latitude;
        double lng_a = p.longitude;
        double lat_b = q.latitude;
        double lng_b = q.longitude;

        double a1 = lat_a * Math.PI / 180.0;
        double b1 = lat_b * Math.PI / 180.0;
        double dLng = (lng_a - lng_b) * Math.PI / 180.0;

        return 2 * Math.asin(Math.sqrt( Math.pow(Math.sin( (a1-b1)/2 ), 2) + Math.cos(a1)*Math.cos(b1)*Math.pow(Math.sin(dLng/2), 2) ) ) * EARTH_RADIUS;
    }

    // haversine distance in meters
    private static double gps2m(LatLong p, LatLong q) {
        double lat_a = p.latitude;
        double lng_a = p.longitude;
        double lat_b = q.latitude;
        double lng_b = q.longitude;

        double a1 = lat_a * Math.PI / 180.0;
        double b1 = lat_b * Math.PI / 180.0;
        double dLng = (lng_a - lng_b) * Math.PI / 180.0;

        // The haversine term adds the squared sine of half the latitude difference to the squared
        // sine of half the longitude difference weighted by the cosines of both latitudes; 2·asin
        // of its square root is the central angle. Points 0.001 degrees of latitude apart give
        // about 111 m.
        return 2 * Math.asin(Math.sqrt( Math.pow(Math.sin( (a1-b1)/2 ), 2) + Math.cos(a1)*Math.cos(b1)*Math.pow(Math.sin(dLng/2), 2) ) ) * EARTH_RADIUS;
    }


    /**
     * Uploads a course to the shared course table in the background and reports the outcome in a
     * dialog; being static, it reaches the fragment only through self.
     */
    private static class PublishAsCourseTask extends AsyncTask<Object, Void, Boolean> {

        private WorkoutHistoryFragment self;
        private String error = null;

        public PublishAsCourseTask(WorkoutHistoryFragment self){
            this.self = self;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner and disables the trend button until onPostExecute.
            self.showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            Course course = (Course) objects[0];
            String user_id = (String) objects[1];
            String rt = (String) objects[2];
            String country = (String) objects[3];
            // Needs at least one waypoint; the caller starts this task only when
            // getNum_of_points() is above zero.
            LatLng start = course.getmWaypoints().get(0);

            try {
                MarlinShareCourseTable courseData = new MarlinShareCourseTable();
                courseData.setCountry(country);
                // Example: user "u" and real time "1500" give "u_swim_1500", so publishing the
                // same workout again reuses the same ID string.
                courseData.setShareCourseID(user_id + "_swim_" + rt);
                courseData.setStartLat(start.latitude);
                courseData.setStartLng(start.longitude);
                // Waypoints are stored in route order as a list of maps with "Lat" and "Lng" keys.
                List<Map<String, Double>> paths = new ArrayList<>();
                for(LatLng l : course.getmWaypoints()){
                    Map<String, Double> tmp = new HashMap<>();
                    tmp.put("Lat", l.latitude);
                    tmp.put("Lng", l.longitude);
                    paths.add(tmp);
                }
                courseData.setWaypoints(paths);
                courseData.setDistance(course.getDistance());

                // The title is left unset when no name was given.
                if(course.getCourse_name() != null) courseData.setTitle(course.getCourse_name());
                AWSMobileClient.defaultMobileClient().getDynamoDBMapper().save(courseData);
                return true;
            } catch (Exception e){
                // Any failure, including one from the mapper's save, ends here, and its message
                // becomes the dialog text.
                error = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // The spinner is hidden before the attachment check, but the dialog needs the fragment
            // attached for getString, so it is skipped otherwise.
            self.showProgress(false);
            if (!self.isAdded()) {
                return;
            }
            ViewHelper.showDialog(self.activity, b? self.getString(R.string.Publish_Success):self.getString(R.string.Publish_Fail), b? self.getString(R.string.Other_users_can_now_discover_your_course): error);
            super.onPostExecute(b);
        }
    }

    /**
     * Sets the workout's title on its cloud item, then saves the local copy again as uploaded.
     * Only doInBackground is overridden; being static, it reaches the fragment through self.
     */
    static class EditTitleTask extends AsyncTask<String, Void, Void> {
        WorkoutHistoryFragment self;
        OpenWaterWorkout o;

        public EditTitleTask(WorkoutHistoryFragment self, OpenWaterWorkout o){
            this.self = self;
            this.o = o;
        }

        @Override
        protected Void doInBackground(String... s) {
            AWSDynamoDBOperation aws = new AWSDynamoDBOperation(self.activity);
            // Looked up by the workout's user ID and real time; when no cloud item exists, nothing
            // changes and the local workout stays not uploaded.
            MarlinOpenSwimTable item = aws.getItemSync(MarlinOpenSwimTable.class, o.getUser_id(), String.valueOf(o.getReal_time()));
            if (item == null) return null;
            // Same empty-to-null rule as the local edit.
            item.setTitle(TextUtils.isEmpty(s[0]) ? null : s[0]);
            aws.upload(item, new DynamoDBUploadListener() {
                @Override
                public void uploadFinish() {
                    self.workoutDB.deleteOpenWaterWorkout(o); //delete with old title, uploaded
                    // Flagged uploaded and then inserted again, so the local row is replaced by
                    // the cloud-confirmed copy.
                    o.uploaded_cloud(true);
                    self.workoutDB.insertOpenWaterWorkout(o);
                }

                @Override
                public void uploadError(String error) {
                    //can't handle error
                }
            });
            return null;
        }
    }

    /**
     * Posts to the UI thread so background tasks can call it; shows or hides the spinner and
     * disables the trend button while busy.
     */
    public void showProgress(final Boolean enable){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressBar pb = rootView.findViewById(R.id.spinner);
                if(enable) pb.setVisibility(View.VISIBLE);
                else pb.setVisibility(View.GONE);
                if(btnTrend!=null) btnTrend.setEnabled(!enable);
            }
        });
    }

    /**
     * Keeps points whose step from an earlier point looks like real movement; returns null for
     * fewer than two points.
     */
    private static ArrayList<Point> filterPath(final ArrayList<Point> points){
        if(points.size()<2 ) return null;    //valid workout should have at least 2 waypoints.

        // Paths over 30 points compare each point with the one 30 places later, while shorter
        // paths compare neighbours; the distance limits below scale with this step.
        final int n_step = points.size()>30 ? 30:1;
        ArrayList<Point> filtered_points = new ArrayList<>();
        double dist, diff_time;
        // Example: 100 points give n_step 30 and i from 0 to 69, so up to 70 points (indexes 30 to
        // 99) can be kept, each needing more than 15 m and less than 1500 m from the point 30
        // places earlier. The first n_step points are never kept.
        for (int i = 0; i< points.size()-n_step; i++){
            Point waypointA = points.get(i);
            Point waypointB = points.get(i + n_step);

            dist = gps2m(waypointA.getLatLng(), waypointB.getLatLng());
            // the time counter wraps around at 65535
            diff_time = (waypointB.getTime()<waypointA.getTime()) ? (waypointB.getTime()+65535- waypointA.getTime()):(waypointB.getTime()- waypointA.getTime());

            // Example of the wrap: A at 65530 and B at 5 give 5 + 65535 - 65530 = 10. A pair is
            // also dropped when either point's HDOP is not valid.
            if( waypointA.isHdopValid() && waypointB.isHdopValid() && dist!=0 && diff_time!=0){    //valid waypoints should have all nonzero attribute.
                if((double)dist > (double)(0.5*n_step) && (double)dist < (double)(50*n_step)) {    //account for possible gps error
                    filtered_points.add(waypointB);
                }
            }
        }
        // This may be empty even when the input had two or more points; openWaterWorkout2Course
        // then yields a course with no waypoints.
        return filtered_points;
    }

    /**
     * Replaces the first list entry whose real time matches p's; with no match the list is
     * unchanged, but the adapter is refreshed anyway.
     */
    public void updatePoolWorkout(PoolWorkout p){
        for(int i=0; i<poolWorkouts.size(); i++){
            if(poolWorkouts.get(i).getReal_time() == p.getReal_time()){
                poolWorkouts.set(i, p);
                break;
            }
        }
        poolWorkoutListAdapter.notifyDataSetChanged();
    }
}
