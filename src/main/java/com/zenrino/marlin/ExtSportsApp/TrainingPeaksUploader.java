/*
 * Builds request URLs from string resources and the cached user email, then sends them to fetch
 * training programs or to upload a pool or open-water swim for the user's TrainingPeaks account.
 * Each method first reloads UserSetting from the given Context. It then proceeds only when a
 * TrainingPeaks account is set and the matching sync flag is on; otherwise it returns without
 * touching the listener. The listener given to the constructor is shared by all three calls:
 * requestTrainingPrograms calls uploaderComplete itself, while the two upload methods pass it on
 * to ConnectShareCenter.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.content.Context;
import android.util.Log;

import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.AWSHTTPOperation;
import com.zenrino.platysensaws.nosql.AWSHTTPOperationListener;

import java.util.Calendar;

public class TrainingPeaksUploader implements IExtSportsAppUploader {
    private final static String TAG = "TrainingPeaksUploader";
    /**
     * Replaced at the start of every call, so it holds the settings read for the most recent
     * request only.
     */
    private UserSetting mUserSetting;
    /**
     * Notified when a request finishes; the same instance serves every request made through this
     * uploader.
     */
    private UploaderListener listener;
    public TrainingPeaksUploader(UploaderListener listener)
    {
        this.listener=listener;
    }

    public void requestTrainingPrograms(final Context mContext) {

        final Context context = mContext;
        mUserSetting = new UserSetting(context);
        Log.d(TAG, "request training programs from trainingpeaks");
        if(mUserSetting.getAccountTrainingPeaks() != null && mUserSetting.getCacheUserTrainingPeaksSyncPrograms()) {
            // Calendar months are zero-based, hence the +1, and no zero padding is added, so the
            // fifth of March becomes y + "-3-5".
            Calendar cal = Calendar.getInstance();
            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DATE);
            String date = y + "-" + m + "-" + d;
            // The format resource receives the cached email, the constant 5 and the date, in that
            // order; if it references a fourth argument, String.format throws.
            String get_url = context.getString(R.string.aws_server_non_secure)
                                + String.format(context.getString(R.string.tp_download_training_programs), mUserSetting.getCacheUserEmail(), 5, date);

            Log.d(TAG, "url:" + get_url);
            AWSHTTPOperation http = new AWSHTTPOperation(new AWSHTTPOperationListener() {
                @Override
                public void AWSHTTPOperationListenerDone(String response) {

                    listener.uploaderComplete();
                }
            }, "TrainingPeaks",false);
            // Keeps failures of this background fetch from raising an error dialog.
            http.setShowErrorDiag(false);
            http.upload(get_url, null, 30000, 60000);
        }
    }

    @Override
    public void uploadPoolWorkout(final Context context, final PoolWorkout poolWorkout, final boolean showOkDiag) {

        mUserSetting = new UserSetting(context);

        Log.d(TAG,"upload Pool swim to TrainingPeaks");

        if(mUserSetting.getAccountTrainingPeaks() != null && mUserSetting.getCacheUserTrainingPeaksSyncWorkouts()) {
            String get_url;
            String upload_url = context.getResources().getString(R.string.tp_upload);
            String user_email = mUserSetting.getCacheUserEmail();
            String swim_time = context.getResources().getString(R.string.swim_time);
            String time = String.valueOf(poolWorkout.getReal_time());
            String pool = context.getResources().getString(R.string.pool_upload);
            String zero = context.getResources().getString(R.string.public_zero);
            String send_fit = context.getResources().getString(R.string.save_fit);


            get_url = context.getString(R.string.aws_server_non_secure) + upload_url +
                    user_email +
                    swim_time +
                    time +
                    pool +
                    zero;
            Log.d(TAG,"get_url :"+get_url);
            // The shared ConnectShareCenter instance performs the request, gets showOkDiag to
            // decide on the success dialog, and receives the listener to report completion.
            ConnectShareCenter.getInstance(context).upload(get_url,context.getString(R.string.tp),showOkDiag,listener);
        }
    }

    @Override
    public void uploadOWWorkout(final Context context, final OpenWaterWorkout openWaterWorkout, final boolean showOkDiag) {

        mUserSetting = new UserSetting(context);

        Log.d(TAG,"upload OW to TrainingPeaks");

        if(mUserSetting.getAccountTrainingPeaks() != null && mUserSetting.getCacheUserTrainingPeaksSyncWorkouts()) {

            String get_url;
            String upload = context.getResources().getString(R.string.tp_upload);
            String email = new UserSetting(context).getCacheUserEmail();
            String time = context.getResources().getString(R.string.swim_time);
            String duration = String.valueOf(openWaterWorkout.getReal_time());
            String water = context.getResources().getString(R.string.open_upload);
            String zero = context.getResources().getString(R.string.public_zero);
            String gpx = context.getResources().getString(R.string.save_gpx);
            String fit = context.getResources().getString(R.string.save_fit);

            get_url = context.getString(R.string.aws_server_non_secure) + upload +
                    email +
                    time +
                    duration +
                    water +
                    zero;
            Log.d(TAG,"get_url :" + get_url);
            ConnectShareCenter.getInstance(context).upload(get_url,context.getString(R.string.tp),showOkDiag,listener);
        }
    }
}
