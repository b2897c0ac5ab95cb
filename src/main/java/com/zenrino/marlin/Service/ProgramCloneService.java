/*
 * Fetches the user's training programs from the MARLIN_TRAINING_PROG table on every start and
 * publishes them through EventBus. onStartCommand spawns a thread that issues the download keyed
 * by the cached user email. The listener converts each row to a Program, refills mPrograms and
 * posts "Program updated" with that list. For a null table name, a different table, an empty
 * result or a download error, it instead sets the error fields and posts "Program error" with a
 * message. The posted list and getPrograms share one ArrayList instance, so later downloads change
 * what earlier receivers hold.
 */
package com.zenrino.marlin.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenrino.marlin.Communication.MessageEvent;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.DynamoDBDownloadListener;
import com.zenrino.platysensaws.nosql.MarlinProgramTable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProgramCloneService extends Service {

    private static final String TAG = "ProgramCloneService";

    private boolean isRunning = false;
    /**
     * These flags are only ever set to true and never reset, so after one failure isDownloadError
     * stays true even if a later download succeeds.
     */
    private boolean isDownloaded = false;
    private boolean isDownloadError = false;
    private String errorMessage = null;

    /**
     * Created in onCreate, which runs before any onStartCommand, so the callback can clear it
     * without a null check.
     */
    private ArrayList<Program> mPrograms;


    @Override
    public void onCreate() {
        Log.e(TAG, "Service onCreate");


        mPrograms = new ArrayList<>();

        isRunning = true;

        new UserSetting(getApplicationContext());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The request is issued from a new thread so onStartCommand returns at once; each start
        // spawns another thread and another download.
        new Thread(new Runnable() {
            @Override
            public void run() {

                new AWSDynamoDBOperation(getApplicationContext()).download(new DynamoDBDownloadListener() {
                    @Override
                    public void dbDownloadFinish(String from_table, List<Object> data) {
                        if (from_table != null) {
                            if (from_table.equals("MARLIN_TRAINING_PROG")) {
                                if (data.size() != 0) {
                                    // Cleared only when fresh rows arrived; an empty result keeps
                                    // the previous programs and reports "No program" instead.
                                    mPrograms.clear();

                                    List<MarlinProgramTable> progTables;
                                    progTables = (List<MarlinProgramTable>) (List<?>) data;

                                    for (MarlinProgramTable table : progTables) {
                                        Log.e("AWS_PROG", "program : " + table.getProgID() + " " + table.getLastEditTime());
                                        mPrograms.add(new Program(table, true));
                                    }
                                    isDownloaded = true;
                                    EventBus.getDefault().post(new MessageEvent("Program updated", mPrograms));
                                } else {
                                    isDownloadError = true;
                                    errorMessage = "No program";
                                    EventBus.getDefault().post(new MessageEvent("Program error", errorMessage));
                                }
                            } else {
                                isDownloadError = true;
                                errorMessage = "Cannot get MARLIN_TRAINING_PROG table";
                                EventBus.getDefault().post(new MessageEvent("Program error", errorMessage));
                            }
                        } else {
                            isDownloadError = true;
                            errorMessage = "table is null";
                            EventBus.getDefault().post(new MessageEvent("Program error", errorMessage));
                        }
                    }

                    @Override
                    public void dbDownloadError(String err) {
                        // Download errors are logged and reported as a "Program error" event.
                        Log.e(TAG, err);
                        isDownloadError = true;
                        errorMessage = err;
                        EventBus.getDefault().post(new MessageEvent("Program error", errorMessage));
                    }
                }, new UserSetting(getApplicationContext()).getCacheUserEmail(), "MARLIN_TRAINING_PROG");
            }
        }).start();

        // START_STICKY restarts the service with a null intent after a kill; onStartCommand never
        // reads the intent, so the restart still issues the download.
        return START_STICKY;
    }

    /**
     * Returns the live list that the download callback clears and refills, not a copy.
     */
    public ArrayList<Program> getPrograms() {

        return mPrograms;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Nothing is cancelled here; a download thread started earlier keeps running after the service
     * is destroyed.
     */
    @Override
    public void onDestroy() {
    }


}
