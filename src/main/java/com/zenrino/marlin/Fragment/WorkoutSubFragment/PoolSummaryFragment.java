/*
 * Shows the summary of one pool swim workout: duration, distance, calories, style, lap count,
 * average pace and stroke rate, plus a per-lap pace chart, or the coach's name in place of the
 * chart for coached workouts. setupUI copies values from the held PoolWorkout into a layout that
 * is inflated once. Tapping the distance opens a picker that changes the pool length index,
 * recomputes calories and refreshes the views that depend on it. A background task then replaces
 * the local database row, marked not uploaded, and writes the new length and calories to the cloud
 * record. It marks the row uploaded again only after reading back a matching length. The summary
 * can also be rendered to a bitmap with a logo and shared.
 */
package com.zenrino.marlin.Fragment.WorkoutSubFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.CustomTypes.PoolLength;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.KotlinExtensionsKt;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PoolSummaryFragment extends Fragment {
    private static final String TAG = PoolSummaryFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";

    /**
     * Workout being shown; set by newInstance or updatePoolWorkout, changed in place by the pool
     * length dialog, and read from the background update task.
     */
    private PoolWorkout mPoolWorkout;
    private Context mContext;
    private View rootView = null;
    private TextView summary_duration, summary_distance;
    private LineChart mChart;
    private String[] pool_length_string;
    private WorkoutDatabaseHelper workoutDB = null;
    private CognitoCachingCredentialsProvider credentialsProvider = null;
    /**
     * Metres in one yard.
     */
    private static final double yardToMetre = 0.9144;
    private TextView chartTitle;
    private LinearLayout containerLayout;
    private UserSetting mUserSetting;

    private PoolLength poolLength;

    /**
     * Told about the workout after its pool length and calories change.
     */
    private OnSubFragmentListener subFragmentListener;
    /**
     * Laps whose style is neither Rest nor Error. Filled in setupUI only for workouts not from a
     * coach, and reused when the chart is redrawn after a pool length change.
     */
    ArrayList<SwimLapResult> valid_Pool_lapResults;

    public PoolSummaryFragment() {
        // Required empty public constructor
    }

    /**
     * The workout is stored directly in the field; the arguments Bundle stays empty.
     */
    public static PoolSummaryFragment newInstance(PoolWorkout workout) {
        PoolSummaryFragment fragment = new PoolSummaryFragment();
        Bundle args = new Bundle();
        fragment.mPoolWorkout = workout;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        workoutDB = new WorkoutDatabaseHelper(getContext());
        credentialsProvider = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();

        // Uses mContext from onAttach, which the fragment lifecycle runs before onCreate.
        mUserSetting = new UserSetting(mContext);

        firmwareConfig fc = new firmwareConfig(0x020B00, "pl_mode");
        pool_length_string = fc.getIdOptions("Set pool length");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {

        // Inflates and fills the view only the first time; later calls return the same tree
        // without running setupUI again.
        if(rootView==null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_workout_pool_summary, container, false);

            setupUI();
        }
        return rootView;
    }

    /**
     * Needs onCreateView to have run first, because setupUI looks up views under rootView.
     */
    public void updatePoolWorkout(PoolWorkout workout){
        mPoolWorkout = workout;
        setupUI();
    }

    /**
     * Turns the workout's stored pool length index into its PoolLength option.
     */
    public PoolLength getPoolLength(){
        return PoolLength.get(mPoolWorkout.getPool_length_idx());
    }

    /**
     * Each call looks up the views again, replaces the distance click listener and refills every
     * value, so it can run again when a new workout arrives.
     */
    private void setupUI(){

        containerLayout = rootView.findViewById(R.id.container);
        chartTitle = rootView.findViewById(R.id.chartTitle);

        View summaryCircle = rootView.findViewById(R.id.pool_summary_circle);
        summary_duration = (TextView) summaryCircle.findViewById(R.id.summary_duration_value);
        View analysisView = rootView.findViewById(R.id.pool_summary_analysis);

        TextView summary_laps = (TextView) analysisView.findViewById(R.id.summary_laps_value);
        TextView summary_perPace = (TextView) analysisView.findViewById(R.id.summary_avg_time_value);
        TextView summary_avg_stroke_rate = (TextView) analysisView.findViewById(R.id.summary_avg_stroke_value);
        TextView summary_avg_stroke_rate_label = (TextView) analysisView.findViewById(R.id.summary_avg_stroke_value_label);
        TextView summary_calories = (TextView) summaryCircle.findViewById(R.id.summary_calories_value);
        TextView summary_style = (TextView) summaryCircle.findViewById(R.id.summary_style_value);

        TextView textViewPaceUnit = (TextView) analysisView.findViewById(R.id.textViewPaceUnit);

        summary_distance = (TextView) summaryCircle.findViewById(R.id.summary_distance_value);
        // Tapping the distance opens a dialog for choosing another pool length.
        summary_distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dis_dialog = new Dialog(getContext());
                dis_dialog.setContentView(R.layout.dialog);
                dis_dialog.setTitle(getString(R.string.Modify_pool_length));

                Button ok_btn = (Button) dis_dialog.findViewById(R.id.button1);
                Button cancel_btn = (Button) dis_dialog.findViewById(R.id.button2);
                final NumberPicker np = (NumberPicker) dis_dialog.findViewById(R.id.numberPicker1);

                String[] ss;
                int pool_length_count = PoolLength.options.length;
                ss = new String[pool_length_count];

                // One label per option, with at most two fraction digits, so 33.333 becomes 33.33
                // inside the yard or metre string.
                for(int i = 0; i < PoolLength.options.length; i++){
                    PoolLength pl = PoolLength.get(i);
                    NumberFormat formatter = new DecimalFormat();
                    formatter.setMaximumFractionDigits(2);
                    ss[i] = pl.getUnit() == PoolLength.Unit.yard ? getString(R.string.distance_s_yard, formatter.format(pl.getValue())) : getString(R.string.distance_s_meter, formatter.format(pl.getValue()));

                }
                // Picker indices run from 0 to count-1 and match the labels. Wrapping is off, and
                // the picker starts on the workout's current index.
                np.setMaxValue(pool_length_count - 1);
                np.setMinValue(0);
                np.setWrapSelectorWheel(false);
                np.setDisplayedValues(ss);
                np.setValue(mPoolWorkout.getPool_length_idx());
                ok_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int value = np.getValue();
                        // The new index is set first so that the pool length value, calories,
                        // distance and pace below are all derived from it.
                        mPoolWorkout.setPool_length_idx(value);
                        double PL_value = mPoolWorkout.getPoolLengthValue();

                        // Calories are recomputed from the user's weight before the listener and
                        // the upload task read them, so both get the new value.
                        mPoolWorkout.setCalories(mPoolWorkout.getTotalCalories(mUserSetting.getUserWeightInt()));
                        if (subFragmentListener != null) subFragmentListener.onSubFragment(mPoolWorkout);

                        // The edit time, in seconds, is set before the task copies the workout
                        // into the database.
                        mPoolWorkout.setLast_edit_time(System.currentTimeMillis() / 1000);
                        // Passes the index and the calories truncated to int; the task writes both
                        // to the cloud record.
                        new poolLengthUpdate(PoolSummaryFragment.this).execute(value, (int) mPoolWorkout.getCalories());
                        summary_distance.setText(mPoolWorkout.getTotalDistanceInString(getContext()));
                        summary_calories.setText(getString(R.string.calories_d_kcal, ((int)mPoolWorkout.getCalories() > 0) ? (int)mPoolWorkout.getCalories():mPoolWorkout.getTotalCalories(mUserSetting.getUserWeightInt())));
                        summary_perPace.setText(mPoolWorkout.getAvgPaceInString_hms(getContext()));
                        // Coached workouts have no chart and no filtered laps, so the redraw is
                        // skipped.
                        if (!mPoolWorkout.isFromCoach()) {
                            setPaceData(mChart, valid_Pool_lapResults, PL_value);
                            mChart.animateY(1200);
                        }

                        dis_dialog.dismiss();

                        //update chart legend title; a coached workout keeps its coached-by title
                        if (!mPoolWorkout.isFromCoach())
                            chartTitle.setText(getString( mPoolWorkout.getPoolLengthUnit().equals("yard") ?  R.string.Pace_sec_per_100yd : R.string.PACE_sec_per_100m));
                        textViewPaceUnit.setText(getPoolLength().getUnit() == PoolLength.Unit.yard ? R.string.AvgTimeper100y : R.string.AvgTimeper100m);
                    }
                });
                cancel_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dis_dialog.dismiss();
                    }
                });
                dis_dialog.show();
            }
        });

        // Uses the actual swim time when it is positive, else the total time. For example, 3725
        // seconds is shown as 1h02’05”.
        summary_duration.setText(String.valueOf(get_time2(mPoolWorkout.getActualSwimTime()>0?mPoolWorkout.getActualSwimTime():mPoolWorkout.getTotal_time())));
        summary_distance.setText(mPoolWorkout.getTotalDistanceInString(getContext()));
        // Shows the stored calories when their int value is positive; otherwise computes them from
        // the user's weight.
        summary_calories.setText(getString(R.string.calories_d_kcal,((int)mPoolWorkout.getCalories() > 0) ? (int)mPoolWorkout.getCalories():mPoolWorkout.getTotalCalories(mUserSetting.getUserWeightInt())));
        summary_style.setText(mPoolWorkout.getStyleString(getContext()));
        summary_laps.setText(String.valueOf(mPoolWorkout.getTotal_lap()));
        summary_perPace.setText(mPoolWorkout.getAvgPaceInString_hms(getContext()));

        // show the target rate next to the average when set outside a program
        if (mPoolWorkout.getTargetStrokeRate() > 0 && (mPoolWorkout.getProgram() == null || mPoolWorkout.getProgram().getId() <= 0)) {
            summary_avg_stroke_rate.setText(String.format(Locale.getDefault(), "%.2f(%d)",
                    mPoolWorkout.getAvgStrokeRate(),
                    mPoolWorkout.getTargetStrokeRate()));
        } else {
            summary_avg_stroke_rate.setText(String.format(Locale.getDefault(), "%.2f",
                    mPoolWorkout.getAvgStrokeRate()));
        }

        final StringBuilder strokeRateLabelText = new StringBuilder(getString(R.string.Strokepermin));
        // Same condition as above, so the label gets the Target suffix exactly when the value
        // shows a target in parentheses.
        if (mPoolWorkout.getTargetStrokeRate() > 0 && (mPoolWorkout.getProgram() == null || mPoolWorkout.getProgram().getId() <= 0)) {
            strokeRateLabelText.append("(");
            strokeRateLabelText.append(getString(R.string.Target));
            strokeRateLabelText.append(")");
        }

        summary_avg_stroke_rate_label.setText(strokeRateLabelText.toString());

        textViewPaceUnit.setText(getPoolLength().getUnit() == PoolLength.Unit.yard ? R.string.AvgTimeper100y : R.string.AvgTimeper100m);


        mChart = (LineChart) rootView.findViewById(R.id.chart3);
        // Coached workouts hide the chart and show a coached-by title with a placeholder until
        // GetCoachNameTask returns the name.
        if (mPoolWorkout.isFromCoach()) {
            mChart.setVisibility(View.GONE);
            chartTitle.setTextSize(20f);
            chartTitle.setText(getString(R.string.coached_by_s, "..."));

            new GetCoachNameTask(PoolSummaryFragment.this).execute(mPoolWorkout.getCoachUserID());
        } else {
            chartTitle.setText(getString( mPoolWorkout.getPoolLengthUnit().equals("yard") ?  R.string.Pace_sec_per_100yd : R.string.PACE_sec_per_100m));
            LineChartPlotter.lineChartInit(mChart);
            // Rest and Error laps are dropped so the chart and its average cover only swum laps.
            ArrayList<SwimLapResult> mPoolLapResult = mPoolWorkout.getSwimLapResults();
            valid_Pool_lapResults = new ArrayList<>();
            for (SwimLapResult result : mPoolLapResult) {
                if (!result.getSwimStyle().equals("Rest") && !result.getSwimStyle().equals("Error")) {
                    valid_Pool_lapResults.add(result);
                }
            }
            setPaceData(mChart, valid_Pool_lapResults, mPoolWorkout.getPoolLengthValue());
            mChart.animateY(1200);
        }
    }

    /**
     * Converts each lap to seconds per 100 units of the pool's unit. With a 25 pool length, laps
     * of 30 and 34 seconds give points 120 and 136, and an average line of 64*100/50 = 128.
     */
    private void setPaceData(LineChart mChart, ArrayList<SwimLapResult> mPoolLapResult, double PL_value){
        ArrayList<String> xVals = new ArrayList<String>();
        double totalAvg_100m  = 0;
        double avg_time = 0;
        for (int i = 0; i < mPoolLapResult.size(); i++){
            xVals.add(getString(R.string.Lap_d, i+1));
        }
        ArrayList<Entry> poolData = new ArrayList<>();
        for (int i=0;i<mPoolLapResult.size();i++){
            totalAvg_100m +=PL_value;
            avg_time += mPoolLapResult.get(i).getLap_time();
            // The x value is the lap's position in the filtered list and matches the Lap label at
            // the same index.
            poolData.add(new Entry((float) (mPoolLapResult.get(i).getLap_time()*(100/PL_value)), i));
        }

        // With no laps, the length sum stays 0, and the average is null instead of a division by
        // zero.
        Float total_avg = totalAvg_100m > 0 ? (float) (avg_time*100 / totalAvg_100m) : null;

        Context context = getContext();
        // Draws only while the fragment still has a context.
        if (context != null) {
            LineChartPlotter.setLineChartDataSet(context, mChart, poolData, xVals, getString(mPoolWorkout.getPoolLengthUnit().equals("yard") ? R.string.Pace_sec_per_100yd : R.string.Pace_sec_per_100m), getResources().getColor(R.color.pace_chart), total_avg, null);
        }
    }

    /**
     * Captures the summary container as a bitmap, stamps a logo in its lower-right corner and
     * offers the image through a share chooser.
     */
    public void shareSummaryImageToIntent() {
        final Bitmap bitmap = KotlinExtensionsKt.toBitmap(containerLayout);
        // The drawing, the MediaStore insert and the chooser run later, inside a runnable posted
        // to the container.
        containerLayout.post(() -> {
            float scale = mContext.getResources().getDisplayMetrics().density;

            Canvas canvas = new Canvas(bitmap);
            Bitmap logo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_zenrino_white);
            // The logo is scaled to a quarter of the capture's width. A 1080 px capture with a 400
            // px logo gives a ratio of 0.675, so the logo becomes 270 px wide.
            float ratio = (bitmap.getWidth() / 4f) / logo.getWidth();

            // An 8 dp margin, converted to pixels with the screen density: 24 px at density 3.
            int margin = (int)(8 * scale);


            Matrix logoMatrix = new Matrix();
            logoMatrix.setTranslate(0F, 0F);
            logoMatrix.setScale(ratio, ratio);
            Bitmap logoScaled = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), logoMatrix, true);
            // Puts the logo in the bottom-right corner. With the numbers above, xPos = 1080 - 270
            // - 24 = 786.
            int xPos = canvas.getWidth() - logoScaled.getWidth() - margin;
            int yPos = canvas.getHeight() - logoScaled.getHeight() - margin;

            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            p.setAlpha(128);
            p.setAntiAlias(true);
            // A half-transparent white box sits behind the logo, from its top-left corner to the
            // margin edge.
            canvas.drawRect(new Rect(
                    xPos,
                    yPos,
                    canvas.getWidth() - margin,
                    canvas.getHeight() - margin),
                    p);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAlpha(128);
            canvas.drawBitmap(logoScaled, xPos, yPos, paint);

            // Saves the image to the shared media store to get a content URI that other apps can
            // read. A null result is logged, and nothing is shared.
            String bitmapPath = MediaStore.Images.Media.insertImage(
                    mContext.getContentResolver(), bitmap, null, null);
            if (bitmapPath == null) {
                Log.e(TAG, "insertImage returned null");
                return;
            }
            Uri bitmapUri = Uri.parse(bitmapPath);


            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_STREAM, bitmapUri);
            // The chooser title is the second entry of the share_pl array.
            startActivity(Intent.createChooser(i, getResources().getStringArray(R.array.share_pl)[1]));
        });
    }
    /**
     * Formats seconds as h:mm:ss, leaving out parts that are zero at the front. For example, 3725
     * gives 1:02:05 and 125 gives 02:05.
     */
    public String get_time(long sec){
        String time_value ="";
        if (sec >= 3600){
            double temp1 = sec;
            double temp2 = temp1/3600;
            int temp = (int) temp2;
            time_value += (temp +":");
        }

        if (sec > 60){
            double temp1 = sec;
            double temp3 = temp1%3600;
            double temp2 = temp3/60;
            int temp = (int) temp2;
            if (temp < 10){
                time_value += "0"+temp+":";
            }else{
                time_value += temp+":";
            }
        }
        int temp = (int) sec%60;
        if (temp < 10){
            time_value += "0" + temp ;
        }else{
            time_value += temp ;
        }
        return time_value;
    }

    /**
     * Formats seconds with h, ’ and ” marks. For example, 3725 gives 1h02’05”, 125 gives 2’05” and
     * 45 gives 45”. Minutes are zero-padded only when hours are present, and seconds only when
     * minutes are present.
     */
    public String get_time2(long sec){
        String time_value ="";
        if (sec >= 3600){
            double temp1 = sec;
            double temp2 = temp1/3600;
            int temp = (int) temp2;
            time_value += (temp +"h");
        }

        if (sec >= 60){
            double temp1 = sec;
            double temp3 = temp1%3600;
            double temp2 = temp3/60;
            int temp = (int) temp2;
            if (temp < 10 && sec >= 3600){
                time_value += "0"+temp+"’";
            }else{
                time_value += temp+"’";
            }
        }
        int temp = (int) sec%60;
        if (temp < 10 && sec >= 60){
            time_value += "0" + temp ;
        }else{
            time_value += temp ;
        }
        time_value +="”";
        return time_value;
    }

    /**
     * Looks up the coach's user name in the cloud user table off the main thread, then puts it
     * into the chart title.
     */
    private static class GetCoachNameTask extends AsyncTask<String, Void, String> {
        PoolSummaryFragment self;

        public GetCoachNameTask(PoolSummaryFragment self) {
            this.self = self;
        }

        @Override
        protected String doInBackground(String... strings) {
            // The coach ID is the only parameter. Any exception during the load, including a
            // missing record, leaves the name null.
            String coachID = strings[0];
            String coachName = null;
            AWSMobileClient mobileClient = AWSMobileClient.defaultMobileClient();
            DynamoDBMapper dynamoDBMapper = mobileClient.getDynamoDBMapper();
            MarlinUserTable userUpdate = new MarlinUserTable();
            userUpdate.setUserID(coachID);
            try {
                MarlinUserTable result = dynamoDBMapper.load(userUpdate);
                coachName = result.getUserName();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
            return coachName;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Leaves the placeholder title when no name was found or the fragment has been
            // detached, since getString needs an attached fragment.
            if (s == null || !self.isAdded()) {
                return;
            }
            self.chartTitle.setText(self.getString(R.string.coached_by_s, s));
        }
    }

    /**
     * Saves a pool length change locally and then to the cloud. It returns the index only when the
     * cloud record reads back with that index.
     */
    private static class poolLengthUpdate extends AsyncTask<Integer, Void, Integer>{
        PoolSummaryFragment self;

        public poolLengthUpdate(PoolSummaryFragment self) {
            this.self = self;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            boolean local_update = false;

            // The row is replaced by delete and then insert, with the workout flagged as not
            // uploaded, so a failed cloud write leaves it marked for upload.
            self.workoutDB.deletePoolWorkout(self.mPoolWorkout);
            self.mPoolWorkout.uploaded_cloud(false);

            local_update = self.workoutDB.insertPoolWorkout(self.mPoolWorkout);
            if(!local_update){ //if the workout is not updated in local data base, don't update in cloud
                return null;
            }

            boolean updateCheck = false;
            //update in amazon cloud
            AWSMobileClient mobileClient;
            DynamoDBMapper dynamoDBMapper;

            try {
                mobileClient = AWSMobileClient.defaultMobileClient();
                dynamoDBMapper = mobileClient.getDynamoDBMapper();

                // Loads the cloud record keyed by user id and the workout's real_time as a string;
                // the edit then changes only pool length and calories.
                MarlinPoolSwimTable userUpdate = dynamoDBMapper.load(
                        MarlinPoolSwimTable.class,
                        self.mPoolWorkout.getUser_id(),
                        String.valueOf(self.mPoolWorkout.getReal_time()));

                userUpdate.setPoolLength(String.valueOf(params[0]));
                userUpdate.setCalories(params[1]);
                dynamoDBMapper.save(userUpdate);

                MarlinPoolSwimTable result = dynamoDBMapper.load(
                        MarlinPoolSwimTable.class,
                        self.mPoolWorkout.getUser_id(),
                        String.valueOf(self.mPoolWorkout.getReal_time()));
                Log.d("updatePoolLength", String.valueOf(result.getPoolLength()));
                // Reads the record back after saving, and counts the update as done only if the
                // stored index equals the one sent.
                if (Integer.parseInt(result.getPoolLength()) == params[0]) {
                    updateCheck = true;
                }
            } catch (Exception e) { }

            if(updateCheck){
                return params[0];
            }
            return null;
        }
        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            if(s!=null){
                self.workoutDB.deletePoolWorkout(self.mPoolWorkout);
                self.mPoolWorkout.uploaded_cloud(true);
                self.workoutDB.insertPoolWorkout(self.mPoolWorkout);
            }
        }
    }

    /**
     * Passing null clears the listener, so later pool length changes notify no one.
     */
    public void setOnSubFragmentListener(OnSubFragmentListener listener){
        if(listener != null) {
            subFragmentListener = listener;
        }else {
            subFragmentListener = null;
        }
    }
}
