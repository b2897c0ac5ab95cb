/*
 * Drives the app through the AppRun rule, which launches activities, advances the main looper,
 * polls conditions and saves screenshots for each test. The only state the tests share through the
 * class is the rule and a sign-up name unique to each test instance. The version-gate test writes
 * a minimum-version object to S3 and deletes it in a finally block, so a failed assertion cannot
 * leave the gate set for later tests. Every flow past sign-in starts from run.signUp, which hands
 * back the MainActivity.
 */
package com.zenrino.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.material.navigation.NavigationView;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Activity.SplashActivity;
import com.zenrino.marlin.SystemHelper.VersionChecker;
import com.zenrino.platysensaws.mobile.AWSMobileClient;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under Robolectric against the stand-ins: the launcher activity followed to the screen that waits
 * for the user (or to the store page when the app is too old), a new user's sign-up and sign-in to MainActivity, its
 * drawer destinations and log-out. Each screen shown is saved under target/screens/AppStartTest.method/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStartTest {

    @Rule
    public final AppRun run = new AppRun();
    /**
     * JUnit 4 makes a new instance for each test method, so each test signs up under its own name
     * and never collides with an account made earlier.
     */
    private final String user = "swimmer" + System.nanoTime();

    @Test
    public void startsAtSignIn() {
        SignInActivity signIn = run.start();
        // isShown is true only when the button and all its ancestors are visible, so this checks
        // that the sign-in screen is actually on display.
        assertTrue(signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_button_signIn).isShown());
        // The empty suffix gives the base shot, while newUserSignsInToMain adds "-drawer" for its
        // second one.
        run.shot(signIn, "");
    }

    /** A minimum app version above the app's sends the user to the store page instead of the sign-in screen. */
    @Test
    public void versionGateSendsAnOldAppToTheStore() throws Exception {
        // The S3 client from the shared mobile client is the one that holds the app's
        // minimum-version object.
        AmazonS3Client s3 = AWSMobileClient.defaultMobileClient().getAmazonS3Client();
        long version = VersionChecker.Companion.getCurrentAppVer(run.app);
        // One above the running version trips the gate; for example, a current version of 42 gives
        // a minimum of 43.
        s3.putObject("marlin-unauth-var", "marlin_android_app_min_ver", String.valueOf(version + 1));
        try {
            // Building the launcher activity directly and storing it in run.current lets the later
            // isFinishing poll check this exact activity.
            run.current = run.build(run.app.getPackageManager().getLaunchIntentForPackage(run.app.getPackageName()));
            // A one-element array lets the lambda store the intent, because a lambda can only
            // capture effectively final locals.
            Intent[] store = new Intent[1];
            // getNextStartedActivity removes and returns the oldest queued intent, so polling
            // stops at the first activity started.
            run.idleUntil(() -> (store[0] = shadowOf(run.app).getNextStartedActivity()) != null, 40);
            assertEquals(Intent.ACTION_VIEW, store[0].getAction());
            assertEquals("market://details?id=com.zenrino.marlin", store[0].getDataString());
            run.idleUntil(run.current::isFinishing, 5); // finish() follows the store's start on the checker's thread
        } finally {
            s3.deleteObject("marlin-unauth-var", "marlin_android_app_min_ver");
        }
        // the version the app has passes the gate
        s3.putObject("marlin-unauth-var", "marlin_android_app_min_ver", String.valueOf(version));
        try {
            // A minimum equal to the app's version must still reach the sign-in screen.
            run.start();
        } finally {
            s3.deleteObject("marlin-unauth-var", "marlin_android_app_min_ver");
        }
    }

    @Test
    public void newUserSignsInToMain() {
        MainActivity main = run.signUp(user);
        // The name in the drawer header is "Swimmer " plus the sign-up name, for example "Swimmer
        // swimmer123".
        TextView name = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_name);
        assertEquals("Swimmer " + user, name.getText().toString());
        run.shot(main, "");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer slides open over time, so the looper is advanced before the screenshot is
        // taken.
        run.idleFor(Duration.ofSeconds(1));
        run.shot(main, "-drawer");
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity main = run.signUp(user);
        // Each pair holds a menu id and the simple class name of the fragment it should show.
        Object[][] destinations = {
                {R.id.start_swim, "MainFragment"}, {R.id.programs, "ProgramTabFragment"},
                {R.id.history, "WorkoutMainFragment"}, {R.id.courses, "CoursesFragment"},
                {R.id.my_setting, "MySettingsFragment"}, {R.id.devices, "DevicesFragment"},
                {R.id.about_platysnes, "AboutZenrinoFragment"}};
        for (Object[] d : destinations) {
            // The cast is needed because the table holds Objects, and the names are compared as
            // plain strings.
            assertEquals(d[1], run.open(main, (Integer) d[0]).getClass().getSimpleName());
        }
        String[] settings = {"AccountSettingsFragment", "PersonalSettingFragment", "AppSettingFragment",
                "ConnectFragment", "SwimClubSettingFragment"};
        for (int i = 0; i < settings.length; i++) {
            // The settings list is reopened on every pass because clicking a row replaces it with
            // that row's page.
            ViewGroup rows = run.open(main, R.id.my_setting).getView().findViewById(R.id.options);
            // For i = 3, child 6 is the fourth row, ConnectFragment's.
            rows.getChildAt(2 * i).performClick(); // rows and separator lines alternate
            assertEquals(settings[i], run.shotContent(main).getClass().getSimpleName());
        }
        int[] aboutButtons = {R.id.user_guide_bn, R.id.support_bn, R.id.privacy_bn};
        String[] aboutPages = {"UserGuideFragment", "SupportFragment", "PrivacyFragment"};
        for (int i = 0; i < aboutButtons.length; i++) {
            // The about page is reopened on each pass for the same reason as the settings list.
            run.open(main, R.id.about_platysnes).getView().findViewById(aboutButtons[i]).performClick();
            assertEquals(aboutPages[i], run.shotContent(main).getClass().getSimpleName());
        }
    }

    @Test
    public void logOutReturnsToSignIn() {
        MainActivity main = run.signUp(user);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        // Idling the looper lets the confirmation dialog show before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // Log-out goes through the splash screen before the sign-in screen appears.
        run.follow(SplashActivity.class);
        run.shot(run.follow(SignInActivity.class), "-after-logout");
    }
}
