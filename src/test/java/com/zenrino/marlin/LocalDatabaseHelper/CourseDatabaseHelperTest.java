/*
 * Checks that CourseDatabaseHelper, built on a Robolectric application context, stores and returns
 * courses intact. One test builds a course with known waypoints and checks its packed waypoint
 * blob. It then inserts, reads back, updates and deletes rows, checking the course count after
 * each change. Coordinates are compared within 1e-5 degrees after the trip through the blob.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;
import com.zenrino.marlin.Object.Courses.Course;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The local course store, with waypoints kept as a 9-bytes-per-point blob. */
@RunWith(RobolectricTestRunner.class)
public class CourseDatabaseHelperTest {

    /**
     * Every course gets one-way mode and edit time 1234 so read-backs can check those fields; each
     * point array is taken as {latitude, longitude}.
     */
    private static Course course(long id, String name, double[]... points) {
        Course c = new Course(id, name);
        c.setMode(Course.ONE_WAY_MODE);
        c.setLast_edit_time(1234L);
        ArrayList<LatLng> list = new ArrayList<>();
        for (double[] p : points) list.add(new LatLng(p[0], p[1]));
        c.setWaypoints(list);
        return c;
    }

    /**
     * Sizes are compared first so the index loop never reads past the end of actual's list; the
     * 1e-5 degree tolerance absorbs rounding from the packed encoding.
     */
    private static void assertSameWaypoints(Course expected, Course actual) {
        assertEquals(expected.getmWaypoints().size(), actual.getmWaypoints().size());
        for (int i = 0; i < expected.getmWaypoints().size(); i++) {
            assertEquals(expected.getmWaypoints().get(i).latitude, actual.getmWaypoints().get(i).latitude, 1e-5);
            assertEquals(expected.getmWaypoints().get(i).longitude, actual.getmWaypoints().get(i).longitude, 1e-5);
        }
    }

    @Test
    public void insertsListsGetsUpdatesAndDeletesCourses() {
        CourseDatabaseHelper db = new CourseDatabaseHelper(RuntimeEnvironment.getApplication());
        Course bay = course(1001L, "Bay", new double[]{37.5, -122.25}, new double[]{37.51, -122.26});
        // 37.5 N = 37 deg 30.0000 min -> 3730 (0x0E92); 122.25 W = 122 deg 15.0000 min -> 12215
        // (0x2FB7); flags: bit 6 latitude not negative, bit 7 (longitude not negative) clear.
        assertArrayEquals(new byte[]{0x40, 0x0E, (byte) 0x92, 0, 0, 0x2F, (byte) 0xB7, 0, 0},
                Arrays.copyOf(bay.getmWaypointsByteArray(), 9));
        // 18 bytes is two waypoints at 9 bytes each; only the first point's bytes are checked
        // above.
        assertEquals(18, bay.getmWaypointsByteArray().length);

        assertTrue(db.insertCourse(bay));
        // Pier lies south and east, so its sign flags are the opposite of Bay's; the read-back
        // checks them further down.
        assertTrue(db.insertCourse(course(1002L, "Pier", new double[]{-33.9, 151.2}, new double[]{-33.91, 151.21})));
        assertEquals(2, db.getCourseList().size());

        Course back = db.getCourse(1001L);
        assertEquals("Bay", back.getCourse_name());
        assertEquals(Course.ONE_WAY_MODE, back.getMode());
        assertEquals(1234L, back.getLast_edit_time());
        assertEquals(2, back.getNum_of_points());
        // A byte-for-byte equal blob shows the stored waypoints were not re-encoded differently.
        assertArrayEquals(bay.getmWaypointsByteArray(), back.getmWaypointsByteArray());
        assertSameWaypoints(bay, back);
        assertEquals(bay.getDistance(), back.getDistance(), 0.5);
        // Bay's points differ by 0.01 degree on each axis, about 1.11 km north and 0.88 km west at
        // 37.5 degrees, about 1.42 km overall, so these bounds expect metres.
        assertTrue(back.getDistance() > 1000 && back.getDistance() < 2000);
        Course pier = db.getCourse(1002L);
        assertTrue(pier.getmWaypoints().get(0).latitude < 0);
        assertTrue(pier.getmWaypoints().get(0).longitude > 0);
        // An id with no row gives null rather than an empty course.
        assertNull(db.getCourse(999L));

        // Reusing id 1001 makes this an update of Bay: its name, point list (three points in place
        // of two) and loop time are replaced.
        Course harbor = course(1001L, "Harbor", new double[]{37.5, -122.25}, new double[]{37.6, -122.3}, new double[]{37.7, -122.2});
        harbor.setLoop_time(2);
        assertTrue(db.UpdateCourse(harbor));
        back = db.getCourse(1001L);
        assertEquals("Harbor", back.getCourse_name());
        assertEquals(2, back.getLoop_time());
        assertSameWaypoints(harbor, back);
        // The count stays at two because the update replaced the row in place.
        assertEquals(2, db.getCourseList().size());

        assertTrue(db.deleteCourse(back));
        assertNull(db.getCourse(1001L));
        assertEquals(1, db.getCourseList().size());
        // A second delete finds no matching row and returns false.
        assertFalse(db.deleteCourse(back));
    }
}
