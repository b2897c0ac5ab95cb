/*
 * Links a fresh user to Strava on the server, then uploads the same pool workout twice through
 * StravaUploader and checks the dialog each upload leaves behind. A new mobile client and a saved
 * MarlinUserTable row come first, then the strava/auth request, and then the email and link state
 * cached in UserSetting, which the uploader reads. Each finished upload bumps the shared counter
 * through the uploader's callback. Each dialog is read only once the counter has reached that
 * upload's number.
 */
package com.zenrino.marlin.ExtSportsApp;

import static com.zenrino.platysensaws.UserPoolSignInTest.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.CloudStorageTest;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A Strava upload queued through ConnectShareCenter, answered by the relay stand-in: success, then duplicate. */
@RunWith(RobolectricTestRunner.class)
public class ConnectShareCenterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bumped once per finished upload by the callback passed to StravaUploader; waiting for 1 and
     * then 2 keeps each dialog check after its own upload.
     */
    private final AtomicInteger completed = new AtomicInteger();

    @Test
    public void secondUploadOfTheSameSwimIsADuplicate() throws Exception {
        // The user's row, linked to Strava as the relay's auth page does it.
        String email = "share" + System.nanoTime() + "@example.com";
        // The nanoTime suffix gives each run its own email, so the user row and the Strava link
        // start unused.
        CloudStorageTest.freshMobileClient(app);
        MarlinUserTable row = new MarlinUserTable();
        row.setUserID(email);
        assertEquals("saved", CloudStorageTest.saveUser(app, row));
        HttpURLConnection auth = (HttpURLConnection) new URL(app.getString(R.string.aws_server)
                + "strava/auth?email=" + URLEncoder.encode(email, "UTF-8")).openConnection();
        // The link must exist on the server (status 200) before any upload is queued.
        assertEquals(200, auth.getResponseCode());

        UserSetting settings = new UserSetting(app);
        settings.setCacheUserEmail(email);
        settings.setCacheUserStrava("linked");
        // Both uploads send this one object with the same real_time, so the second one meets the
        // record the first created.
        PoolWorkout workout = new PoolWorkout();
        workout.setReal_time(1700000000L);
        // A bare activity, built through its full lifecycle, only hosts the dialogs the uploader
        // shows.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StravaUploader uploader = new StravaUploader(completed::incrementAndGet);

        uploader.uploadPoolWorkout(activity, workout, true);
        await(() -> completed.get() == 1);
        assertEquals(app.getString(R.string.workout_uploaded_to_s, app.getString(R.string.strava)), latestDialogMessage());

        uploader.uploadPoolWorkout(activity, workout, true);
        await(() -> completed.get() == 2);
        assertEquals(app.getString(R.string.Record_already_exist), latestDialogMessage());
    }

    /**
     * Fails with a NullPointerException if no dialog has been shown yet or the dialog has no
     * android.R.id.message view.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
