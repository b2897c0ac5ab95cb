/*
 * Shows a paged list of open water workouts read through WorkoutDatabaseHelper and lets the user
 * overlay a workout's recorded path on the calling map fragment. swimTimes holds the real_time of
 * each workout whose route is drawn, and the adapter marks those rows with the selected icon, so
 * every change to it is followed by notifyDataSetChanged. Tapping a selected row unloads its
 * route; tapping any other row opens the same context menu as a long press. "Select" unloads every
 * drawn route, reads the path on a worker thread and passes it to load_route on the UI thread,
 * while "View" pushes a full-size map fragment. Scrolling near the end starts an AsyncTask that
 * appends the next page to the shared list.
 */
package com.zenrino.marlin.Fragment.Home.OWMode;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OpenWorkoutListFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Tags the context menu items so onContextItemSelected handles only the items added here and
     * passes any other group to super.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_ID = UniqueFragmentGroupID.OpenWorkoutListFragment.ordinal();
    private ListView listView;
    private TextView textView;
    private View rootView = null;
    /**
     * Set only by the two-argument factory; it stays null after the other factory or the empty
     * constructor, which is why each call on it is null-checked.
     */
    private IMapsFragment callerMapsFragment = null;

    private String mParam1;
    private String mParam2;

    private ArrayList<OpenWaterWorkout> openWaterWorkouts;
    private OpenWaterWorkoutListAdapter openWaterWorkoutListAdapter = null;
    private LayoutInflater minflater;
    private FragmentManager fm;
    private CourseDatabaseHelper courseDatabaseHelper;
    private WorkoutDatabaseHelper workoutDB;
    private Activity mActivity = null;
    private ProgressBar progressBar;
    /**
     * Highest trigger position that has already started a page load; the scroll listener fires
     * again only once total_count - 2 passes it, so each growth of the list starts at most one
     * load.
     */
    private int openLast;
    /**
     * Real_time values of the workouts drawn on the map, also used as the route ids for load_route
     * and unload_route; it starts non-null so the adapter's contains check works whichever factory
     * built the fragment.
     */
    private ArrayList<Long> swimTimes = new ArrayList<>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OpenWorkoutListFragment.
     */
    public static OpenWorkoutListFragment newInstance(String param1, String param2) {
        // Values go into the arguments bundle, which Android keeps when it re-creates the
        // fragment, and onCreate reads them back.
        OpenWorkoutListFragment fragment = new OpenWorkoutListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The caller and the copied list are plain fields rather than arguments, so a fragment
     * re-created through the empty constructor has no map caller and an empty selection; copying
     * means later clear, add and remove calls leave the caller's list untouched, and null becomes
     * an empty list.
     */
    public static OpenWorkoutListFragment newInstance(IMapsFragment caller, ArrayList<Long> swimtimeList) {
        OpenWorkoutListFragment fragment = new OpenWorkoutListFragment();
        fragment.callerMapsFragment = caller;
        if(swimtimeList != null)
            fragment.swimTimes = new ArrayList<>(swimtimeList);
        else
            fragment.swimTimes = new ArrayList<>();
        return fragment;
    }

    /**
     * Holds the same list object as openWaterWorkouts (see onCreateView), so rows appended by the
     * load task show up after notifyDataSetChanged without a new adapter; being an inner class, it
     * reads swimTimes, getString and getCourseTitle from the fragment.
     */
    private class OpenWaterWorkoutListAdapter extends BaseAdapter {
        private ArrayList<OpenWaterWorkout> mWorkouts;
        private LayoutInflater mInflator;

        public OpenWaterWorkoutListAdapter(ArrayList<OpenWaterWorkout> o_w, LayoutInflater inflater) {
            mWorkouts = o_w;
            mInflator = inflater;
        }

        public OpenWaterWorkout getRecord(int i) {
            return mWorkouts.get(i);
        }

        /**
         * Empties the shared list, which also empties the fragment's openWaterWorkouts.
         */
        public void clear() {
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
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            ViewHolder viewHolder;
            // Child views are looked up once per inflated row and kept in the tag, so recycled
            // rows skip findViewById.
            if(view == null) {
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
            OpenWaterWorkout openWaterWorkout = mWorkouts.get(i);

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:mm a");
            // real_time is in seconds and Date takes milliseconds, so 90 becomes 90000; the long
            // literal keeps the product in long arithmetic.
            java.util.Date rt_date = new java.util.Date(openWaterWorkout.getReal_time() * 1000L);
            viewHolder.mDate.setText(String.valueOf(sdf.format(rt_date)));
            // Distance is divided by 1000.0 before formatting, so 1530 becomes 1.53.
            viewHolder.mDistance.setText(getString(R.string.distance_2fkm, openWaterWorkout.getDistance() / 1000.0));
            viewHolder.mTime.setText(get_time((int) openWaterWorkout.getTotal_time()));
            // %.0f rounds calories to a whole number in the default locale, so 123.6 shows as
            // "124".
            viewHolder.mCalories.setText(String.format("%.0f", Double.valueOf(openWaterWorkout.getCalories())));

            // Rows whose start time is in swimTimes get the selected icon; this is the visible
            // result of the toggles in onItemClick and the context menu.
            if(swimTimes.contains(openWaterWorkout.getReal_time()))
                viewHolder.mIcon.setImageResource(R.drawable.courses_icon_selected);
            else
                viewHolder.mIcon.setImageResource(R.drawable.courses_icon_not_selected);

            // Title priority is the workout's own title, then the linked course name when courseID
            // > 0, then a label for the hour the workout started; getCourseTitle returns null for
            // a missing course and TextUtils.isEmpty treats null as empty, so that case also falls
            // through to the hour label.
            String courseName = "";
            if(openWaterWorkout.getCourseID() > 0)
                courseName = getCourseTitle(openWaterWorkout.getCourseID());
            if(!TextUtils.isEmpty(openWaterWorkout.getTitle()))
                courseName = openWaterWorkout.getTitle();
            else if(TextUtils.isEmpty(courseName)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(openWaterWorkout.getReal_time() * 1000L));
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Hours 0-5 map to midnight, 6-11 morning, 12-17 afternoon, 18-20 evening, and
                // 21-23 night; for example, a 19:30 start gives hour 19 and the evening label.
                if(hour >= 0 && hour < 6)
                    courseName = getString(R.string.workout_title_midnight);
                else if(hour >= 6 && hour < 12)
                    courseName = getString(R.string.workout_title_morning);
                else if(hour >= 12 && hour < 18)
                    courseName = getString(R.string.workout_title_afternoon);
                else if(hour >= 18 && hour < 21)
                    courseName = getString(R.string.workout_title_evening);
                else if(hour >= 21 && hour < 24)
                    courseName = getString(R.string.workout_title_night);
                else
                    courseName = getResources().getString(R.string.course_name_unknown);
            }
            viewHolder.mCourseName.setText(courseName);
            return view;
        }

        private class ViewHolder {
            TextView mDate;
            TextView mDistance;
            TextView mTime;
            TextView mCourseName;
            TextView mCalories;
            ImageView mIcon;
        }
    }

    public OpenWorkoutListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        courseDatabaseHelper = new CourseDatabaseHelper(getContext());
        // Needed so onCreateOptionsMenu is called, where menu.clear() removes the items already
        // added to the options menu while this fragment is showing.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        // Clear default menu
        menu.clear();
        super.onCreateOptionsMenu(menu, inflator);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0 and 1 are the cases switched on in onContextItemSelected.
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, 0, 0, getString(R.string.Select_this_course));
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, 1, 1, getString(R.string.View));
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // info.position is the row that was long-pressed or passed to showContextMenuForChild, and
        // it indexes openWaterWorkouts in both cases.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Log.d("OpenWorkoutList", "context item selected = " + item.getItemId());
        if(item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID) {
            switch (item.getItemId()) {
                case 0:
                    // Select the course in the map
                    showProgress(true);
                    // Only one route is drawn at a time: every route drawn so far is unloaded and
                    // the selection is emptied before the new path is loaded, with the list
                    // disabled behind the progress bar.
                    for(Long time:swimTimes) {
                        if(callerMapsFragment != null)
                            callerMapsFragment.unload_route(time);
                    }
                    swimTimes.clear();
                    // getWorkoutPath is first called on this worker thread, and every UI change is
                    // posted back through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            final long swimtime = openWaterWorkouts.get(info.position).getReal_time();
                            // An empty path shows an error alert and draws nothing, leaving
                            // swimTimes empty; otherwise the path is read again on the UI thread
                            // for load_route.
                            if(openWaterWorkouts.get(info.position).getWorkoutPath(mActivity).isEmpty()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SystemHelper.alert(mActivity, getString(R.string.Error),
                                                null, getString(R.string.OK));
                                    }
                                });
                            }
                            else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(callerMapsFragment != null) {
                                            callerMapsFragment.load_route(openWaterWorkouts.get(info.position).getWorkoutPath(mActivity), swimtime);
                                        }
                                        // Added even when there is no map caller, so the row still
                                        // shows as selected.
                                        swimTimes.add(swimtime);
                                    }
                                });
                            }
                            // runOnUiThread from a worker thread queues runnables in order, so
                            // this refresh runs after the load or alert runnable above and sees
                            // the updated swimTimes.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openWaterWorkoutListAdapter.notifyDataSetChanged();
                                    showProgress(false);
                                }
                            });
                        }
                    }).start();
                    break;
                // Adds rather than replaces the map over content_frame and puts it on the back
                // stack as "large map", so Back removes it and shows this list again;
                // executePendingTransactions runs the commit at once.
                case 1:
                    // Open up the view Map Fragment with the
                    // path of the given workout
                    // Get fragment manager and start the transaction
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Create a new map view Fragment instance with the workout path
                    ArrayList<Point> path = openWaterWorkouts.get(info.position).getWorkoutPath(mActivity);
                    // The user setting chooses between the two map fragment variants, and both
                    // receive the same raw path.
                    Fragment openWorkoutMapFragment = new UserSetting(mActivity).isUseAutoNaviMap()
                            ? OpenWorkoutMapFragment_cn.newInstanceWithRawPath(path) : OpenWorkoutMapFragment.newInstanceWithRawPath(path);
                    // Commit the transaction
                    transaction.setCustomAnimations(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right)
                            .add(R.id.content_frame, openWorkoutMapFragment);
                    transaction.addToBackStack("large map");
                    transaction.commit();
                    fragmentManager.executePendingTransactions();
                default:
                    break;
            }
            // Both items of this group are treated as handled, including ids with no case.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_workout_history, container, false);
        listView = (ListView) rootView.findViewById(R.id.history_list);
        textView = (TextView) rootView.findViewById(R.id.text_empty);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        minflater = inflater;
        workoutDB = new WorkoutDatabaseHelper(getContext());
        // The first page is read on the UI thread with arguments 0 and 10, and paging restarts
        // from openLast 0.
        openWaterWorkouts = workoutDB.getOpenWaterWorkoutList(0, 10);
        openLast = 0;
        openWaterWorkoutListAdapter = new OpenWaterWorkoutListAdapter(openWaterWorkouts, inflater);
        fm = getFragmentManager();
        // When the first read is empty, only the empty text shows and no adapter, scroll, click or
        // context menu is attached, so nothing loads later in this view.
        if(openWaterWorkouts.size() > 0){
            listView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            listView.setAdapter(openWaterWorkoutListAdapter);
            // Calling async task to load more workouts when scroll to bottom
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int first_visible_item, int visible_count, int total_count) {
                    // For example, with 10 rows the trigger is 8; when first visible 3 plus 5
                    // visible rows reaches 8 and 8 > openLast 0, a load runs with (10, 20) and
                    // openLast becomes 8. Once a page comes back empty the list stops growing, so
                    // no further loads start.
                    int last_item_position = total_count - 2;
                    if( last_item_position > openLast &&
                            (first_visible_item + visible_count >= last_item_position)) {
                        Log.d("ListView", "open Last");
                        openLast = last_item_position;
                        loadMoreWorkoutTask task = new loadMoreWorkoutTask(OpenWorkoutListFragment.this);
                        task.execute(openWaterWorkouts.size(), openWaterWorkouts.size() + 10);
                    }
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // Tapping toggles: a drawn workout is removed and its route unloaded; an
                    // undrawn one opens the context menu to choose Select or View.
                    long swimtime = openWaterWorkouts.get(i).getReal_time();
                    Log.d("OpenWokroutListFragment", "onItemClick, position=" + String.valueOf(i));
                    if(swimTimes.contains(swimtime)) {
                        // Boxing to Long makes this call ArrayList.remove(Object), which removes
                        // the value instead of removing by index.
                        swimTimes.remove(Long.valueOf(openWaterWorkouts.get(i).getReal_time()));
                        if(callerMapsFragment != null)
                            callerMapsFragment.unload_route(swimtime);
                        openWaterWorkoutListAdapter.notifyDataSetChanged();
                    }
                    else {
                        listView.showContextMenuForChild(view);
                    }
                }
            });
            // Enables the long-press menu and makes showContextMenuForChild work for taps.
            registerForContextMenu(listView);
        } else {
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is cast to Activity and kept for showProgress, the worker thread
        // callbacks, getWorkoutPath and UserSetting.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Static nested task that reaches the fragment through self; it reads the page in
     * doInBackground and appends it in onPostExecute, which AsyncTask runs on the UI thread, so
     * the list and adapter change only there.
     */
    private static class loadMoreWorkoutTask extends AsyncTask<Object, Void, Boolean> {
        OpenWorkoutListFragment self;
        ArrayList<OpenWaterWorkout> page;

        public loadMoreWorkoutTask(OpenWorkoutListFragment fragment) {
            this.self = fragment;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.d("ListView", "Async load workout start");
            // The boxed Integer arguments passed to execute from the scroll listener are cast back
            // here.
            page = self.workoutDB.getOpenWaterWorkoutList((Integer) params[0], (Integer) params[1]);
            return page != null && !page.isEmpty();
        }

        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("ListView", "Async load workout end");
            // result is false when the page was empty, so nothing is redrawn once the data
            // runs out.
            if(result) {
                self.openWaterWorkouts.addAll(page);
                self.openWaterWorkoutListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns null when no course has that id.
     */
    private String getCourseTitle(long course_id) {
        String course_name;
        Course course = courseDatabaseHelper.getCourse(course_id);
        if(course == null)
            return null;
        course_name = course.getCourse_name();
        return course_name;
    }

    /**
     * Formats seconds as H:MM:SS from one hour up, M:SS from one minute, otherwise as bare
     * seconds: 3725 gives "1:02:05", 125 gives "2:05", and 7 gives "7".
     */
    public String get_time(int sec) {
        String time = "";
        int hour, min;
        if(sec >= 3600) {
            hour = (int) (sec / 3600);
            time += String.valueOf(hour) + ":";
        }
        if(sec >= 60) {
            min = (int) ((sec % 3600) / 60);
            // Minutes are zero-padded only after an hour prefix, so 125 shows "2:05" instead of
            // "02:05".
            if(min < 10 && sec >= 3600){
                time += "0" + String.valueOf(min) + ":";
            } else {
                time += String.valueOf(min) + ":";
            }
        }
        int sec_tmp = (int) (sec % 60);
        // Seconds are padded whenever a minutes field precedes them.
        if(sec_tmp < 10 && sec >= 60) {
            time += "0" + String.valueOf(sec_tmp);
        } else {
            time += String.valueOf(sec_tmp);
        }
        return time;
    }

    /**
     * Posts to the UI thread so it can be called from either thread, and disables the list while
     * loading so no second selection starts.
     */
    private void showProgress(final boolean b) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(b?View.VISIBLE:View.GONE);
                listView.setEnabled(!b);
            }
        });
    }
}
