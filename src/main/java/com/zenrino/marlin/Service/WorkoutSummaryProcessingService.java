/*
 * Rebuilds cached swim summary values from the local workout database, on a background thread,
 * each time the service is started. It reads all pool and open-water workouts and compares the
 * first entry of each list by real_time. It then writes that kind's totals, the formatted
 * last-swim text and the last sync time into AppCache, or resets those values when both lists are
 * empty. After every branch it posts a MessageEvent on the default EventBus and stops itself for
 * that start id. The helpers keep no state of their own and write only through AppCache setters.
 */
package com.zenrino.marlin.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenrino.marlin.Communication.MessageEvent;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Settings.AppCache;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * A started service only: onBind returns null, and all work comes through onStartCommand.
 */
public class WorkoutSummaryProcessingService extends Service {

    public WorkoutSummaryProcessingService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start gets a new thread, so database reads and resource formatting stay off the
        // main thread and onStartCommand returns at once.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                WorkoutDatabaseHelper databaseHelper = new WorkoutDatabaseHelper(getApplicationContext());
                // Both lists are read in full because the summaries total every entry, not just
                // the first.
                ArrayList<PoolWorkout> poolWorkouts = databaseHelper.getPoolWorkoutList();
                ArrayList<OpenWaterWorkout> openWaterWorkouts = databaseHelper.getOpenWaterWorkoutList();

                int poolNum = poolWorkouts.size();
                int openWaterNum = openWaterWorkouts.size();

                // Only the first entry of each list is compared, and open water needs a strictly
                // later real_time, so ties go to pool. Example: pool 1000 and open water 1000 take
                // the pool branch.
                if (poolNum > 0 && openWaterNum > 0) {
                    PoolWorkout poolWorkout = poolWorkouts.get(0);
                    OpenWaterWorkout openWaterWorkout = openWaterWorkouts.get(0);

                    long plDate = poolWorkout.getReal_time();
                    long owDate = openWaterWorkout.getReal_time();

                    Log.e("workoutProcess",String.valueOf(plDate)+" "+String.valueOf(poolWorkout.getSync_time())+" "+String.valueOf(owDate)+" "+String.valueOf(openWaterWorkout.getSync_time()));

                    if (owDate > plDate) {
                        // first save achievement, then save last swim to last swim activity
                        saveOWSummaryToCache(openWaterWorkouts);
                        saveLastOWWorkoutToCache(openWaterWorkout);
                        saveLastSyncTime(openWaterWorkout.getSync_time());
                    } else {
                        savePLSummaryToCache(poolWorkouts);
                        saveLastPLWorkoutToCache(poolWorkout);
                        saveLastSyncTime(poolWorkout.getSync_time());
                    }
                } else if (poolNum > 0) {
                    // Only pool workouts exist, so the pool summary and the first pool entry fill
                    // the cache.
                    PoolWorkout poolWorkout = poolWorkouts.get(0);
                    savePLSummaryToCache(poolWorkouts);
                    saveLastPLWorkoutToCache(poolWorkout);
                    saveLastSyncTime(poolWorkout.getSync_time());
                } else if (openWaterNum > 0) {
                    OpenWaterWorkout openWaterWorkout = openWaterWorkouts.get(0);
                    saveOWSummaryToCache(openWaterWorkouts);
                    saveLastOWWorkoutToCache(openWaterWorkout);
                    saveLastSyncTime(openWaterWorkout.getSync_time());
                } else {
                    // Both lists are empty, so the summary, last-swim and sync values are reset
                    // rather than left from earlier runs.
                    clearCache();
                }

                // Posted after the cache writes in every branch, so a subscriber that reacts to it
                // reads the new values.
                EventBus.getDefault().post(new MessageEvent("Workout summary updated"));
                // Stops once the rebuild is done, unless a later start is still to run.
                stopSelf(startId);
            }
        });
        thread.start();
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a restart with a null intent still runs a full rebuild.
        return START_STICKY;
    }

    /**
     * Strings become null and the two long values become -1, the same marker saveLastSyncTime
     * writes when no sync time exists.
     */
    private void clearCache() {
        AppCache.setCacheSwimAchievement(WorkoutSummaryProcessingService.this, null);
        AppCache.setCacheSwimTimes(WorkoutSummaryProcessingService.this, null);
        AppCache.setCacheLastSwimDate(WorkoutSummaryProcessingService.this, null);
        AppCache.setCacheLastSwimDateLong(WorkoutSummaryProcessingService.this, -1L);
        AppCache.setCacheLastSwimInfo(WorkoutSummaryProcessingService.this, null);
        AppCache.setCacheLastSyncTime(WorkoutSummaryProcessingService.this, null);
        AppCache.setCacheLastSyncTimeLong(WorkoutSummaryProcessingService.this, -1L);
    }

    /**
     * Sums total laps over every pool workout; size is passed both as the plural selector and as
     * its format argument. Example: 10, 12 and 8 laps in three swims store "30" and the plural
     * text for 3.
     */
    private void savePLSummaryToCache(final ArrayList<PoolWorkout> poolWorkouts) {
        int size = poolWorkouts.size();

        int totalLaps = 0;

        for (PoolWorkout poolWorkout: poolWorkouts) {
            totalLaps += poolWorkout.getTotal_lap();
        }

        AppCache.setCacheSwimAchievement(WorkoutSummaryProcessingService.this, String.valueOf(totalLaps));
        String times = getResources().getQuantityString(R.plurals.total_laps_in_d_swims, size, size);
        AppCache.setCacheSwimTimes(WorkoutSummaryProcessingService.this, times);
    }

    /**
     * Distances are summed as int meters and stored as kilometers with two decimals through
     * String.format in the default locale. Example: 1500 and 2250 give 3750, stored as "3.75", or
     * "3,75" where the locale uses a comma.
     */
    private void saveOWSummaryToCache(final ArrayList<OpenWaterWorkout> openWaterWorkouts) {
        int size = openWaterWorkouts.size();

        int totalMeters = 0;

        for (OpenWaterWorkout openWaterWorkout: openWaterWorkouts) {
            totalMeters += openWaterWorkout.getDistance();
        }

        AppCache.setCacheSwimAchievement(WorkoutSummaryProcessingService.this, String.format("%.2f", (double)totalMeters/1000));
        String times = getResources().getQuantityString(R.plurals.total_kilometers_in_d_swims, size, size);
        AppCache.setCacheSwimTimes(WorkoutSummaryProcessingService.this, times);
    }

    /**
     * -1 marks a missing sync time and is stored as a placeholder text with -1. Any other value
     * goes straight into Date, so it is read as milliseconds, unlike real_time, which the
     * last-workout helpers multiply by 1000.
     */
    private void saveLastSyncTime(final long date) {
        if (date == -1) {
            AppCache.setCacheLastSyncTime(WorkoutSummaryProcessingService.this, " --- ");
            AppCache.setCacheLastSyncTimeLong(WorkoutSummaryProcessingService.this, -1L);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");

            Date resDate = new Date(date);
            Log.e("SaveLastSyncTime", String.valueOf(date)+" : "+sdf.format(resDate));
            AppCache.setCacheLastSyncTime(WorkoutSummaryProcessingService.this, String.valueOf(sdf.format(resDate)));
            AppCache.setCacheLastSyncTimeLong(WorkoutSummaryProcessingService.this, resDate.getTime());
        }
    }

    /**
     * Treats real_time as seconds and stores both the formatted date text and its millisecond
     * value; the pool flag records which kind the info string describes.
     */
    private void saveLastPLWorkoutToCache(final PoolWorkout poolWorkout) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");

        // getReal_time returns a long, so the multiplication by 1000 stays in long arithmetic.
        Date resDate = new Date(poolWorkout.getReal_time() * 1000);
        String date = getString(R.string.last_swim_s_at_pool, sdf.format(resDate));
        // total_time is cast to int before it is formatted as a duration.
        String info = getString(R.string.last_pl_info, poolWorkout.getStyleString(getApplicationContext()), poolWorkout.getTotal_lap(), secondsToHourMinuteSecond((int)poolWorkout.getTotal_time()));

        AppCache.setCacheLastSwimDate(WorkoutSummaryProcessingService.this, date);
        AppCache.setCacheLastSwimDateLong(WorkoutSummaryProcessingService.this, resDate.getTime());
        AppCache.setCacheLastSwimInfo(WorkoutSummaryProcessingService.this, info);
        AppCache.setCacheLastSwimIsPool(WorkoutSummaryProcessingService.this, true);
    }

    /**
     * Open-water counterpart: distance in meters is passed as a double in kilometers (2250 gives
     * 2.25), and the pool flag is set to false.
     */
    private void saveLastOWWorkoutToCache(final OpenWaterWorkout openWaterWorkout) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");

        Date resDate = new Date(openWaterWorkout.getReal_time() * 1000);
        String date = getString(R.string.last_swim_s_at_open_water, sdf.format(resDate));
        String info = getString(R.string.last_ow_info, ((double)openWaterWorkout.getDistance()/1000), secondsToHourMinuteSecond((int)openWaterWorkout.getTotal_time()));

        AppCache.setCacheLastSwimDate(WorkoutSummaryProcessingService.this, date);
        AppCache.setCacheLastSwimDateLong(WorkoutSummaryProcessingService.this, resDate.getTime());
        AppCache.setCacheLastSwimInfo(WorkoutSummaryProcessingService.this, info);
        AppCache.setCacheLastSwimIsPool(WorkoutSummaryProcessingService.this, false);
    }

    /**
     * Gives h:mm:ss at an hour or more, m:ss at a minute or more, and the time_ds resource below a
     * minute; zero or negative input uses time_ds with 0. Examples: 3725 gives 1:02:05, 125 gives
     * 2:05, 45 gives time_ds with 45.
     */
    private String secondsToHourMinuteSecond(final int seconds) {
        if (seconds > 0) {
            int hour = seconds / 3600;
            int min = (seconds % 3600) / 60;
            int sec = seconds % 60;

            if (hour > 0) {
                // Minutes and seconds get a leading 0 below 10, so 3605 gives 1:00:05.
                if (min >= 10)
                    if (sec >= 10)
                        return String.valueOf(hour)+":"+String.valueOf(min)+":"+String.valueOf(sec);
                    else
                        return String.valueOf(hour)+":"+String.valueOf(min)+":0"+String.valueOf(sec);
                else
                if (sec >= 10)
                    return String.valueOf(hour)+":0"+String.valueOf(min)+":"+String.valueOf(sec);
                else
                    return String.valueOf(hour)+":0"+String.valueOf(min)+":0"+String.valueOf(sec);
            } else if (min > 0) {
                // In this branch only the seconds are padded; the minutes are not.
                if (sec >= 10)
                    return String.valueOf(min)+":"+String.valueOf(sec);
                else
                    return String.valueOf(min)+":0"+String.valueOf(sec);
            }
            else {
                return getString(R.string.time_ds, sec);
            }
        } else {
            return getString(R.string.time_ds, 0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }
}
