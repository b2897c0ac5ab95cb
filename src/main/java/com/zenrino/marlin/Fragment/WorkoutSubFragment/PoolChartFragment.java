/*
 * Draws four per-lap line charts for a pool swim: pace per 100 units of length, lap time, stroke
 * rate and heart rate. Pool length, unit, coach flag and target stroke rate travel in the fragment
 * arguments read in onCreate, while the lap list is held in a field set by newInstance or
 * updateSwimLapResults. setupUI, reached through updateSwimLapResults, needs the view from
 * onCreateView; it drops Rest and Error laps and hands the remaining laps to one set* method per
 * chart. Each of those builds "Lap n" x labels, the points and an average for LineChartPlotter.
 * updatePoolLength later re-plots only the pace chart, the one chart that depends on length.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.util.ArrayList;

public class PoolChartFragment extends Fragment {

    static String Tag = "PoolChartFragment";
    private View rootView = null;
    private LineChart hr_chart, pace_chart, time_chart, stroke_chart;
    /**
     * mPoolLapResults holds every lap as supplied; valid_Pool_lapResults holds the swimming laps
     * kept by setupUI and is null until setupUI first runs.
     */
    private ArrayList<SwimLapResult> mPoolLapResults, valid_Pool_lapResults;
    private double mPoolLength = 0;
    private int targetStrokeRate = 0;
    private boolean isFromCoach = false;
    private boolean isYard = false;

    private static final String ARG_TARGET_STROKE_RATE = "arg_target_stroke_rate";

    private static final String ARG_LAPS = "arg_laps";
    private static final String ARG_LAP_LEN = "arg_lap_LEN";
    private static final String ARG_IS_FROM_COACH = "arg_is_from_coach";
    private static final String ARG_IS_YARD = "arg_is_yard";

    public static PoolChartFragment newInstance(double pool_length, boolean is_yard, ArrayList<SwimLapResult> laps, boolean is_from_coach, int targetStrokeRate) {
        PoolChartFragment fragment = new PoolChartFragment();
        Bundle args = new Bundle();

        // The laps are set on the instance directly rather than put into the Bundle; only the
        // scalar settings go through the arguments.
        fragment.mPoolLapResults = laps;
        args.putDouble(ARG_LAP_LEN, pool_length);
        args.putBoolean(ARG_IS_FROM_COACH, is_from_coach);
        args.putBoolean(ARG_IS_YARD, is_yard);

        args.putInt(ARG_TARGET_STROKE_RATE, targetStrokeRate);
        fragment.setArguments(args);
        return fragment;
    }

    public PoolChartFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mPoolLength = bundle.getDouble(ARG_LAP_LEN);
            isFromCoach = bundle.getBoolean(ARG_IS_FROM_COACH);
            isYard = bundle.getBoolean(ARG_IS_YARD);

            targetStrokeRate = bundle.getInt(ARG_TARGET_STROKE_RATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept, so later calls return the same view with the charts already
        // set up on it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_workout_chart, container, false);
        }

        return rootView;
    }


    /**
     * Replaces the lap list and rebuilds every chart; call it only after onCreateView, because
     * setupUI reads its views from rootView.
     */
    public void updateSwimLapResults(ArrayList<SwimLapResult> laps) {
        mPoolLapResults = laps;
        setupUI();
    }


    protected boolean firstLook = true;

    protected void setupUI() {

        // For a coach-sourced workout a notice is shown and the scroll view holding the charts is
        // hidden, though the charts are still filled below.
        if (isFromCoach) {
            View fromCoachText = rootView.findViewById(R.id.fromCoachText);
            fromCoachText.setVisibility(View.VISIBLE);
            View scroll = rootView.findViewById(R.id.scrollView);
            scroll.setVisibility(View.GONE);
        }

        pace_chart = (LineChart) rootView.findViewById(R.id.lap_chart1); // pace
        time_chart = (LineChart) rootView.findViewById(R.id.lap_chart2); // time
        stroke_chart = (LineChart) rootView.findViewById(R.id.lap_chart3);
        hr_chart = (LineChart) rootView.findViewById(R.id.lap_chart4);


        TextView paceTitle = (TextView) rootView.findViewById(R.id.lap_chart1_title);
        TextView timeTitle = (TextView) rootView.findViewById(R.id.lap_chart2_title);
        TextView strokeTitle = (TextView) rootView.findViewById(R.id.lap_chart3_title);
        TextView hrTitle = (TextView) rootView.findViewById(R.id.lap_chart4_title);


        paceTitle.setText(getString(isYard ? R.string.Pace_sec_per_100yd : R.string.PACE_sec_per_100m));
        timeTitle.setText(getString(R.string.TIME_sec_));
        strokeTitle.setText(getString(R.string.STROKE_stroke_min_));
        hrTitle.setText(R.string.HEART_RATE_BPM);


        LineChartPlotter.lineChartInit(pace_chart);
        LineChartPlotter.lineChartInit(time_chart);
        LineChartPlotter.lineChartInit(stroke_chart);
        LineChartPlotter.lineChartInit(hr_chart);

        valid_Pool_lapResults = new ArrayList<>();

        // The heart rate chart and its title are shown only when at least one kept lap reports a
        // positive average heart rate; rest and error laps are excluded from every chart.
        boolean has_valid_hr = false;
        for (SwimLapResult r : mPoolLapResults) {
            if (!(r.getSwimStyle().equals("Rest") || r.getSwimStyle().equals("Error"))) {
                if (r.getAvgHeartRate() > 0) {
                    has_valid_hr = true;
                }
                valid_Pool_lapResults.add(r);
            }
        }

        setPaceData(pace_chart, valid_Pool_lapResults, mPoolLength);
        setTimeData(time_chart, valid_Pool_lapResults);
        setStrokeData(stroke_chart, valid_Pool_lapResults);

        if (has_valid_hr) {
            setHeartRateData(hr_chart, valid_Pool_lapResults);
            hrTitle.setVisibility(View.VISIBLE);
            hr_chart.setVisibility(View.VISIBLE);
        } else {
            hrTitle.setVisibility(View.GONE);
            hr_chart.setVisibility(View.GONE);
        }

        pace_chart.animateXY(1200, 1200);
        time_chart.animateXY(1200, 1200);
        stroke_chart.animateXY(1200, 1200);
        hr_chart.animateXY(1200, 1200);

    }

    /**
     * Updates length and unit, retitles the pace chart, and re-plots pace from the laps kept by
     * the last setupUI; before setupUI has run there is nothing to plot.
     */
    public void updatePoolLength(int pool_length, boolean isYard) {
        mPoolLength = pool_length;
        this.isYard = isYard;
        TextView paceTitle = (TextView) rootView.findViewById(R.id.lap_chart1_title);
        paceTitle.setText(getString(isYard ? R.string.Pace_sec_per_100yd : R.string.PACE_sec_per_100m));
        if (valid_Pool_lapResults != null) {
            setPaceData(pace_chart, valid_Pool_lapResults, mPoolLength);
        }

    }


    /**
     * The average is weighted by lap time and covers only laps with a positive reading: the sum of
     * time times rate over 60 is multiplied back by 60 and divided by total time. For laps of 30 s
     * at 120 bpm and 60 s at 150 bpm, that is (3600 + 9000) / 90 = 140.
     */
    private void  setHeartRateData(LineChart chart, ArrayList<SwimLapResult> mPoolValidLapResult) {

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < mPoolValidLapResult.size(); i++) {
            xVals.add(getString(R.string.Lap_d, i + 1));
        }

        ArrayList<Entry> entries = new ArrayList<>();
        double average_hr = 0;
        double total_lap_time = 0;

        for (int i = 0; i < mPoolValidLapResult.size(); i++) {

            SwimLapResult r = mPoolValidLapResult.get(i);
            // Only the low eight bits of the reading are kept, giving a value from 0 to 255.
            short hr_raw = (short) (r.getAvgHeartRate() & 0xFF);
            float hr = (float) hr_raw;
            if (hr > 0) {

                average_hr += r.getLap_time() * hr / 60.0;
                total_lap_time += r.getLap_time();
                // Laps without a reading add no point, but each point keeps its lap index, so its
                // x position still matches its "Lap n" label.
                entries.add(new Entry(hr, i));

            }
        }

        Float avg_hr_f = null;
        if (total_lap_time > 0) {

            // Rounded to whole bpm; the average stays null when no lap had a reading.
            avg_hr_f = (float) Math.round(average_hr * 60 / total_lap_time);

        }

        Context context = getContext();
        // Without a context, for instance once detached, the chart is left unfilled rather than
        // resolving strings and colours.
        if (context != null) {
            LineChartPlotter.setLineChartDataSet(context, chart, entries, xVals, getString(R.string.HEART_RATE_BPM), getResources().getColor(R.color.hr_chart), avg_hr_f, null);
        }

    }

    /**
     * Each point is the lap time scaled to 100 units of pool length, so a 30 s lap in a 25 pool
     * gives 30 * 4 = 120. The average is total time over total distance, so laps of 30 s and 35 s
     * give 65 * 100 / 50 = 130.
     */
    private void setPaceData(LineChart chart, ArrayList<SwimLapResult> mPoolValidLapResult, double pool_length) {

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < mPoolValidLapResult.size(); i++) {
            xVals.add(getString(R.string.Lap_d, i + 1));
        }

        ArrayList<Entry> entries = new ArrayList<>();
        double avg_pace = 0;
        double total_dist = 0;

        for (int i = 0; i < mPoolValidLapResult.size(); i++) {
            total_dist += pool_length;
            avg_pace += (double) mPoolValidLapResult.get(i).getLap_time();
            entries.add(new Entry((float) ((double) mPoolValidLapResult.get(i).getLap_time() * (100.0 / pool_length)), i));
        }

        Float avg_pace_f = null;
        // No laps, or a zero pool length, leave total distance at 0 and the average null.
        if (total_dist > 0) {

            avg_pace_f = (float) ((avg_pace * 100.0) / total_dist);

        }
        Context context = getContext();
        if (context != null) {
            LineChartPlotter.setLineChartDataSet(context, chart, entries, xVals, getString(isYard ? R.string.Pace_sec_per_100yd : R.string.Pace_sec_per_100m), getResources().getColor(R.color.pace_chart), avg_pace_f, null);
        }
    }

    /**
     * Plots raw lap times and their plain mean, which is null when there are no laps.
     */
    private void setTimeData(LineChart chart, ArrayList<SwimLapResult> mPoolValidLapResult) {

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < mPoolValidLapResult.size(); i++) {
            xVals.add(getString(R.string.Lap_d, i + 1));
        }

        ArrayList<Entry> entries = new ArrayList<>();
        float avg_time = 0;

        for (int i = 0; i < mPoolValidLapResult.size(); i++) {
            avg_time += mPoolValidLapResult.get(i).getLap_time();

            entries.add(new Entry(mPoolValidLapResult.get(i).getLap_time(), i));
        }

        Float avg_time_f = null;
        if (mPoolValidLapResult.size() > 0) {
            avg_time_f = avg_time / mPoolValidLapResult.size();
        }

        Context context = getContext();
        if (context != null) {
            LineChartPlotter.setLineChartDataSet(context, chart, entries, xVals, getString(R.string.TIME_sec_), getResources().getColor(R.color.time_chart), avg_time_f, null);
        }

    }

    /**
     * The per-lap rate is strokes times 60 over lap time, so 20 strokes in 30 s plot at 40
     * strokes/min. The average divides total strokes by total time instead of averaging the rates:
     * 20 strokes in 30 s plus 30 strokes in 60 s gives 50 * 60 / 90 ≈ 33.3, not 35.
     */
    private void setStrokeData(LineChart chart, ArrayList<SwimLapResult> mPoolValidLapResult) {

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < mPoolValidLapResult.size(); i++) {
            xVals.add(getString(R.string.Lap_d, i + 1));
        }

        ArrayList<Entry> entries = new ArrayList<>();
        double total_stroke = 0;
        double total_lap_time = 0;

        for (int i = 0; i < mPoolValidLapResult.size(); i++) {

            SwimLapResult lap = mPoolValidLapResult.get(i);

            total_stroke += (double) lap.getStrokeCount();
            total_lap_time += lap.getLap_time();

            entries.add(new Entry((float) lap.getStrokeCount() * (60.0f / (float) lap.getLap_time()), i));
        }

        Float avg_stroke_f = null;
        if (total_lap_time > 0) {
            avg_stroke_f = (float) (total_stroke * 60 / total_lap_time);
        }
        Context context = getContext();
        if (context != null) {
            // A target stroke rate is passed to the plotter only when positive; otherwise null is
            // passed.
            LineChartPlotter.setLineChartDataSet(context, chart, entries, xVals, getString(R.string.STROKE_stroke_min_), getResources().getColor(R.color.stroke_chart), avg_stroke_f, targetStrokeRate > 0 ? Float.valueOf(targetStrokeRate) : null);
        }

    }

}
