package com.zenrino.marlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.amazonaws.mobilehelper.auth.signin.SignInActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpActivity;
import com.amazonaws.mobilehelper.auth.signin.userpools.SignUpConfirmActivity;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.material.navigation.NavigationView;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.DeviceConnectDialogFragment;
import com.zenrino.marlin.device.Wearable;
import com.zenrino.platysensaws.CloudStorageTest;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensmarlin.Marlin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a phone would, for the tests that work its jobs through the screens: starts it from the launcher,
 * signs a user up or in, follows the activities it starts, runs the services it starts (Robolectric only records them)
 * on a WorkManager of this test's application, and saves screenshots as target/screens/Class.method/NN-Name.png.
 * Used as a rule: {@code @Rule public final AppRun run = new AppRun();}
 */
public class AppRun extends TestWatcher {

    public static final String PASSWORD = "Secret-pass1";
    public final Application app = RuntimeEnvironment.getApplication();
    /** The activity on screen, as far as followed. */
    public Activity current;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The intents of the app's services started so far, in order. */
    public final List<Intent> startedServices = new ArrayList<>();
    private int startId;
    private File screens;
    private int shots;

    @Override
    protected void starting(Description test) {
        screens = new File("target/screens/" + test.getTestClass().getSimpleName() + "." + test.getMethodName());
        File[] old = screens.listFiles();
        if (old != null) for (File f : old) f.delete();
        screens.mkdirs();
        // The app's WorkManager for this test's application (a static instance outlives Robolectric's reset)
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        // What Dexter asks for on the splash screen and the devices screen
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CloudStorageTest.freshMobileClient(app); // signed out, as on a first start
        Wearable.off(); // an earlier test's
        try { // FileProvider keeps the roots it resolved in a static map, which outlives this test's files directory
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected void finished(Description test) {
        close();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    /** The user leaves the app: each activity still alive is destroyed (and unregisters what it registered). */
    public void close() {
        for (ActivityController<? extends Activity> activity : activities) {
            if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
        }
        activities.clear();
        runServices();
    }

    /** After close(), the launcher again, followed to MainActivity (a signed-in user's next start). */
    public MainActivity restart() {
        close();
        current = build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return follow(MainActivity.class);
    }

    /** One step of the phone's time: 100 ms of the main looper, a short real pause for network threads, then the services started. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        runServices();
    }

    /** Steps until the condition holds. */
    public void idleUntil(BooleanSupplier done, long seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        boolean reached;
        while (!(reached = done.getAsBoolean()) && System.currentTimeMillis() < deadline) step();
        assertTrue("stopped on " + current, reached);
    }

    /** Steps for the given time of the phone's clock. */
    public void idleFor(Duration time) {
        for (long t = 0; t < time.toMillis(); t += 100) step();
    }

    /** Creates and starts the app's services started since the last step, and destroys those stopped, as Android does. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            String name = intent.getComponent().getClassName();
            startedServices.add(intent);
            ServiceController<? extends Service> service = services.get(name);
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Follows the activities the app starts (building each, screenshotting the one left) until one of the class shows. */
    public <T extends Activity> T follow(Class<T> until) {
        idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (current != null && !current.isDestroyed()) shot(current, "");
                current = build(next);
            }
            return until.isInstance(current);
        }, 60);
        idleFor(Duration.ofSeconds(1));
        return until.cast(current);
    }

    public Activity build(Intent intent) {
        try {
            ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            activities.add(activity);
            return activity.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The controller of an activity built here, to take it through its lifecycle (to the background and back). */
    public ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> built : activities) if (built.get() == activity) return built;
        throw new AssertionError("not built here: " + activity);
    }

    /** Draws the activity's decor view, once laid out, into a bitmap and saves it as PNG. */
    public void shot(Activity activity, String suffix) {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 20 && (decor.isLayoutRequested() || decor.getWidth() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        String name = String.format("%02d-%s%s.png", ++shots, activity.getClass().getSimpleName(), suffix);
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Screenshot of the activity on screen, named after the fragment shown in its content frame. */
    public Fragment shotContent(FragmentActivity activity) {
        Fragment fragment = shown(activity);
        shot(activity, "-" + fragment.getClass().getSimpleName());
        return fragment;
    }

    /** The fragment on top of the content frame, after a second of the phone's time. */
    public Fragment shown(FragmentActivity activity) {
        idleFor(Duration.ofSeconds(1));
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks a drawer item and answers the screen it shows, screenshotted. */
    public Fragment open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shotContent(main);
    }

    /** The launcher activity, followed to the sign-in screen (a first start), the wearable on near the phone. */
    public SignInActivity start() {
        if (Wearable.current() == null) wearable();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        current = build(launch);
        SignInActivity signIn = follow(SignInActivity.class);
        while (shadowOf(signIn).getNextStartedActivityForResult() != null) { } // the starts followed so far
        return signIn;
    }

    /** From the start, a new user (e-mail user@example.com, nickname "Swimmer <user>") signs up and in, to MainActivity. */
    public MainActivity signUp(String user) {
        return signIn(register(user, "1990", form -> clickDialog(DialogInterface.BUTTON_POSITIVE)), user, PASSWORD);
    }

    /**
     * From the start, a new user (e-mail user@example.com, nickname "Swimmer <user>") fills in the sign-up form with the
     * birth year, answer() works the form's dialogs up to its result, and the user types the code the pool issued:
     * answers the sign-in screen.
     */
    public SignInActivity register(String user, String yob, Consumer<SignUpActivity> answer) {
        SignInActivity signIn = registerUntilCode(user, yob, answer);
        Intent confirmRequest = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(SignUpConfirmActivity.class.getName(), confirmRequest.getComponent().getClassName());
        SignUpConfirmActivity confirm = Robolectric.buildActivity(SignUpConfirmActivity.class, confirmRequest).setup().get();
        ViewHelper.setEditTextStringValue(confirm, com.amazonaws.mobilehelper.R.id.confirm_account_confirmation_code,
                userPoolCode(user, "ConfirmationCode"));
        confirm.confirmAccount(null);
        Dialog signUpDialog = ShadowDialog.getLatestDialog();
        shadowOf(signIn).receiveResult(confirmRequest, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        idleUntil(() -> ShadowDialog.getLatestDialog() != signUpDialog, 30); // "confirmed" (or the error)
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(app).clearNextStartedActivities();
        return signIn;
    }

    /** register() up to the code screen, which is started for a result and left to the caller. */
    public SignInActivity registerUntilCode(String user, String yob, Consumer<SignUpActivity> answer) {
        SignInActivity signIn = start();
        signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_text_signUp).performClick();
        Intent formRequest = shadowOf(signIn).getNextStartedActivityForResult().intent;
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, formRequest).setup().get();
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_username, user);
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_nickname, "Swimmer " + user);
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_password, PASSWORD);
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.confirm_password, PASSWORD);
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_email, user + "@example.com");
        ViewHelper.setEditTextStringValue(form, com.amazonaws.mobilehelper.R.id.signup_yob, yob);
        form.signUp(null);
        answer.accept(form);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(signIn).receiveResult(formRequest, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idleUntil(() -> shadowOf(signIn).peekNextStartedActivityForResult() != null, 30);
        return signIn;
    }

    /** Types the user name and password on the sign-in screen and signs in, followed to MainActivity. */
    public MainActivity signIn(SignInActivity signIn, String user, String password) {
        ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_username, user);
        ViewHelper.setEditTextStringValue(signIn, com.amazonaws.mobilehelper.R.id.userpool_editText_password, password);
        signIn.findViewById(com.amazonaws.mobilehelper.R.id.userpool_button_signIn).performClick();
        return follow(MainActivity.class);
    }

    /** A code the user pool stand-in issued to the user (ConfirmationCode, AttributeVerificationCode), from its db file. */
    public static String userPoolCode(String user, String code) {
        String db = System.getenv().getOrDefault("STUBS_RUN_DIR", "/tmp/marlin-stubs") + "/cognito/.cognito/db/us-west-2_marlin.json";
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(db)))).getJSONObject("Users").getJSONObject(user).getString(code);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** After close() and a sign-out, the launcher again: the sign-in screen. */
    public SignInActivity startSignedOut() {
        close();
        AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();
        CloudStorageTest.freshMobileClient(app);
        shadowOf(app).clearNextStartedActivities();
        return start();
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the dialog on top, then idles. */
    public void clickDialog(int button) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on top (null when none is showing). */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Steps until the activity starts one for a result, checks its class, builds it and saves its screen. */
    public <T extends Activity> T forResult(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null, 30);
        assertEquals(cls.getName(), next[0].intent.getComponent().getClassName());
        T started = cls.cast(build(next[0].intent));
        shot(started, "");
        return started;
    }

    /** Hands the result of an activity that finished back to the one that started it. */
    public void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Steps until a dialog whose message holds the text is on top, saves the screen and clicks its OK (positive or neutral). */
    public void answerDialog(Activity activity, int message) {
        String text = activity.getString(message);
        idleUntil(() -> dialogMessage() != null && dialogMessage().contains(text), 30);
        shot(activity, "-dialog");
        boolean positive = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).getVisibility() == View.VISIBLE;
        clickDialog(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEUTRAL);
    }

    /** The dialog on screen, once the main looper has run. */
    public Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the item of that title in the menu popup or else the list dialog on screen (items, single choice, context menu). */
    public void choose(String item) {
        Dialog d = dialog();
        ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
        ListView list = popup != null && popup.isShowing() ? popup.getListView()
                : d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + d);
    }

    /** Steps until a dialog on screen shows the text (title, message or item), and answers it. */
    public Dialog awaitDialog(String text) {
        Dialog[] d = new Dialog[1];
        idleUntil(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing() && shows(d[0].getWindow().getDecorView(), text), 30);
        return d[0];
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Long-presses the list's row, as a user opens its context menu, and taps the item of that title. */
    public void contextMenu(ListView list, int position, String item) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        choose(item);
    }

    /** The body of a GET of the address, or of a POST of the body when one is given (a browser's request, a hook). */
    public static String http(String address, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** POSTs a JSON body to the relay stand-in (its /__ hooks), answering its reply. */
    public static String relay(String path, String json) {
        return http("http://127.0.0.1:4571" + path, json);
    }

    /** Taps an item shown in the activity's action bar (R.id.toolbar). */
    public void menu(Activity activity, int item) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue("menu item not shown", menu.findItem(item) != null && menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the AsyncTasks started so far (they run one after another) have run and delivered their results. */
    public void awaitTasks() {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) { return null; }
            @Override protected void onPostExecute(Void none) { done.set(true); }
        }.execute();
        idleUntil(done::get, 60);
    }

    /** A slow network: the AsyncTasks started after this (they run one after another) wait until the returned release runs. */
    public Runnable holdTasks() {
        CountDownLatch held = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) {
                try {
                    held.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return held::countDown;
    }

    /** Switches the wearable's stand-in on near the phone, holding the sample swims; call it before the app looks for it. */
    public Wearable wearable() {
        return Wearable.on(Wearable.SAMPLE);
    }

    /** On the devices screen MainActivity shows at a first start: picks the wearable found, pairs it, waits for its info. */
    public void pair(MainActivity main) {
        Fragment devices = shown(main);
        ListView found = devices.getView().findViewById(R.id.listview);
        idleUntil(() -> found.getCount() > 0, 10);
        found.performItemClick(found.getChildAt(0), 0, 0);
        devices.getView().findViewById(R.id.devices_page_button).performClick();
        idleUntil(() -> main.getMarlin() != null && Marlin.MARLIN_STATE_CONNECTED.equals(main.getMarlin().getState())
                && !main.getMarlin().getVersion().equals("--"), 20);
    }

    /** Start swim from the drawer with the paired wearable, the GPS update declined: waits for the device's first prompt. */
    public void startSwim(MainActivity main) {
        open(main, R.id.start_swim);
        awaitDialog(main.getString(R.string.confirm_update_gps));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        idleUntil(() -> shown(main) instanceof DeviceConnectDialogFragment, 20);
    }
}
