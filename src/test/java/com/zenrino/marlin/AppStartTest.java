package com.zenrino.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.material.navigation.NavigationView;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Activity.SplashActivity;
import com.zenrino.platysensaws.CloudStorageTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under Robolectric against the stand-ins: the launcher activity followed to the screen that waits
 * for the user, a new user's sign-up and sign-in to MainActivity, its drawer destinations and log-out. Each screen shown
 * is saved as target/screens/NN-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStartTest {

    private static final File SCREENS = new File("target/screens");
    private static int shots;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String user = "swimmer" + System.nanoTime();
    private Activity current;

    @Before
    public void firstStart() {
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        }
        // What Dexter asks for on the splash screen and the devices screen
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CloudStorageTest.freshMobileClient(app); // signed out, as on a first start
        SCREENS.mkdirs();
    }

    /** Idles the main looper in 100 ms steps (with short real pauses for network threads) until the condition holds. */
    private void idleUntil(Predicate<Activity> done, long seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        boolean reached;
        while (!(reached = done.test(current)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("stopped on " + current, reached);
    }

    /** Follows the activities the app starts (building each, screenshotting the one left) until one of the class shows. */
    private <T extends Activity> T follow(Class<T> until) throws Exception {
        idleUntil(a -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (a != null && !a.isDestroyed()) shot(a, "");
                current = build(next);
            }
            return until.isInstance(current);
        }, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return until.cast(current);
    }

    /** Draws the activity's decor view into a bitmap and saves it as PNG. */
    private void shot(Activity activity, String suffix) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        String name = String.format("%02d-%s%s.png", ++shots, activity.getClass().getSimpleName(), suffix);
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private Activity build(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private SignInActivity start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        current = build(launch);
        SignInActivity signIn = follow(SignInActivity.class);
        while (shadowOf(signIn).getNextStartedActivityForResult() != null) { } // the starts followed so far
        return signIn;
    }

    @Test
    public void startsAtSignIn() throws Exception {
        SignInActivity signIn = start();
        assertTrue(signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_button_signIn).isShown());
        shot(signIn, "");
    }

    /** A new user: sign-up form, confirmation code from the user pool's db, sign-in; followed to MainActivity. */
    private MainActivity signedInAsNewUser() throws Exception {
        SignInActivity signIn = start();
        signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_text_signUp).performClick();
        Intent formRequest = shadowOf(signIn).getNextStartedActivityForResult().intent;
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, formRequest).setup().get();
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_username, user);
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_nickname, "Swimmer " + user.substring(7));
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_password, "Secret-pass1");
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.confirm_password, "Secret-pass1");
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_email, user + "@example.com");
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_yob, "1990");
        form.signUp(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(signIn).receiveResult(formRequest, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idleUntil(a -> shadowOf(signIn).peekNextStartedActivityForResult() != null, 30);

        Intent confirmRequest = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(SignUpConfirmActivity.class.getName(), confirmRequest.getComponent().getClassName());
        String db = System.getenv().getOrDefault("STUBS_RUN_DIR", "/tmp/marlin-stubs") + "/cognito/.cognito/db/us-west-2_marlin.json";
        String code = new JSONObject(new String(Files.readAllBytes(Paths.get(db)))).getJSONObject("Users")
                .getJSONObject(user).getString("ConfirmationCode");
        SignUpConfirmActivity confirm = Robolectric.buildActivity(SignUpConfirmActivity.class, confirmRequest).setup().get();
        ViewHelper.setEditTextStringValue(confirm, com.amazonaws.mobilehelper.R.id.confirm_account_confirmation_code, code);
        confirm.confirmAccount(null);
        Dialog signUpDialog = ShadowDialog.getLatestDialog();
        shadowOf(signIn).receiveResult(confirmRequest, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        idleUntil(a -> ShadowDialog.getLatestDialog() != signUpDialog, 30); // "confirmed" (or the error)
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(app).clearNextStartedActivities();

        ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_username, user);
        ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_password, "Secret-pass1");
        signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_button_signIn).performClick();
        return follow(MainActivity.class);
    }

    @Test
    public void newUserSignsInToMain() throws Exception {
        MainActivity main = signedInAsNewUser();
        TextView name = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.user_name);
        assertEquals("Swimmer " + user.substring(7), name.getText().toString());
        shot(main, "");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(main, "-drawer");
    }

    private Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Fragment open(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Fragment fragment = shown(main);
        shot(main, "-" + fragment.getClass().getSimpleName());
        return fragment;
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        MainActivity main = signedInAsNewUser();
        Object[][] destinations = {
                {R.id.start_swim, "MainFragment"}, {R.id.programs, "ProgramTabFragment"},
                {R.id.history, "WorkoutMainFragment"}, {R.id.courses, "CoursesFragment"},
                {R.id.my_setting, "MySettingsFragment"}, {R.id.devices, "DevicesFragment"},
                {R.id.about_platysnes, "AboutZenrinoFragment"}};
        for (Object[] d : destinations) {
            assertEquals(d[1], open(main, (Integer) d[0]).getClass().getSimpleName());
        }
        String[] settings = {"AccountSettingsFragment", "PersonalSettingFragment", "AppSettingFragment",
                "ConnectFragment", "SwimClubSettingFragment"};
        for (int i = 0; i < settings.length; i++) {
            ViewGroup rows = open(main, R.id.my_setting).getView().findViewById(R.id.options);
            rows.getChildAt(2 * i).performClick(); // rows and separator lines alternate
            Fragment page = shown(main);
            assertEquals(settings[i], page.getClass().getSimpleName());
            shot(main, "-" + settings[i]);
        }
        int[] aboutButtons = {R.id.user_guide_bn, R.id.support_bn, R.id.privacy_bn};
        String[] aboutPages = {"UserGuideFragment", "SupportFragment", "PrivacyFragment"};
        for (int i = 0; i < aboutButtons.length; i++) {
            open(main, R.id.about_platysnes).getView().findViewById(aboutButtons[i]).performClick();
            Fragment page = shown(main);
            assertEquals(aboutPages[i], page.getClass().getSimpleName());
            shot(main, "-" + aboutPages[i]);
        }
    }

    @Test
    public void logOutReturnsToSignIn() throws Exception {
        MainActivity main = signedInAsNewUser();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        follow(SplashActivity.class);
        follow(SignInActivity.class);
        shot(current, "-after-logout");
    }
}
