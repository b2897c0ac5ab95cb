/*
 * Shows the user's pool workouts as a list read page by page from the local workout database,
 * asking for another page in the background as the user nears the bottom. onCreateView loads the
 * first page. The scroll listener starts a loadMoreWorkoutTask, whose onPostExecute appends to the
 * same ArrayList that poolWorkouts and the adapter share, so positions from clicks and context
 * menus index that list directly. Tapping a row pushes a TabFragment for that workout onto the
 * back stack. The one context-menu option deletes the workout's data file, its cloud row and its
 * database row, then reloads the list.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PoolWorkoutHistoryFragment extends Fragment {

    private View rootView = null;

    private ListView listView = null;
    private WorkoutDatabaseHelper workoutDB = null;
    private LayoutInflater minflater = null;
    private Context context;

    private OnSubFragmentListener subFragmentListener;

    /**
     * This is the same list object the adapter holds, so rows appended by loadMoreWorkoutTask
     * appear here too and list positions match its indexes.
     */
    private ArrayList<PoolWorkout> poolWorkouts;

    /**
     * This is the threshold (total item count minus four) at which the last page load started. A
     * new load starts only after the threshold grows past this value, and setting it to
     * Integer.MAX_VALUE stops further loads.
     */
    private int preLast;
    /**
     * Holds the upper value last passed to getPoolWorkoutList. It starts at 10 and moves past each
     * page requested.
     */
    private int currentTail;

    public static PoolWorkoutHistoryFragment newInstance() {
        PoolWorkoutHistoryFragment fragment = new PoolWorkoutHistoryFragment();
        return fragment;
    }

    public PoolWorkoutHistoryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_workout_history, container, false);

        listView = (ListView) rootView.findViewById(R.id.history_list);

        minflater = inflater;

        workoutDB = new WorkoutDatabaseHelper(getContext());
        currentTail = 10;
        // The first page passes 0 and 10 to the database helper.
        poolWorkouts = workoutDB.getPoolWorkoutList(0,currentTail);

        preLast = 0;

        final PoolWorkoutListAdapter poolWorkoutListAdapter = new PoolWorkoutListAdapter(poolWorkouts, inflater);
        listView.setAdapter(poolWorkoutListAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView lw, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView lw, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {

                // Example: with 10 rows loaded the threshold is 6, so a load starts once first
                // visible plus visible count reaches 6 (say 0 + 7). preLast then becomes 6, and no
                // second load starts until appended rows raise the threshold, for example to 16
                // with 20 rows. An empty page leaves the count unchanged, so loading stops by
                // itself.
                int itemsLeftToBottom = totalItemCount-4;
                if(itemsLeftToBottom > preLast)
                {
                    if( (firstVisibleItem + visibleItemCount) >= itemsLeftToBottom){

                        Log.d("ListView", "Last");
                        preLast = itemsLeftToBottom;
                        // Near the end of the list: load the next page from the local database
                        loadMoreWorkoutTask loader = new loadMoreWorkoutTask();
                        // Arguments are evaluated left to right. With currentTail at 10 this
                        // passes 11 and 21 and leaves currentTail at 21, so the next request
                        // passes 22 and 32. The adapter is read from the list view, so the task
                        // appends to whichever adapter is current.
                        loader.execute((PoolWorkoutListAdapter) listView.getAdapter(), ++currentTail,
                                currentTail+=10);
                    }
                }
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes poolWorkouts directly, which works because poolWorkouts is
                // the adapter's own list.
                TabFragment tabFragment = TabFragment.newInstance(poolWorkouts.get(i));
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                // Using add rather than replace keeps this list under the new fragment.
                // addToBackStack lets Back pop the TabFragment and show the list again, and
                // executePendingTransactions runs the commit at once instead of later.
                ft.add(R.id.workout_content_frame, tabFragment);
                ft.addToBackStack(null);
                ft.commit();
                getFragmentManager().executePendingTransactions();

            }

        });

        // A long press on a row then calls onCreateContextMenu with an AdapterContextMenuInfo,
        // which onContextItemSelected casts to read the row position.
        registerForContextMenu(listView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so getDatFile has a context when a workout is deleted.
        this.context = context;
    }

    private static final int MENU_OPTION_1 = 0;
    /**
     * The ordinal of this fragment's enum entry gives a group ID distinct from other fragments'
     * menus, since a context item selection is offered to each fragment until one returns true.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_ID = UniqueFragmentGroupID.PoolWorkoutHistoryFragment.ordinal();
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(UNIQUE_FRAGMENT_GROUP_ID, MENU_OPTION_1, 0, R.string.src1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Items from other groups return false, so the fragment that created them can handle them.
        if (item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID){
            switch(item.getItemId()){
                case MENU_OPTION_1:
                    PoolWorkout workout = poolWorkouts.get((info.position));
                    // The local data file is removed only if it exists; a missing file is skipped.
                    File file = workout.getDatFile(this.context);
                    if(file.exists()) {
                        file.delete();
                    }
                    // The cloud row to delete is addressed by the cached user email plus the
                    // workout's real_time written as a decimal string.
                    MarlinPoolSwimTable swim = new MarlinPoolSwimTable();
                    swim.setUserID(new UserSetting(getContext()).getCacheUserEmail());
                    swim.setSwimTime(String.valueOf(workout.getReal_time()));
                    new UserSetting(getContext());
                    AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(getContext());
                    awsDynamoDBOperation.delete(swim);
                    workoutDB.deletePoolWorkout(workout);
                    // The list is reloaded rather than one row removed, so positions stay aligned
                    // with the database.
                    refreshPoolWorkoutList();
                    break;
            }
            return true;
        }
        return false;
    }

    private void refreshPoolWorkoutList(){
        poolWorkouts = workoutDB.getPoolWorkoutList();
        // Every workout is loaded now, so no further page loads are started.
        preLast = Integer.MAX_VALUE;
        // A new adapter is built on the new list, so poolWorkouts and the adapter again share one
        // list.
        PoolWorkoutListAdapter poolWorkoutListAdapter = new PoolWorkoutListAdapter(poolWorkouts, minflater);
        listView.setAdapter(poolWorkoutListAdapter);
    }

    /**
     * Backs the list view with the ArrayList it is given, held by reference; loadMoreWorkoutTask
     * appends to mWorkouts directly.
     */
    private class PoolWorkoutListAdapter extends BaseAdapter {

        private ArrayList<PoolWorkout> mWorkouts;
        private LayoutInflater mInflator;

        public PoolWorkoutListAdapter(ArrayList<PoolWorkout> p_w, final LayoutInflater inflater) {
            super();
            mWorkouts = p_w;
            mInflator = inflater;
        }

        public PoolWorkout getRecord(int position) {
            return mWorkouts.get(position);
        }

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
            // Row IDs are positions, so they shift when rows are inserted or removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // A row is inflated only when the ListView passes no recycled view. The ViewHolder
                // tag saves the findViewById calls when a view is reused.
                view = mInflator.inflate(R.layout.pool_workout_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mDate = (TextView) view.findViewById(R.id.workout_real_time);
                viewHolder.mLap = (TextView) view.findViewById(R.id.workout_total_laps);
                viewHolder.mTime = (TextView) view.findViewById(R.id.avg_lap_time);
                viewHolder.mStroke = (TextView) view.findViewById(R.id.avg_lap_stroke);
                viewHolder.mStyle = (TextView) view.findViewById(R.id.workout_style);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            PoolWorkout poolWorkout = mWorkouts.get(i);

            // The date is formatted in the default locale and time zone as day/month/year with a
            // 12-hour clock.
            SimpleDateFormat date_f = new SimpleDateFormat("dd/MM/yyyy h:mm a");

            // real_time is treated as seconds. The L suffix keeps the multiplication in long
            // arithmetic, so 3,000,000 seconds become 3,000,000,000 ms without passing the int
            // maximum of 2,147,483,647.
            Date date = new Date(poolWorkout.getReal_time() * 1000L);

            viewHolder.mDate.setText(String.valueOf(date_f.format(date)));

            viewHolder.mLap.setText(String.valueOf(poolWorkout.getTotal_lap()));


            // The outer fragment's getString fills the format string with the average lap time.
            viewHolder.mTime.setText(getString(R.string.avg_lap_time_2fs_per_lap, poolWorkout.getAvgLapTime()));

            viewHolder.mStroke.setText(getString(R.string.stroke_d_per_lap, poolWorkout.getAvgLapStrokeCount()));

            viewHolder.mStyle.setText(poolWorkout.getStyleString());

            return view;
        }


        private class ViewHolder {
            TextView mDate;
            TextView mLap;

            TextView mTime;
            TextView mStroke;

            TextView mStyle;
        }

        private class ViewHolder2 {


            TextView mLap;

            TextView mTime;

            TextView mStroke;

            TextView mStyle;

            TextView mDate;
        }
    }

    /**
     * The parameters are the adapter and two boxed ints. The database read runs off the UI thread,
     * and the append runs back on it.
     */
    private class loadMoreWorkoutTask extends AsyncTask<Object, Void, Boolean> {
        PoolWorkoutListAdapter pwa;
        ArrayList<PoolWorkout> loaded;
        @Override
        protected Boolean doInBackground(final Object... strings) {

            Log.d("ListView", "Async load workout start");

            // Index 0 is the adapter; indexes 1 and 2 are the Integers passed to execute, which
            // the int casts unbox.
            pwa = (PoolWorkoutListAdapter) strings[0];
            // Returns false when the page is empty, which is when the list will not change.
            loaded = workoutDB.getPoolWorkoutList((int)strings[1],(int)strings[2]);
            return !loaded.isEmpty();

        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("ListView", "Async load workout end");
            if(result) {
                // This runs on the UI thread, so changing the adapter's list and notifying it here
                // is allowed.
                pwa.mWorkouts.addAll(loaded);
                pwa.notifyDataSetChanged();
            }
        }

        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Stores the given listener, or null when null is passed.
     */
    public void setOnSubFragmentListener(OnSubFragmentListener onFragmentListener) {
        if (onFragmentListener != null) {
            subFragmentListener = onFragmentListener;
        }
        else {
            subFragmentListener = null;
        }
    }


}
