/*
 * Uploads a pool or open-water swim to Strava by building a GET URL and queuing it on
 * ConnectShareCenter under the Strava display name. Both methods reload user settings from the
 * given context and do nothing unless a Strava account is stored. The URL joins the server base,
 * the Strava upload path, the cached email, the swim-time key, the workout's real time, a pool or
 * open segment and the private_zero privacy segment. No body is sent, because the four-argument
 * upload passes a null post body.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.content.Context;
import android.util.Log;

import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;

public class StravaUploader implements IExtSportsAppUploader {

    private static final String TAG = StravaUploader.class.getSimpleName();
    private UserSetting mUserSetting;
    private UploaderListener listener;

    public StravaUploader(UploaderListener listener) {
        this.listener = listener;
    }


    @Override
    public void uploadPoolWorkout(Context mContext,  PoolWorkout poolWorkout, boolean showOkDiag) {
        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload Pool swim to Strava");
        if(mUserSetting.getAccountStrava() != null){


            String upload = mContext.getResources().getString(R.string.strava_upload);
            String email = mUserSetting.getCacheUserEmail();
            String swim_time = mContext.getResources().getString(R.string.swim_time);
            String time = String.valueOf(poolWorkout.getReal_time());
            String pool = mContext.getResources().getString(R.string.pool_upload);
            String privacy_upload = mContext.getResources().getString(R.string.private_zero);
            String save_fit = mContext.getResources().getString(R.string.save_fit);

            // The privacy segment goes last, after the workout kind. No delimiters are added here,
            // so each piece must carry its own.
            String get_url = mContext.getString(R.string.aws_server) + upload +  email + swim_time + time + pool  + privacy_upload;
            Log.d(TAG, "get_url :" + get_url);
            // The Strava display name passed here is what the success and failure dialogs show.
            ConnectShareCenter.getInstance(mContext).upload(get_url, mContext.getString(R.string.strava), showOkDiag, listener);
        }
    }

    @Override
    public void uploadOWWorkout(Context mContext, OpenWaterWorkout openWaterWorkout, boolean showOkDiag) {

        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload OW to Strava");

        if(mUserSetting.getAccountStrava() != null) {


            String upload = mContext.getResources().getString(R.string.strava_upload);
            String email = new UserSetting(mContext).getCacheUserEmail();
            String swim_time = mContext.getResources().getString(R.string.swim_time);
            String time = String.valueOf(openWaterWorkout.getReal_time());
            // Named pool but read from open_upload, which is the only difference from the pool
            // URL.
            String pool = mContext.getResources().getString(R.string.open_upload);
            String privacy_upload = mContext.getResources().getString(R.string.private_zero);
            String gpx = mContext.getResources().getString(R.string.save_gpx);
            String fit = mContext.getResources().getString(R.string.save_fit);

            String get_url = mContext.getString(R.string.aws_server) + upload + email + swim_time + time + pool + privacy_upload;
            Log.d(TAG, "get_url :" + get_url);
            ConnectShareCenter.getInstance(mContext).upload(get_url, mContext.getString(R.string.strava), showOkDiag, listener);
        }
    }
}
