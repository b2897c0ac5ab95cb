/*
 * Robolectric tests that drive MainActivity's courses screens for a newly signed-up user through
 * the AppRun rule, on Google Maps and on AutoNavi. Each test calls start() first, then works the
 * list, editor, nearby and published screens, while helpers find a screen's map fragment, tap the
 * map or its markers through the map's listener fields and count polylines by colour. Results are
 * checked in local SQLite (CourseDatabaseHelper), in MARLIN_COURSE keyed by email and course id,
 * and in MARLIN_SHARE_COURSE keyed by country and an id that begins with the owner's email. Every
 * test that writes shared rows removes them with unpublish in a finally block.
 */
package com.zenrino.marlin.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureSupportMapFragment;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.google.android.material.navigation.NavigationView;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Activity.SplashActivity;
import com.zenrino.marlin.AppRun;
import com.zenrino.marlin.ShadowPlaces;
import com.zenrino.marlin.Swims;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.OpenWorkoutMapFragment_cn;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Fragment.Home.OWMode.MapsFragment;
import com.zenrino.marlin.Fragment.Home.OWMode.MapsFragment_cn;
import com.zenrino.marlin.Fragment.Home.OWMode.NearbyFragment;
import com.zenrino.marlin.Fragment.Home.OWMode.NearbyFragment_cn;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.device.Wearable;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCourseTable;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The courses jobs from a new user's MainActivity, on Google Maps and on AutoNavi, against the stand-ins: the list, the
 * editor, nearby courses, published courses and the route overlay. Screens are saved under target/screens/CoursesTest.method/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = ShadowPlaces.class)
public class CoursesTest {
    /**
     * The rule supplies the application, sign-up and sign-in, navigation, dialog and menu clicks,
     * idling and screenshots for every test.
     */
    @Rule
    public final AppRun run = new AppRun();
    /**
     * JUnit builds a new instance for each test method, so each test signs up its own user and
     * finds no cloud rows from other runs under that email.
     */
    private final String user = "swimmer" + System.nanoTime(), email = user + "@example.com";
    /**
     * Declared after run, so run has already been initialised when app reads run.app; swapping the
     * two field declarations would throw a NullPointerException.
     */
    private final Application app = run.app;

    /** Points in Kaohsiung harbour, Taiwan. */
    private static final double LAT = 22.6200, LNG = 120.2700;

    /**
     * With nothing changed after sign-up, the editor must be the Google variant, MapsFragment.
     */
    @Test
    public void editorOnGoogle() throws Exception {
        MainActivity main = start();
        editsAndPublishesCourses(main, MapsFragment.class);
    }

    /** AutoNavi chosen in App settings: the map-provider row. */
    @Test
    public void editorOnAutoNavi() throws Exception {
        MainActivity main = start();
        ViewGroup rows = run.open(main, R.id.my_setting).getView().findViewById(R.id.options);
        // The click depends on App settings staying the fifth child of the My settings options
        // list.
        rows.getChildAt(4).performClick(); // App settings
        ViewGroup settings = run.shotContent(main).getView().findViewById(R.id.options);
        View mapRow = null;
        // Finds the map-provider row by its title text rather than by position; if several rows
        // matched, the last one would win.
        for (int i = 0; i < settings.getChildCount(); i++) {
            TextView title = settings.getChildAt(i).findViewById(R.id.mainItem);
            if (title != null && title.getText().toString().equals(app.getString(R.string.app_setting_map_service_provider))) {
                mapRow = settings.getChildAt(i);
            }
        }
        assertNotNull("no map provider row", mapRow);
        mapRow.performClick();
        // Picks AutoNavi in the choice dialog and confirms it; the row's subItem must then read
        // the chosen provider.
        run.choose(app.getString(R.string.autonavi_map));
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.autonavi_map), ((TextView) mapRow.findViewById(R.id.subItem)).getText().toString());
        run.shot(main, "-AutoNavi");
        // From here the create button must open the AutoNavi editor, MapsFragment_cn.
        editsAndPublishesCourses(main, MapsFragment_cn.class);
    }

    /** Create (name and two-point checks, map taps and the + dialog), edit, then publish; SQLite, MARLIN_COURSE, MARLIN_SHARE_COURSE. */
    private void editsAndPublishesCourses(MainActivity main, Class<? extends Fragment> editorClass) throws Exception {
        // Registers the place so that a lookup at (LAT, LNG) answers country TW, the key under
        // which the published row is read back later.
        ShadowPlaces.add(LAT, LNG, "TW", "Kaohsiung Harbour");
        Fragment courses = run.open(main, R.id.courses);
        // With no course selected the same button opens the editor; courseSentThenScreenLeft shows
        // it sending a selected course.
        courses.getView().findViewById(R.id.course_fragment_button).performClick(); // create a course
        Fragment editor = run.shown(main);
        assertEquals(editorClass, editor.getClass());
        // One map tap adds one waypoint, so the first two saves test each check in turn: the
        // missing name first, then the point count.
        tap(editor, LAT, LNG);
        editor.getView().findViewById(R.id.save_bn).performClick();
        assertEquals(app.getString(R.string.map_frag_course_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) editor.getView().findViewById(R.id.course_name)).setText("Harbour");
        editor.getView().findViewById(R.id.save_bn).performClick();
        // A named course with a single point is refused; it needs at least two points.
        assertEquals(app.getString(R.string.map_frag_no_wpt), ShadowToast.getTextOfLatestToast());
        editor.getView().findViewById(R.id.plus_bn).performClick();
        android.app.Dialog point = run.dialog();
        ((EditText) point.findViewById(R.id.input_Lat)).setText("-"); // a lone sign is refused and the dialog stays
        ((EditText) point.findViewById(R.id.input_Lon)).setText("120.272");
        // button1 confirms the dialog; the lone "-" is not a number, so the dialog must stay open.
        point.findViewById(R.id.button1).performClick();
        assertTrue(point.isShowing());
        ((EditText) point.findViewById(R.id.input_Lat)).setText("22.622");
        ((EditText) point.findViewById(R.id.input_Lon)).setText("120.272");
        // Adds the typed point (22.622, 120.272), the second waypoint.
        point.findViewById(R.id.button1).performClick();
        run.shotContent(main);
        // The save writes SQLite at once and MARLIN_COURSE later, which is why the cloud row is
        // polled for.
        editor.getView().findViewById(R.id.save_bn).performClick();
        run.shotContent(main);

        Course course = onlyCourse("Harbour", 2);
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        MarlinCourseTable[] row = new MarlinCourseTable[1];
        // The one-element array carries the loaded row out of the lambda; the condition holds once
        // the row exists.
        run.idleUntil(() -> (row[0] = mapper.load(MarlinCourseTable.class, email, String.valueOf(course.getCourse_id()))) != null, 20);
        assertEquals("Harbour", row[0].getCourseName());

        ListView list = courses.getView().findViewById(R.id.course_list);
        String[] menu = app.getResources().getStringArray(R.array.course_list_menu); // delete, edit, share
        // menu[1] is the edit entry, applied to the first row of the list.
        run.contextMenu(list, 0, menu[1]);
        editor = run.shotContent(main);
        assertEquals(editorClass, editor.getClass());
        EditText name = editor.getView().findViewById(R.id.course_name);
        assertEquals("Harbour", name.getText().toString());
        // A third point 0.004° (about 445 m) north of the first tap.
        tap(editor, LAT + 0.004, LNG);
        name.setText("Harbour loop");
        editor.getView().findViewById(R.id.save_bn).performClick();
        // Editing updates the course in place: the same id, still one stored course, now with
        // three points.
        assertEquals(course.getCourse_id(), onlyCourse("Harbour loop", 3).getCourse_id());
        // The cloud row is overwritten with the new name asynchronously, so this polls until it
        // appears.
        run.idleUntil(() -> "Harbour loop".equals(mapper.load(MarlinCourseTable.class, email, String.valueOf(course.getCourse_id())).getCourseName()), 20);

        try {
            // menu[2] publishes the course; the success dialog marks the end of the upload.
            run.contextMenu(list, 0, menu[2]);
            run.awaitDialog(app.getString(R.string.Publish_Success));
            run.shot(main, "-published");
            // The shared row sits under the country TW and the id email + "_course_" + course id,
            // with all three waypoints.
            MarlinShareCourseTable published = mapper.load(MarlinShareCourseTable.class, "TW", email + "_course_" + course.getCourse_id());
            assertNotNull("not published in TW", published);
            assertEquals("Harbour loop", published.getTitle());
            assertEquals(3, published.getWaypoints().size());
        } finally {
            // Runs even when an assertion fails, because MARLIN_SHARE_COURSE is read by every
            // user's nearby search.
            unpublish(email);
        }
    }

    /** A course deleted from the list goes from SQLite and MARLIN_COURSE; after SQLite is emptied, a new sign-in restores the rest. */
    @Test
    public void listDeletesAndRestoresCourses() throws Exception {
        MainActivity main = start();
        Fragment courses = run.open(main, R.id.courses);
        long kept = createCourse(main, courses, "Keep", LAT);
        Thread.sleep(1000); // a course's id is the second it is made in
        long dropped = createCourse(main, courses, "Drop", LAT + 0.01);
        ListView list = courses.getView().findViewById(R.id.course_list);
        assertEquals(2, list.getCount());
        // The row order is not assumed; the index of the "Drop" row is worked out from its id
        // before deleting it with menu[0].
        run.contextMenu(list, ((Course) list.getItemAtPosition(0)).getCourse_id() == dropped ? 0 : 1,
                app.getResources().getStringArray(R.array.course_list_menu)[0]);
        // After the delete, SQLite holds only "Keep", with its two points and original id.
        assertEquals(kept, onlyCourse("Keep", 2).getCourse_id());
        assertEquals(1, list.getCount());
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        // The delete reaches MARLIN_COURSE asynchronously, so this polls until the row can no
        // longer be loaded.
        run.idleUntil(() -> mapper.load(MarlinCourseTable.class, email, String.valueOf(dropped)) == null, 20);
        run.shot(main, "-deleted");

        // Emptying SQLite means the later sign-in can only get the course back from MARLIN_COURSE.
        new CourseDatabaseHelper(app).deleteAllCourse();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        // Confirms the logout dialog, then follows the app through SplashActivity to
        // SignInActivity and signs in again.
        run.clickDialog(DialogInterface.BUTTON_POSITIVE);
        run.follow(SplashActivity.class);
        main = run.signIn(run.follow(SignInActivity.class), user, AppRun.PASSWORD);
        // Waits for exactly one restored course; a second would mean "Drop" survived in the cloud.
        run.idleUntil(() -> new CourseDatabaseHelper(app).getCourseList().size() == 1, 30);
        courses = run.open(main, R.id.courses);
        list = courses.getView().findViewById(R.id.course_list);
        assertEquals("Keep", ((Course) list.getItemAtPosition(0)).getCourse_name());
        assertEquals(kept, onlyCourse("Keep", 2).getCourse_id());
    }

    /** The user's own published courses: listed (not another user's), viewed on a map, deleted from MARLIN_SHARE_COURSE. */
    @Test
    public void publishedCoursesAreListedAndDeleted() throws Exception {
        // A second email, so the list can be shown to leave out rows that other users published.
        String other = "other" + System.nanoTime() + "@example.com";
        MainActivity main = start();
        try {
            // Both rows are written straight to the table with share() and filed under TW.
            share(email, "TW", "My pier", LAT);
            share(other, "TW", "Their pier", LAT);
            Fragment courses = run.open(main, R.id.courses);
            courses.getView().findViewById(R.id.btnPublishedCourse).performClick();
            Fragment published = run.shotContent(main);
            ListView list = published.getView().findViewById(R.id.course_list);
            // Two TW rows exist, but only the user's own should be listed.
            run.idleUntil(() -> list.getCount() == 1, 20);
            assertEquals("My pier", ((MarlinShareCourseTable) list.getItemAtPosition(0)).getTitle());
            run.shot(main, "-listed");
            list.getChildAt(0).findViewById(R.id.course_selected_icon).performClick();
            run.choose(app.getString(R.string.View));
            Fragment map = run.shotContent(main);
            assertEquals(OpenWorkoutMapFragment.class, map.getClass());
            // On Google Maps the viewed course is drawn as a blue polyline.
            assertEquals(Color.BLUE, googleMap(map).polylines.get(0).color);
            main.onBackPressed();
            // The setting is changed directly, so the next View opens OpenWorkoutMapFragment_cn.
            new UserSetting(app).setUseAutoNaviMap(true); // the same on AutoNavi
            list.getChildAt(0).findViewById(R.id.course_selected_icon).performClick();
            run.choose(app.getString(R.string.View));
            Fragment aMapView = run.shotContent(main);
            assertEquals(OpenWorkoutMapFragment_cn.class, aMapView.getClass());
            assertEquals(Color.BLUE, aMap(aMapView).polylines.get(0).color);
            main.onBackPressed();
            // Back must return to the same published-list fragment instance, whose list is then
            // used to delete.
            assertEquals(published, run.shown(main));
            list.getChildAt(0).findViewById(R.id.course_selected_icon).performClick();
            run.choose(app.getString(R.string.Delete));
            run.idleUntil(() -> list.getCount() == 0, 20);
            // The id is rebuilt as share() built it, with title.hashCode(), so a null load proves
            // the row is gone.
            assertNull(AWSMobileClient.defaultMobileClient().getDynamoDBMapper()
                    .load(MarlinShareCourseTable.class, "TW", email + "_course_" + "My pier".hashCode()));
        } finally {
            unpublish(email);
            unpublish(other);
        }
    }

    /** Past swims (restored from the cloud) drawn under the editor's course, one at a time, and viewed on a large map. */
    @Test
    public void routeOverlayFromPastSwims() throws Exception {
        // Two past open-water swims are written for the email before sign-up; the first has a
        // title, the second has none.
        Swims swims = new Swims(app, email);
        swims.open(1700000000L, "Harbour swim", Swims.track(LAT, LNG, 1.2, 0.9));
        swims.open(1700100000L, null, Swims.track(LAT + 0.01, LNG, 1.0));
        MainActivity main = start();
        // Sign-up restores both swims into SQLite; the editor's route list needs both.
        run.idleUntil(() -> new WorkoutDatabaseHelper(app).getOpenWaterWorkoutList().size() == 2, 30);
        Fragment courses = run.open(main, R.id.courses);
        courses.getView().findViewById(R.id.add_new_course).performClick();
        Fragment editor = run.shown(main);
        // Loads row 0 and then row 1 as the editor's background route. Each load must leave
        // exactly one yellow line, then back returns to the same editor.
        for (int row = 0; row < 2; row++) {
            run.menu(main, R.id.action_load_route);
            Fragment routes = run.shotContent(main);
            ListView list = routes.getView().findViewById(R.id.history_list);
            assertEquals(2, list.getCount());
            list.performItemClick(list.getChildAt(row), row, row);
            run.choose(app.getString(R.string.Select_this_course));
            run.idleUntil(() -> yellowLines(editor) == 1, 20);
            run.shot(main, "-route" + row);
            main.onBackPressed();
            assertEquals(editor, run.shown(main));
        }
        assertEquals(1, yellowLines(editor)); // the second replaced the first
        run.menu(main, R.id.action_load_route);
        ListView list = run.shown(main).getView().findViewById(R.id.history_list);
        // Row 1 is the titled swim, the earlier one by its start time.
        assertEquals("Harbour swim", ((TextView) list.getChildAt(1).findViewById(R.id.course_name)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        run.choose(app.getString(R.string.View));
        Fragment map = run.shotContent(main);
        assertEquals(OpenWorkoutMapFragment.class, map.getClass());
        // The viewed swim's track is drawn asynchronously, so this polls until a polyline exists.
        run.idleUntil(() -> !googleMap(map).polylines.isEmpty(), 20);
        main.onBackPressed();
        new UserSetting(app).setUseAutoNaviMap(true); // the same on AutoNavi
        list.performItemClick(list.getChildAt(0), 0, 0);
        run.choose(app.getString(R.string.View));
        Fragment aMapView = run.shotContent(main);
        assertEquals(OpenWorkoutMapFragment_cn.class, aMapView.getClass());
        // The same View on AutoNavi opens OpenWorkoutMapFragment_cn with its track drawn.
        run.idleUntil(() -> !aMap(aMapView).polylines.isEmpty(), 20);
    }

    /** The selected course sent to the paired wearable, the screen left at once: its last step still runs. */
    @Test
    public void courseSentThenScreenLeft() {
        // Fetched before sign-up so that pairing can later find the wearable.
        Wearable device = run.wearable();
        MainActivity main = start();
        run.pair(main);
        Fragment courses = run.open(main, R.id.courses);
        long id = createCourse(main, courses, "Pier", LAT);
        ListView list = courses.getView().findViewById(R.id.course_list);
        // A click on the first row selects the course; only then is the send button enabled.
        list.performItemClick(list.getChildAt(0), 0, 0); // selected
        View send = courses.getView().findViewById(R.id.course_fragment_button);
        assertTrue(send.isEnabled());
        send.performClick(); // its steps 800 ms apart
        // Opening another screen before the send's last step must not cancel that step.
        run.open(main, R.id.my_setting); // left before the last one
        // The wearable reports an int, so the long id is narrowed; an id counted in seconds fits.
        // The success toast comes after the device has the course.
        run.idleUntil(() -> device.courseId() == (int) id, 10);
        assertEquals(app.getString(R.string.message_set_course_success), ShadowToast.getTextOfLatestToast());
    }

    /** The new user's first start, once its cloud restore (which empties the course table first) is over. */
    private MainActivity start() {
        // Waiting for the tasks matters because the restore empties the course table; a course
        // created earlier could be wiped.
        MainActivity main = run.signUp(user);
        run.awaitTasks();
        return main;
    }

    /** A two-point course made in the editor from the list; answers its id. */
    private long createCourse(MainActivity main, Fragment courses, String name, double lat) {
        // Two taps 0.002° (about 222 m) apart give the two points needed to save.
        courses.getView().findViewById(R.id.add_new_course).performClick();
        Fragment editor = run.shown(main);
        tap(editor, lat, LNG);
        tap(editor, lat + 0.002, LNG);
        ((EditText) editor.getView().findViewById(R.id.course_name)).setText(name);
        editor.getView().findViewById(R.id.save_bn).performClick();
        // Waits until the list screen is shown again after the save.
        run.shown(main);
        // Returns the id of the first stored course with that name; the AssertionError means the
        // save was refused.
        for (Course c : new CourseDatabaseHelper(app).getCourseList()) if (c.getCourse_name().equals(name)) return c.getCourse_id();
        throw new AssertionError("not saved: " + name);
    }

    /**
     * First checks a scan with location denied, then grants location and runs the shared nearby
     * scenario on Google.
     */
    @Test
    public void nearbyOnGoogle() throws Exception {
        MainActivity main = start();
        // location denied: the map is left without its courses layer, and a scan says so
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        run.open(main, R.id.courses);
        run.menu(main, R.id.action_nearby);
        Fragment nearby = run.shown(main);
        // The count before the scan shows that the scan adds exactly one toast, the permission
        // one.
        int toasts = ShadowToast.shownToastCount();
        nearby.getView().findViewById(R.id.scan_bn).performClick();
        // Advances the app by one step so the toast from the click is shown.
        run.step();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.no_location_permission), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        findsSplitsAndLoadsNearby(main, NearbyFragment.class, MapsFragment.class);
    }

    /** A start in China (the country lookup answers CN) switches the maps to AutoNavi. */
    @Test
    public void nearbyOnAutoNaviAfterAStartInChina() throws Exception {
        // Until the finally block resets it to "{}", the country lookup answers CN.
        AppRun.relay("/__country", "{\"countryCode\":\"CN\",\"country\":\"China\"}");
        try {
            MainActivity main = start();
            // The CN answer during start() must already have turned on AutoNavi.
            assertTrue(new UserSetting(app).isUseAutoNaviMap());
            findsSplitsAndLoadsNearby(main, NearbyFragment_cn.class, MapsFragment_cn.class);
        } finally {
            AppRun.relay("/__country", "{}");
        }
    }

    /** Another user's courses found by country and view, a cluster split by a tap, one course loaded into the editor. */
    private void findsSplitsAndLoadsNearby(MainActivity main, Class<? extends Fragment> nearbyClass, Class<? extends Fragment> editorClass) {
        String other = "other" + System.nanoTime() + "@example.com";
        ShadowPlaces.add(LAT, LNG, "TW", "Kaohsiung Harbour");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at (LAT, LNG) gives the nearby search its centre.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        try {
            share(other, "TW", "North pier", LAT + 0.0005);
            // 145 m is measured from North pier: (0.0005 + 0.0008)° × about 111 km per degree.
            share(other, "TW", "South pier", LAT - 0.0008); // 145 m to the south
            share(other, "JP", "Elsewhere", LAT); // filed under another country
            // 0.3° is about 33 km north, outside the map's view.
            share(other, "TW", "Taitung", LAT + 0.3); // out of view
            run.open(main, R.id.courses);
            run.menu(main, R.id.action_nearby);
            Fragment nearby = run.shown(main);
            assertEquals(nearbyClass, nearby.getClass());
            TextView found = nearby.getView().findViewById(R.id.course_name);
            // Only North and South pier are TW courses in view, so the scan must end reporting 2.
            run.idleUntil(() -> found.getText().toString().equals(app.getString(R.string.search_done_some, 2)), 30);
            List<double[]> markers = markers(nearby);
            // The two piers, about 145 m apart, start as one cluster marker.
            assertEquals(1, markers.size()); // one cluster
            run.shot(main, "-cluster");
            tapMarker(nearby, 0);
            // Gives the split, triggered by the tap, a second to redraw the markers.
            run.idleFor(Duration.ofSeconds(1));
            markers = markers(nearby);
            assertEquals(2, markers.size()); // split
            run.shot(main, "-split");
            // Taps whichever of the two markers has the larger latitude.
            tapMarker(nearby, markers.get(0)[0] > markers.get(1)[0] ? 0 : 1); // the northern one
            assertEquals("North pier", found.getText().toString());
            View load = nearby.getView().findViewById(R.id.load_bn);
            assertTrue(load.isEnabled());
            load.performClick();
            Fragment editor = run.shotContent(main);
            assertEquals(editorClass, editor.getClass());
            // The loaded course appears in the editor as one yellow line.
            assertEquals(1, yellowLines(editor));
        } finally {
            unpublish(other);
        }
    }

    /** Another user's course of three points heading north from (lat, LNG), published in the country. */
    private static void share(String other, String country, String title, double lat) {
        MarlinShareCourseTable row = new MarlinShareCourseTable();
        row.setCountry(country);
        // The id is the owner's email + "_course_" + the title's hashCode, so unpublish can find
        // it by its email prefix.
        row.setShareCourseID(other + "_course_" + title.hashCode());
        row.setTitle(title);
        row.setStartLat(lat);
        row.setStartLng(LNG);
        List<Map<String, Double>> points = new ArrayList<>();
        // Three points 0.0004° apart heading north: lat, lat + 0.0004 and lat + 0.0008.
        for (int i = 0; i < 3; i++) {
            Map<String, Double> p = new HashMap<>();
            p.put("Lat", lat + i * 0.0004);
            p.put("Lng", LNG);
            points.add(p);
        }
        row.setWaypoints(points);
        // 0.0008° of latitude × about 111,195 m per degree ≈ 89 m, the length of the three-point
        // course.
        row.setDistance(89.0);
        AWSMobileClient.defaultMobileClient().getDynamoDBMapper().save(row);
    }

    /**
     * Fails unless SQLite holds exactly one course with this name and point count; returns that
     * course.
     */
    private Course onlyCourse(String name, int points) {
        ArrayList<Course> stored = new CourseDatabaseHelper(app).getCourseList();
        assertEquals(1, stored.size());
        assertEquals(name, stored.get(0).getCourse_name());
        assertEquals(points, stored.get(0).getNum_of_points());
        return stored.get(0);
    }

    /** A tap on the screen's map, Google or AutoNavi. */
    private static void tap(Fragment screen, double lat, double lng) {
        // Chooses the provider from which map container is visible and calls the map's click
        // listener field directly.
        if (google(screen)) {
            googleMap(screen).onMapClickListener.onMapClick(new com.google.android.gms.maps.model.LatLng(lat, lng));
        } else {
            aMap(screen).onMapClickListener.onMapClick(new com.amap.api.maps.model.LatLng(lat, lng));
        }
    }


    static boolean google(Fragment screen) {
        // True only when the Google container is visible; the other helpers take the AutoNavi path
        // otherwise.
        return screen.getView().findViewById(R.id.gmap_container).getVisibility() == View.VISIBLE;
    }

    static GoogleMap googleMap(Fragment screen) {
        // Looks among the screen's child fragments for the Google map fragment and reads its map
        // field.
        for (Fragment f : screen.getChildFragmentManager().getFragments()) if (f instanceof SupportMapFragment) return ((SupportMapFragment) f).map;
        throw new AssertionError("no Google map on " + screen);
    }

    static AMap aMap(Fragment screen) {
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            // Same as googleMap but for the AutoNavi map fragment, reached through getMap().
            if (f instanceof TextureSupportMapFragment) return ((TextureSupportMapFragment) f).getMap();
        }
        throw new AssertionError("no AutoNavi map on " + screen);
    }

    /** Positions {lat, lng} of the markers on the screen's map. */
    private static List<double[]> markers(Fragment screen) {
        // Keeps the map's own marker order, so an index from this list matches the one tapMarker
        // uses.
        List<double[]> at = new ArrayList<>();
        if (google(screen)) {
            for (com.google.android.gms.maps.model.Marker m : googleMap(screen).markers) at.add(new double[]{m.position.latitude, m.position.longitude});
        } else {
            for (com.amap.api.maps.model.Marker m : aMap(screen).markers) at.add(new double[]{m.position.latitude, m.position.longitude});
        }
        return at;
    }

    private static void tapMarker(Fragment screen, int i) {
        if (google(screen)) {
            GoogleMap map = googleMap(screen);
            // Calls the map's marker listener directly with the i-th marker; an index out of range
            // throws.
            map.onMarkerClickListener.onMarkerClick(map.markers.get(i));
        } else {
            AMap map = aMap(screen);
            map.onMarkerClickListener.onMarkerClick(map.markers.get(i));
        }
    }

    /** Loaded routes on the editor's map: its thick yellow lines. */
    private static int yellowLines(Fragment screen) {
        // Only lines of exactly rgb(255, 222, 0) count; their width is not checked.
        int n = 0, yellow = Color.rgb(255, 222, 0);
        if (google(screen)) {
            for (com.google.android.gms.maps.model.Polyline l : googleMap(screen).polylines) if (l.color == yellow) n++;
        } else {
            for (com.amap.api.maps.model.Polyline l : aMap(screen).polylines) if (l.color == yellow) n++;
        }
        return n;
    }

    /** Removes the user's rows from MARLIN_SHARE_COURSE, a table all users share. */
    static void unpublish(String email) {
        // Matches every share id that begins with the email; this finds the rows share() and the
        // app created, since each id starts with email + "_course_".
        DynamoDBScanExpression scan = new DynamoDBScanExpression().withFilterExpression("begins_with(ShareCourseID, :e)")
                .withExpressionAttributeValues(Collections.singletonMap(":e", new AttributeValue().withS(email)));
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        // The scan results are copied first, so every match has been fetched before the first
        // delete runs.
        for (MarlinShareCourseTable row : new ArrayList<>(mapper.scan(MarlinShareCourseTable.class, scan))) mapper.delete(row);
    }
}
