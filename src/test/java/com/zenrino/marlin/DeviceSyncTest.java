package com.zenrino.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.github.mikephil.charting.charts.BarChart;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.DeviceConnectDialogFragment;
import com.zenrino.marlin.Fragment.Home.MainFragment;
import com.zenrino.marlin.Fragment.Home.ShareCoursesFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Settings.AppCache;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.Service.BackgroundSyncWorker;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.marlin.device.Wearable;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinErrorTable;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Swims synced from the wearable's stand-in, through the home screen's sync question, into the app and the cloud. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class DeviceSyncTest {

    @Rule
    public final AppRun run = new AppRun();
    private final String user = "swimmer" + System.nanoTime();
    private final String email = user + "@example.com";

    @Test
    public void syncBringsTheDevicesSwimsIntoHistoryAndCloudThenOnlyNewOnes() {
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        run.open(main, R.id.start_swim);
        syncNow(main);
        WorkoutDatabaseHelper db = new WorkoutDatabaseHelper(main);
        run.idleUntil(() -> db.getPoolWorkoutList().size() == 2 && db.getOpenWaterWorkoutList().size() == 2
                && db.getUnuploadedPoolWorkoutList().isEmpty() && db.getUnuploadedOpenWaterWorkoutList().isEmpty(), 60);
        run.shotContent(main);

        assertEquals(seconds("2024-05-04T07:30:00+02:00", "2024-05-07T07:15:00+02:00"),
                db.getPoolWorkoutList().stream().map(PoolWorkout::getReal_time).collect(Collectors.toCollection(TreeSet::new)));
        PoolWorkout rested = db.getPoolWorkoutList().stream()
                .filter(w -> w.getReal_time() == seconds("2024-05-04T07:30:00+02:00").first()).findFirst().get();
        // the rest (the fifth lap) is numbered 0: left out of the swum laps and their count
        assertEquals(List.of(1, 2, 3, 4, 0, 5, 6, 7), rested.getSwimLapResults().stream().map(SwimLapResult::getLapIndex).collect(Collectors.toList()));
        assertEquals(7, rested.getTotal_lap());
        for (OpenWaterWorkout swim : db.getOpenWaterWorkoutList()) {
            assertTrue(swim.getDistance() > 150);
            assertTrue(new FileHelper(main).gpxFile(swim.getReal_time(), swim.getSync_time(), false).length() > 0);
        }
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        assertEquals(2, rows(mapper, MarlinPoolSwimTable.class, new MarlinPoolSwimTable()).size());
        assertEquals(2, rows(mapper, MarlinOpenSwimTable.class, new MarlinOpenSwimTable()).size());
        List<MarlinErrorTable> invalid = rows(mapper, MarlinErrorTable.class, new MarlinErrorTable());
        assertEquals(1, invalid.size());
        assertEquals("LAP LIST = 0", invalid.get(0).getError());
        assertEquals("AND-1.0", invalid.get(0).getAppVersion());
        List<String> keys = AWSMobileClient.defaultMobileClient().getAmazonS3Client().listObjects("marlinapp", email + "/")
                .getObjectSummaries().stream().map(S3ObjectSummary::getKey).collect(Collectors.toList());
        assertEquals(keys.toString(), 2, keys.stream().filter(k -> k.matches(".*/POOLSWIM/\\d+_\\d+\\.dat")).count());
        assertEquals(keys.toString(), 2, keys.stream().filter(k -> k.matches(".*/OPENSWIM/\\d+_\\d+\\.dat")).count());
        assertEquals(keys.toString(), 2, keys.stream().filter(k -> k.matches(".*/OPENSWIM/.*\\.gpx")).count());
        assertEquals(keys.toString(), 1, keys.stream().filter(k -> k.matches(".*/INVALIDSWIM/\\d+_\\d+\\.dat")).count());

        // the home screen sums up the kind of the last swim (open water) once the dialogs are closed
        closeDialogs(main);
        View home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        run.idleUntil(() -> home.findViewById(R.id.last_swim).getVisibility() == View.VISIBLE, 20);
        assertEquals(main.getResources().getQuantityString(R.plurals.total_kilometers_in_d_swims, 2, 2),
                ((TextView) home.findViewById(R.id.total_lap_summary_unit)).getText().toString());
        int metres = db.getOpenWaterWorkoutList().stream().mapToInt(OpenWaterWorkout::getDistance).sum();
        assertEquals(String.format("%.2f", metres / 1000.0), ((TextView) home.findViewById(R.id.total_lap_summary)).getText().toString());
        // the trend rebuilt with the synced swims' bars
        run.idleUntil(() -> ((BarChart) home.findViewById(R.id.chartView)).getData() != null
                && ((BarChart) home.findViewById(R.id.chartView)).getData().getXValCount() > 0, 20);
        run.shotContent(main);

        // a swim recorded since: the next sync brings only it
        int synced = device.memoryAddress();
        device.record("pool 2024-05-09T07:00:00+02:00 0\nlap freestyle 18 31.0 130\nlap freestyle 19 32.0 133\n");
        run.open(main, R.id.devices);
        run.open(main, R.id.start_swim);
        syncNow(main);
        run.idleUntil(() -> db.getPoolWorkoutList().size() == 3 && db.getUnuploadedPoolWorkoutList().isEmpty(), 60);
        byte[] request = device.received().stream().filter(f -> f[0] == 0x0F).reduce((a, b) -> b).get();
        assertEquals(synced, ByteBuffer.wrap(request, 2, 4).getInt());
        assertEquals(2, db.getOpenWaterWorkoutList().size());
        assertEquals(1, rows(mapper, MarlinErrorTable.class, new MarlinErrorTable()).size());

        // the next start: once its cloud download has rebuilt the trend, the drawer opens on home again
        long downloaded = AppCache.getCacheLastCloudSyncTime(main);
        MainActivity again = run.restart();
        run.idleUntil(() -> AppCache.getCacheLastCloudSyncTime(again) != downloaded, 30);
        run.idleFor(Duration.ofSeconds(2)); // the summary made and "workout_update" posted
        run.shotContent(again);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) again.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    /** The app sent to the background while a slow program check holds the sync question: the 10 s timeout queues it for the return. */
    @Test
    public void syncQuestionOfTheTimeoutWaitsForTheReturnFromTheBackground() {
        run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        Runnable release = run.holdTasks(); // a slow network: the home screen's program check queues behind it
        try {
            run.open(main, R.id.start_swim);
            run.idleFor(Duration.ofSeconds(2)); // the device's info is in, the question waits for the program check
            assertTrue(top(main) instanceof MainFragment);
            run.controller(main).pause().stop().saveInstanceState(new Bundle()); // the user sends the app to the background
            run.idleFor(Duration.ofSeconds(10)); // past the timeout that asks without the program check
        } finally {
            release.run();
        }
        run.controller(main).restart().resume();
        syncNow(main);
    }

    @Test
    public void routesOfTheSyncedSwimsAreShared() {
        run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        run.open(main, R.id.start_swim);
        syncNow(main);
        run.idleUntil(() -> top(main) instanceof ShareCoursesFragment, 30);
        View share = run.shotContent(main).getView();
        ListView routes = share.findViewById(R.id.history_list);
        assertEquals(2, routes.getAdapter().getCount());
        assertFalse(share.findViewById(R.id.btn_publish).isEnabled()); // until a pick
        new UserSetting(main).setUseAutoNaviMap(true);
        run.contextMenu(routes, 0, main.getString(R.string.View));
        assertEquals(OpenWorkoutMapFragment_cn.class, run.shotContent(main).getClass());
        main.onBackPressed();
        OpenWaterWorkout swim = (OpenWaterWorkout) routes.getAdapter().getItem(0);
        routes.performItemClick(null, 0, 0);
        assertTrue(share.findViewById(R.id.btn_publish).isEnabled());
        share.findViewById(R.id.btn_publish).performClick();
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        String id = email + "_swim_" + swim.getReal_time();
        String country = "--"; // the Geocoder here finds no place
        try {
            run.idleUntil(() -> mapper.load(MarlinShareCourseTable.class, country, id) != null, 30);
            MarlinShareCourseTable course = mapper.load(MarlinShareCourseTable.class, country, id);
            assertEquals(main.getString(R.string.swim_near, main.getString(R.string.unknown_place)), course.getTitle());
            assertTrue(course.getWaypoints().size() >= 2);
            run.shotContent(main);
        } finally {
            MarlinShareCourseTable key = new MarlinShareCourseTable();
            key.setCountry(country);
            key.setShareCourseID(id);
            mapper.delete(key);
        }
    }

    /**
     * The background sync: nothing in the app enqueues BackgroundSyncWorker (requestPeriodicBackgroundSync has no
     * caller), so it runs here as WorkManager runs a request for it, with the app in the background.
     */
    /** Linked to Strava: once uploaded to the cloud, each synced swim goes on to Strava through the relay. */
    @Test
    public void syncedSwimsAreUploadedToTheLinkedPlatform() {
        run.wearable();
        run.signUp(user);
        AppRun.http("http://127.0.0.1:4571/strava/auth?email=" + email, null); // the browser's part of the link
        MainActivity main = run.restart(); // the start reads the user's links
        run.pair(main);
        run.open(main, R.id.start_swim);
        syncNow(main);
        String uploaded = "\"status\":\"Success\",\"platform\":\"strava\",\"email\":\"" + email + "\"";
        run.idleUntil(() -> AppRun.relay("/__records", "").split(uploaded, -1).length - 1 == 4, 60); // 2 pool, 2 open water
    }

    @Test
    public void backgroundSyncWorkerKeepsTheStreamInItsRawFile() throws Exception {
        Wearable device = run.wearable();
        MainActivity main = run.signUp(user);
        run.pair(main);
        run.close(); // the app in the background
        WorkRequest request = new OneTimeWorkRequest.Builder(BackgroundSyncWorker.class).build();
        WorkManager work = WorkManager.getInstance(run.app);
        work.enqueue(request);
        run.idleUntil(() -> state(work, request).isFinished(), 90);
        assertEquals(WorkInfo.State.SUCCEEDED, state(work, request));

        File[] raw = new File(run.app.getExternalFilesDir(null), "Logs").listFiles((dir, name) -> name.startsWith("raw_"));
        assertEquals(1, raw.length);
        ByteBuffer header = ByteBuffer.wrap(Base64.decode(raw[0].getName().replaceAll("raw_|\\.dat", ""), Base64.URL_SAFE | Base64.NO_WRAP));
        assertEquals(Wearable.ADDRESS.replace(":", ""), String.format("%012X", header.getLong(0) >>> 16));
        assertEquals(device.memoryAddress(), header.getInt(19) & 0xFFFFFF); // the last 3 of 4 bytes: the end address
        // each packet streamed after a 0x01 marker: the 5 swims' and the progress after each but the last, which closes the file
        assertEquals((device.memoryAddress() / 16 + 4) * 21, raw[0].length());
    }

    private static WorkInfo.State state(WorkManager work, WorkRequest request) {
        try {
            return work.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the home screen's question whether to sync the device's swims, and answers it. */
    private void syncNow(MainActivity main) {
        run.idleUntil(() -> top(main) instanceof DeviceConnectDialogFragment
                && ((DeviceConnectDialogFragment) top(main)).getCurrentUI().equals(DeviceConnectDialogFragment.ASK_SYNC_DATA_UI), 20);
        View ask = run.shotContent(main).getView();
        ask.findViewById(R.id.sync_it_now_burron).performClick();
        run.idleUntil(() -> ((TextView) ask.findViewById(R.id.dialog_text_one)).getText().toString()
                .equals(main.getString(R.string.message_sync_finish)), 60);
    }

    private static void closeDialogs(MainActivity main) {
        while (!(top(main) instanceof MainFragment)) main.getSupportFragmentManager().popBackStackImmediate();
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private <T> List<T> rows(DynamoDBMapper mapper, Class<T> table, T key) {
        try {
            table.getMethod("setUserID", String.class).invoke(key, email);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return mapper.query(table, new DynamoDBQueryExpression<T>().withHashKeyValues(key));
    }

    private static TreeSet<Long> seconds(String... times) {
        TreeSet<Long> set = new TreeSet<>();
        for (String t : times) set.add(OffsetDateTime.parse(t).toEpochSecond());
        return set;
    }
}
