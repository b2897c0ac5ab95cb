/*
 * Uploads a pool or open-water swim to Endomondo by building a GET URL and queuing it on
 * ConnectShareCenter under Endomondo's display name. Each method reloads user settings from the
 * given context and does nothing unless an Endomondo account is stored. The URL joins the server
 * base, resource path pieces, the cached email, the workout's real time, a pool or open-water
 * segment and a friends privacy segment. No request body is sent.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.content.Context;
import android.util.Log;

import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;

public class EndomondoUploader implements IExtSportsAppUploader {

    private static final String TAG = EndomondoUploader.class.getSimpleName();
    private UserSetting mUserSetting;
    /**
     * Passed on to every queued job; ConnectShareCenter calls it once that upload's response has
     * been handled.
     */
    private UploaderListener listener;

    public EndomondoUploader(UploaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void uploadPoolWorkout(Context mContext, PoolWorkout poolWorkout, boolean showOkDiag) {
        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload Pool swim to Endomondo");
        if(mUserSetting.getAccountEndomondo() != null){

            String upload = mContext.getResources().getString(R.string.endomondo_upload);
            String email = mUserSetting.getCacheUserEmail();
            String swim_time = mContext.getResources().getString(R.string.swim_time);
            String time = String.valueOf(poolWorkout.getReal_time());
            String pool = mContext.getResources().getString(R.string.pool_upload);
            String privacy_upload = mContext.getResources().getString(R.string.privacy_friends);
            String save_jason = mContext.getResources().getString(R.string.save_jason);

            // Pieces are joined with no separators, so each resource string must carry its own
            // delimiters; the email and time are inserted as they are.
            String get_url = mContext.getString(R.string.aws_server) + upload +  email + swim_time + time + pool  + privacy_upload;
            Log.d(TAG, "get_url :" + get_url);
            // The four-argument overload is used, so the job's post body is null.
            ConnectShareCenter.getInstance(mContext).upload(get_url, mContext.getString(R.string.endomondo), showOkDiag, listener);
        }
    }

    @Override
    public void uploadOWWorkout(Context mContext, OpenWaterWorkout openWaterWorkout, boolean showOkDiag) {
        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload OW to Endomondo");

        if(mUserSetting.getAccountEndomondo() != null) {

            String upload = mContext.getResources().getString(R.string.endomondo_upload);
            String email = new UserSetting(mContext).getCacheUserEmail();
            String swim_time = mContext.getResources().getString(R.string.swim_time);
            String time = String.valueOf(openWaterWorkout.getReal_time());
            // Only this segment differs from the pool URL, since it comes from open_upload instead
            // of pool_upload.
            String pool = mContext.getResources().getString(R.string.open_upload);
            String privacy_upload = mContext.getResources().getString(R.string.privacy_friends);
            String save_jason = mContext.getResources().getString(R.string.save_jason);

            String get_url = mContext.getString(R.string.aws_server) + upload + email + swim_time + time + pool + privacy_upload;
            Log.d(TAG, "get_url :" + get_url);
            ConnectShareCenter.getInstance(mContext).upload(get_url, mContext.getString(R.string.endomondo), showOkDiag, listener);
        }
    }


}
