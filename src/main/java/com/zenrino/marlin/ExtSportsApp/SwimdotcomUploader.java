/*
 * Uploads pool swims to swim.com by building a GET URL and queuing it on ConnectShareCenter. The
 * URL joins the server base, the upload path, the cached email, the swim-time key, the real time
 * and the pool segment. Nothing is queued unless a swim.com account is stored, and open-water
 * workouts are ignored entirely.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.content.Context;
import android.util.Log;

import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;

public class SwimdotcomUploader implements IExtSportsAppUploader {
    private static final String TAG = SwimdotcomUploader.class.getSimpleName();
    private UserSetting mUserSetting;
    private UploaderListener listener;

    public SwimdotcomUploader(UploaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void uploadPoolWorkout(Context mContext, PoolWorkout poolWorkout, boolean showOkDiag) {
        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload Pool swim to Swimdotcom");
        if(mUserSetting.getAccountSwimdotcom() != null){

            String upload = mContext.getResources().getString(R.string.swimdotcom_upload);
            String email = mUserSetting.getCacheUserEmail();
            String swim_time = mContext.getResources().getString(R.string.swim_time);
            String time = String.valueOf(poolWorkout.getReal_time());
            String pool = mContext.getResources().getString(R.string.pool_upload);

            // No privacy segment is appended here, and pieces are joined without separators.
            String get_url = mContext.getString(R.string.aws_server) + upload + email + swim_time + time + pool;
            Log.d(TAG, "get_url :" + get_url);
            ConnectShareCenter.getInstance(mContext).upload(get_url, mContext.getString(R.string.swimdotcom), showOkDiag, listener);
        }
    }


    /**
     * Returns without queuing a job or calling the listener, so no completion callback arrives for
     * open-water requests.
     */
    @Override
    public void uploadOWWorkout(Context mContext, OpenWaterWorkout openWaterWorkout, boolean showOkDiag) {
        // open water workouts are not uploaded to swim.com
    }
}
