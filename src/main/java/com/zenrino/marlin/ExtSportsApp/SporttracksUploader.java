/*
 * Uploads a pool or open-water swim to Sporttracks by building a GET URL and queuing it on
 * ConnectShareCenter under the Sporttracks display name. Both methods reload user settings from
 * the given context and queue nothing unless a Sporttracks account is stored. The URL joins the
 * server base, the Sporttracks upload path, the cached email, the swim-time key, the workout's
 * real time and a pool or open segment. Unlike the Strava and Endomondo uploaders it has no
 * privacy segment, and no body is sent.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.content.Context;
import android.util.Log;

import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;

public class SporttracksUploader implements IExtSportsAppUploader {
    private static final String TAG = SporttracksUploader.class.getSimpleName();
    private UserSetting mUserSetting;
    /**
     * Handed to each queued job; ConnectShareCenter calls it once that job's response has been
     * handled.
     */
    private UploaderListener listener;

    public SporttracksUploader(UploaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void uploadPoolWorkout(Context mContext,  PoolWorkout poolWorkout, boolean showOkDiag) {
        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload Pool swim to Sporttracks");
        if(mUserSetting.getAccountSporttracks() != null){


            String upload = mContext.getResources().getString(R.string.sporttracks_upload);
            String email = mUserSetting.getCacheUserEmail();
            String swim_time = mContext.getResources().getString(R.string.swim_time);
            String time = String.valueOf(poolWorkout.getReal_time());
            String pool = mContext.getResources().getString(R.string.pool_upload);
            String save_fit = mContext.getResources().getString(R.string.save_fit);

            // Resource pieces are joined with no separators, so each must hold its own delimiters.
            String get_url = mContext.getString(R.string.aws_server) + upload +  email + swim_time + time + pool;
            Log.d(TAG, "get_url :" + get_url);
            ConnectShareCenter.getInstance(mContext).upload(get_url, mContext.getString(R.string.sporttracks), showOkDiag, listener);
        }
    }

    @Override
    public void uploadOWWorkout(Context mContext,  OpenWaterWorkout openWaterWorkout, boolean showOkDiag) {

        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload OW to Sporttracks");

        if(mUserSetting.getAccountSporttracks() != null) {

            String upload = mContext.getResources().getString(R.string.sporttracks_upload);
            String email = new UserSetting(mContext).getCacheUserEmail();
            String swim_time = mContext.getResources().getString(R.string.swim_time);
            String time = String.valueOf(openWaterWorkout.getReal_time());
            String open = mContext.getResources().getString(R.string.open_upload);
            String gpx = mContext.getResources().getString(R.string.save_gpx);
            String fit = mContext.getResources().getString(R.string.save_fit);

            // Same layout as the pool URL, except that the final segment comes from open_upload.
            String get_url = mContext.getString(R.string.aws_server) + upload + email + swim_time + time + open;
            Log.d(TAG, "get_url :" + get_url);
            ConnectShareCenter.getInstance(mContext).upload(get_url, mContext.getString(R.string.sporttracks), showOkDiag, listener);
        }
    }
}
