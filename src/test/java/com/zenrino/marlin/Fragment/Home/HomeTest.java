/*
 * Drives the home screen under Robolectric against the DynamoDB tables the app uses. Each test
 * seeds the cloud first, then signs a new user up through AppRun and inspects the fragment opened
 * from the start-swim item. The first test uploads a pool workout before sign-up, so that it comes
 * back through the first-start restore and fills the last-swim panel. The second test saves two
 * newsfeed rows and steps the NewsDialog through them. It then polls the user's row until the
 * consent is recorded, and removes both news rows in a finally block.
 */
package com.zenrino.marlin.Fragment.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.AppRun;
import com.zenrino.marlin.CloudHelper.CloudHelper;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.NewsDialog;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.Service.WorkoutSummaryProcessingService;
import com.zenrino.platysensaws.DynamoDBUploadListener;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.AppNewsfeedTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The home screen (MainFragment): the last swim and totals, and the news dialog with its consent page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class HomeTest {

    /**
     * A new AppRun per test method supplies the application, the activity, and helpers such as
     * signUp, open, shotContent and idleUntil.
     */
    @Rule
    public final AppRun run = new AppRun();
    /**
     * The nanoTime suffix gives each test its own user and email, and the email is the key the
     * cloud rows are read back by.
     */
    private final String user = "swimmer" + System.nanoTime();
    private final String email = user + "@example.com";

    /** A pool swim the user synced on another phone: in the cloud before the first start here. */
    @Test
    public void lastSwimRestoredAtTheFirstStartShowsOnHome() {
        PoolWorkout swim = new PoolWorkout();
        // real_time is in seconds and sync_time in milliseconds; the date check below formats
        // 1765000000000 ms, which is this real_time times 1000.
        swim.setReal_time(1765000000L); // seconds
        swim.setSync_time(1765000600000L);
        swim.setTotal_time(1800);
        swim.setTotal_lap(3);
        swim.setPool_length_idx(1);
        swim.setApp_version("AND-1.0");
        swim.setFirm_vers("2.11.0");
        swim.setSwimLapResults(new ArrayList<>(List.of(new SwimLapResult(1, 12, 2, 600),
                new SwimLapResult(2, 14, 2, 620), new SwimLapResult(3, 13, 2, 610))));
        // The email is cached before the upload, which runs before any sign-up exists on this
        // device.
        new UserSetting(run.app).setCacheUserEmail(email);
        AtomicBoolean saved = new AtomicBoolean();
        // An upload error fails the test at once; success only sets the flag that idleUntil polls,
        // with a limit of 20.
        CloudHelper.uploadWorkout(run.app, "C0:FF:EE:00:00:01", swim, new DynamoDBUploadListener() {
            public void uploadFinish() { saved.set(true); }
            public void uploadError(String err) { throw new AssertionError(err); }
        });
        run.idleUntil(saved::get, 20);

        // The swim now exists only in the cloud, so the panel can only be filled by what sign-up
        // restores.
        MainActivity main = run.signUp(user);
        View home = run.open(main, R.id.start_swim).getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.last_swim).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.no_workout_message).getVisibility());
        // The lap total shows the workout's total_lap of 3, set above.
        assertEquals("3", ((TextView) home.findViewById(R.id.total_lap_summary)).getText().toString());
        // The check looks only for the short-style date of the same instant inside the label, so
        // the text around it may vary.
        String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new java.util.Date(1765000000000L));
        assertTrue(((TextView) home.findViewById(R.id.last_swim_real_time)).getText().toString().contains(date));
        // the service that made this summary stops itself once its rebuild is done
        WorkoutSummaryProcessingService summary = Robolectric.buildService(WorkoutSummaryProcessingService.class).create().startCommand(0, 1).get();
        run.idleUntil(() -> shadowOf(summary).isStoppedBySelf(), 10);
        assertEquals(1, shadowOf(summary).getStopSelfId());
    }

    /** Two news rows shown in turn; agreeing to the consent page records it on the user's row. */
    @Test
    public void newsShownInTurnAndConsentRecorded() {
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        // Taking nanoTime modulo 1_000_000_000 keeps the id inside int range; for example
        // 12345678901234 gives 678901234, and the consent row takes the next id.
        int first = (int) (System.nanoTime() % 1_000_000_000L);
        AppNewsfeedTable news = news(first, "Firmware 2.12 is out", false);
        AppNewsfeedTable consent = news(first + 1, "Privacy policy", true);
        mapper.save(news);
        mapper.save(consent);
        try {
            MainActivity main = run.signUp(user);
            // Opening home is what brings up the NewsDialog, read back as the shown content.
            run.open(main, R.id.start_swim);
            NewsDialog dialog = (NewsDialog) run.shotContent(main);
            View page = dialog.getView();
            WebView web = page.findViewById(R.id.webview);
            assertEquals("Firmware 2.12 is out", ((TextView) page.findViewById(R.id.title)).getText().toString());
            // Non-consent rows carry URL suffix 1 (see news), and the dialog adds a lang query to
            // it.
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://news.example/1?lang="));
            // The Robolectric WebView loads nothing, so the page-finished callback is called by
            // hand before the button is used.
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); // the page loaded
            page.findViewById(R.id.btnGotIt).performClick();

            assertEquals("Privacy policy", ((TextView) page.findViewById(R.id.title)).getText().toString());
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            // On a consent row, Got it stays disabled until the checkbox is ticked, even after the
            // page has finished.
            assertFalse(page.findViewById(R.id.btnGotIt).isEnabled()); // not before the box is ticked
            ((CheckBox) page.findViewById(R.id.checkbox)).setChecked(true);
            run.shot(main, "-consent");
            page.findViewById(R.id.btnGotIt).performClick();
            // The consent is written to the user's row later, so the loop polls until its news id
            // equals the consent row's id.
            run.idleUntil(() -> {
                MarlinUserTable row = mapper.load(MarlinUserTable.class, email);
                return row.getGDPRConsentNewsID() != null && row.getGDPRConsentNewsID() == first + 1;
            }, 20);
            assertNotNull(mapper.load(MarlinUserTable.class, email).getGDPRConsentTime());
            // Once the last news row is accepted, the dialog is gone and MainFragment is the shown
            // fragment.
            assertEquals("MainFragment", run.shown(main).getClass().getSimpleName());
        } finally {
            // The news rows carry no user key, so they are deleted even when an assertion above
            // fails.
            mapper.delete(news);
            mapper.delete(consent);
        }
    }

    /**
     * Builds a valid row in category "Marlin"; consent rows get URL suffix 2 and others suffix 1,
     * which the URL prefix check relies on.
     */
    private static AppNewsfeedTable news(int id, String title, boolean consent) {
        AppNewsfeedTable row = new AppNewsfeedTable();
        row.setCategory("Marlin");
        row.setNewsID(id);
        row.setTitle(title);
        row.setURL("https://news.example/" + (consent ? 2 : 1));
        row.setValid(true);
        row.setRecordGDPRConsent(consent);
        return row;
    }
}
