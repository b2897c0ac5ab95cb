/*
 * Lists an open-water workout's laps, one row each with lap number, time, distance and, when
 * present, average heart rate. The GpsResult list arrives through the arguments. onCreateView
 * converts it once with OpenWaterWorkout.gpsResults2LapArray into rows and hands them to an inner
 * BaseAdapter. The first result's report type decides how every distance is formatted, and the
 * cached root view means the list is built only on the first onCreateView.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.OpCodeItems.GpsResult;

import java.util.ArrayList;

public class OpenLapsFragment extends Fragment {
    private static final String TAG = "OpenLapsFragment";
    private static final String ARG_WORKOUT = "arg_workout";

    static String Tag = "OpenLapsFragment";
    /**
     * The adapter reads each row as {distance, time, heart rate}; a heart rate of 0 or below hides
     * that row's heart-rate text.
     */
    private int[][] laplist;
    private Context mContext;
    /**
     * Overwritten in onCreateView from the first result before the adapter is set, then passed to
     * GpsResult.distance_str for every row.
     */
    private String reportType = "report_distance";

    private ArrayList<GpsResult> mOpenWaterResult;
    private String mParam1;
    private String mParam2;
    private View rootView = null;

    public OpenLapsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param workout Parameter 1.
     * @return A new instance of fragment OpenLapsFragment.
     */
    public static OpenLapsFragment newInstance(ArrayList<GpsResult> workout) {
        OpenLapsFragment fragment = new OpenLapsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_WORKOUT, workout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mOpenWaterResult = getArguments().getParcelableArrayList(ARG_WORKOUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
       if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_workout_laps, container, false);
            ListView listView = rootView.findViewById(R.id.laps_list);
            laplist = OpenWaterWorkout.gpsResults2LapArray(mOpenWaterResult);
            // The list must hold at least one result, since index 0 is read; an empty list throws
            // IndexOutOfBoundsException here.
            reportType = mOpenWaterResult.get(0).getReportType();
            OpenWaterLapListAdapter arrayAdapter = new OpenWaterLapListAdapter(laplist, inflater);
            listView.setAdapter(arrayAdapter);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Built from either a lap array or a result list; getCount and getView use the lap array
     * first, and result rows show only time and distance.
     */
    private class OpenWaterLapListAdapter extends BaseAdapter {
        private ArrayList<GpsResult> results = null;
        private int[][] laps = null;
        private LayoutInflater mInflator;

        public OpenWaterLapListAdapter(ArrayList<GpsResult> result, final LayoutInflater mInflator) {
            this.results = result;
            this.mInflator = mInflator;
        }

        public OpenWaterLapListAdapter(int[][] laplist, final LayoutInflater mInflator) {
            laps = laplist;
            this.mInflator = mInflator;
        }

        public GpsResult getRecord(int i) {
            return this.results.get(i);
        }

        public void clear() {
            this.results.clear();
        }

        @Override
        public int getCount() {
            // The count follows whichever source was given and is 0 when neither was.
            return (laps != null) ? laps.length : (results != null) ? results.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return results.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View currentView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: one is inflated only when none is offered for reuse, and its
            // views sit in a ViewHolder tag so findViewById runs once per row view.
            if (currentView == null) {
                currentView = mInflator.inflate(R.layout.open_lap_item, null);
                holder = new ViewHolder();
                holder.mLapIndex = (TextView) currentView.findViewById(R.id.lap_idx);
                holder.mTime = (TextView) currentView.findViewById(R.id.ow_lap_time);
                holder.mDistance = (TextView) currentView.findViewById(R.id.ow_lap_distance);
                holder.mHeartRate = (TextView) currentView.findViewById(R.id.ow_lap_avg_hr);
                currentView.setTag(holder);
            } else {
                holder = (ViewHolder) currentView.getTag();
            }

            holder.mLapIndex.setText(getString(R.string.Lap_d, i + 1));
            if (laps != null) {
                // Set on every bind because a recycled row may still carry the previous lap's
                // heart-rate visibility.
                holder.mHeartRate.setVisibility((laps[i][2] > 0) ? View.VISIBLE : View.GONE);
                String hr = getString(R.string.item_hr) + " " + getString(R.string.d_BPM, laps[i][2]);
                holder.mHeartRate.setText(hr);

                // Time comes from the row's second column and distance from its first, formatted
                // with the workout's report type.
                holder.mTime.setText(SystemHelper.short_time_str(mContext, laps[i][1]));
                holder.mDistance.setText(GpsResult.distance_str(mContext, reportType, laps[i][0]));
            } else if (results != null) {
                final GpsResult result = results.get(i);
                holder.mTime.setText(result.getTimeInString());
                holder.mDistance.setText(result.getDistanceInString(getContext()));
            }
            return currentView;
        }

        private class ViewHolder {
            TextView mLapIndex;
            TextView mTime;
            TextView mDistance;
            TextView mHeartRate;
        }
    }
}
