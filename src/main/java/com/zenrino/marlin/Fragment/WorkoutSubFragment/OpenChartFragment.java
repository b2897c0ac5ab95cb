/*
 * Draws per-lap line charts of pace, stroke rate and heart rate for an open-water workout passed
 * in as a parcelable argument. onCreate reads the workout, and onCreateView inflates and caches
 * the root view. setupUI then finds the charts, labels every lap, and hands entries plus average
 * or target lines to LineChartPlotter. setupUI needs both the attached context and the inflated
 * root view, so it can run only after onAttach and onCreateView. gps2m and the path helpers turn
 * GPS points into metres and paces.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.R;
import com.zenrino.platysensmarlin.OpCodeItems.GpsResult;
import com.zenrino.platysensmarlin.OpCodeItems.LatLong;
import com.zenrino.platysensmarlin.OpCodeItems.Point;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public class OpenChartFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";

    /**
     * WGS84 equatorial radius in metres; gps2m multiplies a central angle by it to get a distance.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    static String Tag = "OpenChartFragment";
    private LineChart pace_chart, stroke_chart, time_chart, hr_chart;
    protected boolean firstLook = true;
    private Context context;

    OpenWaterWorkout mOpenWaterWorkout;
    private View rootView = null;

    public OpenChartFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param p1 Parameter 1.
     * @return A new instance of fragment OpenChartFragment.
     */
    public static OpenChartFragment newInstance(OpenWaterWorkout p1) {
        OpenChartFragment fragment = new OpenChartFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM1, p1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mOpenWaterWorkout = getArguments().getParcelable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Inflated once and reused, so a later onCreateView returns the same view with its
            // charts already filled.
            rootView = inflater.inflate(R.layout.fragment_workout_chart, container, false);
        }
        return rootView;
    }

    protected void setupUI() {
        pace_chart = rootView.findViewById(R.id.lap_chart1);
        hr_chart = rootView.findViewById(R.id.lap_chart3);
        stroke_chart = rootView.findViewById(R.id.lap_chart2);
        TextView pace_title = rootView.findViewById(R.id.lap_chart1_title);
        TextView hr_title = rootView.findViewById(R.id.lap_chart3_title);
        TextView stroke_title = rootView.findViewById(R.id.lap_chart2_title);

        String pace = getString(mOpenWaterWorkout.isYard() ? R.string.Pace_sec_per_100yd : R.string.Pace_sec_per_100m);
        pace_title.setText(pace);
        hr_title.setText(getString(R.string.HEART_RATE_BPM));
        stroke_title.setText(getString(R.string.STROKE_stroke_min_));

        LineChartPlotter.lineChartInit(pace_chart);
        LineChartPlotter.lineChartInit(stroke_chart);
        LineChartPlotter.lineChartInit(hr_chart);

        ArrayList<GpsResult> gpsResults = mOpenWaterWorkout.getReportGpsResult(this.context);
        // With no lap results the charts stay empty and the heart-rate chart keeps its layout
        // visibility, though all three are still animated below.
        if (gpsResults.size() > 0) {
            setStrokeData(stroke_chart, gpsResults);
            setPaceData(pace_chart, gpsResults);

            // A lap has heart rate when its average is above zero, so the -1 marker does not
            // count.
            if (CollectionsKt.any(gpsResults, r -> r.getAvgHeartRate() > 0)) {
                setHeartRateData(hr_chart, gpsResults);
                hr_title.setVisibility(View.VISIBLE);
                hr_chart.setVisibility(View.VISIBLE);
            } else {
                hr_title.setVisibility(View.GONE);
                hr_chart.setVisibility(View.GONE);
            }
        }

        pace_chart.animateXY(1200,1200);
        stroke_chart.animateXY(1200,1200);
        hr_chart.animateXY(1200,1200);
    }

    private void setHeartRateData(LineChart hr_chart, ArrayList<GpsResult> data) {
        ArrayList<String> xLabel = new  ArrayList<>();
        for (int i = 0; i < data.size(); i++)
            xLabel.add(getString(R.string.Lap_d, i + 1));

        ArrayList<Entry> chartData = new ArrayList<>();

        double hrTotal = 0.0;
        double hrTime = 0;
        for (int i = 0; i < data.size(); i++) {
            final GpsResult result = data.get(i);
            // -1 marks a missing reading and becomes 0; any other value is masked to its low byte,
            // giving 0 to 255 bpm. Laps without heart rate get no entry.
            float avgHr = (result.getAvgHeartRate() == -1) ? 0.0F : (result.getAvgHeartRate() & 0xFF);
            if (avgHr > 0) {
                // The average is weighted by time: hrTotal sums bpm times minutes and hrTime sums
                // seconds. For 140 bpm over 120 s and 160 bpm over 60 s, hrTotal is 440, and
                // 440*60/180 rounds to 147.
                hrTotal += avgHr * result.getTime() / 60.0;
                hrTime += result.getTime();
                chartData.add(new Entry(avgHr, i));
            }
        }

        // Null means no average line is drawn, which happens when no lap had heart rate.
        Float avgHr = (hrTime > 0) ? Float.valueOf(Math.round((hrTotal * 60 / hrTime))) : null;
        LineChartPlotter.setLineChartDataSet(
                context,  hr_chart, chartData, xLabel,
                getString(R.string.HEART_RATE_BPM), getResources().getColor(R.color.hr_chart), avgHr, null);
    }

    private ArrayList<Double> getPaceList2(ArrayList<Point> path) {
        // Above 130 points each pace spans 30 points, otherwise neighbouring points; a path of p
        // points or fewer gives an empty list.
        int p = path.size() > 130 ? 30 : 1;

        ArrayList<Double> paces = new ArrayList<>();
        for (int i = 0; i < path.size() - p; i++) {
            Point point1 = path.get(i);
            Point point2 = path.get(i + p);

            // device time wraps around at 16 bits
            double t = point2.getTime() < point1.getTime() ? (point2.getTime() + 0xFFFF - point1.getTime()) : (point2.getTime() - point1.getTime());
            // With the wrap above, times 65530 then 4 give 4 + 65535 - 65530 = 9 seconds; d is the
            // great-circle distance in metres.
            double d = gps2m(point1.getLatLng(), point2.getLatLng());
            // Both fixes need valid HDOP and a nonzero time and distance, which also keeps the
            // division finite.
            if (point1.isHdopValid() && point2.isHdopValid() && d != 0 && t != 0) {
                double pace = t / d * 100.0; // sec/100m
                // Only paces strictly between 59 and 241 s/100m are kept: 30 s over 25 m gives 120
                // and stays, while 30 s over 60 m gives 50 and is dropped.
                if (pace <= 59) continue;
                if (pace >= 241) continue;
                paces.add(pace);
            }
        }
        return paces;
    }
    private void setStrokeData(LineChart chart, ArrayList<GpsResult> gpsResults) {
        ArrayList<String> xLabel = new  ArrayList<>();
        for (int i = 0; i < gpsResults.size(); i++)
            xLabel.add(getString(R.string.Lap_d, i + 1));

        ArrayList<Entry> chartData = new ArrayList<>();
        for (int i = 0; i < gpsResults.size(); i++) {
            final GpsResult result = gpsResults.get(i);
            // Every lap but the last is plotted even at zero stroke rate; the last one is plotted
            // only when its rate is positive.
            if (i < gpsResults.size() - 1 || result.getStroke_Rate() > 0) {
                chartData.add(new Entry(result.getStroke_Rate(), i));
            }
        }

        // Zero values give null, so that line is not drawn; the target is also left out when the
        // workout has a positive program ID.
        Float avg = (mOpenWaterWorkout.getStrokeRate() > 0) ? Float.valueOf(mOpenWaterWorkout.getStrokeRate()) : null;
        Float target = (mOpenWaterWorkout.getTargetStrokeRate() > 0 && mOpenWaterWorkout.getProgramID() <= 0) ? Float.valueOf(mOpenWaterWorkout.getTargetStrokeRate()) : null;
        LineChartPlotter.setLineChartDataSet(
                context, chart, chartData, xLabel,
                "", getResources().getColor(R.color.stroke_chart), avg, target);
    }

    private void setPaceData(LineChart chart, ArrayList<GpsResult> gpsResults) {
        ArrayList<String> xLabel = new  ArrayList<>();
        for (int i = 0; i < gpsResults.size(); i++)
            xLabel.add(getString(R.string.Lap_d, i + 1));

        ArrayList<Entry> paceData = new ArrayList<>();

        // Lap time and distance are read as running totals, so each pace uses the difference from
        // the previous lap: 100 s/50 m then 190 s/100 m give 200 and then 90*100/50 = 180.
        int t0 = 0;
        int d0 = 0;
        for (int i = 0; i < gpsResults.size(); i++) {
            final int time = gpsResults.get(i).getTime();
            final int distance = gpsResults.get(i).getDistance();
            final int split = gpsResults.get(i).getSplit();

            if (time > 0 && distance > 0) {
                // A zero distance difference adds no entry, which keeps the division away from
                // zero.
                if (distance - d0 != 0)
                    paceData.add(new Entry((time - t0) * 100.0F / (distance - d0), i));
            } else if (time > 0 && split > 0) {
                // Without distance, split stands in for the lap distance; in the next case,
                // without time, split is taken as the lap time over the distance difference.
                paceData.add(new Entry((time - t0) * 100.0F / split, i));
            } else if (distance > 0 && split > 0) {
                    if (distance - d0 != 0)
                        paceData.add(new Entry(split * 100.0F / (distance - d0), i));
            }

            // The totals move on even for laps that added no entry, so after a zero time the next
            // lap's full total becomes its difference.
            t0 = time;
            d0 = distance;
        }

        double d = mOpenWaterWorkout.getDistance();
        double t = mOpenWaterWorkout.getActualSwimTime();
        // Actual swim time is divided by distance, scaled by 1.0936133 yards per metre for yard
        // workouts: 1500 s over 1000 m gives 150 s/100m, or about 137.2 s/100yd. Zero distance
        // gives 0, still drawn as a line.
        double p = (d == 0) ? 0.0 : (float) (t * 100.0 / (d * ((mOpenWaterWorkout.isYard()) ? 1.0936133 : 1.0)));
        Float avg =  Float.valueOf((float)p);
        LineChartPlotter.setLineChartDataSet(
                context, chart, paceData, xLabel,
                "", getResources().getColor(R.color.pace_chart), avg, null);
    }

    public double[] getDistFull(ArrayList<Point> path) {
        // Holds one distance per consecutive pair of points; an empty path asks for length -1 and
        // throws NegativeArraySizeException.
        double[] dist = new double[path.size() - 1];
        for (int i = 0; i < path.size() - 1; i++) {
            final Point p1 = path.get(i);
            final Point p2 = path.get(i + 1);
            dist[i] = gps2m(p1.getLatLng(), p2.getLatLng());
        }
        return dist;
    }

    /**
     * Calculate Distance by GPS position
     *
     * @param pos0 First GPS Point
     * @param pos1 Second GPS Point
     * @return Distance in meters
     */
    private double gps2m(LatLong pos0, LatLong pos1) {
        double lat_a = pos0.latitude;
        double lng_a = pos0.longitude;
        double lat_b = pos1.latitude;
        double lng_b = pos1.longitude;
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        // Haversine formula: a and b are the latitude and longitude differences in radians, and s
        // becomes the central angle. A latitude difference of 0.001 degrees alone gives about
        // 1.745e-5 rad, or about 111.3 m.
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(
                Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;

        Log.d("meters", String.valueOf(s));
        return s;
    }
}
