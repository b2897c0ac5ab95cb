/*
 * Hosts the workout history screen: two header buttons choose pool or open-water workouts, and a
 * content frame shows one WorkoutHistoryFragment. onCreateView colours the header for the current
 * mode and commits a ProgressBarFragment into the frame. setWorkoutList then replaces it with the
 * history fragment and wires the buttons, which recolour the header and call switchToPool or
 * switchToOpen on that same fragment instead of swapping it. A back-stack listener is added in
 * onCreateView and removed in onDestroyView; it enables the navigation drawer again whenever the
 * back stack empties.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.Fragment.ProgressBarFragment;
import com.zenrino.marlin.R;

public class WorkoutMainFragment extends Fragment {
    /*
     * ==========================================================================================
     * Properties
     * ==========================================================================================
     */
    private static final String TAG = "WorkoutMainFragment";

    private static final String ARG_PARAM1 = "param1";

    /**
     * Used to set the support action bar title in onResume.
     */
    private AppCompatActivity activity;

    /**
     * Taken in onCreateView and needed again in onDestroyView to remove the listener.
     */
    private FragmentManager fm;

    private View view;

    private View pool_workouts_view = null;
    private View open_water_workouts_view = null;

    private View line = null;

    private TabFragment tabFragment = null;

    /**
     * Held so onDestroyView can remove this same instance; otherwise each recreated view would
     * leave another listener registered.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = null;

    /**
     * Chooses which mode and colours are shown when the view is built. It starts as true.
     */
    private boolean last_workout_is_pool = true;

    public static final int id = 6;

    /**
     * The string is stored in the arguments bundle under ARG_PARAM1.
     */
    public static WorkoutMainFragment newInstance(String param1) {
        WorkoutMainFragment fragment = new WorkoutMainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public WorkoutMainFragment() {

    }

    /*
     * ==========================================================================================
     * Methods
     * ==========================================================================================
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so only the trend menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.trend, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on every resume reapplies it when the user returns from another
        // screen.
        activity.getSupportActionBar().setTitle(R.string.title_history);
    }

    @Override
    public void onDestroyView() {
        if (backStackListener != null) {
            // This removal pairs with the add in onCreateView, so recreating the view does not
            // stack listeners.
            fm.removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_workout_main, container, false);

        fm = getFragmentManager();

        pool_workouts_view = (View) view.findViewById(R.id.pool_workouts_button_view);
        open_water_workouts_view = (View) view.findViewById(R.id.open_water_workouts_button_view);
        line = (View) view.findViewById(R.id.workout_line);

        // The header, underline and inactive-button colours follow the current mode. The click
        // handlers in setWorkoutList apply the same three colours.
        if(last_workout_is_pool){
            pool_workouts_view.setBackgroundColor(getResources().getColor(R.color.pool));
            line.setBackgroundColor(getResources().getColor(R.color.pool));
            open_water_workouts_view.setBackgroundColor(getResources().getColor(R.color.workouts_list_bg));
        }else {
            open_water_workouts_view.setBackgroundColor(getResources().getColor(R.color.open_water));
            line.setBackgroundColor(getResources().getColor(R.color.open_water));
            pool_workouts_view.setBackgroundColor(getResources().getColor(R.color.workouts_list_bg));
        }



        ProgressBarFragment progressBarFragment = new ProgressBarFragment();
        // The progress bar fills the frame first. setWorkoutList commits a second replace right
        // after, and transactions run in commit order, so the history fragment ends up in the
        // frame.
        fm.beginTransaction().replace(R.id.workout_content_frame, progressBarFragment).commit();

        // The statement after this casts the host activity to DrawerLocker, so the host must
        // implement that interface.
        setWorkoutList();

        ((DrawerLocker)getActivity()).setDrawerEnabled(true);


        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The manager is looked up again and null-checked, because getFragmentManager
                // returns null when this fragment is not attached. A count of zero means every
                // pushed entry has been popped.
                FragmentManager fm =getFragmentManager();
                if ((fm !=null) && (fm.getBackStackEntryCount() == 0))
                    ((DrawerLocker)getActivity()).setDrawerEnabled(true);
            }
        };
        fm.addOnBackStackChangedListener(backStackListener);

        return view;
    }

    private WorkoutHistoryFragment workoutHistoryFragment = null;

    public void setWorkoutList() {
        // Created once and then reused, so tab switches and later onCreateView calls keep the same
        // fragment.
        if (workoutHistoryFragment == null){
            workoutHistoryFragment = new WorkoutHistoryFragment();
        }

        if(last_workout_is_pool)
            workoutHistoryFragment.switchToPool();
        else
            workoutHistoryFragment.switchToOpen();

        // Using replace rather than add removes the progress bar fragment committed earlier.
        fm.beginTransaction().replace(R.id.workout_content_frame, workoutHistoryFragment).commit();

        view.findViewById(R.id.pool_mode_workouts).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pool_workouts_view.setBackgroundColor(getResources().getColor(R.color.pool));
                line.setBackgroundColor(getResources().getColor(R.color.pool));
                open_water_workouts_view.setBackgroundColor(getResources().getColor(R.color.workouts_list_bg));

                if (workoutHistoryFragment == null){
                    workoutHistoryFragment = new WorkoutHistoryFragment();
                }
                // Only the mode of the existing history fragment changes; no transaction is
                // committed.
                workoutHistoryFragment.switchToPool();


            }
        });


        view.findViewById(R.id.open_water_workouts).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                open_water_workouts_view.setBackgroundColor(getResources().getColor(R.color.open_water));
                line.setBackgroundColor(getResources().getColor(R.color.open_water));
                pool_workouts_view.setBackgroundColor(getResources().getColor(R.color.workouts_list_bg));

                if (workoutHistoryFragment == null){
                    workoutHistoryFragment = new WorkoutHistoryFragment();
                }

                workoutHistoryFragment.switchToOpen();

            }
        });


    }


}
