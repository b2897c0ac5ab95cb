/*
 * Downloads the signed-in user's cloud records into the local databases each time the service is
 * started, but only when a network is connected or connecting. Pool and open-water workout rows
 * are requested from their DynamoDB tables with the cached last cloud sync time. They are mapped
 * onto PoolWorkout and OpenWaterWorkout objects on worker threads, inserted, and announced through
 * EventBus messages. Each kept open-water row also starts S3 downloads of its data file. Unless
 * the WorkoutOnly extra is true, training programs are then requested and stored, and the course
 * table is cleared and refilled from the cloud.
 */
package com.zenrino.marlin.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.zenrino.marlin.Communication.MessageEvent;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.LocalDatabaseHelper.ProgramDatabaseHelper;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.AppCache;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.DynamoDBDownloadListener;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCourseTable;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensaws.nosql.MarlinProgramTable;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppInitService extends Service {

    private static final String TAG = "AppInitService";

    private boolean isRunning = false;
    private Messenger messageHandler;

    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");

        isRunning = true;

        new UserSetting(getApplicationContext());
    }


    /**
     * Runs for each startService call: it reads the UserID and WorkoutOnly extras and, when a
     * network is available, issues the table downloads. Returning START_REDELIVER_INTENT asks the
     * system to restart the service with this same intent if its process is killed while the
     * service is still started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // UserID keys the pool, program and course downloads and the S3 fallback listing; the
        // open-water table query and its first S3 keys use the cached user email instead.
        String userId = intent.getStringExtra("UserID");
        // A missing extra counts as false, so by default programs and courses are downloaded too.
        boolean workoutOnly =
                (intent.hasExtra("WorkoutOnly") && intent.getBooleanExtra("WorkoutOnly", false));

        Log.e(TAG, "userId = " + userId);
        Log.e(TAG, "new Thread runnable");


        // Connectivity is checked once per start; nothing is retried if the network comes up
        // later.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which makes
        // isConnected false and skips every download below.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isConnected) {
            Log.e(TAG, "Network Connected");
            // The Wi-Fi check only affects logging; downloads run on any connection type.
            boolean isWiFi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

            if (isWiFi)
                Log.e(TAG, "Connection type WIFI");



            new UserSetting(this);

            // Pool workouts. The last argument is the cached last cloud sync time, which the
            // program and course requests do not pass.
            new AWSDynamoDBOperation(getApplicationContext()).download(new DynamoDBDownloadListener() {
                @Override
                public void dbDownloadFinish(final String table, final List<Object> data) {
                    // Mapping and database inserts run on a fresh thread rather than on the thread
                    // that delivers the callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The listener gets the table name back from the download; a null or
                            // different name only logs and falls through to the completion event.
                            if (table != null) {
                                if (table.equals("MARLIN_POOLSWIM")) {
                                    if (data.size() != 0) {
                                        WorkoutDatabaseHelper wkDb = new WorkoutDatabaseHelper(getApplicationContext());

                                        // The double cast reinterprets the generic row list; each
                                        // element must really be a MarlinPoolSwimTable or the loop
                                        // throws ClassCastException.
                                        List<MarlinPoolSwimTable> poolTables = (List<MarlinPoolSwimTable>) (List<?>) data;
                                        for (MarlinPoolSwimTable swimTable : poolTables) {

                                            if (swimTable.getAppVersion() != null && swimTable.getAppVersion().length() >= 3)
                                                swimTable.getAppVersion().substring(0, 3);


                                            Log.e(TAG, "Pool summary (cloud): " +  swimTable.getSwimTime());
                                            PoolWorkout pw = new PoolWorkout();

                                            pw.setUser_id(swimTable.getUserID());
                                            pw.setDevice_id(swimTable.getDeviceID());
                                            pw.setSync_time(swimTable.getSyncTime());
                                            // Swim time is stored as a string; Long.parseLong
                                            // throws on a null or non-numeric value and nothing in
                                            // this thread catches it, so the remaining rows and
                                            // the completion event would be skipped.
                                            pw.setReal_time(Long.parseLong(swimTable.getSwimTime()));
                                            pw.setTotal_time(swimTable.getDurationTime());
                                            pw.setTotal_lap(swimTable.getLap());
                                            pw.setCalories(swimTable.getCalories());
                                            pw.setSwimLapResultByCloud(swimTable.getLapData());

                                            if (swimTable.getReportParam() != null) {
                                                try {
                                                    JSONObject reportParam = new JSONObject(swimTable.getReportParam());
                                                    // Starts from spm_bpm (0 if absent); a numberOptions
                                                    // entry whose option_name is stroke overrides it.
                                                    int strokeTarget = reportParam.optInt("spm_bpm", 0);

                                                    JSONArray numberOptionsArray = reportParam.optJSONArray("numberOptions");
                                                    if (numberOptionsArray != null) {
                                                        // get stroke from array if possible
                                                        JSONObject strokeObject = numberOptionsArray.optJSONObject(6);

                                                        // Index 6 is tried first; optJSONObject returns null
                                                        // for an index past the end, so arrays shorter than
                                                        // seven go to the scan. Example: stroke at index 2
                                                        // and another name at index 6 makes the scan stop at
                                                        // index 2 and use its value.
                                                        if (strokeObject != null && strokeObject.optString("option_name").equals("stroke")) {
                                                            strokeTarget = strokeObject.optInt("value", 0);
                                                        } else {
                                                            for (int i = 0; i < numberOptionsArray.length(); i++) {
                                                                JSONObject taregetObject = numberOptionsArray.optJSONObject(i);
                                                                if (taregetObject != null && taregetObject.optString("option_name").equals("stroke")) {
                                                                    strokeTarget = taregetObject.optInt("value", 0);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Only reached when the JSON parsed; a malformed
                                                    // string logs the exception and skips this setter,
                                                    // leaving the target the new PoolWorkout started
                                                    // with.
                                                    pw.setTargetStrokeRate(strokeTarget);
                                                }
                                                catch (Exception e) {
                                                    Log.e(TAG, e.toString());
                                                }

                                            }


                                            // Pool length arrives as a decimal string and is
                                            // truncated toward zero, e.g. "25.0" gives 25 and
                                            // "33.3" gives 33.
                                            pw.setPool_length_idx((int) Double.parseDouble(swimTable.getPoolLength()));
                                            pw.setApp_version(swimTable.getAppVersion());
                                            pw.setLast_edit_time(swimTable.getLastEditTime());
                                            // These rows come from the cloud, so they are marked
                                            // as already uploaded.
                                            pw.uploaded_cloud(true);
                                            pw.setActualSwimTime(swimTable.getActualSwimTime());
                                            pw.setFirm_vers(swimTable.getFirmware());
                                            pw.setTimeZone(swimTable.getTimeZone());



                                            // Coach fields are set only when FromCoach is a
                                            // non-empty string; the style list and total stroke
                                            // each need their own non-null check.
                                            if (swimTable.getFromCoach() != null && !swimTable.getFromCoach().isEmpty()) {
                                                pw.setCoachUserID(swimTable.getFromCoach());
                                                pw.setFromCoach(true);

                                                //workout from coach
                                                if (swimTable.getExtraDataFromCoach() != null) {
                                                    if (swimTable.getExtraDataFromCoach().getStyleList() != null) {
                                                        pw.setStylesFromCoach(swimTable.getExtraDataFromCoach().getStyleList());
                                                    }

                                                    if (swimTable.getExtraDataFromCoach().getTotalStroke() != null) {
                                                        pw.setTotalStrokeFromCoach(swimTable.getExtraDataFromCoach().getTotalStroke());
                                                    }
                                                }


                                            }


                                            // One insert per cloud record; whether a repeated
                                            // record duplicates or replaces a local row is decided
                                            // by insertPoolWorkout.
                                            wkDb.insertPoolWorkout(pw);


                                        }
                                    } else {
                                        Log.e(TAG, "Pool summary (cloud) no data");
                                    }
                                } else {
                                    Log.e(TAG, "Pool summary (cloud) table name error");
                                }
                            } else {
                                Log.e(TAG, "Pool summary (cloud) error");
                            }

                            // Posted after every branch above, including null table, wrong table
                            // and empty data, so subscribers get the completed message even when
                            // nothing was inserted; only dbDownloadError sends the error message.
                            EventBus.getDefault().post(new MessageEvent("pool workout download completed!"));
                        }
                    }).start();
                }

                @Override
                public void dbDownloadError(String err) {
                    Log.e(TAG, "dbDownloadError");

                    EventBus.getDefault().post(new MessageEvent("pool workout download error!"));

                }
            }, userId, "MARLIN_POOLSWIM", AppCache.getCacheLastCloudSyncTime(AppInitService.this));


            // Open-water workouts are queried by the cached user email rather than userId, with
            // the same cached sync time.
            new AWSDynamoDBOperation(getApplicationContext()).download(new DynamoDBDownloadListener() {
                @Override
                public void dbDownloadFinish(final String from_table, final List<Object> data) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (from_table != null) {
                                if (from_table.equals("MARLIN_OPENSWIM")) {
                                    if (data.size() != 0) {
                                        List<MarlinOpenSwimTable> openTables = (List<MarlinOpenSwimTable>) (List<?>) data;

                                        for (MarlinOpenSwimTable open_table : openTables) {
                                            // A missing sport type counts as 0; only type-0 rows
                                            // are kept, and skipped rows get neither a database
                                            // row nor a file download.
                                            int sportType = 0;

                                            if (open_table.getSportType() != null)
                                                sportType = open_table.getSportType();

                                            if (sportType != 0) {
                                                continue;
                                            }

                                            OpenWaterWorkout ow = new OpenWaterWorkout();

                                            ow.setSync_time(open_table.getSyncTime());
                                            // Same string-to-long parse as the pool path; the swim
                                            // time string is also reused below for the data file
                                            // name.
                                            ow.setReal_time(Long.parseLong(open_table.getSwimTime()));
                                            ow.setTotal_time(open_table.getDurationTime());
                                            ow.setDistance(open_table.getDistance());
                                            ow.setCalories(open_table.getCalories());
                                            ow.setStrokeRate(open_table.getStrokeCount());
                                            ow.setActualSwimTime(open_table.getActualSwimTime());
                                            ow.setReportType(open_table.getReportType());
                                            ow.setTitle(open_table.getTitle());
                                            ow.setFirm_vers(open_table.getFirmware());
                                            ow.setTimeZone(open_table.getTimeZone());
                                            ow.setProgramID(open_table.getProgramID());

                                            // Course ID is a numeric string; a parse failure is
                                            // logged and setCourseID is skipped for this workout.
                                            if (open_table.getCourse() != null) {
                                                try {
                                                    ow.setCourseID(Long.parseLong(open_table.getCourse()));
                                                }
                                                catch (Exception e) {
                                                    Log.e(TAG, e.getMessage());
                                                }


                                            }


                                            if (open_table.getReportParam() != null) {
                                                try {
                                                    JSONObject reportParam = new JSONObject(open_table.getReportParam());
                                                    // Starts from bpm (0 if absent); a numberOptions
                                                    // entry whose option_name is stroke_per_minute
                                                    // overrides it.
                                                    int targetBpm = reportParam.optInt("bpm", 0);

                                                    JSONArray numberOptionsArray = reportParam.optJSONArray("numberOptions");
                                                    if (numberOptionsArray != null) {
                                                        // get stroke from array if possible
                                                        JSONObject strokeRateObject = numberOptionsArray.optJSONObject(6);
                                                        // Index 6 is tried first; otherwise the scan has no
                                                        // break, so the last matching entry wins, e.g.
                                                        // matches at indexes 1 and 4 give index 4's value.
                                                        if (strokeRateObject != null && strokeRateObject.optString("option_name").equals("stroke_per_minute")) {
                                                            targetBpm = strokeRateObject.optInt("value", 0);
                                                        } else {
                                                            for (int i = 0; i < numberOptionsArray.length(); i++) {
                                                                JSONObject taregetObject = numberOptionsArray.optJSONObject(i);
                                                                if (taregetObject != null && taregetObject.optString("option_name").equals("stroke_per_minute")) {
                                                                    targetBpm = taregetObject.optInt("value", 0);
                                                                }
                                                            }
                                                        }


                                                    }

                                                    // Skipped when the report JSON fails to parse; the
                                                    // exception is only logged.
                                                    ow.setTargetStrokeRate(targetBpm);

                                                } catch (Exception e) {
                                                    Log.e(TAG, e.toString());
                                                }
                                            }

                                            ow.setUser_id(open_table.getUserID());
                                            ow.setDevice_id(open_table.getDeviceID());
                                            ow.uploaded_cloud(true);
                                            ow.setLast_edit_time(open_table.getLastEditTime());
                                            ow.setApp_version(open_table.getAppVersion());
                                            // A new helper is built for every row here, while the
                                            // pool path reuses one for the whole batch.
                                            WorkoutDatabaseHelper wkDb = new WorkoutDatabaseHelper(AppInitService.this.getApplicationContext());
                                            wkDb.insertOpenWaterWorkout(ow);

                                            // Name format is swimTime_syncTime.dat, e.g. swim time
                                            // 123 and sync time 45 give 123_45.dat; FileHelper
                                            // builds the local target from the same two values.
                                            String dataName = open_table.getSwimTime() + "_" + open_table.getSyncTime() + ".dat";
                                            File downloadFile = new FileHelper(AppInitService.this).datFile(Long.parseLong(open_table.getSwimTime()), open_table.getSyncTime());

                                            // Final so the error fallback thread below can start
                                            // another transfer with it.
                                            final TransferUtility transferUtility = AWSMobileClient.defaultMobileClient()
                                                    .getTransferUtility(AppInitService.this.getApplicationContext());

                                            TransferObserver transferObserver;
                                            // First attempt: key cachedEmail/OPENSWIM/name in the
                                            // marlinapp bucket. Transfers are only started here,
                                            // so they may still be running when the completion
                                            // event is posted.
                                            transferObserver = transferUtility.download(
                                                    "marlinapp",
                                                    new UserSetting(AppInitService.this.getApplicationContext()).getCacheUserEmail() + "/OPENSWIM/" + dataName, downloadFile);

                                            Log.e(TAG, "Download file = " + new UserSetting(AppInitService.this.getApplicationContext()).getCacheUserEmail() + "/OPENSWIM/" + dataName);

                                            // Only onError acts; state and progress changes are
                                            // ignored, so a finished transfer leaves no trace
                                            // here.
                                            transferObserver.setTransferListener(new TransferListener() {
                                                @Override
                                                public void onStateChanged(int id, TransferState state) {
                                                }

                                                @Override
                                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                                                }

                                                @Override
                                                public void onError(final int id, final Exception ex) {
                                                    Log.e(TAG, id + " " + ex.getMessage());


                                                    // The fallback lists keys starting with
                                                    // userId/OPENSWIM/swimTime, using the intent's
                                                    // userId rather than the cached email of the first
                                                    // key, so a file with any sync time for that swim
                                                    // can match.
                                                    final String prefix = userId + "/OPENSWIM/" + open_table.getSwimTime();

                                                    // fall back to the newest data file stored under this swim time
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Stays null when no key matches, in which case
                                                            // nothing further is downloaded.
                                                            Long bestDataSyncTime = null;

                                                            // Get a list of objects by prefix
                                                            List<S3ObjectSummary> objectSummaries;
                                                            // A listing failure is logged and ends the fallback
                                                            // with no retry.
                                                            try {
                                                                objectSummaries = AWSMobileClient.defaultMobileClient()
                                                                        .getAmazonS3Client()
                                                                        .listObjectsV2("marlinapp", prefix)
                                                                        .getObjectSummaries();
                                                            } catch (Exception e) {
                                                                Log.e(TAG, e.toString());
                                                                return;
                                                            }
                                                            // Keeps the largest sync time among matching keys,
                                                            // e.g. keys ending OPENSWIM/123_40.dat and
                                                            // OPENSWIM/123_45.dat give 45, and the download uses
                                                            // prefix_45.dat.
                                                            for (S3ObjectSummary summary : objectSummaries) {
                                                                String key = summary.getKey();

                                                                // Group 1 is the swim time and group 2 the sync
                                                                // time; the ^ and $ anchors allow at most one match
                                                                // per key, so the while loop body runs at most once.
                                                                Pattern pattern = Pattern.compile("^.+\\/OPENSWIM\\/([0-9]+)_([0-9]+)\\.dat$");
                                                                Matcher matcher = pattern.matcher(key);
                                                                while (matcher.find()) {
                                                                    Long dataSyncTime = Long.parseLong(matcher.group(2));
                                                                    if (bestDataSyncTime == null || bestDataSyncTime < dataSyncTime) {
                                                                        bestDataSyncTime = dataSyncTime;
                                                                    }
                                                                }
                                                            }


                                                            if (bestDataSyncTime != null) {
                                                                String dataFileName = prefix + "_" + bestDataSyncTime + ".dat";
                                                                // Writes to the same local file; this transfer has
                                                                // no listener, so its outcome is not observed.
                                                                transferUtility.download("marlinapp", dataFileName, downloadFile);
                                                            }

                                                        }
                                                    }).start();


                                                }
                                            });

                                            // Second transfer, started right after the first
                                            // without waiting for it: key
                                            // cachedEmail/OPEN_WATER/name in the marlinappandroid
                                            // bucket, written to the same local file.
                                            transferObserver = transferUtility.download(
                                                    "marlinappandroid",
                                                    new UserSetting(AppInitService.this.getApplicationContext()).getCacheUserEmail() + "/OPEN_WATER/" + dataName, downloadFile);

                                            Log.e(TAG, "Download file = " + new UserSetting(AppInitService.this.getApplicationContext()).getCacheUserEmail() + "/OPEN_WATER/" + dataName);

                                            // Errors on this transfer are only logged; there is no
                                            // fallback listing for it.
                                            transferObserver.setTransferListener(new TransferListener() {
                                                @Override
                                                public void onStateChanged(int id, TransferState state) {
                                                }

                                                @Override
                                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                                                }

                                                @Override
                                                public void onError(int id, Exception ex) {
                                                    Log.e(TAG, id + " " + ex.getMessage());
                                                }
                                            });


                                        }
                                    } else {
                                        Log.e(TAG, "open water summary (cloud) no data");
                                    }
                                } else {
                                    Log.e(TAG, "open water summary (cloud) table name error");
                                }
                            } else {
                                Log.e(TAG, "open water summary (cloud) error");
                            }

                            // This event is posted after the open-water records have been
                            // inserted.
                            EventBus.getDefault().post(new MessageEvent("open workout download completed!"));
                        }
                    }).start();
                }

                @Override
                public void dbDownloadError(String err) {
                    // Unlike the pool error path, nothing is logged here before the error event.
                    EventBus.getDefault().post(new MessageEvent("open workout download error!"));
                }
            }, new UserSetting(getApplicationContext()).getCacheUserEmail(), "MARLIN_OPENSWIM", AppCache.getCacheLastCloudSyncTime(AppInitService.this));

            // With WorkoutOnly set, the program and course requests are skipped; the workout
            // callbacks started above still run.
            if (workoutOnly) {
                return START_REDELIVER_INTENT;
            }


            // Programs: no sync time is passed, and rows are inserted directly in the callback
            // without a separate thread, with a new helper per row. Errors and empty results are
            // ignored and no event is posted.
            new AWSDynamoDBOperation(getApplicationContext()).download(new DynamoDBDownloadListener() {
                @Override
                public void dbDownloadFinish(String from_table, List<Object> data) {
                    if (from_table != null) {
                        if (from_table.equals("MARLIN_TRAINING_PROG")) {
                            if (data.size() != 0) {
                                List<MarlinProgramTable> progTables;
                                progTables = (List<MarlinProgramTable>) (List<?>) data;

                                for (MarlinProgramTable table : progTables) {
                                    Log.e(TAG, "Program (cloud): " + table.getProgID());
                                    Program p = new Program(table, true);

                                    ProgramDatabaseHelper dbHelper = new ProgramDatabaseHelper(AppInitService.this.getApplicationContext());
                                    dbHelper.insertProgram(p);
                                }
                            }
                        }
                    }
                }

                @Override
                public void dbDownloadError(String err) {

                }
            }, userId, "MARLIN_TRAINING_PROG");

            // The course table is cleared before the request, so local courses are gone even when
            // the download fails or the callback gets a different table name.
            new CourseDatabaseHelper(getApplicationContext()).deleteAllCourse();

            new AWSDynamoDBOperation(getApplicationContext()).download(new DynamoDBDownloadListener() {
                @Override
                public void dbDownloadFinish(String from_table, List<Object> data) {
                    if (from_table != null) {
                        if (from_table.equals("MARLIN_COURSE")) {
                            CourseDatabaseHelper dbHelper = new CourseDatabaseHelper(AppInitService.this.getApplicationContext());
                            // Cleared again just before inserting, so the table ends up holding
                            // only this download's courses; an empty result leaves it empty.
                            dbHelper.deleteAllCourse();

                            if (data.size() != 0) {
                                List<MarlinCourseTable> progTables;
                                progTables = (List<MarlinCourseTable>) (List<?>) data;

                                for (MarlinCourseTable table : progTables) {
                                    Log.e(TAG, "Course (cloud): " + table.getCourseID());

                                    // Course IDs arrive as strings and are parsed to long; a
                                    // non-numeric ID throws out of the callback and stops the
                                    // remaining inserts.
                                    Course course = new Course(Long.parseLong(table.getCourseID()), table.getCourseName());
                                    course.setLoop_time(table.getLoopTime());
                                    course.setWayPoints(table.getWayPoints());


                                    dbHelper.insertCourse(course);
                                }
                            }
                        }
                    }
                }

                @Override
                public void dbDownloadError(String err) {

                }
            }, userId, "MARLIN_COURSE");
        }

        // Also returned when no network is available, in which case nothing was requested.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {

        isRunning = false;
        Log.i(TAG, "Service onDestroy");
    }


    /**
     * Returns null, so the service is used through startService and offers no binding interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Sends an empty pooled Message through messageHandler; a RemoteException, raised when the
     * receiving process is gone, is only printed.
     */
    public void sendMessage() {
        Message msg = Message.obtain();
        try {
            messageHandler.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


}
