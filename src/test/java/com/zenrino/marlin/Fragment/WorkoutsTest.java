/*
 * Tests the workout screens of a signed-up user whose swims come back through the cloud restore.
 * Swims writes pool and open-water swims under the test's email. start signs up and waits until
 * SQLite holds the expected counts and every open-water data file is non-empty. history, openSwim
 * and page walk from the history list into a swim's TabFragment detail. Each test acts as a user
 * would, through context menus, dialogs, toolbar items and tabs, and checks the result in
 * WorkoutDatabaseHelper and in the DynamoDB swim tables, polling with idleUntil because cloud
 * writes finish later. Map checks read the polylines recorded through CoursesTest's map helpers,
 * and share checks open the intent inside the chooser Robolectric records.
 */
package com.zenrino.marlin.Fragment;

import static com.zenrino.marlin.Fragment.CoursesTest.aMap;
import static com.zenrino.marlin.Fragment.CoursesTest.google;
import static com.zenrino.marlin.Fragment.CoursesTest.googleMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.AppRun;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.OpenSummaryFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.OpenSummaryFragment_cn;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.TabFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.WorkoutShareListDialogFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.CustomUI.PaceRange;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.ShadowPlaces;
import com.zenrino.marlin.Swims;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The workout jobs from a new user's MainActivity, with swims brought in through the app's cloud restore (Swims):
 * history lists, delete / title / publish, trend, pool and open-water detail, exports and platform uploads.
 * Screens are saved under target/screens/WorkoutsTest.method/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = ShadowPlaces.class)
public class WorkoutsTest {
    /**
     * A new AppRun per test method supplies the application and all the screen and cloud helpers
     * used here.
     */
    @Rule
    public final AppRun run = new AppRun();
    /**
     * The per-instance email keys the cloud swim rows, which are read back with the swim's
     * real_time as the range key.
     */
    private final String user = "swimmer" + System.nanoTime(), email = user + "@example.com";
    /**
     * run is declared above, so it already exists when this initializer runs; moving app before
     * run would dereference a null field.
     */
    private final Application app = run.app;
    private final Swims swims = new Swims(app, email);

    /**
     * The tracks start at this point, and the publish test maps the same point to a country and a
     * place name through ShadowPlaces.
     */
    private static final double LAT = 22.6200, LNG = 120.2700;
    /** 2023-11-14 22:13 UTC. */
    private static final long T = 1700000000L;

    /** Restored swims listed from SQLite: pool rows a page at a time, open-water rows named by their title or the time of day. */
    @Test
    public void historyListsRestoredSwims() {
        // Twelve pool swims, one per day going back in steps of 86400 s, each with two laps;
        // start(12, 2) waits for all of them to be restored.
        for (int day = 0; day < 12; day++) swims.pool(T - day * 86400L, lap("Freestyle", 30, 20, 0), lap("Backstroke", 36, 22, 0));
        swims.open(T, "Harbour swim", Swims.track(LAT, LNG, 1.2));
        swims.open(T - 86400L, null, Swims.track(LAT, LNG, 1.0));
        MainActivity main = start(12, 2);
        ListView pool = history(main, true);
        // Only 11 of the 12 restored swims are listed on the first page.
        assertEquals(11, pool.getCount()); // the first page
        assertEquals("2", text(pool.getChildAt(0), R.id.workout_total_laps));
        // Scrolling to row 10, the last loaded row, is what asks for the next page.
        pool.setSelection(10);
        run.idleUntil(() -> pool.getCount() == 12, 20); // the next page, on scrolling to the end
        run.shot(main, "-paged");

        ListView open = history(main, false);
        assertEquals(2, open.getCount());
        assertEquals("Harbour swim", text(open.getChildAt(0), R.id.course_name)); // the title came back with the swim
        // The untitled swim is named from its time of day, so only the " swim" ending and the
        // difference from the titled name are checked.
        String untitled = text(open.getChildAt(1), R.id.course_name);
        assertTrue(untitled, untitled.endsWith(" swim") && !untitled.equals("Harbour swim"));
    }

    /** Open water: a title edited (SQLite, MARLIN_OPENSWIM), the swim published as a course (MARLIN_SHARE_COURSE); swims deleted. */
    @Test
    public void editsTitlePublishesAndDeletesSwims() {
        // One pool swim at T and two open-water swims; the untitled one at T is newest, so it is
        // row 0 of the open list.
        swims.pool(T, lap("Freestyle", 30, 20, 0));
        OpenWaterWorkout kept = swims.open(T, null, Swims.track(LAT, LNG, 1.2, 1.0));
        OpenWaterWorkout dropped = swims.open(T - 86400L, "Old swim", Swims.track(LAT, LNG, 1.0));
        MainActivity main = start(1, 2);
        // The place lookup for the track's point returns country TW, which the published course's
        // key below depends on.
        ShadowPlaces.add(LAT, LNG, "TW", "Kaohsiung Harbour");
        ListView open = history(main, false);
        // The title dialog's first EditText is found by type, filled in, and confirmed with the
        // positive button.
        run.contextMenu(open, 0, app.getString(R.string.edit_title));
        ((EditText) find(run.dialog().getWindow().getDecorView(), EditText.class)).setText("Evening loop");
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Evening loop", text(open.getChildAt(0), R.id.course_name));
        assertEquals("Evening loop", new WorkoutDatabaseHelper(app).getOpenWaterWorkoutList().get(0).getTitle());
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        // The cloud open-swim row is keyed by email and the swim's seconds as a string.
        run.idleUntil(() -> "Evening loop".equals(mapper.load(MarlinOpenSwimTable.class, email, String.valueOf(T)).getTitle()), 20);

        try {
            run.contextMenu(open, 0, app.getString(R.string.publish_as_course));
            EditText name = (EditText) find(run.dialog().getWindow().getDecorView(), EditText.class);
            // The publish dialog is filled in with the title just set.
            assertEquals("Evening loop", name.getText().toString()); // the swim's title is offered
            run.clickDialog(DialogInterface.BUTTON_POSITIVE);
            run.awaitDialog(app.getString(R.string.Publish_Success));
            // The course is looked up under country TW with id email + "_swim_" + T.
            MarlinShareCourseTable course = mapper.load(MarlinShareCourseTable.class, "TW", email + "_swim_" + T);
            assertNotNull("not published in TW", course);
            assertEquals("Evening loop", course.getTitle());
            assertTrue(course.getWaypoints().size() >= 2);
        } finally {
            // Unpublishing runs even on failure, so the course does not outlive the test.
            CoursesTest.unpublish(email);
        }

        // Row 1 is the older "Old swim". Deleting it must clear the list row, the SQLite row, its
        // data file and then its cloud row.
        run.contextMenu(open, 1, app.getString(R.string.src1));
        assertEquals(1, open.getCount());
        assertEquals(1, new WorkoutDatabaseHelper(app).getOpenWaterWorkoutList().size());
        assertFalse(dropped.getDatFile(app).exists());
        run.idleUntil(() -> mapper.load(MarlinOpenSwimTable.class, email, String.valueOf(dropped.getReal_time())) == null, 20);
        ListView pool = history(main, true);
        // Deleting the only pool swim empties both the pool list and the pool table; the kept
        // open-water swim is checked last.
        run.contextMenu(pool, 0, app.getString(R.string.src1));
        assertEquals(0, pool.getCount());
        assertTrue(new WorkoutDatabaseHelper(app).getPoolWorkoutList().isEmpty());
        run.idleUntil(() -> mapper.load(MarlinPoolSwimTable.class, email, String.valueOf(T)) == null, 20);
        assertEquals(kept.getReal_time(), new WorkoutDatabaseHelper(app).getOpenWaterWorkoutList().get(0).getReal_time());
    }

    /** Swim time per day, week (from Sunday) and month. */
    @Test
    public void trendByDayWeekAndMonth() {
        // Two swims on one day an hour apart, one on the next day, one a week after the first, and
        // one in the following month; each is one 60 s lap.
        long[] days = {noon(2023, 11, 6), noon(2023, 11, 6) + 3600, noon(2023, 11, 7), noon(2023, 11, 13), noon(2023, 12, 4)};
        for (long t : days) swims.pool(t, lap("Freestyle", 60, 30, 0));
        MainActivity main = start(5, 0);
        history(main, true);
        SQLiteDatabase busy = new WorkoutDatabaseHelper(app).getWritableDatabase();
        // The where clause "0" matches no row, so the delete changes nothing and only holds the
        // write lock inside the transaction.
        busy.beginTransaction(); // a write holds the database: the trend's first load of the swims waits
        busy.delete("pool_workout_table", "0", null);
        run.menu(main, R.id.action_trend);
        Fragment trend = run.shown(main);
        // Daily is tapped while the trend's first load is blocked on that lock.
        trend.getView().findViewById(R.id.btnDaily).performClick(); // tapped during that load
        run.idleFor(Duration.ofMillis(500));
        // Ending without setTransactionSuccessful rolls the empty delete back, so only the lock is
        // released.
        busy.endTransaction();
        run.shot(main, "-" + trend.getClass().getSimpleName());
        BarChart chart = trend.getView().findViewById(R.id.chartView);
        // Each row holds a button, the expected bar count and the first bar's seconds. Daily gives
        // 4 bars, with the first day at 2 × 60 = 120. Weekly gives 3 bars, with the first week's
        // three swims at 180. Monthly gives 2 bars, with the first month's four swims at 240.
        int[][] modes = {{R.id.btnDaily, 4, 120}, {R.id.btnWeekly, 3, 180}, {R.id.btnMonthly, 2, 240}};
        for (int[] mode : modes) {
            trend.getView().findViewById(mode[0]).performClick();
            // The bar count changes only once that mode's refresh has drawn, so it serves as the
            // wait condition.
            run.idleUntil(() -> chart.getData() != null && chart.getData().getXValCount() == mode[1], 20);
            assertEquals(mode[2], chart.getData().getDataSets().get(0).getEntryForIndex(0).getVal(), 0.01); // the first bar's seconds
            run.shot(main, "-" + mode[1] + "bars");
        }
        // back at once while a refresh aggregates, which outlasts the screen's exit: what it posts to draw is dropped
        synchronized (trend) { // the aggregation's turn (refreshes take turns), held until the screen is gone
            trend.getView().findViewById(R.id.btnDaily).performClick();
            main.onBackPressed();
            run.idleFor(Duration.ofSeconds(1));
        }
        run.idleFor(Duration.ofSeconds(1));
        // The test passes only if the refresh, once released, runs against a detached fragment
        // without failing, and the trend is no longer added.
        assertFalse(trend.isAdded());
    }

    /** Local noon of a day, in seconds. */
    private static long noon(int year, int month, int day) {
        // clear zeroes every field, seconds and milliseconds included; Calendar months are
        // 0-based, hence month - 1; the default time zone is used.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Pool length changed, laps merged and split, each saved to SQLite and MARLIN_POOLSWIM; the charts plot the laps swum. */
    @Test
    public void poolDetailEditsLengthAndLaps() throws Exception {
        // Five laps, one of them a rest lap; the heart rates are the last value in each lap tuple.
        swims.pool(T, lap("Freestyle", 30, 20, 130), lap("Freestyle", 32, 21, 134), lap("Rest", 20, 0, 0),
                lap("Breaststroke", 40, 18, 140), lap("Breaststroke", 42, 18, 142));
        MainActivity main = start(1, 0);
        TabFragment tab = openSwim(main, true, 0);
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        WorkoutDatabaseHelper db = new WorkoutDatabaseHelper(app);

        // The charts page plots four points in every chart: one for each swum lap, with the rest
        // lap left out.
        Fragment charts = page(tab, 2);
        for (int id : new int[]{R.id.lap_chart1, R.id.lap_chart2, R.id.lap_chart3, R.id.lap_chart4}) {
            LineChart chart = charts.getView().findViewById(id);
            assertEquals(4, chart.getData().getDataSets().get(0).getEntryCount()); // the rest lap is left out
            assertEquals(4, chart.getData().getXValCount());
        }
        run.shot(main, "-charts");

        Fragment summary = page(tab, 0);
        // Tapping the distance opens the pool-length picker; value 1 ends up as "1" in both SQLite
        // and the cloud row.
        summary.getView().findViewById(R.id.summary_distance_value).performClick();
        android.app.Dialog length = run.dialog();
        ((NumberPicker) length.findViewById(R.id.numberPicker1)).setValue(1); // 50 m
        length.findViewById(R.id.button1).performClick();
        run.idleUntil(() -> db.getPoolWorkoutList().stream().anyMatch(w -> w.getPool_length_idx() == 1)
                && "1".equals(mapper.load(MarlinPoolSwimTable.class, email, String.valueOf(T)).getPoolLength()), 20);
        // Four swum laps at 50 m each give 200; only the digits of the label are compared.
        assertEquals("200", text(summary.getView(), R.id.summary_distance_value).replaceAll("\\D", ""));
        run.shot(main, "-50m");

        Thread.sleep(1100); // edit times are in seconds, and a local edit of the same second is not kept
        Fragment laps = page(tab, 1);
        // Lap indices count only swum laps. Laps 1 and 2, the two freestyle laps of 30 s and 32 s,
        // merge into 62 s. Lap 3 is then the 42 s breaststroke lap, which splits into two halves
        // of 21 s.
        run.menu(main, R.id.action_editLap);
        ExpandableListView list = laps.getView().findViewById(R.id.expandable_laps_list);
        clickLap(list, 1);
        clickLap(list, 2);
        tab.getView().findViewById(R.id.btnMerge).performClick(); // the two freestyle laps
        clickLap(list, 3);
        tab.getView().findViewById(R.id.btnSplit).performClick(); // the last breaststroke lap, in halves
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        run.shot(main, "-edited");
        run.menu(main, R.id.action_tick);
        // Expected lap times in stored order, with the rest lap included: 62, 20, 40, 21 and 21 s.
        // The swum laps are 62, 40, 21 and 21, so the total is 4.
        float[] seconds = {62, 20, 40, 21, 21};
        // The cloud row is polled until its lap data carries the merged lap's sample count, since
        // it is written after the local save.
        run.idleUntil(() -> mapper.load(MarlinPoolSwimTable.class, email, String.valueOf(T)).getLapData().get(0)
                .contains("\"LapSampleCount\":3100"), 20); // 62 s
        PoolWorkout saved = db.getPoolWorkoutList().get(0);
        assertEquals(4, saved.getTotal_lap());
        for (int i = 0; i < 5; i++) assertEquals(seconds[i], saved.getSwimLapResults().get(i).getLap_time(), 0.05);
        assertEquals(4, (int) mapper.load(MarlinPoolSwimTable.class, email, String.valueOf(T)).getLap());
        LineChart time = page(tab, 2).getView().findViewById(R.id.lap_chart2);
        // Entry 3 of the time chart is the second split half, 21 s.
        assertEquals(21, time.getData().getDataSets().get(0).getEntryForIndex(3).getVal(), 0.05);
    }

    /**
     * The tuple order is style, seconds, strokes and heart rate, the order Swims reads it in.
     */
    private static Object[] lap(String style, int seconds, int strokes, int heartRate) {
        return new Object[]{style, seconds, strokes, heartRate};
    }

    /** Taps the row of the lap with that index, in the lap editor. */
    private void clickLap(ExpandableListView list, int lapIndex) {
        // Searches every group's children for the lap index, expands that group, converts the
        // child to a flat position, and clicks the view at that position minus the first visible
        // one. The 200 ms idle lets the selection settle before the next tap.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((SwimLapResult) adapter.getChild(g, c)).getLapIndex() == lapIndex) {
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, c);
                    run.idleFor(Duration.ofMillis(200));
                    return;
                }
            }
        }
        throw new AssertionError("no lap " + lapIndex);
    }

    /** CSV and the summary image of a pool swim; GPX, CSV and the summary image of an open-water swim; each through its share intent. */
    @Test
    public void exportsThroughShareIntents() throws Exception {
        // A pool swim with a rest lap and an open-water track; start(1, 1) waits for both.
        swims.pool(T, lap("Freestyle", 30, 20, 130), lap("Rest", 20, 0, 0), lap("Breaststroke", 40, 18, 140));
        swims.open(T, "Harbour swim", Swims.track(LAT, LNG, 1.2, 0.9));
        MainActivity main = start(1, 1);
        // The pool share items used are 1 (image) and 2 (CSV). The open-water items are 1
        // (platform upload), 2 (image), 3 (GPX) and 4 (CSV).
        String[] pool = app.getResources().getStringArray(R.array.share_pl), open = app.getResources().getStringArray(R.array.share_ow);

        openSwim(main, true, 0);
        Intent csv = share(main, pool[2]);
        assertEquals("text/csv", csv.getType());
        // \R splits on any line-break form the CSV uses.
        String[] rows = read(csv).split("\\R");
        assertEquals(app.getString(R.string.poolLapResult), rows[0].split(",")[0]);
        assertTrue(rows[rows.length - 1], rows[rows.length - 1].contains("140")); // the heart rate of firmware 2.11.0
        assertImage(share(main, pool[1]));

        openSwim(main, false, 0);
        Intent gpx = share(main, open[3]);
        assertEquals("application/gpx+xml", gpx.getType());
        assertTrue(read(gpx).contains("<trkpt"));
        // The track gives one 100 m split plus a closing lap, so the CSV has a header and two
        // rows.
        assertEquals(3, read(share(main, open[4])).split("\\R").length); // header, the 100 m split, the closing lap of 126 m
        assertImage(share(main, open[2]));
    }

    /** Taps an item of the detail's share menu; answers the intent its chooser offers. */
    private Intent share(MainActivity main, String item) {
        // Picks the share item, waits until an activity has been started, and checks it is a
        // chooser; the intent inside the chooser is returned.
        run.menu(main, R.id.action_share);
        run.choose(item);
        run.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The stream must be a content URI, read through the resolver and decoded as UTF-8.
     */
    private String read(Intent shared) throws Exception {
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The image must come through MediaStore and decode into a bitmap; a null bitmap fails the
     * test.
     */
    private void assertImage(Intent shared) throws Exception {
        assertEquals("image/*", shared.getType());
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.AUTHORITY, uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    /** A manual upload of an open-water swim to Strava, linked through its web authorization, reaches the relay. */
    @Test
    public void uploadsToALinkedPlatform() throws Exception {
        swims.open(T, "Harbour swim", Swims.track(LAT, LNG, 1.2));
        MainActivity main = start(0, 1);
        // This relay call does the browser's side of the Strava link for this email.
        AppRun.http("http://127.0.0.1:4571/strava/auth?email=" + email, null); // the browser's part of the link
        ViewGroup rows = run.open(main, R.id.my_setting).getView().findViewById(R.id.options);
        // Child 6 of the settings options opens Connected services, which reads the links into
        // UserSetting.
        rows.getChildAt(6).performClick(); // Connected services, which reads the links
        run.idleUntil(() -> new UserSetting(app).getAccountStrava() != null, 20);

        openSwim(main, false, 0);
        run.menu(main, R.id.action_share);
        // Share item 1 opens the upload sheet, which lists one entry per linked platform; only
        // Strava is linked here.
        run.choose(app.getResources().getStringArray(R.array.share_ow)[1]);
        run.idleFor(Duration.ofSeconds(1));
        Fragment sheet = main.getSupportFragmentManager().findFragmentByTag(WorkoutShareListDialogFragment.class.getSimpleName());
        RecyclerView grid = sheet.getView().findViewById(R.id.list);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick();
        // The relay's record log must contain a success entry for this email, platform, swim time
        // and type open.
        String uploaded = "{\"status\":\"Success\",\"platform\":\"strava\",\"email\":\"" + email + "\",\"swim_time\":\"" + T
                + "\",\"type\":\"open\"}";
        run.idleUntil(() -> AppRun.relay("/__records", "").contains(uploaded), 20);
        run.idleUntil(() -> !sheet.isAdded(), 20); // the sheet closes once the upload is answered
    }

    /** Pace-coloured track lines, the full-screen map and the laps of an open-water swim on Google Maps. */
    @Test
    public void openWaterDetailOnGoogle() {
        // Three speeds along the track give more than one pace colour.
        swims.open(T, "Harbour swim", Swims.track(LAT, LNG, 1.4, 0.7, 1.1));
        MainActivity main = start(0, 1);
        TabFragment tab = openSwim(main, false, 0);
        Fragment summary = page(tab, 0);
        assertEquals(OpenSummaryFragment.class, summary.getClass());
        // More than one polyline is drawn, so the colours can be counted.
        run.idleUntil(() -> googleMap(summary).polylines.size() > 1, 20);
        assertTrue("one colour", paceColours(summary) > 1);
        assertLegendAndToggleShow(summary.getView());
        run.shot(main, "-summary");

        summary.getView().findViewById(R.id.btn_open_in_new).performClick();
        Fragment large = run.shotContent(main);
        assertEquals(OpenWorkoutMapFragment.class, large.getClass());
        run.idleUntil(() -> googleMap(large).polylines.size() > 1, 20);
        assertLegendAndToggleShow(large.getView());
        main.onBackPressed();
        // Going back has the summary map draw its lines again.
        run.idleUntil(() -> googleMap(summary).polylines.size() > 1, 20); // drawn again on the summary

        // 191 m: the 100 m report and the closing lap
        assertEquals(2, ((ListView) page(tab, 1).getView().findViewById(R.id.laps_list)).getCount());
        // Saves the laps page once its list has been checked.
        run.shot(main, "-laps");
    }

    /** The same on AutoNavi after a start in China, with its summary labels and its GPX mail through the FileProvider. */
    @Test
    public void openWaterDetailOnAutoNavi() throws Exception {
        swims.open(T, "Harbour swim", Swims.track(LAT, LNG, 1.4, 0.7, 1.1));
        // The relay reports country CN only while start runs; the finally resets it so later
        // starts do not get CN.
        AppRun.relay("/__country", "{\"countryCode\":\"CN\"}");
        MainActivity main;
        try {
            main = start(0, 1);
        } finally {
            AppRun.relay("/__country", "{}");
        }
        TabFragment tab = openSwim(main, false, 0);
        Fragment summary = page(tab, 0);
        // A start with country CN gives the _cn summary and map fragments, which draw on the
        // AutoNavi map.
        assertEquals(OpenSummaryFragment_cn.class, summary.getClass());
        run.idleUntil(() -> aMap(summary).polylines.size() > 1, 20);
        assertLegendAndToggleShow(summary.getView());
        assertEquals(app.getString(R.string.AvgTimeper100m), text(summary, R.id.textViewPaceUnit));
        assertEquals(app.getString(R.string.Strokepermin), text(summary, R.id.summary_avg_stroke_value_label));
        run.shot(main, "-summary");

        summary.getView().findViewById(R.id.export_gpx_bn).performClick();
        // The GPX export starts a chooser; its inner intent carries a content URI whose file holds
        // track points.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri gpx = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", gpx.getScheme());
        assertTrue(new String(app.getContentResolver().openInputStream(gpx).readAllBytes()).contains("<trkpt"));

        // A long press on the AutoNavi map opens the large map, just as the open button does.
        aMap(summary).onMapLongClickListener.onMapLongClick(new com.amap.api.maps.model.LatLng(LAT, LNG));
        Fragment large = run.shotContent(main);
        assertEquals(OpenWorkoutMapFragment_cn.class, large.getClass());
        run.idleUntil(() -> aMap(large).polylines.size() > 1, 20);
        main.onBackPressed();
        summary.getView().findViewById(R.id.btn_open_in_new).performClick(); // the open button: the same large map
        assertEquals(OpenWorkoutMapFragment_cn.class, run.shotContent(main).getClass());
        main.onBackPressed();
        assertEquals(2, ((ListView) page(tab, 1).getView().findViewById(R.id.laps_list)).getCount());
    }

    /** The pace legend the code adds and the Map | Satellite toggle: both inside the map, neither over the other. */
    private static void assertLegendAndToggleShow(View screen) {
        // The legend is found by its type, the toggle as the parent of the Map button, and the map
        // area as the legend's parent. Both views must lie inside the map area without
        // overlapping, and the legend must be at least as wide as its items laid side by side.
        View legend = find(screen, PaceRange.class);
        assertNotNull("no pace legend", legend);
        View toggle = (View) screen.findViewById(R.id.map_type_normal).getParent();
        Rect l = bounds(legend), t = bounds(toggle), map = bounds((View) legend.getParent());
        assertFalse("legend " + l + " over toggle " + t, Rect.intersects(l, t));
        assertTrue("legend cut off: " + l, map.contains(l) && legend.getWidth() >= widthOf((ViewGroup) ((ViewGroup) legend).getChildAt(0)));
        assertTrue("toggle cut off: " + t, map.contains(t));
    }

    /**
     * Sums the measured widths of the children of the group.
     */
    private static int widthOf(ViewGroup items) {
        int w = 0;
        for (int i = 0; i < items.getChildCount(); i++) w += items.getChildAt(i).getMeasuredWidth();
        return w;
    }

    /**
     * Bounds in screen coordinates, so views under different parents can be compared.
     */
    private static Rect bounds(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    /**
     * A depth-first search that returns the first view of that type, the view itself included, or
     * null if there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Counts the distinct polyline colours on whichever map the summary uses.
     */
    private int paceColours(Fragment summary) {
        Set<Integer> colours = new HashSet<>();
        if (google(summary)) {
            for (com.google.android.gms.maps.model.Polyline l : googleMap(summary).polylines) colours.add(l.color);
        } else {
            for (com.amap.api.maps.model.Polyline l : aMap(summary).polylines) colours.add(l.color);
        }
        return colours.size();
    }

    private static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The new user's first start, once the cloud restore has brought back the swims (and the open-water data files). */
    private MainActivity start(int pool, int open) {
        MainActivity main = run.signUp(user);
        WorkoutDatabaseHelper db = new WorkoutDatabaseHelper(app);
        run.idleUntil(() -> db.getPoolWorkoutList().size() == pool && db.getOpenWaterWorkoutList().size() == open
                && db.getOpenWaterWorkoutList().stream().allMatch(w -> w.getDatFile(app).length() > 0), 30);
        run.awaitTasks();
        return main;
    }

    /** History, the pool or open-water tab, the swim at that row: its detail screen. */
    private TabFragment openSwim(MainActivity main, boolean pool, int row) {
        // Clicks the row and idles one second; the detail replaces the content of
        // workout_content_frame.
        ListView list = history(main, pool);
        list.performItemClick(list.getChildAt(row), row, row);
        run.idleFor(Duration.ofSeconds(1));
        TabFragment tab = (TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.workout_content_frame);
        run.shot(main, "-" + tab.getClass().getSimpleName());
        return tab;
    }

    /**
     * Opens History and taps the pool or open-water button; the list is looked up from the
     * activity, since both modes use the same id.
     */
    private ListView history(MainActivity main, boolean pool) {
        Fragment history = run.open(main, R.id.history);
        history.getView().findViewById(pool ? R.id.pool_mode_workouts : R.id.open_water_workouts).performClick();
        run.shot(main, pool ? "-pool" : "-open");
        return main.findViewById(R.id.history_list);
    }

    /** A page of the detail's tabs (0 summary, 1 laps, 2 charts), selected as a user taps its tab. */
    private Fragment page(TabFragment tab, int i) {
        ((TabLayout) tab.getView().findViewById(R.id.tabs)).getTabAt(i).select();
        run.idleFor(Duration.ofSeconds(1));
        return tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + i);
    }
}
