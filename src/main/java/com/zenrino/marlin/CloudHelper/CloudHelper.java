/*
 * Builds DynamoDB rows from pool, open water and invalid-summary workouts, hands them to
 * AWSDynamoDBOperation, and forwards finished workouts to a set of third-party sport uploaders.
 * Every method is static, and the uploaders are created once when the class loads, all sharing one
 * listener. Each upload reads the cached user email from a new UserSetting and stores it as the
 * row's user ID, so a workout is filed under whoever is cached at call time. Upload methods return
 * a new, empty CloudObserver, and the result is reported only through the optional
 * DynamoDBUploadListener.
 */
package com.zenrino.marlin.CloudHelper;

import android.content.Context;

import com.zenrino.marlin.ExtSportsApp.EndomondoUploader;
import com.zenrino.marlin.ExtSportsApp.GenericExtSportsAppUploader;
import com.zenrino.marlin.ExtSportsApp.SporttracksUploader;
import com.zenrino.marlin.ExtSportsApp.StravaUploader;
import com.zenrino.marlin.ExtSportsApp.SwimdotcomUploader;
import com.zenrino.marlin.ExtSportsApp.TrainingPeaksUploader;
import com.zenrino.marlin.ExtSportsApp.UploaderListener;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.DynamoDBUploadListener;
import com.zenrino.platysensaws.nosql.MarlinErrorTable;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensmarlin.Debug.InvalidSummary;

import java.util.HashMap;
import java.util.Map;

/**
 * Class {@code CloudHelper} contain methods to interact with cloud.
 * It connects to AWS Cloud Service through AWS SDK.
 */
public class CloudHelper {
    //Listener
    private CloudUploadListener mListener;
    private CloudObserver cloudObserver;

    /**
     * One listener instance is shared by every static uploader below. Its completion callback is
     * empty, so a finished third-party upload triggers nothing here.
     */
    private static UploaderListener uploaderListener = new UploaderListener() {
        @Override
        public void uploaderComplete() {

        }
    };
    /**
     * The uploaders are static and built during class initialization, so every shareWorkout call
     * reuses the same instances for the life of the process.
     */
    static private StravaUploader strava = new StravaUploader(uploaderListener);
    static private TrainingPeaksUploader trainingpeaks = new TrainingPeaksUploader(
            uploaderListener);
    static private EndomondoUploader endomondo = new EndomondoUploader(uploaderListener);
    static private SwimdotcomUploader swimdotcom = new SwimdotcomUploader(uploaderListener);
    static private SporttracksUploader sporttracks = new SporttracksUploader(
            uploaderListener);
    private static GenericExtSportsAppUploader genericExtSportsAppUploader = new GenericExtSportsAppUploader(uploaderListener);

    /**
     * This function upload pool workout to AWS DynamoDB.
     *
     * @param mContext   current Context
     * @param device_id  device ID
     * @param poolWorkout poolWorkout
     */
    public static CloudObserver uploadWorkout(Context mContext, String device_id,
            PoolWorkout poolWorkout) {
        // Delegates with a null listener, so the caller gets no completion or failure callback.
        return uploadWorkout(mContext, device_id, poolWorkout, null);
    }

    /**
     * This function upload pool workout to AWS DynamoDB.
     *
     * @param mContext   current Context
     * @param device_id  device ID
     * @param poolWorkout poolWorkout
     */
    public static CloudObserver uploadWorkout(final Context mContext, String device_id,
            final PoolWorkout poolWorkout, DynamoDBUploadListener listener) {
        MarlinPoolSwimTable diagnosis = new MarlinPoolSwimTable();

        // upload workout with current user email stored locally.
        UserSetting tmpUserSetting = new UserSetting(mContext);
        // The user ID comes from the locally cached email at call time, not from the workout
        // itself.
        diagnosis.setUserID(tmpUserSetting.getCacheUserEmail());
        diagnosis.setSwimTime(String.valueOf(poolWorkout.getReal_time()));
        // Calories are computed by the workout from the user's cached weight as an int, which is
        // read through a second UserSetting.
        diagnosis.setCalories(poolWorkout.getTotalCalories(new UserSetting(mContext).getUserWeightInt()));
        diagnosis.setDeviceID(device_id);
        diagnosis.setDurationTime(poolWorkout.getTotal_time());
        diagnosis.setLap(poolWorkout.getTotal_lap());
        diagnosis.setLapData(poolWorkout.getJsonLapInCloudFormat());
        diagnosis.setReportParam(poolWorkout.getConfigJSON());
        // Stores the index from getPool_length_idx as text, so index 2 becomes "2". It is not a
        // length value.
        diagnosis.setPoolLength(String.valueOf(poolWorkout.getPool_length_idx()));
        diagnosis.setAppVersion(poolWorkout.getApp_version());

        diagnosis.setLastEditTime(poolWorkout.getLast_edit_time());
        diagnosis.setSyncTime(poolWorkout.getSync_time());

        diagnosis.setFirmware(poolWorkout.getFirmVersion());

        diagnosis.setActualSwimTime(poolWorkout.getActualSwimTime());
        // Stores null when there is no program or its ID is zero or below; otherwise it stores the
        // ID as text, so ID 12 gives "12" and ID 0 gives null. The null check has to come first,
        // or getId would be called on null.
        diagnosis.setProgram((poolWorkout.getProgram() == null ||
                poolWorkout.getProgram().getId() <= 0) ? null : String.valueOf(poolWorkout
                .getProgram().getId()));

        // upload time zone.
        diagnosis.setTimeZone(poolWorkout.getTimeZone());

        // upload data within a thread.
        AWSDynamoDBOperation check = new AWSDynamoDBOperation(mContext);
        // Pool rows go through uploadByThread, while the open water and error overloads call
        // upload. The listener is null when the three-argument overload was used.
        check.uploadByThread(diagnosis, listener);

        // The returned observer is a fresh object with no link to the upload, so it cannot be used
        // to follow the upload's progress.
        return new CloudObserver();
    }

    /**
     * This function share swimming pool workout. This will send pool workout to 3rd party apps.
     * Ex. Strava, TrainingPeaks, Endomondo
     * @param mContext
     * @param poolWorkout
     * @param showOkDiag if it's false, the corresponding dialog will not shown.
     */
    public static void shareWorkout(Context mContext, PoolWorkout poolWorkout, boolean showOkDiag){
        // Each named uploader is called in turn with the same workout and dialog flag. Whether a
        // given service actually receives the workout is decided inside that uploader.
        endomondo.uploadPoolWorkout(mContext, poolWorkout, showOkDiag);
        strava.uploadPoolWorkout(mContext, poolWorkout, showOkDiag);
        trainingpeaks.uploadPoolWorkout(mContext, poolWorkout, showOkDiag);
        swimdotcom.uploadPoolWorkout(mContext, poolWorkout, showOkDiag);
        sporttracks.uploadPoolWorkout(mContext, poolWorkout, showOkDiag);

        // The generic uploader picks its target from the service-name string passed as the second
        // argument.
        genericExtSportsAppUploader.uploadPoolWorkout(mContext, "2PEAK", poolWorkout, showOkDiag);
        // Add GarminConnect upload
        final UserSetting tmpUserSetting = new UserSetting(mContext);
        // The credential upload runs only when both the cached username and password are non-null.
        // An empty string still passes this check.
        if(tmpUserSetting.getCacheGarminUsername()!=null && tmpUserSetting.getCacheGarminPassword()!=null) {
            Map<String, String> postDataMap = new HashMap<>();
            postDataMap.put("username", tmpUserSetting.getCacheGarminUsername());
            postDataMap.put("password", tmpUserSetting.getCacheGarminPassword());
            // The map is turned into a post-data string under the keys username and password, and
            // that string is handed to the generic uploader as its extra argument.
            String postData = SystemHelper.map2PostDataString(postDataMap);
            genericExtSportsAppUploader.uploadPoolWorkout(mContext, "Garmin Connect", poolWorkout, showOkDiag, postData);
        }
    }

    /**
     * This function upload open water workout to AWS DynamoDB.
     *
     * @param mContext   current Context
     * @param device_id  device ID
     * @param openWaterWorkout openWaterWorkout
     */
    public static CloudObserver uploadWorkout(final Context mContext, String device_id,
                                              final OpenWaterWorkout openWaterWorkout){
        // Delegates with a null listener, so no callback reaches the caller.
        return uploadWorkout(mContext, device_id, openWaterWorkout, null);
    }

    /**
     * This function upload open water workout to AWS DynamoDB.
     *
     * @param mContext   current Context
     * @param device_id  device ID
     * @param openWaterWorkout openWaterWorkout
     */
    public static CloudObserver uploadWorkout(final Context mContext, String device_id,
                                              final OpenWaterWorkout openWaterWorkout, final DynamoDBUploadListener listener) {
        MarlinOpenSwimTable diagnosis = new MarlinOpenSwimTable();

        //get userID from UserSetting
        UserSetting tmpUserSetting = new UserSetting(mContext);
        // The user ID is the cached email at call time, as in the pool upload.
        diagnosis.setUserID(tmpUserSetting.getCacheUserEmail());
        diagnosis.setDeviceID(device_id);
        diagnosis.setDurationTime(openWaterWorkout.getTotal_time());
        diagnosis.setDistance(openWaterWorkout.getDistance());

        diagnosis.setSwimTime(String.valueOf(openWaterWorkout.getReal_time()));
        // This value is overwritten further down by the weight-based total, so only the later
        // setCalories call decides what the row holds.
        diagnosis.setCalories(openWaterWorkout.getCalories());
        diagnosis.setSwimData(openWaterWorkout.getJsonGpsResultInCloudFormat());
        diagnosis.setSyncTime(openWaterWorkout.getSync_time());

        diagnosis.setReportParam(openWaterWorkout.getConfigJSON());
        diagnosis.setAppVersion(openWaterWorkout.getApp_version());
        diagnosis.setLastEditTime(openWaterWorkout.getLast_edit_time());

        // A missing course or a course ID of zero or below stores null; otherwise the ID is stored
        // as text, so 5 gives "5".
        diagnosis.setCourse((openWaterWorkout.getCourse() == null ||
                openWaterWorkout.getCourse().getCourse_id() <= 0) ? null : String.valueOf(openWaterWorkout
                .getCourse().getCourse_id()));

        diagnosis.setActualSwimTime(openWaterWorkout.getActualSwimTime());

        diagnosis.setFirmware(openWaterWorkout.getFirmVersion());

        diagnosis.setStrokeCount(openWaterWorkout.getStrokeRate());

        diagnosis.setReportType(openWaterWorkout.getReportType());

        // This runs after the earlier setCalories, so the weight-based total replaces the value
        // from getCalories.
        diagnosis.setCalories(openWaterWorkout.getTotalCalories(new UserSetting(mContext).getUserWeightInt()));

        // upload time zone.
        diagnosis.setTimeZone(openWaterWorkout.getTimeZone());

        diagnosis.setProgramID(openWaterWorkout.getProgramID());

        diagnosis.setTitle(openWaterWorkout.getTitle());

        // upload data.
        AWSDynamoDBOperation check = new AWSDynamoDBOperation(mContext);
        // Calls upload rather than the uploadByThread used for pool rows, passing the caller's
        // listener, which may be null.
        check.upload(diagnosis, listener);

        return new CloudObserver();
    }

    /**
     * This function share open water workout. This will send workout to 3rd party apps.
     * Ex. Strava, TrainingPeaks, Endomondo
     * @param mContext
     * @param openWaterWorkout
     * @param showOkDiag if it's false, the corresponding dialog will not shown.
     */
    public static void shareWorkout(Context mContext, OpenWaterWorkout openWaterWorkout, boolean showOkDiag){
        // Follows the same flow as the pool variant, but the swimdotcom uploader is not called for
        // open water workouts.
        endomondo.uploadOWWorkout(mContext, openWaterWorkout, showOkDiag);
        strava.uploadOWWorkout(mContext, openWaterWorkout, showOkDiag);
        trainingpeaks.uploadOWWorkout(mContext, openWaterWorkout, showOkDiag);
        sporttracks.uploadOWWorkout(mContext, openWaterWorkout, showOkDiag);

        genericExtSportsAppUploader.uploadOWWorkout(mContext, "2PEAK", openWaterWorkout, showOkDiag);
        // Add GarminConnect upload
        final UserSetting tmpUserSetting = new UserSetting(mContext);
        // As with pool workouts, this step runs only when both cached credentials are non-null;
        // they are sent as username and password post data.
        if(tmpUserSetting.getCacheGarminUsername()!=null && tmpUserSetting.getCacheGarminPassword()!=null) {
            Map<String, String> postDataMap = new HashMap<>();
            postDataMap.put("username", tmpUserSetting.getCacheGarminUsername());
            postDataMap.put("password", tmpUserSetting.getCacheGarminPassword());
            String postData = SystemHelper.map2PostDataString(postDataMap);
            genericExtSportsAppUploader.uploadOWWorkout(mContext, "Garmin Connect", openWaterWorkout, showOkDiag, postData);
        }
    }

    public static CloudObserver uploadWorkout(final Context mContext, String device_id,
            final InvalidSummary invalidSummary) {
        // Records an invalid workout summary in the error table. This overload takes no listener,
        // so callers get no upload result.
        MarlinErrorTable diagnosis = new MarlinErrorTable();

        UserSetting tmpUserSetting = new UserSetting(mContext);
        diagnosis.setUserID(tmpUserSetting.getCacheUserEmail());
        diagnosis.setSyncTime(invalidSummary.getSync_time());
        diagnosis.setAppVersion(invalidSummary.getAppVersion());
        diagnosis.setError(invalidSummary.getError());
        diagnosis.setFWVersion(invalidSummary.getFWVersionString());
        diagnosis.setSwimTime(invalidSummary.getReal_time());
        // Swim type is stored as "POOL" when is_pool is true and "OPEN" otherwise.
        diagnosis.setSwimType(invalidSummary.is_pool() ? "POOL" : "OPEN");

        // upload Data.
        AWSDynamoDBOperation check = new AWSDynamoDBOperation(mContext);
        // Uses the single-argument upload, so no callback is registered.
        check.upload(diagnosis);

        return new CloudObserver();
    }

    public static CloudObserver downloadPoolWorkout(Context mContext, String uerId) {

        return new CloudObserver();
    }

    public static CloudObserver downloadOpenWorkout(Context mContext, String uerId) {

        return new CloudObserver();
    }

    public static String checkFirmwareLatestVersion() {
        return null;
    }

}
