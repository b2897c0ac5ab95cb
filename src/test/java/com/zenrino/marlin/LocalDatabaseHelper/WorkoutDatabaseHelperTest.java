/*
 * Checks that WorkoutDatabaseHelper saves pool and open-water workouts and lists only those of the
 * cached user. The user's email is cached before each test builds its helper. The tests insert
 * workouts out of order and check several rules: lists come newest first by real time, and paging
 * includes both ends. A row with the same times is replaced only when the new last edit time is
 * greater, and the uploaded flag and deletion behave as set. Helper builders set the sync time to
 * ten times the real time, so every value read back can be traced to its input.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

import static org.junit.Assert.*;

import android.content.Context;

import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.Object.Workout.Workout;
import com.zenrino.platysensmarlin.OpCodeItems.GpsResult;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The local workout store: save, newest-first pages, upsert rule, upload flags, delete. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDatabaseHelperTest {
    /**
     * Workouts saved under any other address must be left out of every list.
     */
    private static final String USER = "swimmer@example.com";
    private WorkoutDatabaseHelper db;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        new UserSetting(ctx).setCacheUserEmail(USER);
        db = new WorkoutDatabaseHelper(ctx);
    }

    /**
     * A lap count of 0 builds a workout that the lists skip. The single lap result and program 77
     * let the read-back check nested data.
     */
    private static PoolWorkout pool(String user, long realTime, int laps, long editTime) {
        PoolWorkout w = new PoolWorkout();
        w.setUser_id(user);
        w.setReal_time(realTime);
        w.setSync_time(realTime * 10);
        w.setTotal_lap(laps);
        w.setPool_length_idx(1);
        w.setLast_edit_time(editTime);
        w.setFirm_vers("2.11.0");
        w.setSwimLapResults(new ArrayList<>(List.of(new SwimLapResult(1, 12, 2, 1500))));
        w.setProgram(new Program(77L, user, 0L, false));
        return w;
    }

    /**
     * Distance and title are passed in or derived from the real time, so each row can be told
     * apart when read back.
     */
    private static OpenWaterWorkout open(long realTime, int distance, long editTime) {
        OpenWaterWorkout w = new OpenWaterWorkout();
        w.setUser_id(USER);
        w.setReal_time(realTime);
        w.setSync_time(realTime * 10);
        w.setDistance(distance);
        w.setTitle("Lake " + realTime);
        w.setLast_edit_time(editTime);
        GpsResult r = new GpsResult();
        r.setDistance(500);
        r.setTime(600);
        w.setGpsResults(new ArrayList<>(List.of(r)));
        return w;
    }

    /**
     * Both overloads return List<Long>, so expected and actual orders compare with equals.
     */
    private static List<Long> times(List<? extends Workout> list) {
        List<Long> t = new ArrayList<>();
        for (Workout w : list) t.add(w.getReal_time());
        return t;
    }

    private static List<Long> times(long... values) {
        List<Long> t = new ArrayList<>();
        for (long v : values) t.add(v);
        return t;
    }

    @Test
    public void savesWorkoutsAndPagesNewestFirstWithInclusiveEnd() {
        // Insert order 200, 400, 100, 300 shows that lists sort by real time, not by insertion.
        for (long t : new long[]{200, 400, 100, 300}) assertTrue(db.insertPoolWorkout(pool(USER, t, 4, 1)));
        assertTrue(db.insertPoolWorkout(pool(USER, 500, 0, 1)));           // no laps: not listed
        assertTrue(db.insertPoolWorkout(pool("other@example.com", 600, 4, 1))); // other user

        // 500 has no laps and 600 belongs to another user, so only four workouts are listed,
        // newest first.
        assertEquals(times(400, 300, 200, 100), times(db.getPoolWorkoutList()));
        // Start and end are both inclusive: indexes 1 to 2 of [400, 300, 200, 100] give 300 and
        // 200.
        assertEquals(times(300, 200), times(db.getPoolWorkoutList(1, 2)));
        assertEquals(times(400), times(db.getPoolWorkoutList(0, 0)));
        // An end of -1 runs to the last row: index 2 onward gives 200 and 100.
        assertEquals(times(200, 100), times(db.getPoolWorkoutList(2, -1)));
        // A start of 4 is past the last index, 3, so the page is empty.
        assertTrue(db.getPoolWorkoutList(4, 9).isEmpty());

        PoolWorkout back = db.getPoolWorkoutList(0, 0).get(0);
        assertEquals(USER, back.getUser_id());
        // The sync time 400 * 10 = 4000 is stored apart from the real time.
        assertEquals(4000, back.getSync_time());
        assertEquals(4, back.getTotal_lap());
        assertEquals(1, back.getPool_length_idx());
        assertEquals("2.11.0", back.getFirmVersion());
        assertEquals(77L, back.getProgram().getId());
        assertEquals(1, back.getSwimLapResults().size());
        assertEquals(12, back.getSwimLapResults().get(0).getStrokeCount());
        assertEquals(SwimLapResult.FREESTYLE, back.getSwimLapResults().get(0).getSwimStyle());

        // Distance is 1000 + t, so the newest row, t = 30, reads back 1030.
        for (long t : new long[]{10, 30, 20}) assertTrue(db.insertOpenWaterWorkout(open(t, 1000 + (int) t, 1)));
        assertEquals(times(30, 20, 10), times(db.getOpenWaterWorkoutList()));
        // An end of 5 is past the last index, 2, so the page stops at the list's end: 20 and 10.
        assertEquals(times(20, 10), times(db.getOpenWaterWorkoutList(1, 5)));
        OpenWaterWorkout ow = db.getOpenWaterWorkoutList(0, 0).get(0);
        assertEquals(1030, ow.getDistance());
        assertEquals("Lake 30", ow.getTitle());
        assertEquals(500, ow.getGpsResults(RuntimeEnvironment.getApplication()).get(0).getDistance());
    }

    @Test
    public void existingRowIsOverwrittenOnlyByNewerEdit() {
        db.insertPoolWorkout(pool(USER, 100, 4, 10));
        // Insert returns true even when the existing row is kept.
        assertTrue(db.insertPoolWorkout(pool(USER, 100, 8, 10)));   // same edit time: kept
        assertEquals(4, db.getPoolWorkoutList().get(0).getTotal_lap());
        assertTrue(db.insertPoolWorkout(pool(USER, 100, 8, 9)));    // older edit: kept
        assertEquals(4, db.getPoolWorkoutList().get(0).getTotal_lap());
        // Edit time 11 beats the stored 10, so the row is replaced, not duplicated.
        assertTrue(db.insertPoolWorkout(pool(USER, 100, 8, 11)));   // newer edit: overwritten
        assertEquals(1, db.getPoolWorkoutList().size());
        assertEquals(8, db.getPoolWorkoutList().get(0).getTotal_lap());

        db.insertOpenWaterWorkout(open(50, 1000, 10));
        db.insertOpenWaterWorkout(open(50, 2000, 10));
        assertEquals(1000, db.getOpenWaterWorkoutList().get(0).getDistance());
        db.insertOpenWaterWorkout(open(50, 2000, 11));
        assertEquals(1, db.getOpenWaterWorkoutList().size());
        assertEquals(2000, db.getOpenWaterWorkoutList().get(0).getDistance());
    }

    @Test
    public void tracksWorkoutsNotYetUploaded() {
        PoolWorkout a = pool(USER, 100, 4, 1), b = pool(USER, 200, 4, 1);
        db.insertPoolWorkout(a);
        db.insertPoolWorkout(b);
        db.insertPoolWorkout(pool("other@example.com", 300, 4, 1));
        // The other user's 300 is left out here too, and the result is still newest first.
        assertEquals(times(200, 100), times(db.getUnuploadedPoolWorkoutList()));
        db.setPoolWorkoutUploaded(b, true);
        assertEquals(times(100), times(db.getUnuploadedPoolWorkoutList()));
        // The flag is saved, so the listed workout reports it as uploaded.
        assertTrue(db.getPoolWorkoutList(0, 0).get(0).is_uploaded_cloud());
        // Clearing the flag puts the workout back among those not yet uploaded.
        db.setPoolWorkoutUploaded(b, false);
        assertEquals(times(200, 100), times(db.getUnuploadedPoolWorkoutList()));

        OpenWaterWorkout o = open(10, 1000, 1);
        db.insertOpenWaterWorkout(o);
        db.insertOpenWaterWorkout(open(20, 1000, 1));
        db.setOpenWaterWorkoutUploaded(o, true);
        assertEquals(times(20), times(db.getUnuploadedOpenWaterWorkoutList()));
    }

    @Test
    public void deletesBySyncTime() {
        PoolWorkout a = pool(USER, 100, 4, 1);
        db.insertPoolWorkout(a);
        db.insertPoolWorkout(pool(USER, 200, 4, 1));
        assertTrue(db.deletePoolWorkout(a));
        assertEquals(times(200), times(db.getPoolWorkoutList()));
        // Once the row is gone, a second delete matches nothing and returns false.
        assertFalse(db.deletePoolWorkout(a));

        OpenWaterWorkout o = open(10, 1000, 1);
        db.insertOpenWaterWorkout(o);
        db.insertOpenWaterWorkout(open(20, 1000, 1));
        assertTrue(db.deleteOpenWaterWorkout(o));
        assertEquals(times(20), times(db.getOpenWaterWorkoutList()));
    }
}
