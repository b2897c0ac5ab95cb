/*
 * Shows a bar chart of swim statistics over time for either open-water or pool workouts, bucketed
 * by day, week or month. Workouts are read from the local workout database by loadSwims and
 * turned, per category, into cached timestamped series. groupDataWithDateMode buckets a series and
 * reduces each bucket to one value, and drawChart turns that into bars. Database reads and
 * grouping run on background threads, and view updates from those threads are posted back to the
 * UI thread; the attached activity is kept in a field that onDetach clears and that loadSwims and
 * setUI check. In summary mode the pool/open choice, category and date mode are saved to and
 * restored from UserSetting, and extra buttons switch mode and date mode.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zenrino.marlin.Activity.DrawerLocker;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.CustomTypes.ArrayListEX;
import com.zenrino.marlin.Object.CustomTypes.TimestampedValue;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TrendFragment extends Fragment {

    private static final String TAG = "TrendFragment";

    /**
     * Set only by the three-argument newInstance and not stored in the arguments bundle, so it is
     * not restored when the system recreates the fragment from arguments alone.
     */
    private ConfigOnClickListener configOnClickListener;

    private static final String ARG_IS_OPEN = "isOepn";
    private static final String ARG_IS_SUMMARY = "isSummary";

    private TextView lblTitle;
    private ImageButton btnConfig;
    private ImageView btnChangeMode;
    private ImageView btnChangeDateMode;

    /**
     * Picks the layout in onCreateView and turns on saving and restoring of chart settings through
     * UserSetting.
     */
    private boolean isSummary = false;

    //region ==================== poolSwims vs openSwims ====================
    private boolean isOpen = false;
    /**
     * Filled by loadSwims on first need and then reused; nothing in this class clears them, so
     * later database changes are not picked up by this instance.
     */
    private ArrayListEX<PoolWorkout> poolSwims = new ArrayListEX<>();
    private ArrayListEX<OpenWaterWorkout> openSwims = new ArrayListEX<>();
    //endregion

    //region ==================== pre-chart ====================
    private ArrayListEX<TimestampedValue<Double[]>> openRestPercentData;
    /**
     * Each series cache is built from the loaded workouts the first time its category is drawn and
     * then reused. The Double[] pairs hold a numerator and a denominator, so a bucket sums both
     * parts before dividing, which weights each workout by its size rather than averaging ratios.
     */
    private ArrayListEX<TimestampedValue<Double[]>> poolRestPercentData;

    private ArrayListEX<TimestampedValue<Double[]>> openSpmData;
    /**
     * Keyed by the stroke names Freestyle, Breaststroke, Butterfly and Backstroke; built together
     * with poolPaceData by getPaceAndSpmData.
     */
    private HashMap<String, ArrayListEX<TimestampedValue<Double[]>>> poolSpmData;

    private ArrayListEX<TimestampedValue<Double[]>> openPaceData;
    private HashMap<String, ArrayListEX<TimestampedValue<Double[]>>> poolPaceData;

    /**
     * Single-value series whose buckets are plain sums.
     */
    private ArrayListEX<TimestampedValue<Double>> openTotalSwimDistanceData;
    private ArrayListEX<TimestampedValue<Double>> poolTotalSwimDistanceData;

    private ArrayListEX<TimestampedValue<Double>> openTotalSwimTimeData;
    private ArrayListEX<TimestampedValue<Double>> poolTotalSwimTimeData;
    //endregion

    private DateMode dateMode = DateMode.daily;
    /**
     * The picker shows these in this order, and the index it returns is looked up again in this
     * same list, so order here is the order the user sees.
     */
    private ArrayListEX<StatCategory> openCategoryOptions = new ArrayListEX<>(Arrays.asList(
            StatCategory.totalSwimTime,
            StatCategory.totalSwimDistance,
            StatCategory.restPercentage,
            StatCategory.pace,
            StatCategory.spm));
    /**
     * Pool mode has per-stroke pace and stroke-rate categories instead of the single open-water
     * ones, because pool laps carry a stroke style.
     */
    private ArrayListEX<StatCategory> poolCategoryOptions = new ArrayListEX<>(Arrays.asList(
            StatCategory.totalSwimTime,
            StatCategory.totalSwimDistance,
            StatCategory.paceFR,
            StatCategory.paceBR,
            StatCategory.paceBU,
            StatCategory.paceBA,
            StatCategory.spmFR,
            StatCategory.spmBR,
            StatCategory.spmBU,
            StatCategory.spmBA));
    /**
     * Must be one of the options for the current mode; reloadConfig and the mode toggle map pace
     * and spm categories between the two lists before drawing.
     */
    private StatCategory selectedCategory = StatCategory.totalSwimTime;

    private BarChart barChartView;
    private ImageView btnDaily;
    private ImageView btnWeekly;
    private ImageView btnMonthly;
    private ImageView btnCategory;

    /**
     * Bars beyond this count are reached by scrolling the chart.
     */
    private int chartMaximumBars = 7;

    private View rootView;

    private Activity activity;

    private UserSetting userSetting;

    /**
     * Which list applies depends on isOpen at call time, so the category picker changes as soon as
     * the mode flips.
     */
    private ArrayListEX<StatCategory> getCategoryOptions() {
        return (isOpen ? openCategoryOptions : poolCategoryOptions);
    }

    public static TrendFragment newInstance(boolean isOpen, boolean isSummary) {
        return newInstance(isOpen, isSummary, null);
    }

    /**
     * Mode flags go into the arguments bundle so onCreate can read them back after the fragment is
     * created.
     */
    public static TrendFragment newInstance(boolean isOpen, boolean isSummary, ConfigOnClickListener configOnClickListener) {
        TrendFragment fragment = new TrendFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_OPEN, isOpen);
        args.putBoolean(ARG_IS_SUMMARY, isSummary);
        fragment.setArguments(args);
        fragment.configOnClickListener = configOnClickListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isOpen = getArguments().getBoolean(ARG_IS_OPEN, false);
            isSummary = getArguments().getBoolean(ARG_IS_SUMMARY, false);
        }
        // activity is already set here because onAttach runs before onCreate.
        userSetting = new UserSetting(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The summary layout must also contain btnChangeMode, btnChangeDateMode and btn_config,
        // which are looked up only when isSummary is true.
        rootView = inflater.inflate(isSummary ? R.layout.summary_trend_layout : R.layout.fragment_pool_trend, container, false);
        ((DrawerLocker) activity).setDrawerEnabled(false);
        lblTitle = (TextView) rootView.findViewById(R.id.lblTitle);
        btnMonthly = (ImageView) rootView.findViewById(R.id.btnMonthly);
        btnWeekly = (ImageView) rootView.findViewById(R.id.btnWeekly);
        btnDaily = (ImageView) rootView.findViewById(R.id.btnDaily);
        barChartView = (BarChart) rootView.findViewById(R.id.chartView);
        btnCategory = (ImageView) rootView.findViewById(R.id.btnCategory);

        btnCategory.setOnClickListener(btnCategoryOnClick);

        // The DateMode tag lets one shared listener serve all three buttons.
        btnDaily.setTag(DateMode.daily);
        btnWeekly.setTag(DateMode.weekly);
        btnMonthly.setTag(DateMode.monthly);

        btnDaily.setOnClickListener(btnDateModeOnClick);
        btnWeekly.setOnClickListener(btnDateModeOnClick);
        btnMonthly.setOnClickListener(btnDateModeOnClick);

        if (isSummary) {
            btnChangeMode = (ImageView) rootView.findViewById(R.id.btnChangeMode);
            btnChangeDateMode = (ImageView) rootView.findViewById(R.id.btnChangeDateMode);

            // Flips between open-water and pool, moves the category to its counterpart in the new
            // mode, saves both choices, then redraws.
            btnChangeMode.setOnClickListener(v -> {
                isOpen = !isOpen;
                //region ==================== reset graph category ====================
                if (isOpen) {
                    // eg.converting poolSwims.paceBA -> openSwims.pace etc
                    if (Arrays.asList(StatCategory.paceBA, StatCategory.paceBR, StatCategory.paceBU, StatCategory.paceFR).contains(selectedCategory)) {
                        selectedCategory = StatCategory.pace;
                    } else if (Arrays.asList(StatCategory.spmBA, StatCategory.spmBR, StatCategory.spmBU, StatCategory.spmFR).contains(selectedCategory)) {
                        selectedCategory = StatCategory.spm;
                    }
                } else {
                    // eg.converting openSwims.spm -> poolSwims.spmFR etc
                    if (selectedCategory == StatCategory.spm) {
                        selectedCategory = StatCategory.spmFR;
                    } else if (selectedCategory == StatCategory.pace) {
                        selectedCategory = StatCategory.paceFR;
                    }
                }
                //endregion

                userSetting.setSummaryChartIsOpen(isOpen);
                // The category is saved as its label string resource id, which fromLabelResId
                // turns back into the enum.
                userSetting.setSummaryChartCategory(selectedCategory.getLabelResId());

                // Runs on the UI thread here, so the first switch into a mode reads that mode's
                // workouts from the database before refresh starts.
                loadSwims();

                refresh();
            });

            btnChangeDateMode.setOnClickListener(v -> {
                // cycle daily -> weekly -> monthly
                dateMode = DateMode.fromVal((dateMode.getVal() + 1) % (DateMode.values().length));
                // Saved as the enum's int value; for example monthly (2) becomes (2 + 1) % 3 = 0,
                // which is daily.
                userSetting.setSummaryChartDateMode(dateMode.getVal());

                refresh();
            });

            lblTitle.setOnClickListener(btnCategoryOnClick);

            btnConfig = (ImageButton) rootView.findViewById(R.id.btn_config);
            btnConfig.setOnClickListener(v -> {
                // With the two-argument newInstance this listener is null.
                configOnClickListener.confignChart(TrendFragment.this);
            });
        }

        // Needed for onCreateOptionsMenu to be called, which then clears the menu.
        setHasOptionsMenu(true);
        this.reloadConfig();
        return rootView;
    }

    /**
     * Called from onCreateView and public so the chart can be reapplied after outside setting
     * changes. Summary mode first restores the saved mode, category and date mode; the data load
     * and redraw then run on a new thread while setUI posts the labels to the UI thread.
     */
    public void reloadConfig() {
        if (isSummary) {
            // An id that matches no category gives totalSwimTime.
            selectedCategory = StatCategory.fromLabelResId(userSetting.getSummaryChartCategory());
            isOpen = userSetting.isSummaryChartIsOpen();
            // An unknown saved value gives daily.
            dateMode = DateMode.fromVal(userSetting.getSummaryChartDateMode());
        }

        //region ==================== verify selectedCategory ====================
        if (isOpen) {
            // eg.converting poolSwims.paceBA -> openSwims.pace etc
            if (Arrays.asList(StatCategory.paceBA, StatCategory.paceBR, StatCategory.paceBU, StatCategory.paceFR).contains(selectedCategory)) {
                selectedCategory = StatCategory.pace;
            } else if (Arrays.asList(StatCategory.spmBA, StatCategory.spmBR, StatCategory.spmBU, StatCategory.spmFR).contains(selectedCategory)) {
                selectedCategory = StatCategory.spm;
            }
        } else {
            // eg.converting openSwims.spm -> poolSwims.spmFR etc
            if (selectedCategory == StatCategory.spm) {
                selectedCategory = StatCategory.spmFR;
            } else if (selectedCategory == StatCategory.pace) {
                selectedCategory = StatCategory.paceFR;
            }
        }
        //endregion

        showProgress(true);

        // The first refresh happens after loadSwims on this thread, so the chart is built with the
        // workouts for the restored mode.
        new Thread(() -> {
            loadSwims();

            refresh();
        }).start();
        setUI();
    }

    /**
     * Each list is read from the database only while it is empty, so later calls reuse what is
     * loaded. Calls take turns, so a refresh started during the first load waits for its list.
     */
    private synchronized void loadSwims() {
        // Null once detached, and nothing is drawn then.
        Activity activity = this.activity;
        if (activity == null) return;
        if (isOpen && openSwims.isEmpty()) {
            openSwims.addAll(new WorkoutDatabaseHelper(activity).getOpenWaterWorkoutList());
        } else if (poolSwims.isEmpty()) {
            poolSwims.addAll(new WorkoutDatabaseHelper(activity).getPoolWorkoutList());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Removes every item from the shared options menu while this fragment is shown.
        menu.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept as a field because background threads need it for runOnUiThread and database
        // access, and getActivity is not used by all of those paths.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so loadSwims and setUI stop touching a detached activity.
        this.activity = null;
    }

    //region ==================== views ====================
    private void setUI() {
        // Local copy so onDetach clearing the field between the null check and the call does not
        // matter.
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lblTitle.setText(selectedCategory.getLabel(TrendFragment.this.activity));
                    // The icon for the current date mode is coloured orange in open-water mode and
                    // cyan in pool mode; the others use the plain icon.
                    btnDaily.setImageDrawable(getResources().getDrawable((dateMode == DateMode.daily ? (isOpen ? R.drawable.ic_daily_orange : R.drawable.ic_daily_cyan) : R.drawable.ic_daily)));
                    btnWeekly.setImageDrawable(getResources().getDrawable((dateMode == DateMode.weekly ? (isOpen ? R.drawable.ic_weekly_orange : R.drawable.ic_weekly_cyan) : R.drawable.ic_weekly)));
                    btnMonthly.setImageDrawable(getResources().getDrawable((dateMode == DateMode.monthly ? (isOpen ? R.drawable.ic_monthly_orange : R.drawable.ic_monthly_cyan) : R.drawable.ic_monthly)));
                    if (isSummary) {
                        btnChangeMode.setImageDrawable(getResources().getDrawable(isOpen ? R.drawable.open_water_icon : R.drawable.pool_mode_icon_cyan));
                        // Shows the current date mode, which the button advances to the next one.
                        btnChangeDateMode.setImageDrawable(getResources().getDrawable((dateMode == DateMode.monthly ? R.drawable.ic_monthly_black : (dateMode == DateMode.weekly ? R.drawable.ic_weekly_black : R.drawable.ic_daily_black))));
                    }
                }
            });
        }
    }
    //endregion

    //region ==================== data-loading ====================
    private void refresh() {
        // Can be called from any thread: setUI posts its work to the UI thread and loadData starts
        // its own worker.
        setUI();
        loadData();
    }

    private void loadData() {
        // Read once here; the worker thread below reuses this value when it finishes.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showProgress(true));
        }

        // Builds or reuses the series for selectedCategory, buckets it by dateMode, and reduces
        // each bucket to one number for drawChart.
        new Thread(() -> {
            loadSwims();
            ArrayListEX<TimestampedValue<Double>> dataToDraw = null;

            switch (selectedCategory) {
                case totalSwimTime: {
                    if (isOpen) {
                        if (openTotalSwimTimeData == null) {
                            ArrayListEX<TimestampedValue<Double>> srcData = new ArrayListEX<>();
                            for (OpenWaterWorkout it : openSwims) {
                                // Converts the workout's time in seconds to the milliseconds Date
                                // and Calendar expect.
                                long timestamp = (it.getReal_time() * 1000);
                                Double value = ((double) it.getActualSwimTimeWithFallback());
                                srcData.add(new TimestampedValue<>(timestamp, value));
                            }
                            // Stored so later refreshes only regroup instead of rebuilding from
                            // the workouts.
                            openTotalSwimTimeData = srcData;
                        }
                        // Bucket total is the sum of swim times; for example workouts of 1200 s
                        // and 900 s on the same day give one daily bar of 2100 s.
                        dataToDraw = groupDataWithDateMode(openTotalSwimTimeData,
                                dateMode,
                                slice -> slice.reduce(0.0,
                                        (total, next) -> total + next));
                    } else {
                        if (poolTotalSwimTimeData == null) {
                            ArrayListEX<TimestampedValue<Double>> srcData = new ArrayListEX<>();
                            for (PoolWorkout it : poolSwims) {
                                long timestamp = (it.getReal_time() * 1000);
                                Double value = ((double) it.getActualSwimTimeWithFallback());
                                srcData.add(new TimestampedValue<>(timestamp, value));
                            }
                            poolTotalSwimTimeData = srcData;
                        }
                        dataToDraw = groupDataWithDateMode(poolTotalSwimTimeData,
                                dateMode,
                                slice -> slice.reduce(0.0,
                                        (total, next) -> total + next));
                    }
                }
                break;

                case totalSwimDistance:
                    if (isOpen) {
                        if (openTotalSwimDistanceData == null) {
                            ArrayListEX<TimestampedValue<Double>> srcData = new ArrayListEX<>();
                            for (OpenWaterWorkout it : openSwims) {
                                long timestamp = (it.getReal_time() * 1000);
                                Double value = ((double) it.getDistance());
                                srcData.add(new TimestampedValue<>(timestamp, value));
                            }
                            openTotalSwimDistanceData = srcData;
                        }
                        dataToDraw = groupDataWithDateMode(openTotalSwimDistanceData,
                                dateMode,
                                slice -> slice.reduce(0.0,
                                        (total, next) -> total + next));
                    } else {
                        if (poolTotalSwimDistanceData == null) {
                            ArrayListEX<TimestampedValue<Double>> srcData = new ArrayListEX<>();
                            for (PoolWorkout it : poolSwims) {
                                long timestamp = (it.getReal_time() * 1000);
                                // Pool distance comes from the workout's total in metres, while
                                // open water uses getDistance.
                                Double value = ((double) it.getPreciseTotalDistanceInMeter());
                                srcData.add(new TimestampedValue<>(timestamp, value));
                            }
                            poolTotalSwimDistanceData = srcData;
                        }
                        dataToDraw = groupDataWithDateMode(poolTotalSwimDistanceData,
                                dateMode,
                                slice -> slice.reduce(0.0,
                                        (total, next) -> total + next));
                    }
                    break;

                case restPercentage:
                    if (isOpen) {
                        if (openRestPercentData == null) {
                            ArrayListEX<TimestampedValue<Double[]>> srcData = new ArrayListEX<>();
                            for (OpenWaterWorkout it : openSwims) {
                                long timestamp = (it.getReal_time() * 1000);
                                // Rest is whatever part of total time was not spent swimming.
                                double restTime = (it.getTotal_time() - it.getActualSwimTimeWithFallback());
                                double totalTime = it.getTotal_time();
                                Double[] value = {restTime, totalTime};
                                srcData.add(new TimestampedValue<>(timestamp, value));
                            }
                            openRestPercentData = srcData;
                        }
                        // Buckets sum rest and total separately, then the ratio times 100 is the
                        // percentage; for example 900 s rest of 3600 s gives 25, and a zero total
                        // gives 0.
                        dataToDraw = groupDataWithDateMode(openRestPercentData,
                                dateMode,
                                slice -> slice.reduce(new Double[]{0.0, 0.0},
                                        (total, next) -> new Double[]{
                                                total[0] + (next[0]), total[1] + (next[1])
                                        })
                        ).map(it -> new TimestampedValue<Double>(it.getTimestampMillis(), (it.getValue()[1] != 0) ? (it.getValue()[0] * 100 / it.getValue()[1]) : 0));
                    } else {
                        if (poolRestPercentData == null) {
                            ArrayListEX<TimestampedValue<Double[]>> srcData = new ArrayListEX<>();
                            for (PoolWorkout it : poolSwims) {
                                long timestamp = (it.getReal_time() * 1000);
                                double restTime = (it.getTotal_time() - it.getActualSwimTimeWithFallback());
                                double totalTime = it.getTotal_time();
                                Double[] value = {restTime, totalTime};
                                srcData.add(new TimestampedValue<>(timestamp, value));
                            }
                            poolRestPercentData = srcData;
                        }
                        dataToDraw = groupDataWithDateMode(poolRestPercentData,
                                dateMode,
                                slice -> slice.reduce(new Double[]{0.0, 0.0},
                                        (total, next) -> new Double[]{
                                                total[0] + (next[0]), total[1] + (next[1])
                                        })
                        ).map(it -> new TimestampedValue<Double>(it.getTimestampMillis(), (it.getValue()[1] != 0) ? (it.getValue()[0] * 100 / it.getValue()[1]) : 0));
                    }
                    break;

                case spm:
                    // Open-water stroke rate only; pool stroke rates come from per-lap data below.
                    if (openSpmData == null) {
                        ArrayListEX<TimestampedValue<Double[]>> srcData = new ArrayListEX<>();
                        for (OpenWaterWorkout it : openSwims) {
                            long timestamp = (it.getReal_time() * 1000);
                            // Turns strokes per minute into a stroke count for the workout; 30 spm
                            // over 600 s gives 300 strokes.
                            Double totalStrokeCount = ((double) it.getStrokeRate() * ((double) it.getActualSwimTimeWithFallback()) / 60.0);
                            Double timeToSwim = (double) it.getActualSwimTimeWithFallback();
                            Double[] value = {totalStrokeCount, timeToSwim};
                            srcData.add(new TimestampedValue<>(timestamp, value));
                        }
                        openSpmData = srcData;
                    }
                    // Strokes divided by swim minutes; 300 strokes in 600 s plus 200 in 400 s
                    // gives 500 / (1000 / 60) = 30 spm, and zero swim time gives 0.
                    dataToDraw = groupDataWithDateMode(openSpmData,
                            dateMode,
                            slice -> slice.reduce(new Double[]{0.0, 0.0},
                                    (total, next) -> new Double[]{
                                            total[0] + (next[0]), total[1] + (next[1])
                                    })
                    ).map(it -> new TimestampedValue<Double>(it.getTimestampMillis(), (it.getValue()[1] != 0) ? (it.getValue()[0] / (it.getValue()[1] / 60)) : 0));
                    break;

                case spmFR:
                case spmBA:
                case spmBR:
                case spmBU: {
                    String swimStyle;
                    // These strings must match the keys getPaceAndSpmData puts in poolSpmData, or
                    // get returns null.
                    switch (selectedCategory) {
                        case spmBA:
                            swimStyle = "Backstroke";
                            break;
                        case spmBR:
                            swimStyle = "Breaststroke";
                            break;
                        case spmBU:
                            swimStyle = "Butterfly";
                            break;
                        case spmFR:
                        default:
                            swimStyle = "Freestyle";
                            break;
                    }

                    // Both per-stroke maps are built in one call, so whichever is missing rebuilds
                    // both.
                    if (poolSpmData == null) {
                        getPaceAndSpmData(poolSwims);
                    }

                    dataToDraw = groupDataWithDateMode(poolSpmData.get(swimStyle),
                            dateMode,
                            slice -> slice.reduce(new Double[]{0.0, 0.0},
                                    (total, next) -> new Double[]{
                                            total[0] + (next[0]), total[1] + (next[1])
                                    })
                    ).map(it -> new TimestampedValue<Double>(it.getTimestampMillis(), (it.getValue()[1] != 0) ? (it.getValue()[0] / (it.getValue()[1] / 60)) : 0));
                }
                break;

                case pace:
                    // Pairs swim time with distance so a bucket's pace is total time over total
                    // distance.
                    if (openPaceData == null) {
                        ArrayListEX<TimestampedValue<Double[]>> srcData = new ArrayListEX<>();
                        for (OpenWaterWorkout it : openSwims) {
                            long timestamp = (it.getReal_time() * 1000);
                            Double timeToSwim = (double) it.getActualSwimTimeWithFallback();
                            Double poolLength = (double) it.getDistance();
                            Double[] value = {timeToSwim, poolLength};
                            srcData.add(new TimestampedValue<>(timestamp, value));
                        }
                        openPaceData = srcData;
                    }
                    // Time per 100 distance units; 1200 s over 1500 gives 1200 * 100 / 1500 = 80,
                    // and zero distance gives 0.
                    dataToDraw = groupDataWithDateMode(openPaceData,
                            dateMode,
                            slice -> slice.reduce(new Double[]{0.0, 0.0},
                                    (total, next) -> new Double[]{
                                            total[0] + (next[0]), total[1] + (next[1])
                                    })
                    ).map(it -> new TimestampedValue<Double>(it.getTimestampMillis(), (it.getValue()[1] != 0) ? (it.getValue()[0] * 100 / it.getValue()[1]) : 0));
                    break;

                case paceFR:
                case paceBA:
                case paceBR:
                case paceBU: {
                    String swimStyle;
                    switch (selectedCategory) {
                        case paceBA:
                            swimStyle = "Backstroke";
                            break;
                        case paceBR:
                            swimStyle = "Breaststroke";
                            break;
                        case paceBU:
                            swimStyle = "Butterfly";
                            break;
                        case paceFR:
                        default:
                            swimStyle = "Freestyle";
                            break;
                    }

                    if (poolPaceData == null) {
                        getPaceAndSpmData(poolSwims);
                    }

                    // Each lap adds its time and the pool length, so the bucket gives seconds per
                    // 100 m; laps of 40 s and 45 s in a 50 m pool give 85 * 100 / 100 = 85.
                    dataToDraw = groupDataWithDateMode(poolPaceData.get(swimStyle),
                            dateMode,
                            slice -> slice.reduce(new Double[]{0.0, 0.0},
                                    (total, next) -> new Double[]{
                                            total[0] + (next[0]), total[1] + (next[1])
                                    })
                    ).map(it -> new TimestampedValue<Double>(it.getTimestampMillis(), (it.getValue()[1] != 0) ? (it.getValue()[0] * 100 / it.getValue()[1]) : 0));
                }
                break;
            }

            // activity was read when loadData started; drawing is skipped if the fragment has
            // since been removed.
            if (activity != null && !isDetached()) {
                // UI
                ArrayListEX<TimestampedValue<Double>> finaldataToDraw = dataToDraw;
                activity.runOnUiThread(() -> {
                    // The fragment can be removed between posting and running, and drawChart needs
                    // its resources and views.
                    if (!isAdded()) return;
                    drawChart(finaldataToDraw);
                    showProgress(false);
                });
            }
        }).start();
    }
    //endregion

    //region ==================== Buttons Click Callback ====================
    private View.OnClickListener btnDateModeOnClick = v -> {
        // Ignores clicks on views without a DateMode tag.
        if (v.getTag() != null && v.getTag() instanceof DateMode) {
            dateMode = (DateMode) v.getTag();
            refresh();
        }
    };

    private View.OnClickListener btnCategoryOnClick = v -> {
        // The array is sized from the current mode's options so toArray fills it in place.
        CharSequence[] itemsStr = new CharSequence[getCategoryOptions().size()];

        getCategoryOptions().map(it -> it.getLabel(activity)).toArray(itemsStr);
        // The current category is preselected by its index in the same list.
        SystemHelper.picker(activity,
                getString(R.string.select_stat_category),
                getString(R.string.OK),
                getString(R.string.Cancel),
                itemsStr,
                getCategoryOptions().indexOf(selectedCategory),
                new SystemHelper.PickerHandler() {
                    @Override
                    public void selected(int which) {
                        // which indexes the list for the mode at the time of selection, matching
                        // the labels that were shown.
                        selectedCategory = getCategoryOptions().get(which);
                        if (isSummary) {
                            // Only the summary chart saves its category; the plain trend screen
                            // keeps it in memory.
                            userSetting.setSummaryChartCategory(selectedCategory.getLabelResId());
                        }
                        refresh();
                    }
                });
    };
    //endregion

    private void drawChart(ArrayListEX<TimestampedValue<Double>> chartData) {
        Log.d(TAG, chartData.toString());
        ArrayList<BarEntry> yData = new ArrayList<>();
        ArrayList<String> xData = new ArrayList<>();
        // Starts at 0, so the first label always carries its year.
        int tmpYear = 0;
        for (int i = 0; i < chartData.size(); i++) {
            // Negative values are drawn as 0, and the loop index is the bar's x index, so labels
            // in xData line up by position.
            yData.add(
                    new BarEntry(
                            chartData.get(i).getValue() < 0 ? 0 : (float) (chartData.get(i).getValue() * 1),
                            i
                    )
            );
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            // Each date mode replaces the default pattern: short date without year, a localized
            // week pattern, or the month name.
            switch (dateMode) {
                case daily:
                    dateFormat = (SimpleDateFormat) SystemHelper.getShortDateInstanceWithoutYears(Locale.getDefault());
                    break;
                case weekly:
                    dateFormat = new SimpleDateFormat(getString(R.string.df_week), Locale.getDefault());
                    break;
                case monthly:
                    dateFormat = new SimpleDateFormat("MMM",
                            Locale.getDefault());
                    break;
            }

            Date date = new Date(chartData.get(i).getTimestampMillis());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // the year is only appended when it changes from the previous label
            int year = cal.get(Calendar.YEAR);
            xData.add(dateFormat.format(date) + (year != tmpYear ? ("\n" + year) : ""));
            tmpYear = year;
        }


        this.barChartView.setNoDataText(getString(R.string.err_No_data));
        this.barChartView.setDescriptionColor(isSummary ? ContextCompat.getColor(activity, R.color.textBlack2) : Color.WHITE);
        this.barChartView.setDescriptionTextSize(20);
        this.barChartView.setDescription("");
        this.barChartView.setDrawGridBackground(false);

        YAxis yAxis = barChartView.getAxisLeft();
        // Keeps the y axis anchored at 0 so bar heights compare directly.
        yAxis.setAxisMinValue(0);
        yAxis.setTextColor(isSummary ? ContextCompat.getColor(activity, R.color.textBlack2) : Color.WHITE);
        // Axis and bar labels format values by the category drawn, such as times, distances,
        // percentages or stroke rates.
        yAxis.setValueFormatter(new ChartYAxisFormatter(selectedCategory));

        this.barChartView.getAxisRight().setEnabled(false);
        this.barChartView.setScaleEnabled(true);
        this.barChartView.setDoubleTapToZoomEnabled(true);
        this.barChartView.animateY(1500);
        this.barChartView.getLegend().setEnabled(false);

        XAxis xAxis = barChartView.getXAxis();
        xAxis.setTextColor(isSummary ? ContextCompat.getColor(activity, R.color.textBlack2) : Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(isSummary ? ContextCompat.getColor(activity, R.color.textBlack2) : Color.WHITE);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Summary labels tilt 22.5 degrees, the full-screen chart 45 degrees.
        xAxis.setLabelRotationAngle(isSummary ? 90f / 4f : 45f);

        // With no bars the chart is cleared and shows the no-data text set above.
        if (yData.isEmpty()) {
            this.barChartView.clear();
        } else {
            BarDataSet dataSet = new BarDataSet(yData, "");
            dataSet.setHighlightEnabled(false);
            dataSet.setBarSpacePercent(10f);
            dataSet.setColor(getResources().getColor(R.color.pace_chart));
            dataSet.setValueTextColor(isSummary ? ContextCompat.getColor(activity, R.color.textBlack2) : Color.WHITE);
            dataSet.setValueFormatter(new ChartValueFormatter(selectedCategory));

            // xData and yData were filled in the same loop, so each label belongs to the bar at
            // its index.
            BarData barData = new BarData(xData, dataSet);

            this.barChartView.setData(barData);
            barChartView.fitScreen();

            this.barChartView.setVisibleXRangeMaximum(chartMaximumBars);           // only allow 7 values displayed at once on the x-axis.

            // The scale left by the visible-range limit is read, the view reset, and that scale
            // applied again about the centre; the view then moves to the last bar so the newest
            // buckets show first.
            float previousScaleX = this.barChartView.getScaleX();
            barChartView.fitScreen();
            this.barChartView.zoom(previousScaleX, 1, this.barChartView.getCenter().x, this.barChartView.getCenter().y);
            this.barChartView.moveViewToX(yData.get(yData.size() - 1).getXIndex());
            this.barChartView.notifyDataSetChanged(); // let the chart know it's data changed
        }
    }

    /**
     * Buckets values by calendar day, week or month in the default time zone and folds each bucket
     * with partitionOps. Sorts src in place, so the cached list passed in is reordered. The result
     * has one entry per non-empty bucket, keyed by the bucket's start time and sorted oldest
     * first. Empty buckets are not filled in, and empty input gives an empty list. Overlapping
     * refreshes take turns here, so one never sorts a list while another reads it.
     */
    private synchronized <T> ArrayListEX<TimestampedValue<T>> groupDataWithDateMode(
            ArrayListEX<TimestampedValue<T>> src,
            DateMode dateMode,
            GroupDataPredicate<T> partitionOps
    ) {
        // Compares by sign instead of returning the long difference, which would not fit the int
        // result.
        Comparator<TimestampedValue<T>> timestampedComparator = new Comparator<TimestampedValue<T>>() {
            public int compare(TimestampedValue<T> v1, TimestampedValue<T> v2) {
                long delta = (v1.getTimestampMillis() - v2.getTimestampMillis());
                return delta == 0 ? 0 : delta > 0 ? 1 : -1;
            }
        };

        Collections.sort(src, timestampedComparator);

        ArrayListEX<TimestampedValue<T>> result = new ArrayListEX<>();
        // Date keys compare by their millisecond value, so every workout normalized to the same
        // bucket start lands in the same list.
        HashMap<Date, ArrayListEX<T>> partitions = new HashMap<>();
        for (int i = 0; i < src.size(); i++) {
            Date date = new Date(src.get(i).getTimestampMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Date normalizedDate = null;

            switch (dateMode) {
                case weekly: // back to the first day of the week
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this steps back to Sunday; a
                    // Wednesday (4) moves back 3 days.
                    calendar.add(Calendar.DATE, -(calendar.get(Calendar.DAY_OF_WEEK)) + 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    normalizedDate = (calendar.getTime() != null ? calendar.getTime() : null);
                    break;
                case monthly:
                    // Month buckets start on day 1 at midnight.
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    normalizedDate = (calendar.getTime() != null ? calendar.getTime() : null);
                    break;
                case daily:
                default:
                    // Day buckets start at midnight in the default time zone.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    normalizedDate = (calendar.getTime() != null ? calendar.getTime() : null);
                    break;
            }
            if (normalizedDate != null) {
                if (partitions.containsKey(normalizedDate)) {
                    partitions.get(normalizedDate).add(src.get(i).getValue());
                } else {
                    ArrayListEX<T> part = new ArrayListEX<>();
                    part.add(src.get(i).getValue());
                    partitions.put(normalizedDate, part);
                }
            }
        }

        // HashMap iteration order is not defined, which is why result is sorted again afterwards.
        for (Map.Entry<Date, ArrayListEX<T>> entry : partitions.entrySet()) {
            Date date = entry.getKey();
            ArrayListEX<T> part = entry.getValue();
            result.add(new TimestampedValue<>(date.getTime(), partitionOps.group(part)));
        }
        Collections.sort(result, timestampedComparator);
        return result;
    }

    /**
     * Splits every pool lap by stroke into two per-stroke series: {lap time, pool length} for pace
     * and {stroke count, lap time} for stroke rate. Laps with another stroke name or a time that
     * is not above 0 are skipped; the !(x > 0) test also drops NaN times.
     */
    private void getPaceAndSpmData(ArrayListEX<PoolWorkout> poolWorkouts) {
        HashMap<String, ArrayListEX<TimestampedValue<Double[]>>> paceData = new HashMap<>();
        paceData.put("Freestyle", new ArrayListEX<>());
        paceData.put("Breaststroke", new ArrayListEX<>());
        paceData.put("Butterfly", new ArrayListEX<>());
        paceData.put("Backstroke", new ArrayListEX<>());

        HashMap<String, ArrayListEX<TimestampedValue<Double[]>>> spmData = new HashMap<>();
        spmData.put("Freestyle", new ArrayListEX<>());
        spmData.put("Breaststroke", new ArrayListEX<>());
        spmData.put("Butterfly", new ArrayListEX<>());
        spmData.put("Backstroke", new ArrayListEX<>());

        for (PoolWorkout it : poolWorkouts) {
            for (SwimLapResult swimLapResult : it.getSwimLapResults()) {
                String swimStyle = swimLapResult.getSwimStyle();
                double timeToSwim = swimLapResult.getLap_time();
                if (!(swimStyle.equals("Freestyle") || swimStyle.equals("Breaststroke") || swimStyle.equals("Butterfly") || swimStyle.equals("Backstroke")) ||
                        !(timeToSwim > 0)) continue;
                // Every kept lap gets the workout's own timestamp, so all laps of one workout fall
                // in the same bucket.
                paceData.get(swimStyle).add(
                        new TimestampedValue<>(
                                it.getReal_time() * 1000,
                                new Double[]{
                                        timeToSwim,
                                        it.getPoolLengthInMeter()
                                }
                        )
                );

                // A bucket then gives strokes per minute; 20 strokes in 40 s plus 22 in 44 s gives
                // 42 / (84 / 60) = 30.
                spmData.get(swimStyle).add(
                        new TimestampedValue<>(
                                it.getReal_time() * 1000,
                                new Double[]{
                                        (double) swimLapResult.getStrokeCount(),
                                        timeToSwim
                                }
                        )
                );
            }
        }

        // Assigned only after both maps are complete, so a non-null field holds a fully built map.
        this.poolPaceData = paceData;
        this.poolSpmData = spmData;
    }

    /**
     * Touches views, so it must run on the UI thread and only after onCreateView has set rootView
     * and the buttons.
     */
    private void showProgress(boolean show) {
        rootView.findViewById(R.id.progressBar).setVisibility(show ? View.VISIBLE : View.GONE);
        btnDaily.setEnabled(!show);
        btnMonthly.setEnabled(!show);
        btnWeekly.setEnabled(!show);
        btnCategory.setEnabled(!show);
        barChartView.setEnabled(!show);
    }

    //region ==================== Utils ====================
    public enum DateMode {
        /**
         * The int values are saved by UserSetting and cycled with (val + 1) % values().length, so
         * they must stay 0, 1, 2 in declaration order.
         */
        daily(0),
        weekly(1),
        monthly(2);

        private final int val;

        DateMode(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        /**
         * Unknown values give daily.
         */
        public static DateMode fromVal(int val) {
            for (DateMode it : DateMode.values()) {
                if (it.val == val) return it;
            }
            return daily;
        }
    }

    /**
     * Saved by label resource id rather than by name or ordinal, and getLabel gives the text for
     * the title and the picker.
     */
    public enum StatCategory {
        totalSwimTime(R.string.stat_category_totalSwimTime),
        totalSwimDistance(R.string.stat_category_totalSwimDistance),
        restPercentage(R.string.stat_category_restPercentage),
        pace(R.string.stat_category_pace),
        paceFR(R.string.stat_category_paceFR),
        paceBR(R.string.stat_category_paceBR),
        paceBU(R.string.stat_category_paceBU),
        paceBA(R.string.stat_category_paceBA),
        spm(R.string.stat_category_spm),
        spmFR(R.string.stat_category_spmFR),
        spmBR(R.string.stat_category_spmBR),
        spmBU(R.string.stat_category_spmBU),
        spmBA(R.string.stat_category_spmBA);

        private final int labelResId;

        StatCategory(int labelId) {
            this.labelResId = labelId;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }

        /**
         * Unknown ids give totalSwimTime.
         */
        public static StatCategory fromLabelResId(int labelResId) {
            for (StatCategory it : StatCategory.values()) {
                if (it.labelResId == labelResId) {
                    return it;
                }
            }
            return StatCategory.totalSwimTime;
        }
    }

    /**
     * Folds one bucket's values into the single value stored for that bucket.
     */
    interface GroupDataPredicate<T> {
        T group(ArrayListEX<T> part);
    }

    /**
     * Formats y-axis labels by category; it reads activity and getString from the fragment, so it
     * is only used while the fragment is attached.
     */
    private class ChartYAxisFormatter implements YAxisValueFormatter {

        StatCategory category;

        public ChartYAxisFormatter(StatCategory category) {
            this.category = category;
        }

        @Override
        public String getFormattedValue(float v, YAxis yAxis) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(2);
            switch (category) {
                case totalSwimTime:
                    // Cast to int, so fractional seconds are dropped from the label.
                    return SystemHelper.long_time_str((int) v);

                case totalSwimDistance:
                    return SystemHelper.distance_str_meter(activity, v);

                case restPercentage:
                    return nf.format(v) + "%";

                case pace:
                case paceBR:
                case paceFR:
                case paceBA:
                case paceBU:
                    return SystemHelper.time_str_precise(activity, v);

                case spm:
                case spmBA:
                case spmBR:
                case spmBU:
                case spmFR:
                    return getString(R.string.stroke_rate_sSPM, nf.format(v));

                default:
                    return String.valueOf(v);
            }
        }
    }

    /**
     * Labels drawn above each bar, using the same per-category rules as the y axis.
     */
    private class ChartValueFormatter implements ValueFormatter {

        StatCategory category;

        public ChartValueFormatter(StatCategory category) {
            this.category = category;
        }

        @Override
        public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(2);
            switch (category) {
                case totalSwimTime:
                    return SystemHelper.long_time_str((int) v);

                case totalSwimDistance:
                    return SystemHelper.distance_str_meter(activity, v);

                case restPercentage:
                    return nf.format(v) + "%";

                case pace:
                case paceFR:
                case paceBR:
                case paceBU:
                case paceBA:
                    return SystemHelper.time_str_precise(activity, v);

                case spm:
                case spmBA:
                case spmBR:
                case spmBU:
                case spmFR:
                    return getString(R.string.stroke_rate_sSPM, nf.format(v));

                default:
                    return String.valueOf(v);
            }
        }
    }

    /**
     * Keeps a format per date mode plus the mode and timestamps it is given; getXValue returns
     * null for every index.
     */
    private class ChartXAxisDateFormatter implements XAxisValueFormatter {
        SimpleDateFormat dailyFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
        SimpleDateFormat weeklyFormat = new SimpleDateFormat("yyyy' week 'w", Locale.getDefault());
        SimpleDateFormat monthlyFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        DateMode dateMode;
        ArrayList<Double> timestampMillisArray;

        public ChartXAxisDateFormatter(DateMode dateMode, ArrayList<Double> timestampMillisArray) {
            this.dateMode = dateMode;
            this.timestampMillisArray = timestampMillisArray;
        }

        @Override
        public String getXValue(String s, int i, ViewPortHandler viewPortHandler) {
            return null;
        }
    }

    /**
     * Called by the summary chart's config button with this fragment.
     */
    public interface ConfigOnClickListener {
        void confignChart(TrendFragment trendFragment);
    }
    //endregion
}
