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
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.AppRun;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.OpenSummaryFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.OpenSummaryFragment_cn;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.TabFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.CustomUI.PaceRange;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.ShadowPlaces;
import com.zenrino.marlin.Swims;

import java.io.File;
import java.time.Duration;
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
    @Rule
    public final AppRun run = new AppRun();
    private final String user = "swimmer" + System.nanoTime(), email = user + "@example.com";
    private final Application app = run.app;
    private final Swims swims = new Swims(app, email);

    private static final double LAT = 22.6200, LNG = 120.2700;
    /** 2023-11-14 22:13 UTC. */
    private static final long T = 1700000000L;

    /** Pace-coloured track lines, the full-screen map and the laps of an open-water swim on Google Maps. */
    @Test
    public void openWaterDetailOnGoogle() {
        swims.open(T, "Harbour swim", Swims.track(LAT, LNG, 1.4, 0.7, 1.1));
        MainActivity main = start(0, 1);
        TabFragment tab = openSwim(main, false, 0);
        Fragment summary = page(tab, 0);
        assertEquals(OpenSummaryFragment.class, summary.getClass());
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
        run.idleUntil(() -> googleMap(summary).polylines.size() > 1, 20); // drawn again on the summary

        // 191 m: the 100 m report and the closing lap
        assertEquals(2, ((ListView) page(tab, 1).getView().findViewById(R.id.laps_list)).getCount());
        run.shot(main, "-laps");
    }

    /** The same on AutoNavi, with its summary labels and its GPX mail through the FileProvider. */
    @Test
    public void openWaterDetailOnAutoNavi() throws Exception {
        swims.open(T, "Harbour swim", Swims.track(LAT, LNG, 1.4, 0.7, 1.1));
        MainActivity main = start(0, 1);
        new UserSetting(app).setUseAutoNaviMap(true);
        TabFragment tab = openSwim(main, false, 0);
        Fragment summary = page(tab, 0);
        assertEquals(OpenSummaryFragment_cn.class, summary.getClass());
        run.idleUntil(() -> aMap(summary).polylines.size() > 1, 20);
        assertLegendAndToggleShow(summary.getView());
        assertEquals(app.getString(R.string.AvgTimeper100m), text(summary, R.id.textViewPaceUnit));
        assertEquals(app.getString(R.string.Strokepermin), text(summary, R.id.summary_avg_stroke_value_label));
        run.shot(main, "-summary");

        summary.getView().findViewById(R.id.export_gpx_bn).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri gpx = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", gpx.getScheme());
        assertTrue(new String(app.getContentResolver().openInputStream(gpx).readAllBytes()).contains("<trkpt"));

        aMap(summary).onMapLongClickListener.onMapLongClick(new com.amap.api.maps.model.LatLng(LAT, LNG));
        Fragment large = run.shotContent(main);
        assertEquals(OpenWorkoutMapFragment_cn.class, large.getClass());
        run.idleUntil(() -> aMap(large).polylines.size() > 1, 20);
        main.onBackPressed();
        assertEquals(2, ((ListView) page(tab, 1).getView().findViewById(R.id.laps_list)).getCount());
    }

    /** The pace legend the code adds and the Map | Satellite toggle: both inside the map, neither over the other. */
    private static void assertLegendAndToggleShow(View screen) {
        View legend = find(screen, PaceRange.class);
        assertNotNull("no pace legend", legend);
        View toggle = (View) screen.findViewById(R.id.map_type_normal).getParent();
        Rect l = bounds(legend), t = bounds(toggle), map = bounds((View) legend.getParent());
        assertFalse("legend " + l + " over toggle " + t, Rect.intersects(l, t));
        assertTrue("legend cut off: " + l, map.contains(l) && legend.getWidth() >= widthOf((ViewGroup) ((ViewGroup) legend).getChildAt(0)));
        assertTrue("toggle cut off: " + t, map.contains(t));
    }

    private static int widthOf(ViewGroup items) {
        int w = 0;
        for (int i = 0; i < items.getChildCount(); i++) w += items.getChildAt(i).getMeasuredWidth();
        return w;
    }

    private static Rect bounds(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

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
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** The new user's first start, once the cloud restore has brought back the swims (and the open-water data files). */
    private MainActivity start(int pool, int open) {
        MainActivity main = run.signUp(user);
        WorkoutDatabaseHelper db = new WorkoutDatabaseHelper(app);
        run.idleUntil(() -> db.getPoolWorkoutList().size() == pool && db.getOpenWaterWorkoutList().size() == open
                && db.getOpenWaterWorkoutList().stream().allMatch(w -> w.getDatFile(app).length() > 0), 30);
        return main;
    }

    /** History, the pool or open-water tab, the swim at that row: its detail screen. */
    private TabFragment openSwim(MainActivity main, boolean pool, int row) {
        ListView list = history(main, pool);
        list.performItemClick(list.getChildAt(row), row, row);
        run.idleFor(Duration.ofSeconds(1));
        TabFragment tab = (TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.workout_content_frame);
        run.shot(main, "-" + tab.getClass().getSimpleName());
        return tab;
    }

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
