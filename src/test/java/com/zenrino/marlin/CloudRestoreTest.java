/*
 * Seeds the cloud for one user and checks what the app does with it when it starts. The first test
 * writes a pool swim, an open swim, its data file and a course through the DynamoDB mapper and S3,
 * signs up, and then polls the local workout and course databases until they fill. The second test
 * stores workouts marked not uploaded, restarts the app, and polls until nothing is left
 * unuploaded before it reads the rows and files back from the cloud. Cloud rows and S3 keys are
 * keyed by the e-mail built from the per-instance user name and by the fixed swim and sync times.
 */
package com.zenrino.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.util.IOUtils;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.CloudHelper.CloudHelper;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.Object.Workout.Workout;
import com.zenrino.platysensaws.AWSConfiguration;
import com.zenrino.platysensaws.AWSS3Helper;
import com.zenrino.platysensaws.DynamoDBUploadListener;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinCourseTable;
import com.zenrino.platysensaws.nosql.MarlinOpenSwimTable;
import com.zenrino.platysensaws.nosql.MarlinPoolSwimTable;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The cloud at the start (AppInitService and MainActivity's re-upload): what the user has in the cloud comes back on a new
 * phone, and workouts stored but not yet uploaded go up at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class CloudRestoreTest {

    @Rule
    public final AppRun run = new AppRun();
    private final String user = "swimmer" + System.nanoTime();
    private final String email = user + "@example.com";
    /**
     * swimTime is in seconds and syncTime in milliseconds, two hours later: 1765200000 × 1000 +
     * 7200000 = 1765207200000.
     */
    private final long swimTime = 1765200000L; // seconds
    private final long syncTime = 1765207200000L;

    private static DynamoDBMapper mapper() {
        return AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
    }

    private PoolWorkout poolSwim() {
        PoolWorkout swim = new PoolWorkout();
        swim.setUser_id(email);
        swim.setReal_time(swimTime);
        swim.setSync_time(syncTime);
        swim.setTotal_time(900);
        swim.setTotal_lap(2);
        swim.setPool_length_idx(1);
        swim.setApp_version("AND-1.0");
        // The lap results are wrapped in an ArrayList, since List.of returns an immutable list.
        // Their last values, 450 each, add up to the total time of 900.
        swim.setSwimLapResults(new ArrayList<>(List.of(new SwimLapResult(1, 11, 2, 450), new SwimLapResult(2, 12, 2, 450))));
        return swim;
    }

    /**
     * For the open swim one day later this gives email/OPENSWIM/1765286400_1765293600000.dat.
     */
    private String datKey(long real, long sync) {
        return email + "/OPENSWIM/" + real + "_" + sync + ".dat";
    }

    /** A pool swim, an open-water swim with its title and its data file, and a course, kept in the cloud, fill the new phone. */
    @Test
    public void cloudDataComesBackAtTheFirstStart() throws Exception {
        new UserSetting(run.app).setCacheUserEmail(email); // the other phone's upload, under the user's e-mail
        AtomicBoolean saved = new AtomicBoolean();
        // An upload error fails the test straight away, and success only sets the flag polled
        // below.
        CloudHelper.uploadWorkout(run.app, "C0:FF:EE:00:00:02", poolSwim(), new DynamoDBUploadListener() {
            public void uploadFinish() { saved.set(true); }
            public void uploadError(String err) { throw new AssertionError(err); }
        });
        MarlinOpenSwimTable open = new MarlinOpenSwimTable();
        open.setUserID(email);
        // Both times move forward one day (86400 s, 86400_000 ms), so this row's keys differ from
        // the pool swim's.
        open.setSwimTime(String.valueOf(swimTime + 86400));
        open.setSyncTime(syncTime + 86400_000L);
        open.setDistance(1500);
        open.setDurationTime(1800);
        open.setTitle("Harbour crossing");
        open.setAppVersion("AND-1.0");
        mapper().save(open);
        // The key uses the same swim and sync times as the open-swim row saved above.
        String key = datKey(swimTime + 86400, syncTime + 86400_000L);
        AWSS3Helper.Companion.getInstance().putObject(run.app, key, "fixes of the crossing");
        MarlinCourseTable course = new MarlinCourseTable();
        course.setUserID(email);
        course.setCourseID("1765200000123");
        course.setCourseName("Harbour loop");
        course.setLoopTime(2);
        course.setWayPoints(List.of("0", "22.30", "114.17", "1", "22.31", "114.18"));
        mapper().save(course);
        AmazonS3Client s3 = AWSMobileClient.defaultMobileClient().getAmazonS3Client();
        // Signing up only after both the pool upload and the S3 object are in place means the
        // first start sees every record.
        run.idleUntil(() -> saved.get() && s3.doesObjectExist(AWSConfiguration.AMAZON_S3_USER_FILES_BUCKET, key), 30);

        MainActivity main = run.signUp(user);
        WorkoutDatabaseHelper workouts = new WorkoutDatabaseHelper(run.app);
        // The data file comes down separately from the table rows, so the poll also waits for it
        // to be non-empty.
        run.idleUntil(() -> workouts.getPoolWorkoutList().size() == 1 && workouts.getOpenWaterWorkoutList().size() == 1
                && new CourseDatabaseHelper(run.app).getCourseList().size() == 1
                && workouts.getOpenWaterWorkoutList().get(0).getDatFile(run.app).length() > 0, 30);
        // The 2 is the lap count set in poolSwim.
        assertEquals(2, workouts.getPoolWorkoutList().get(0).getTotal_lap());
        OpenWaterWorkout restored = workouts.getOpenWaterWorkoutList().get(0);
        assertEquals("Harbour crossing", restored.getTitle());
        assertEquals("fixes of the crossing", new String(Files.readAllBytes(restored.getDatFile(run.app).toPath()), StandardCharsets.UTF_8));

        // The course list should hold exactly the one seeded course.
        ListView courses = run.open(main, R.id.courses).getView().findViewById(R.id.course_list);
        assertEquals(1, courses.getAdapter().getCount());
        run.open(main, R.id.history);
        assertEquals(1, ((ListView) main.findViewById(R.id.history_list)).getAdapter().getCount()); // the pool swim
    }

    /** Workouts synced while offline (stored, not uploaded) go to DynamoDB and S3 at the next start, and are marked uploaded. */
    @Test
    public void workoutsNotUploadedGoUpAtTheNextStart() throws Exception {
        // The user is signed up first so that the rows inserted next belong to a signed-in
        // account.
        run.signUp(user);
        WorkoutDatabaseHelper workouts = new WorkoutDatabaseHelper(run.app);
        PoolWorkout pool = poolSwim();
        OpenWaterWorkout open = new OpenWaterWorkout();
        open.setUser_id(email);
        open.setReal_time(swimTime + 3600);
        open.setSync_time(syncTime + 3600_000L);
        open.setTotal_time(1200);
        open.setDistance(1000);
        open.setApp_version("AND-1.0");
        for (Workout swim : new Workout[] {pool, open}) {
            // Marking each workout not uploaded puts it in the unuploaded lists that the poll
            // below waits to empty.
            swim.uploaded_cloud(false);
            Files.write(swim.getDatFile(run.app).toPath(), "raw laps".getBytes(StandardCharsets.UTF_8));
        }
        // Only the open-water swim gets a GPX file.
        Files.write(open.getGpxFile(run.app).toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        workouts.insertPoolWorkout(pool);
        workouts.insertOpenWaterWorkout(open);

        // Restarting runs the start-up path again with the unuploaded rows already stored.
        run.restart();
        run.idleUntil(() -> workouts.getUnuploadedPoolWorkoutList().isEmpty() && workouts.getUnuploadedOpenWaterWorkoutList().isEmpty(), 60);
        // Rows are loaded by the e-mail and the swim time as a string, the same key values the
        // workouts carry.
        assertNotNull(mapper().load(MarlinPoolSwimTable.class, email, String.valueOf(swimTime)));
        assertNotNull(mapper().load(MarlinOpenSwimTable.class, email, String.valueOf(swimTime + 3600)));
        AmazonS3Client s3 = AWSMobileClient.defaultMobileClient().getAmazonS3Client();
        // The open swim's data file must reach S3 unchanged, under the key datKey builds from its
        // times.
        assertEquals("raw laps", IOUtils.toString(s3.getObject(AWSConfiguration.AMAZON_S3_USER_FILES_BUCKET,
                datKey(swimTime + 3600, syncTime + 3600_000L)).getObjectContent()));
        // The pool swim's S3 key uses the local data file's own name under POOLSWIM, not a key
        // built by datKey.
        assertTrue(s3.doesObjectExist(AWSConfiguration.AMAZON_S3_USER_FILES_BUCKET,
                email + "/POOLSWIM/" + pool.getDatFile(run.app).getName()));
    }
}
