/*
 * Uploads a pool or open-water swim to a platform chosen by name, using lookup tables instead of
 * one class per service. Each call first loads user settings, then uses the appname constant to
 * look up a linked-account value, a URL template and a display name. String.format fills the
 * template with the cached email, the workout's real time and "pool" or "open". The result is
 * appended to the server base and queued on ConnectShareCenter with an optional post body. Only
 * TWOPEAK and GARMINCONNECT have table entries, so any other name queues nothing.
 */
package com.zenrino.marlin.ExtSportsApp;

import android.content.Context;
import android.util.Log;

import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;

import java.util.HashMap;
import java.util.Map;

public class GenericExtSportsAppUploader {

    public static final String STRAVA = "Strava", TRAININGPEAKS = "Training Peaks", ENDOMONDO = "Endomondo", SPORTTRACKS = "Sporttracks", GARMINCONNECT = "Garmin Connect", SWIMDOTCOM = "swim.com";
    public static final String TWOPEAK = "2PEAK";

    private static final String TAG = GenericExtSportsAppUploader.class.getSimpleName();
    private UserSetting mUserSetting;
    private UploaderListener listener;

    /**
     * Templates take three format arguments in this order: email, real time, then workout kind.
     */
    private Map<String, String> create_upload_url_map(Context mContext) {
        Map<String, String> map = new HashMap<>();
        map.put(TWOPEAK, mContext.getString(R.string.twopeak_upload));
        map.put(GARMINCONNECT, mContext.getString(R.string.garmin_upload));
        return map;
    }

    private Map<String, String> create_platform_name_map(Context mContext) {
        Map<String, String> map = new HashMap<>();
        map.put(TWOPEAK, mContext.getString(R.string.twopeak));
        map.put(GARMINCONNECT, mContext.getString(R.string.garmin_connect));
        return map;
    }
    /**
     * Reads mUserSetting, so it must run after the upload method has assigned it. A null value
     * means the platform is not linked.
     */
    private Map<String, String> create_token_map() {
        Map<String, String> map = new HashMap<>();

        map.put(TWOPEAK, mUserSetting.getAccountTwoPeak());
        map.put(GARMINCONNECT, mUserSetting.getCacheGarminUsername());
        return map;
    }

    public GenericExtSportsAppUploader(UploaderListener listener) {
        this.listener = listener;
    }

    /**
     * Delegates with a null post body.
     */
    public void uploadPoolWorkout(Context mContext, String appname,   PoolWorkout poolWorkout, boolean showOkDiag){
        uploadPoolWorkout(mContext, appname, poolWorkout, showOkDiag, null );
    }

    public void uploadPoolWorkout(Context mContext, String appname,   PoolWorkout poolWorkout, boolean showOkDiag, String postbody){
        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload Pool swim to " +  create_platform_name_map(mContext).get(appname));
        if(create_token_map().get(appname) != null){

            String upload = create_upload_url_map(mContext).get(appname);
            // Both tables hold the same two keys, so this return triggers only if they fall out of
            // step. The listener is not called on this path.
            if (upload == null) {
                Log.e(TAG, "upload workout path is null");
                return;
            }

            // String.format throws if the template's specifiers don't fit these arguments. For
            // example, the template "u=%s&t=%s&k=%s" with time 95 yields "u=" followed by the
            // email, then "&t=95&k=pool".
            String get_url = mContext.getString(R.string.aws_server) + String.format(upload, mUserSetting.getCacheUserEmail(), poolWorkout.getReal_time(), "pool");
            Log.d(TAG, "get_url :" + get_url);
            // The display name from the platform map is what the success and failure dialogs show.
            ConnectShareCenter.getInstance(mContext).upload(get_url, create_platform_name_map(mContext).get(appname), showOkDiag, postbody, listener);
        }
    }

    public void uploadOWWorkout(Context mContext, String appname,   OpenWaterWorkout openWaterWorkout, boolean showOkDiag) {
        uploadOWWorkout(mContext, appname, openWaterWorkout, showOkDiag, null);
    }

    public void uploadOWWorkout(Context mContext, String appname,   OpenWaterWorkout openWaterWorkout, boolean showOkDiag, String postbody) {
        mUserSetting = new UserSetting(mContext);
        Log.d(TAG, "upload OW to " + create_platform_name_map(mContext).get(appname));

        // If the platform is not linked, the listener is told the upload is complete at once, so
        // callers still get a completion callback.
        if(create_token_map().get(appname) != null) {
            String upload = create_upload_url_map(mContext).get(appname);
            if (upload == null) {
                Log.e(TAG, "upload workout path is null");
                return;
            }

            String get_url = mContext.getString(R.string.aws_server) + String.format(upload, mUserSetting.getCacheUserEmail(), openWaterWorkout.getReal_time(), "open");
            Log.d(TAG, "get_url :" + get_url);
            ConnectShareCenter.getInstance(mContext).upload(get_url, create_platform_name_map(mContext).get(appname), showOkDiag, postbody, listener);
        }
        else
            listener.uploaderComplete();
    }
}
