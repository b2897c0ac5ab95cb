/*
 * Lists the open-water workouts stored in the local workout database and lets the user open or
 * delete them. onCreateView loads the list from WorkoutDatabaseHelper, binds it through the inner
 * adapter, and wires up two gestures: a tap pushes a TabFragment for that workout, and a
 * long-press opens a context menu for deletion. The fragment and its adapter share the
 * openWaterWorkouts list, and list positions index straight into it. So the list must be reloaded
 * and the adapter replaced together, as refreshOpenWaterWorkoutList does. The context field is
 * filled only once onAttach has run, and the delete path relies on it.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Fragment.UniqueFragmentGroupID;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OpenWorkoutHistoryFragment extends Fragment {
    private Context context;
    private LayoutInflater minflater = null;
    private WorkoutDatabaseHelper workoutDB = null;
    private ListView listView;
    private View rootView;
    private ArrayList<OpenWaterWorkout> openWaterWorkouts;
    /**
     * Group id stamped on this fragment's context-menu items, so onContextItemSelected can tell
     * them apart from items added by other fragments; Android offers a selected context item to
     * each fragment in turn.
     */
    private static final int UNIQUE_FRAGMENT_GROUP_ID = UniqueFragmentGroupID.OpenWorkoutHistoryFragment.ordinal();
    private static final int MENU_OPTION_1 = 0;

    public static OpenWorkoutHistoryFragment newInstance() {
        OpenWorkoutHistoryFragment fragment = new OpenWorkoutHistoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_workout_history, container, false);
        listView = (ListView) (rootView.findViewById(R.id.history_list));

        // Kept so that refreshOpenWaterWorkoutList can build a fresh adapter later without being
        // passed an inflater.
        minflater = inflater;
        workoutDB = new WorkoutDatabaseHelper(getContext());
        openWaterWorkouts = workoutDB.getOpenWaterWorkoutList();
        OpenWaterWorkoutListAdapter adapter = new OpenWaterWorkoutListAdapter(openWaterWorkouts, inflater);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The position i indexes the same list the adapter shows, so the tapped row and
                // the opened workout match.
                TabFragment workoutRecordFragment = TabFragment.newInstance(openWaterWorkouts.get(i));
                // The detail fragment is added over this one rather than replacing it, and the
                // back stack entry lets Back pop it and reveal the list again.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // animation
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.workout_content_frame, workoutRecordFragment);
                transaction.addToBackStack(null);// fragment back stack
                transaction.commit();
                getFragmentManager().executePendingTransactions();// finish transition right away
            }
        });

        // A long-press on a row then raises onCreateContextMenu below, and the menu info it
        // carries holds the row position.
        registerForContextMenu(listView);

        return rootView;
    }

    /**
     * Formats a second count as H:MM:SS, MM:SS or plain seconds. The hour field appears only from
     * 3600 up and the minute field only from 60 up, and the minute and second fields are
     * zero-padded. For example, 3725 gives "1:02:05", 65 gives "01:05" and 45 gives "45".
     */
    public String get_time( int sec) {
        String result_string = "";

        if (sec >= 3600) {
            result_string += String.valueOf((int)(sec/3600.0)) + ":";
        }

        if (sec >= 60) {
            int result_temp = (int) (sec % 3600.0 / 60.0);
            if (result_temp < 10) {
                result_string += "0" + String.valueOf(result_temp) + ":";
            }
            else
                result_string += String.valueOf(result_temp) +":";
        }

        int result_temp = sec % 60;
        if (result_temp < 10) {
            result_string += "0" + String.valueOf(result_temp);
        } else {
            result_string += String.valueOf(result_temp);
        }

        return result_string;
    }


    /**
     * Adapter that holds the very list it is given, so clear() empties the fragment's own list
     * too; rows are recycled through a ViewHolder kept in each view's tag.
     */
    private class OpenWaterWorkoutListAdapter extends BaseAdapter {
        private ArrayList<OpenWaterWorkout> mWorkouts;
        private LayoutInflater mInflator;

        public OpenWaterWorkoutListAdapter(ArrayList<OpenWaterWorkout> o_w, LayoutInflater inflator) {
            mWorkouts = o_w;
            mInflator = inflator;
        }

        public OpenWaterWorkout getRecord(int position) {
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A fresh row is inflated and its four text views are looked up once; recycled rows
            // reuse them from the tag.
            if (view == null) {
                view = mInflator.inflate(R.layout.openwater_workout_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mDate = (TextView) view.findViewById(R.id.workout_real_time);
                viewHolder.mDistance = (TextView)view.findViewById(R.id.distance);
                viewHolder.mTime = (TextView)view.findViewById(R.id.total_time);
                viewHolder.mCourseName = (TextView)view.findViewById(R.id.course_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            OpenWaterWorkout workout = mWorkouts.get(i);
            SimpleDateFormat curDateFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a");
            // The stored real time is treated as seconds since the epoch, so it is scaled to
            // milliseconds for Date.
            Date realTime_date = new Date(workout.getReal_time() * 1000L);
            viewHolder.mDate.setText(String.valueOf(curDateFormat.format(realTime_date)));

            Context context = getContext();
            viewHolder.mDistance.setText(workout.getDistanceInString(context));
            // Total time is truncated to whole seconds before formatting.
            viewHolder.mTime.setText(get_time((int)(workout.getTotal_time())));
            if(workout.getCourse_name()==null)
                viewHolder.mCourseName.setText(getResources().getString(R.string.course_name_unknown));
            else
                viewHolder.mCourseName.setText(workout.getCourse_name()   );
            return view;
        }

        private class ViewHolder {
            TextView mDate;
            TextView mDistance;
            TextView mTime;
            TextView mCourseName;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(UNIQUE_FRAGMENT_GROUP_ID, MENU_OPTION_1, Menu.NONE, R.string.src1);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Items from other groups are left for other fragments by returning false; any item in
        // this group is reported as handled.
        if (item.getGroupId() == UNIQUE_FRAGMENT_GROUP_ID) {
            switch (item.getItemId()) {
                case MENU_OPTION_1: {
                    // Deletion runs in order: the workout's data file, then the local database
                    // row, then the remote record keyed by the cached user email and the workout's
                    // real time as a string, then a reload of the list from the database.
                    OpenWaterWorkout item_to_delete = openWaterWorkouts.get(info.position);

                    File file = item_to_delete.getDatFile(context);

                    if (file.exists()) {
                        file.delete();
                    }
                    // delete from local SQLite database
                    workoutDB.deleteOpenWaterWorkout(item_to_delete);

                    // Delete from server
                    MarlinOpenSwimTable aws_delete_worksout = new MarlinOpenSwimTable();
                    aws_delete_worksout.setUserID(new UserSetting(getContext()).getCacheUserEmail());
                    aws_delete_worksout.setSwimTime(String.valueOf(item_to_delete.getReal_time()));
                    new UserSetting(getContext());
                    AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(getContext());
                    awsDynamoDBOperation.delete(aws_delete_worksout);

                    // Reloading from the database and replacing the adapter keeps list positions
                    // aligned with the rows for the next tap or long-press.
                    refreshOpenWaterWorkoutList();

                    break;
                }
            }
            return true;
        }
        return false;
    }

    private void refreshOpenWaterWorkoutList() {

        openWaterWorkouts = workoutDB.getOpenWaterWorkoutList();
        OpenWaterWorkoutListAdapter adapter = new OpenWaterWorkoutListAdapter(openWaterWorkouts, minflater);
        listView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Needed by getDatFile in the delete path, which runs after attachment.
        this.context = context;
    }
}
