/*
 * Runs the app's main screen: a navigation drawer swaps fragments into one content frame, while
 * the activity owns the Bluetooth LE link to a Marlin device and its MarlinControl callbacks. On
 * create it reads the cached device address and sync address, shows either the device list or the
 * home fragment, and starts a filtered scan that connects as soon as the cached address is seen.
 * Later Marlin events drive firmware-update checks, sync progress and per-workout handling: each
 * synced summary is stored locally, then sent to DynamoDB and S3, with progress kept in
 * upload-entry maps keyed by real_time until every part has finished. Open-water workouts also
 * pass a route-share collision check, and its results open ShareCoursesFragment once the sync
 * ends. DFU and AGPS progress reach the user through listeners, WorkManager LiveData and EventBus
 * FragmentEvents.
 */
package com.zenrino.marlin.Activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.navigation.NavigationView;
import com.zenrino.marlin.Activity.Controller.ProgramController;
import com.zenrino.marlin.CloudHelper.CloudHelper;
import com.zenrino.marlin.Communication.FragmentEvent;
import com.zenrino.marlin.Communication.MessageEvent;
import com.zenrino.marlin.DFU.LatestFirmware;
import com.zenrino.marlin.Fragment.AboutPlatysnes.AboutZenrinoFragment;
import com.zenrino.marlin.Fragment.DeviceFragment.DevicesFragment;
import com.zenrino.marlin.Fragment.Home.MainFragment;
import com.zenrino.marlin.Fragment.Home.OWMode.CoursesFragment;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.Fragment.Home.ProgramTabFragment;
import com.zenrino.marlin.Fragment.Home.ShareCoursesFragment;
import com.zenrino.marlin.Fragment.MySetting.MySettingsFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.WorkoutMainFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.map.GPXGenerator;
import com.zenrino.marlin.LocalDatabaseHelper.CourseDatabaseHelper;
import com.zenrino.marlin.LocalDatabaseHelper.WorkoutDatabaseHelper;
import com.zenrino.marlin.Object.Courses.Course;
import com.zenrino.marlin.Object.CustomUI.MarlinProgressDialog;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.AppCache;
import com.zenrino.marlin.Object.Settings.DeviceSetting;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.Service.AgpsWorker;
import com.zenrino.marlin.Service.AppInitService;
import com.zenrino.marlin.Service.BackgroundSyncWorker;
import com.zenrino.marlin.Service.WorkoutSummaryProcessingService;
import com.zenrino.marlin.SystemHelper.AgpsHelper;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.marlin.SystemHelper.FirmwareVersion;
import com.zenrino.marlin.SystemHelper.FirmwareVersionManager;
import com.zenrino.marlin.SystemHelper.FirmwareVersionManagerKt;
import com.zenrino.marlin.SystemHelper.GeoHelper;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.AWSConfiguration;
import com.zenrino.platysensaws.AWSDynamoDBOperation;
import com.zenrino.platysensaws.AWSS3Helper;
import com.zenrino.platysensaws.DynamoDBUploadListener;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.DfuErrorTable;
import com.zenrino.platysensaws.nosql.MarlinDebugLogTable;
import com.zenrino.platysensaws.nosql.MarlinShareCourseTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;
import com.zenrino.platysensmarlin.Debug.InvalidSummary;
import com.zenrino.platysensmarlin.Debug.SyncDebugReport;
import com.zenrino.platysensmarlin.Marlin;
import com.zenrino.platysensmarlin.MarlinControl;
import com.zenrino.platysensmarlin.OnMarlinEventListener;
import com.zenrino.platysensmarlin.OpCodeItems.OpenWaterSummary;
import com.zenrino.platysensmarlin.OpCodeItems.Point;
import com.zenrino.platysensmarlin.OpCodeItems.PoolSummary;
import com.zenrino.platysensmarlin.WriteS3DebugLogListener;
import com.zenrino.platysensmarlin.VersionConfig.firmware_2_8_00;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as its own listener for drawer items, fragment interactions, Marlin events, drawer locking
 * and S3 debug logging, so fragments and MarlinControl call back into this one instance and share
 * its fields (mMarlin, the upload maps, the share lists) instead of holding their own copies.
 */
public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnFragmentInteractionListener, OnMarlinEventListener, DrawerLocker, WriteS3DebugLogListener {

    /**
     * Request code for the system Bluetooth-enable prompt started in onCreate; onActivityResult
     * matches it to decide whether to scan and connect once the user has answered.
     */
    public final static int REQUEST_ENABLE_BT = 1;
    /**
     * Static handler built in the static block below; at the end of a sync it is wrapped in a
     * Messenger and passed to WorkoutSummaryProcessingService so the service can post messages
     * back to the app.
     */
    public static Handler messageHandler;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Copied from MarlinControl.DEBUG; when true, every finished sync also uploads a
     * MarlinDebugLogTable row holding packet counts, addresses, firmware, magnetometer offsets and
     * battery level.
     */
    private static final boolean SYNC_DATA_DEBUG = MarlinControl.DEBUG;
    /**
     * Static so it is shared by every instance; the first back press on an empty back stack sets
     * it, and a delayed runnable clears it 2000 ms later, which forms the double-press exit
     * window.
     */
    private static boolean doubleBackToExitPressedOnce = false;
    private int displaying_fragment_id = 0;

    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;
    private Menu menu;
    private MainFragment mMainFragment;
    private DevicesFragment mDevicesFragment;
    private DeviceSetting mDeviceSetting;
    private UserSetting mUserSetting;
    /**
     * Current device model; onCreate always creates one, connectMarlinWithSyncAddress replaces it
     * on each connection, and the remove_device event sets it to null, so code reached after a
     * removal must not assume it exists.
     */
    private Marlin mMarlin;
    /**
     * Created in onCreate only when a device address is cached, otherwise lazily by the
     * pair_device and pair_device_lite events; it stays null until one of these runs.
     */
    private MarlinControl mMarlinControl;
    private BluetoothLeScannerCompat scanner;
    /**
     * Reused filter list; scanAndConnectMarlin clears it and adds exactly one filter per scan, so
     * an earlier scan's address never carries over.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * Created in onResume and again on DFU completion; the AGPS observer and pair_device_lite post
     * delayed work through it, so it is expected to be set by the time those run.
     */
    private Handler mHandler;
    private FragmentManager fm;
    private PackageInfo pInfo;
    /**
     * The first download finishes in two halves (open-water and pool) that arrive as separate
     * events in any order; setup is marked complete only once both of these flags are true.
     */
    private boolean first_download_ow_complete = false;
    private boolean first_download_pl_complete = false;
    /**
     * Passed to DevicesFragment and MainFragment when they are built; LatestFirmwareChecker sets
     * it when a newer image is found, and onDfuCompleted clears it.
     */
    private boolean found_new_firmware = false;
    /**
     * Makes the calibration warning post true at most once per activity instance: only the first
     * marlin_info_updated event after creation can report an uncalibrated sensor.
     */
    private boolean first_time_get_info = true;
    private boolean first_time_create_menu = true;
    /**
     * Open-water workouts that passed the share collision check during the current sync; cleared
     * at sync start and shown in ShareCoursesFragment at sync finish.
     */
    private ArrayList<OpenWaterWorkout> workoutsToShare = new ArrayList<>();
    private ArrayList<OpenWaterWorkout> bannedShareWorkouts = new ArrayList<>();
    /**
     * Share-check threads of the current sync; each new check joins the previous ones first, and
     * the sync-finish handler joins any left before reading workoutsToShare.
     */
    private ArrayList<Thread> shareCheckThreads = new ArrayList<>();
    /**
     * Background threads that turn synced summaries into stored workouts; sync finish joins them
     * all so every workout is written before the sync address is saved.
     */
    private ArrayList<Thread> onWorkoutUpdateThreads = new ArrayList<>();
    /**
     * Explicit reference to the activity for use inside anonymous listener classes, where this
     * would refer to the listener object.
     */
    private MainActivity self = this;
    private CognitoUser mCognitoUser = null;
    /**
     * Upload progress per workout, keyed by real_time; each listener looks up its entry here and
     * flags its part, and whichever part finishes last sees the entry complete and marks the
     * workout uploaded.
     */
    private Map<Long, OpenWaterUploadEntry> openWaterUploadEntryMap = new HashMap<>();
    private Map<Long, PoolUploadEntry> poolUploadEntryMap = new HashMap<>();
    private ProgramController programController;
    /**
     * Shared singleton that holds the check-required flag and the target firmware version; Marlin
     * state events reset it, and info or manufacture-data events trigger a new load.
     */
    private FirmwareVersionManager fvm = FirmwareVersionManager.INSTANCE;

    private MarlinProgressDialog agpsProgressDialog;
    /**
     * Ensures monitorAgpsWorkerIfAny attaches its LiveData observer only once, although it is
     * called from every onResume.
     */
    private boolean agpsWorkerMonitored = false;
    /**
     * Progress dialog for the periodic background sync; created on the first progress value of
     * zero or more and reused for every later one.
     */
    private MarlinProgressDialog backgroundSyncDataDialog;

    static {
        // Created once when the class loads, before any activity instance exists, so all instances
        // and the summary service share one handler.
        messageHandler = new MessageHandler();
    }

    /**
     * Callback of the scan currently running, kept so the next scan or onDestroy can stop it.
     */
    private ScanCallback scanCallback;

    /**
     * Clears the bundle right after the superclass has filled it, so saved fragment and view state
     * is dropped and onCreate rebuilds the screen from cached settings instead of restoring old
     * fragments.
     */
    @SuppressLint("LogNotTimber")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    /**
     * Setup order matters: views and drawer first, then settings (needed for the cached address),
     * then scan settings and the fragment choice, then EventBus registration before services that
     * post events are started, and last a background re-upload of workouts stored but not yet
     * uploaded.
     */
    @SuppressLint("LogNotTimber")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "MainActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Status bar color change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status-bar coloring needs API 21, hence the version check; the flags let the window
            // draw its own bar background instead of a translucent one.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBar));
        }

        // Actionbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Navigation drawer
        drawer = findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's hamburger icon; setDrawerEnabled later rebuilds this
        // toggle when fragments unlock the drawer again.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // 判斷是否支援BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Missing BLE support only shows a toast; setup goes on, so the rest of the screen
            // still loads on such devices.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        // 判斷是否開啟藍芽
        if (!SystemHelper.isBluetoothOn()) {
            // When Bluetooth is off the scan below is skipped and the user is asked to turn it on;
            // the answer arrives in onActivityResult, which starts the scan there instead.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Both settings objects are built before the header views and the cached-address branch,
        // because each of those reads cached values from them.
        mUserSetting = new UserSetting(this);
        mDeviceSetting = new DeviceSetting(this);

        // side bar
        View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header_main);
        TextView userName = headerLayout.findViewById(R.id.user_name);
        TextView userEmail = headerLayout.findViewById(R.id.user_email);
        String cacheUserName = mUserSetting.getCacheUserName();
        String cacheUserEmail = mUserSetting.getCacheUserEmail();
        // The header keeps its layout text when nothing is cached yet, such as before the first
        // login has stored a name or email.
        if (userName != null && cacheUserName != null) {
            userName.setText(cacheUserName);
        }
        if (userEmail != null && cacheUserEmail != null) {
            userEmail.setText(cacheUserEmail);
        }

        scanner = BluetoothLeScannerCompat.getScanner();
        // Low-latency mode with a report delay of 0 sends each match straight to onScanResult
        // instead of in batches; non-legacy mode also lets extended advertisements be reported.
        scanSettings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        scanFilters = new ArrayList<>();
        String cacheMarlinAddress = mDeviceSetting.getCacheMarlinAddress();
        String cacheMarlinName = mDeviceSetting.getCacheMarlinName();

        fm = getSupportFragmentManager();

        String cacheMarlinSyncAddress = mDeviceSetting.getCacheMarlinSyncAddress();
        // Stores "0" the first time so parseInt below always gets a number; for example a cached
        // "4096" becomes sync address 4096, and a fresh install starts at 0. A cached value that
        // is not a number would throw NumberFormatException here.
        if (cacheMarlinSyncAddress == null) {
            mDeviceSetting.setCacheMarlinSyncAddress("0");
            cacheMarlinSyncAddress = "0";
        }
        // The sync address tells Marlin where the last completed sync stopped; it is updated after
        // each sync finishes.
        int syncAddress = Integer.parseInt(cacheMarlinSyncAddress);

        // 判斷過去有沒有經連接過的marlin, 決定畫面
        if (cacheMarlinAddress == null) {
            // 沒有marlin, 進入設定裝置的畫面
            mMarlin = new Marlin(0, null, null, "marlin_no_state", syncAddress, null);
            // No cached device: a placeholder Marlin with no address or BluetoothDevice is created
            // so fragments always get an object, and the device list is shown so the user can
            // pair.
            mDevicesFragment = DevicesFragment.newInstance(mMarlin, found_new_firmware);
            fm.beginTransaction().setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right).replace(R.id.content_frame, mDevicesFragment).commit();
        } else {
            // 有marlin, 進入主畫面
            mMarlin = new Marlin(0, cacheMarlinAddress, cacheMarlinName, "marlin_no_state", syncAddress, null);
            // Cached device: the home screen appears at once while the connection is set up below
            // in the background.
            mMainFragment = MainFragment.newInstance(mMarlin, found_new_firmware);
            fm.beginTransaction().setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right).replace(R.id.content_frame, mMainFragment).commit();

            // MarlinControl gets the listeners before registerMarlin, so no event raised during
            // registration is missed.
            mMarlinControl = new MarlinControl(this);
            mMarlinControl.setWriteS3DebugLogListener(this);
            mMarlinControl.setOnMarlinEventListener(this);
            mMarlinControl.registerMarlin(mMarlin);
            // Scanning only starts when Bluetooth is already on; otherwise onActivityResult starts
            // it after the enable prompt.
            if (SystemHelper.isBluetoothOn()) {
                // 已開啟藍芽
                scanAndConnectMarlin(cacheMarlinAddress, syncAddress);
            }
        }

        // Set dfu notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a notification channel before the DFU service can show its
            // progress notification.
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        try {
            // If this lookup fails pInfo stays null, and every place that builds an app-version
            // string falls back to "AND-unknown".
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 把EventBus註冊到MainActivity
        EventBus.getDefault().register(this);

        // 下Intent啟動AppinitService
        if (AppCache.firstTimeStartApp(this) && isOnline()) {
            // 首次開啟app且有連上線
            Intent intent = new Intent(this, AppInitService.class);
            // The first start while online runs the full initial setup and a country lookup; any
            // other start, including a first start while offline, only syncs workouts from the
            // cloud.
            intent.putExtra("UserID", mUserSetting.getCacheUserEmail());
            startService(intent);
            // Runs the country lookup off the main thread; its result may switch the map provider
            // setting.
            new CountryDetector(this).execute();
        } else {
            // 在背景雲同步Workout data, 需要網路
            Intent intent = new Intent(this, AppInitService.class);
            intent.putExtra("UserID", mUserSetting.getCacheUserEmail());
            // WorkoutOnly limits AppInitService to workout data; the full setup path above sends
            // no such extra.
            intent.putExtra("WorkoutOnly", true);
            startService(intent);
        }
        // 初始化下載變數
        first_download_ow_complete = false;
        // Both halves of the first download must report again in this run before setup is marked
        // finished.
        first_download_pl_complete = false;

        // 將Android版本印出來留做回報用
        String versionRelease = Build.VERSION.RELEASE;
        // Logged as manufacturer plus model, worked out by getDeviceName, to help with support
        // reports.
        String deviceName = getDeviceName();
        Log.d(TAG, "PHONE INFO: " + deviceName + " Android " + versionRelease);

        // Created before the auth task and before Marlin events, because the program events in
        // onMessageEvent and onMarlinsEvent call it.
        programController = new ProgramController(this);

        // The handler only runs once an online, signed-in session exists; it then re-uploads on a
        // worker thread every workout the local database still marks as not uploaded, pool
        // workouts first.
        SystemHelper.doOnlineAuthTask(this, this,
                new DoOnlineAuthTaskHandler() {
                    @Override
                    public void doWithOnlineAuth() {
                        // Upload unsynced workouts at local.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Database queries and starting the uploads are kept off the main
                                // thread; the upload listeners later run on whatever thread the
                                // AWS clients call them on.
                                WorkoutDatabaseHelper dbhelper = new WorkoutDatabaseHelper(getApplicationContext());
                                ArrayList<PoolWorkout> unUploadedPoolWorkouts = dbhelper.getUnuploadedPoolWorkoutList();
                                ArrayList<OpenWaterWorkout> unUploadedOpenWaterWorkouts = dbhelper.getUnuploadedOpenWaterWorkoutList();
                                for (PoolWorkout w : unUploadedPoolWorkouts) {
                                    reUploadPoolWorkout(w);
                                }
                                for (OpenWaterWorkout w : unUploadedOpenWaterWorkouts) {
                                    reUploadOpenWaterWorkout(w);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onProgressUpdate(boolean isStart) {

                    }
                });
    }

    /**
     * Call this function to disconnect marlin and initiate AgpsWorker.
     * Pass AGPS data to Marlin via BLE.
     */
    public void disconnectMarlinAndSendEPO() {
        // Does nothing when no Marlin exists. The disconnect frees the BLE link for AgpsWorker,
        // and the reconnect happens later in the AGPS observer when the worker reports END or
        // ABORT.
        if (mMarlin != null) {
            mMarlin.disconnect();
            Constraints constraints = new Constraints.Builder()
                    .build();

            // The tag lets monitorAgpsWorkerIfAny find this work through
            // getWorkInfosByTagLiveData.
            OneTimeWorkRequest sendEPORequest = new OneTimeWorkRequest.Builder(AgpsWorker.class)
                    .addTag("Marlin AGPS sync")
                    .build();
            WorkManager workManager = WorkManager.getInstance(this);
            // KEEP under a fixed unique name means a second call while a transfer is queued or
            // running does not start another one.
            workManager.enqueueUniqueWork("com.zenrino.marlin.agpsSyncWork",
                    ExistingWorkPolicy.KEEP,
                    sendEPORequest);
        }
    }

    /**
     * Call this function to monitor if any unfinished agpsWorker exists.
     * If yes, re-attach to it(WorkManager)
     * and register a listener to display its progress.
     */
    private void monitorAgpsWorkerIfAny() {
        // Called on every resume, but the observer is added only once. Because it is bound to
        // this activity's lifecycle, the progress dialog reattaches on each resume to a transfer
        // that is still running. Only the first WorkInfo with the tag is read.
        if (agpsWorkerMonitored) {
            return;
        }
        // Set before observing so a quick second onResume cannot add a second observer.
        agpsWorkerMonitored = true;
        // The observer is tied to this activity's lifecycle, so it only gets updates while the
        // activity is at least started.
        WorkManager.getInstance(this)
                .getWorkInfosByTagLiveData("Marlin AGPS sync")
                .observe(this, workInfos -> {
                    // If there are no matching work info, do nothing
                    if (workInfos == null || workInfos.isEmpty()) {
                        return;
                    }
                    // With unique work kept, the tag normally matches one active request, so the
                    // first entry is the one that matters.
                    WorkInfo workInfo = workInfos.get(0);
                    Log.i(TAG, "WorkState: " + workInfo.getState());
                    Data progressData = workInfo.getProgress();
                    // Every key defaults to -1 so a missing value can be told apart from a real 0.
                    int status = progressData.getInt("status", -1);
                    long sentBytes = progressData.getLong("sentBytes", -1);
                    long totalBytes = progressData.getLong("totalBytes", -1);

                    // Any missing key means the worker has published no progress yet or any more;
                    // an open dialog is then dismissed rather than left on a stale value.
                    if (status < 0 || sentBytes < 0 || totalBytes < 0) {
                        if (agpsProgressDialog != null) {
                            agpsProgressDialog.dismiss();
                            agpsProgressDialog = null;
                        }
                        return;
                    }

                    // The worker sends status as an ordinal of SendEPOStatus, so both sides must
                    // agree on that enum's order; a value past the last constant would throw
                    // ArrayIndexOutOfBoundsException.
                    AgpsHelper.SendEPOStatus epoStatus = AgpsHelper.SendEPOStatus.values()[status];

                    // Percentage is sentBytes * 100.0 / totalBytes; for example 262144 of 1048576
                    // bytes gives 25.0, shown with both sizes in short human form.
                    String textMessage = getString(R.string.downloading_gps_data_to_marlin_f_s_s,
                            sentBytes * 100.0 / totalBytes,
                            Formatter.formatShortFileSize(this, sentBytes),
                            Formatter.formatShortFileSize(this, totalBytes));

                    // The first update only creates the dialog with its text; max and progress are
                    // set from the next update on.
                    if (agpsProgressDialog == null) {
                        agpsProgressDialog = MarlinProgressDialog.show(this,
                                textMessage,
                                false);
                    } else {
                        agpsProgressDialog.setText(textMessage);
                        // Byte counts are cast to int for the progress bar; only the ratio between
                        // max and progress matters, so the bar stays right while sizes fit in an
                        // int.
                        agpsProgressDialog.setMax((int) totalBytes);
                        agpsProgressDialog.setProgress((int) sentBytes);
                        agpsProgressDialog.setIndeterminate(false);
                    }

                    // ABORT and END both close the dialog and queue a reconnect one second later,
                    // since disconnectMarlinAndSendEPO dropped the link; ABORT also shows an error
                    // alert first.
                    if (epoStatus.equals(AgpsHelper.SendEPOStatus.ABORT)) {
                        agpsProgressDialog.dismiss();
                        agpsProgressDialog = null;
                        SystemHelper.alert(this,
                                getString(R.string.Error),
                                getString(R.string.error_occurs_while_downloading_gps_data_to_marlin),
                                getString(R.string.OK));
                        // Schedule to reconnect to the cached Marlin
                        // disconnected in disconnectMarlinAndSendEPO()
                        mHandler.postDelayed(this::scanAndConnectCachedMarlin, 1000);
                    } else if (epoStatus.equals(AgpsHelper.SendEPOStatus.END)) {
                        // Normal end of the transfer: no alert, just the delayed reconnect to the
                        // cached device.
                        agpsProgressDialog.dismiss();
                        agpsProgressDialog = null;
                        // Schedule to reconnect to the cached Marlin
                        // disconnected in disconnectMarlinAndSendEPO()
                        mHandler.postDelayed(this::scanAndConnectCachedMarlin, 1000);
                    }
                });
    }

    /**
     * Request a period background sync job in OS's system.
     */
    private void requestPeriodicBackgroundSync() {
        // The worker only runs while some network is connected; WorkManager holds it back
        // otherwise.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED) // If has internet connection
                .build();

        // Repeats every 15 minutes, WorkManager's minimum period; a failed run retries with linear
        // backoff starting at 10 seconds.
        PeriodicWorkRequest syncWorkRequest = new PeriodicWorkRequest.Builder(BackgroundSyncWorker.class,
                15, TimeUnit.MINUTES) // Repeat every 15 minutes
                .addTag("Marlin periodic background sync")
                .setConstraints(constraints)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10000, TimeUnit.MILLISECONDS)
                .build();

        WorkManager workManager = WorkManager.getInstance(this);
        // REPLACE cancels any periodic sync already queued under this name and schedules this
        // request in its place.
        workManager.enqueueUniquePeriodicWork("com.zenrino.marlin.periodicBackgroundSyncWork",
                ExistingPeriodicWorkPolicy.REPLACE,
                syncWorkRequest);

        // Same tag-based observation as the AGPS monitor, but it reads a single percentage value.
        workManager.getWorkInfosByTagLiveData("Marlin periodic background sync")
                .observe(this, workInfos -> {
                    // If there are no matching work info, do nothing
                    if (workInfos == null || workInfos.isEmpty()) {
                        return;
                    }
                    WorkInfo workInfo = workInfos.get(0);
                    Log.i(TAG, "WorkState: " + workInfo.getState());
                    Data progressData = workInfo.getProgress();
                    // Defaults to -1 so runs that have not reported progress yet are skipped
                    // below.
                    double syncPercent = progressData.getDouble("syncPercent", -1);

                    // Negative means no progress has been reported, so the dialog is not created
                    // or changed.
                    if (syncPercent < 0) {
                        // This value was set to -1 by default. Ignore this value
                        return;
                    }

                    // The dialog is created once and reused for all later updates, even across
                    // separate periodic runs.
                    if (backgroundSyncDataDialog == null) {
                        backgroundSyncDataDialog = MarlinProgressDialog.show(this,
                                "Synchronizing data " + syncPercent + "%",
                                false);
                    }

                    backgroundSyncDataDialog.setIndeterminate(false);
                    backgroundSyncDataDialog.setText("Synchronizing data " + syncPercent + "%");
                    backgroundSyncDataDialog.setMax(100);
                    // The bar uses a 0 to 100 scale; for example 42.6 is rounded to 43.
                    backgroundSyncDataDialog.setProgress((int) Math.round(syncPercent));

                    // At 100 % or more the text switches to a completion message and the dialog
                    // becomes cancelable so the user can close it.
                    if (syncPercent >= 100) {
                        backgroundSyncDataDialog.setText("Sync data completed");
                        backgroundSyncDataDialog.setCancelable(true);
                    }
                });
    }

    /**
     * Reconnects using whatever is cached now; if no address is cached, scanAndConnectMarlin logs
     * and returns without scanning.
     */
    public void scanAndConnectCachedMarlin() {
        scanAndConnectMarlin(
                mDeviceSetting.getCacheMarlinAddress(),
                mDeviceSetting.getCacheMarlinSyncAddressInt());
    }

    /**
     * Keeps the cached address but overrides the sync address, for callers that need to resume
     * from a different memory position.
     */
    public void scanAndConnectCachedMarlinWithSyncAddress(int syncAddress) {
        scanAndConnectMarlin(mDeviceSetting.getCacheMarlinAddress(), syncAddress);
    }

    /**
     * Preconditions: Bluetooth on and a non-null MAC, otherwise it only logs. Each call stops any
     * scan still running, installs one filter for the given address and service UUID, and connects
     * on the first match.
     */
    @SuppressLint("LogNotTimber")
    public void scanAndConnectMarlin(String mac, int syncAddr) {
        // Starting a scan with the adapter off would fail, so the check comes before any scanner
        // state is touched.
        if (!SystemHelper.isBluetoothOn()) {
            Log.e(TAG, "Attempt to scan and connect Marlin with bluetooth off");
            return;
        }

        // A null address could not build a device-address filter, so the call ends here.
        if (mac == null) {
            Log.e(TAG, "Attempt to scan and connect Marlin with MAC address = null");
            return;
        }
        // The filter list is cleared first so exactly one address is scanned for.
        scanFilters.clear();
        // An all-ones mask makes the service UUID match exactly, and setDeviceAddress narrows
        // results to the one device.
        scanFilters.add(
                new ScanFilter.Builder()
                        .setServiceUuid(
                                new ParcelUuid(UUID.fromString("00001234-0000-1000-8000-00805f9b34fb")),
                                new ParcelUuid(UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")))
                        .setDeviceAddress(mac)
                        .build()
        );
        Log.d(TAG, "start scan for cached Marlin " + mDeviceSetting.getCacheMarlinAddress());
        // Stops the previous scan so two callbacks cannot both find the device and each start a
        // connection.
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // Stored in the field so onDestroy and the next call can stop this exact callback.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Log.d(TAG, "Cached Marlin found! " + result.getDevice().getAddress());
                // The scan stops on the first result before connecting, so further advertisements
                // from the same device do not trigger repeat connections.
                if (scanner != null) {
                    scanner.stopScan(this);
                }
                connectMarlinWithSyncAddress(result.getDevice(), syncAddr);
            }

            // Handles results delivered in batches the same way as single results, stopping the
            // scan and connecting for each entry.
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    Log.d(TAG, "Cached Marlin found! " + result.getDevice().getAddress());
                    if (scanner != null) {
                        scanner.stopScan(this);
                    }
                    connectMarlinWithSyncAddress(result.getDevice(), syncAddr);
                }
            }

            // A failed scan is not retried here; the error code is written to the S3 debug log for
            // later inspection.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                writeS3DebugLog("Scan for cached Marlin fail", String.valueOf(errorCode));
            }
        };
        // scanner is set to null in onDestroy, so this relies on no scan being requested after the
        // activity is destroyed.
        scanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * Caches the found device's address and name so the next launch reconnects to it, then swaps
     * in a new Marlin that carries the sync address and BluetoothDevice. registerMarlin must come
     * before connect so MarlinControl routes events for the new object; it expects mMarlinControl
     * to be set.
     */
    private void connectMarlinWithSyncAddress(BluetoothDevice device, int syncAddr) {
        String address = device.getAddress();
        String name = device.getName();
        // The cached name may be null when the device reports none; it is stored as it comes.
        mDeviceSetting.setCacheMarlinAddress(address);
        mDeviceSetting.setCacheMarlinName(name);
        mMarlin = new Marlin(
                0,
                address,
                name,
                "marlin_no_state",
                syncAddr,
                device);
        mMarlin.setDevice(device);
        // Registering hands the new Marlin to MarlinControl in place of the one registered
        // earlier.
        mMarlinControl.registerMarlin(mMarlin);
        mMarlin.connect();
    }

    /**
     * Returns a readable phone name; for example manufacturer "lge" with model "Nexus 5X" gives
     * "Lge Nexus 5X", while a model that already starts with the manufacturer is only capitalized.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive, so the manufacturer is only left out when the model
        // repeats it with the same case.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves every other
     * character as it is; null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        // Starts true so the first letter is uppercased; leading non-letters such as digits pass
        // through and the flag waits for the next letter, so "9abc def" becomes "9Abc Def".
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // After uppercasing, continue skips the normal append so the letter is not added
            // twice.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * A new Handler is made each resume for the delayed posts elsewhere, the DFU listener is
     * registered until onPause, and a Marlin already in the disconnected state restarts the
     * activity with its own intent so onCreate rebuilds the screen and scans again.
     */
    @SuppressLint("LogNotTimber")
    @Override
    protected void onResume() {
        Log.e(TAG, "MainActivity onResume");
        super.onResume();
        mHandler = new Handler();
        // Paired with the unregister in onPause, so DFU events arrive only while the activity is
        // in front.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        if (mMarlin != null) {
            if (mMarlin.getState() != null) {
                Log.e(TAG, "Marlin status = " + mMarlin.getState());
                // finish followed by startActivity with the same intent swaps this instance for a
                // new one, which re-reads the cached settings and reconnects.
                if (mMarlin.getState().equals("marlin_state_disconnected")) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }
        }

        // Attaches the AGPS progress observer if not done yet, so a transfer started earlier shows
        // its dialog again.
        monitorAgpsWorkerIfAny();
    }

    @SuppressLint("LogNotTimber")
    @Override
    protected void onPause() {
        Log.e(TAG, "MainActivity onPause");
        super.onPause();
        // After this, DFU progress and completion events are no longer delivered to this activity.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Tears down in the reverse of setup: EventBus first so no events reach a dead activity, then
     * the Marlin link and registration, then the scan, then the background services this activity
     * started.
     */
    @SuppressLint("LogNotTimber")
    @Override
    protected void onDestroy() {
        Log.e(TAG, "MainActivity onDestroy");
        super.onDestroy();
        // Must match the register call in onCreate, or EventBus would keep a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        if (mMarlinControl != null) {
            if (mMarlin != null) {
                mMarlin.disconnect();
            }
            mMarlinControl.unregisterMarlin();
        }

        // stopScan can throw, for example when Bluetooth is already off; the error is only logged,
        // and the scanner is cleared in finally in every case.
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                scanner = null;
            }
        }

        // 也終止WorkoutSummaryProcessingService
        Intent summaryintent = new Intent(this, WorkoutSummaryProcessingService.class);
        // Both services are stopped here, including any summary processing started at sync finish.
        stopService(summaryintent);

        Intent appInterintent = new Intent(this, AppInitService.class);
        stopService(appInterintent);
    }

    /**
     * Runs on the main thread. The first-download logic relies on both flags: whichever half
     * arrives second finishes setup, starts summary processing and records the sync time, and a
     * single combined event does all of this at once.
     */
    @SuppressLint("LogNotTimber")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Open-water half of the first download; setup finishes here only if the pool half has
        // already arrived.
        if (event.message.equals("open workout download completed!")) {
            first_download_ow_complete = true;
            // For example, pool arrives first (pool flag true, open-water false, nothing happens),
            // then open-water arrives and both are true, so setup finishes now.
            if (first_download_pl_complete) {
                AppCache.finishSetUp(this);
                // 啟動 workout fixing service
                Intent intent = new Intent(this, WorkoutSummaryProcessingService.class);
                Log.e(TAG, "start workout process service");
                startService(intent);

                AppCache.setCacheLastCloudSyncTime(this, System.currentTimeMillis());
            }
        } else if (event.message.equals("pool workout download completed!")) {
            // Pool half, same rule in the other order.
            first_download_pl_complete = true;
            if (first_download_ow_complete) {
                AppCache.finishSetUp(this);
                // 啟動 workout fixing service
                Intent intent = new Intent(this, WorkoutSummaryProcessingService.class);
                Log.e(TAG, "start workout process service");
                startService(intent);

                AppCache.setCacheLastCloudSyncTime(this, System.currentTimeMillis());
            }
        } else if (event.message.equals("workout download completed!")) {
            // A single combined completion event sets both flags and finishes setup without
            // waiting for the other half.
            first_download_ow_complete = true;
            first_download_pl_complete = true;
            AppCache.finishSetUp(this);

            // 啟動 workout fixing service
            Intent intent = new Intent(this, WorkoutSummaryProcessingService.class);
            Log.e(TAG, "start workout process service");
            startService(intent);

            AppCache.setCacheLastCloudSyncTime(this, System.currentTimeMillis());
        } else if (event.message.equals("Workout summary updated")) {
            EventBus.getDefault().post(new FragmentEvent("workout_update"));
        } else if (event.message.equals("Program updated")) {
            // Forwards downloaded programs to the controller, which owns the program list.
            programController.setProgramsUpdate(event.getPrograms());
        } else if (event.message.equals("Program error")) {
            // "No program" is passed to the controller like any other error but is not shown as a
            // toast; every other message is.
            if (!event.getErrorMessage().equals("No program")) {
                alertUser(event.getErrorMessage());
            }
            programController.setProgramsUpdateError(event.getErrorMessage());
        }
    }

    /**
     * Only the toolbar home button is handled: it pops one back-stack entry at once, which is how
     * the up arrow works while setDrawerEnabled(false) is in effect.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                // APP icon clicked
                Log.e(TAG, "android.R.id.home");
                // Popping an empty back stack does nothing, so this is harmless on the root
                // screen.
                fm.popBackStackImmediate();
                break;
            default:
                Log.e(TAG, "NILL");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order: an open drawer is closed first; otherwise a non-empty back stack is popped; only on
     * the root screen does back need two presses within 2000 ms to leave the activity.
     */
    @Override
    public void onBackPressed() {
        // check if sidebar is opened
        // if, close it; if not, press twice the back button to exit the app
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is looked up again here rather than through the field; both refer to the same
        // layout view.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // check the fragment stack first
            if (fm.getBackStackEntryCount() == 0) {
                // stack empty -> already on top
                if (doubleBackToExitPressedOnce) {
                    // Second press inside the window: the default handling finishes the activity.
                    super.onBackPressed();
                    return;
                }
                // First press: arm the flag and tell the user to press again.
                MainActivity.doubleBackToExitPressedOnce = true;
                Toast.makeText(this,
                        getResources().getString(R.string.please_click_BACK_again_to_exit),
                        Toast.LENGTH_SHORT).show();

                // Disarms the flag after 2000 ms, so a later single press only shows the toast
                // again.
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("LogNotTimber")
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else {
                // pop fragment stack
                fm.popBackStackImmediate();
            }
        }
    }

    /**
     * Every screen item clears the whole back stack before replacing the content frame, so the
     * drawer always opens a top-level screen with nothing to go back to; logout only shows a
     * confirmation dialog. The drawer is closed after any item.
     */
    @SuppressLint("LogNotTimber")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            // The home fragment is kept and reused after it is first built, with uiRefresh on
            // reuse so it shows current Marlin state.
            case R.id.start_swim:
                // Only built on first use, for example when the app started with no cached device
                // and showed the device list.
                if (mMainFragment == null) {
                    mMainFragment = MainFragment.newInstance(mMarlin, found_new_firmware);
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.beginTransaction().setCustomAnimations(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right).replace(R.id.content_frame, mMainFragment).commit();
                } else {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.beginTransaction().setCustomAnimations(
                            R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right).replace(R.id.content_frame, mMainFragment).commit();
                    mMainFragment.uiRefresh();
                }
                break;
            // Tagged with its class name so it can be found through the fragment manager by tag.
            case R.id.programs:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right).replace(R.id.content_frame,
                        ProgramTabFragment.newInstance(
                                Program.TYPE_POOL),
                        ProgramTabFragment.class.getSimpleName()).commit();
                break;

            case R.id.history:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right).replace(R.id.content_frame, new WorkoutMainFragment()).commit();
                break;
            case R.id.courses:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right).replace(R.id.content_frame, CoursesFragment.newInstance(mMarlin)).commit();
                break;
            case R.id.my_setting:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right).replace(R.id.content_frame, new MySettingsFragment()).commit();
                break;
            // Rebuilt on every visit so it gets the current mMarlin and found_new_firmware rather
            // than the values from when it was first made.
            case R.id.devices:
                mDevicesFragment = DevicesFragment.newInstance(mMarlin, found_new_firmware);
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right).replace(R.id.content_frame, mDevicesFragment).commit();
                break;
            case R.id.about_platysnes:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right).replace(R.id.content_frame, new AboutZenrinoFragment()).commit();
                break;
            // Confirmation first; on Yes the session is cleared, the device disconnected, and the
            // splash screen replaces this activity.
            case R.id.logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.confirm_logout));
                builder.setCancelable(true);

                builder.setPositiveButton(
                        getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // A fresh pool object is built only to reach the current signed-in
                                // user so it can be signed out.
                                CognitoUserPool userPool = new CognitoUserPool(
                                        getApplicationContext(),
                                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_ID,
                                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_ID,
                                        AWSConfiguration.AMAZON_COGNITO_USER_POOL_CLIENT_SECRET,
                                        AWSMobileClient.getUserPoolClient(getApplicationContext()));
                                mCognitoUser = userPool.getCurrentUser();

                                // Two cached credential fields and the user cache are cleared
                                // before sign-out, so nothing from this account stays in local
                                // settings.
                                mUserSetting.setCacheGarminUsername(null);
                                mUserSetting.setCacheGarminPassword(null);
                                mUserSetting.userLogout();
                                dialog.cancel();

                                // Sign-out only runs when the pool reports a current user; the
                                // cached settings above are cleared in either case.
                                if (mCognitoUser != null) {
                                    mCognitoUser.signOut();
                                    AWSMobileClient.defaultMobileClient()
                                            .getIdentityManager()
                                            .signOut();
                                }

                                // 中斷與marlin的連結
                                if (mMarlin != null) {
                                    mMarlin.disconnect();
                                }
                                //登出後銷毀所有fragment, 轉頁到splash activity
                                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                                // SplashActivity is started before finish so the app goes straight
                                // to the next screen after this one closes.
                                startActivity(intent);
                                finish();
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog logoutAlert = builder.create();
                logoutAlert.show();

                break;

        }

        // Runs after every item, including logout, where the dialog stays shown over the closed
        // drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * After the Bluetooth prompt, scans for the current Marlin when Bluetooth is now on and an
     * address is known; a cancelled prompt returns without calling the superclass, while every
     * other result goes to it so fragments can receive their own results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Bluetooth state is checked again instead of trusting resultCode, since the adapter may
        // also have been turned on elsewhere.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (SystemHelper.isBluetoothOn() && mMarlin.getAddress() != null) {
                // Bluetooth is on now, scan and connect to Marlin
                scanAndConnectMarlin(mMarlin.getAddress(), mMarlin.getSyncAddress());
            }
        }

        // Cancelling the Bluetooth request is consumed here; all other combinations reach the
        // superclass.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only interaction ID 2 is acted on, and it is routed to devicesFragmentEventHandler; events
     * with any other ID are only logged.
     */
    @Override
    public void OnFragmentInteraction(final int ID, String event, String dfu_file_path, BluetoothDevice device) {
        Log.d(TAG, "OnFragmentInteraction ID: " + ID + "   Event: " + event);
        // The dfu path and device arguments are used only by some events of that handler.
        if (ID == 2) {
            devicesFragmentEventHandler(event, dfu_file_path, device);
        }
    }

    /**
     * Handles the device screen's actions by event name; unknown names do nothing. After any event
     * the home fragment, if one exists, is refreshed.
     */
    private void devicesFragmentEventHandler(String event, String dfu_file_path, BluetoothDevice device) {
        String mac_address = null;
        if (device != null) {
            mac_address = device.getAddress();
            device.getName();
        }
        switch (event) {
            // Starts a firmware update of the current Marlin from the given file; progress comes
            // back through mDfuProgressListener.
            case "dfu":
                Log.e(TAG, "DFU file path : " + dfu_file_path);
                SystemHelper.startDfu(mMarlin, this, dfu_file_path);
                break;
            // Forgets the device: clears both cached values so the next launch opens the device
            // list, disconnects only when connected, unregisters it, and sets mMarlin to null for
            // later null checks.
            case "remove_device":
                mDeviceSetting.removeCacheMarlinAddress();
                mDeviceSetting.removeCacheMarlinSyncAddress();
                if (mMarlin != null) {
                    if (mMarlin.getState() != null) {
                        if (mMarlin.getState().equals("marlin_state_connected")) {
                            mMarlin.disconnect();
                        }
                    }
                }
                // This call uses mMarlinControl directly, so it expects a controller to exist
                // whenever a device can be removed.
                mMarlinControl.unregisterMarlin();
                mMarlin = null;
                break;
            // Connects to a newly chosen device; the sync address defaults to 0 the same way as in
            // onCreate, and fragments are told a connection is in progress.
            case "pair_device":
                String cacheMarlinSyncAddress = mDeviceSetting.getCacheMarlinSyncAddress();
                if (cacheMarlinSyncAddress == null) {
                    mDeviceSetting.setCacheMarlinSyncAddress("0");
                    cacheMarlinSyncAddress = "0";
                }
                int syncAddress = Integer.parseInt(cacheMarlinSyncAddress);
                // Built with mMarlin as it is now, before the scan has created the Marlin for the
                // new device.
                mMainFragment = MainFragment.newInstance(mMarlin, found_new_firmware);
                // Both branches scan the same way; the first also creates the controller, which is
                // absent when the app started without a cached device.
                if (mMarlinControl == null) {
                    mMarlinControl = new MarlinControl(this);
                    mMarlinControl.setWriteS3DebugLogListener(this);
                    mMarlinControl.setOnMarlinEventListener(this);
                    scanAndConnectMarlin(mac_address, syncAddress);
                    EventBus.getDefault().post(new FragmentEvent("marlin_connecting"));
                } else {
                    scanAndConnectMarlin(mac_address, syncAddress);
                    EventBus.getDefault().post(new FragmentEvent("marlin_connecting"));
                }
                break;
            // Same connect as pair_device but builds no home fragment and posts no connecting
            // event; instead the device list gets the Marlin handed over one second later.
            case "pair_device_lite":
                String cacheMarlinSyncAddress2 = mDeviceSetting.getCacheMarlinSyncAddress();
                if (cacheMarlinSyncAddress2 == null) {
                    mDeviceSetting.setCacheMarlinSyncAddress("0");
                    cacheMarlinSyncAddress2 = "0";
                }
                int syncAddress2 = Integer.parseInt(cacheMarlinSyncAddress2);
                // The runnable reads mMarlin when it runs, not now, so it passes whatever Marlin
                // exists after one second, which includes one created if the scan found the device
                // quickly.
                if (mDevicesFragment != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDevicesFragment.updateMarlin(mMarlin);
                        }
                    }, 1000);
                }
                // Creates the controller on first pairing; scanAndConnectMarlin ends early if the
                // device gave no address.
                if (mMarlinControl == null) {
                    mMarlinControl = new MarlinControl(this);
                    mMarlinControl.setWriteS3DebugLogListener(this);
                    mMarlinControl.setOnMarlinEventListener(this);
                    scanAndConnectMarlin(mac_address, syncAddress2);
                } else {
                    scanAndConnectMarlin(mac_address, syncAddress2);
                }
                break;
        }

        // Refreshes the home fragment after any event so it reflects the new device or state.
        if (mMainFragment != null) {
            mMainFragment.uiRefresh();
        }
    }

    /**
     * The disconnect event is only logged; the connect event connects the current Marlin through
     * the now-available service and tells fragments a connection is starting.
     */
    @Override
    public void onBleServiceEvent(String event) {
        switch (event) {
            case "ble_service_disconnect":
                Log.e(TAG, "MarlinControl.BLE_SERVICE_DISCONNECT");
                break;
            // Relies on mMarlin being set when the service connects; onCreate always creates one.
            case "ble_service_connect":
                Log.e(TAG, "MarlinControl.BLE_SERVICE_CONNECT");
                mMarlin.connect();
                EventBus.getDefault().post(new FragmentEvent("marlin_connecting"));
                break;
        }
    }

    /**
     * Events with a null message are ignored completely. The firmware-update decision is made in
     * two places: below 2.9.0 on marlin_info_updated, and for any version on
     * marlin_manufacture_data_updated.
     */
    @Override // 實現OnMarlinEventListener
    public void onMarlinsEvent(String event, String message) {
        // All handling below sits behind this check, including state changes.
        if (message != null) {
            switch (event) {
                case "marlin_state_updated":
                    Log.w(TAG, "MarlinControl.MARLIN_STATE_UPDATED state: " + (mMarlin == null ? "null" : mMarlin.getState()));

                    // On no Marlin, a connection or a disconnection, the firmware check is reset:
                    // a new check is required, the stored target is cleared, and any pending
                    // update request is withdrawn until a fresh check runs.
                    if (mMarlin == null || mMarlin.getState().equals("marlin_state_connected") ||
                            mMarlin.getState().equals("marlin_state_disconnected")) {
                        fvm.setCheckUpdateRequired(true);
                        fvm.setTargetFirmwareVersion(null);
                        if (mMarlin != null) {
                            mMarlin.requestMarlinUpdate(false);
                        }
                        EventBus.getDefault().post(new FragmentEvent("dfu_warning_update"));
                    }
                    // Fragments are told about the state change in every case, not only on the
                    // three reset states.
                    EventBus.getDefault().post(new FragmentEvent("marlin_state_update"));
                    break;
                case "marlin_info_updated":
                    EventBus.getDefault().post(new FragmentEvent("marlin_info_update"));
                    // True only on the first info update since creation and only if the sensor is
                    // not calibrated; later updates always post false.
                    EventBus.getDefault().post(new FragmentEvent("cal_warning_update", first_time_get_info && !mMarlin.isSensorCalibrated()));
                    first_time_get_info = false;
                    // Older firmware cannot wait for manufacture data, so the update check runs
                    // here when its value is below the code for 2.9.0.
                    if (mMarlin.getFWVersionValue() < FirmwareVersionManagerKt.firmwareVersionCode(2,
                            9,
                            0)) {
                        // For marlin firmware before 2.9.0
                        if (fvm.isCheckUpdateRequired() && isOnline()) {
                            // Loading the target needs a network connection; the result comes back
                            // on the lambda below.
                            FirmwareVersion firmwareVersion = FirmwareVersionManagerKt.getFirmwareVersion(mMarlin);
                            fvm.loadTargetFirmwareVersion(mUserSetting.getCacheUserEmail(),
                                    firmwareVersion,
                                    latestFirmware -> {
                                        // An update is requested when a target exists and its
                                        // version code is at most that of 2.9.11 or above the
                                        // device's; for example a device on 2.8.5 with target
                                        // 2.9.20 gets an update request.
                                        if (latestFirmware != null
                                                && (latestFirmware.getVersionCode() <= FirmwareVersionManagerKt.firmwareVersionCode(2, 9, 11)
                                                || latestFirmware.getVersionCode() > firmwareVersion.getVersionCode())) {
                                            mMarlin.requestMarlinUpdate(true);
                                            EventBus.getDefault().post(new FragmentEvent("dfu_warning_update"));
                                        }
                                        // The callback is a Kotlin function type, so it must
                                        // return Unit.INSTANCE.
                                        return Unit.INSTANCE;
                                    });
                        }
                    }
                    break;
                case "marlin_pl_param_updated":
                    // The controller normally exists from onCreate; creating it here keeps a
                    // pool-length event from being dropped.
                    if (programController == null) {
                        programController = new ProgramController(this);
                    }
                    programController.setMarlinPoolLengthIdx(mMarlin.getPoolLenIndex());
                    break;
                case "marlin_oh1_id_updated":
                    EventBus.getDefault().post(new FragmentEvent("marlin_oh1_id_updated"));
                    break;
                case "marlin_manufacture_data_updated":
                    // Same update rule as above, but for every firmware version, and only when a
                    // check is still required, the phone is online and a Marlin exists.
                    if (fvm.isCheckUpdateRequired() && isOnline() && mMarlin != null) {
                        FirmwareVersion firmwareVersion = FirmwareVersionManagerKt.getFirmwareVersion(mMarlin);
                        fvm.loadTargetFirmwareVersion(mUserSetting.getCacheUserEmail(),
                                firmwareVersion,
                                latestFirmware -> {
                                    if (latestFirmware != null
                                            && (latestFirmware.getVersionCode() <= FirmwareVersionManagerKt.firmwareVersionCode(2, 9, 11)
                                            || latestFirmware.getVersionCode() > firmwareVersion.getVersionCode())) {
                                        mMarlin.requestMarlinUpdate(true);
                                        EventBus.getDefault().post(new FragmentEvent("dfu_warning_update"));
                                    }
                                    return Unit.INSTANCE;
                                });
                    }
                    EventBus.getDefault().post(new FragmentEvent("marlin_manufacture_data_updated"));
                    break;
                // MarlinControl tried to connect a device it had not seen in a scan; scanning
                // again for the cached address gives it a found device.
                case "attempt_connect_not_scanned_marlin":
                    Log.w(TAG, "ATTEMPT_CONNECT_NOT_SCANNED_MARLIN");
                    scanAndConnectCachedMarlin();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * At sync start the share lists are cleared and finished entries are dropped from the
     * open-water upload map. The pool upload map keeps its entries.
     */
    @Override
    public void onSyncDataProgress(String state, int percentage, long bytesSent, long bytesTotal, SyncDebugReport syncDebugReport) {
        // Start prepares the state for a new sync, progress is forwarded to fragments, and finish
        // closes the sync out; any other state is ignored.
        switch (state) {
            case "marlin_sync_data_start":
                workoutsToShare.clear();
                bannedShareWorkouts.clear();
                Iterator<OpenWaterUploadEntry> entryIterator = openWaterUploadEntryMap.values().iterator();
                while (entryIterator.hasNext()) {
                    if (entryIterator.next().isUploadComplete()) {
                        entryIterator.remove();
                    }
                }
                break;
            // Each percentage goes to fragments as a sync_progress event.
            case "marlin_sync_data_progress":
                Log.i(TAG, "data sync percentage = " + String.valueOf(percentage) + " %");
                EventBus.getDefault().post(new FragmentEvent("sync_progress", percentage));
                break;
            // Finish runs in a set order: wait for the workout threads, save the new sync address,
            // optionally upload the debug log, start summary processing, then wait for share
            // checks and show the share screen.
            case "marlin_sync_data_finish":
                try {
                    // join blocks the caller until every workout of this sync is written and its
                    // uploads started; an interrupt or other exception is only logged and the rest
                    // still runs.
                    for (Thread thread : onWorkoutUpdateThreads) {
                        thread.join();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                Log.i(TAG, "data sync percentage = " + String.valueOf(percentage) + " %");
                EventBus.getDefault().post(new FragmentEvent("sync_finished"));
                // Saves the device's current memory address as the new sync start; for example
                // 8192 is stored as "8192" and parsed back to 8192 in onCreate, so the next sync
                // skips what was already received.
                mDeviceSetting.setCacheMarlinSyncAddress(String.valueOf(mMarlin.getCurrentMemoryAddress()));
                // Applies the new sync address to the Marlin object as well, matching what was
                // just cached.
                mMarlin.updateSyncAddress();
                // 當 SYNC_DATA_DEBUG 設為 true 時, 會將 sync log 做記錄上傳到 dynamoDB
                if (SYNC_DATA_DEBUG) {
                    // The debug report is only uploaded when SYNC_DATA_DEBUG is on; the sync
                    // itself does not depend on it.
                    MarlinDebugLogTable marlinDebugLogTable = new MarlinDebugLogTable();
                    marlinDebugLogTable.setUserID(mUserSetting.getCacheUserEmail());
                    // The sync date arrives in milliseconds; the z pattern adds the phone's
                    // time-zone name.
                    String sdate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z").format(new Date(syncDebugReport.getSync_date()));
                    marlinDebugLogTable.setSyncTime(sdate);
                    marlinDebugLogTable.setReceivedData(String.valueOf(syncDebugReport.getReceived_package_num()));
                    marlinDebugLogTable.setTotalData(String.valueOf(syncDebugReport.getTotal_package_num()));
                    marlinDebugLogTable.setSyncDebugLog(syncDebugReport.getSync_debug_log());
                    marlinDebugLogTable.setLastSyncAddress(String.valueOf(syncDebugReport.getApp_last_sync_address()));
                    marlinDebugLogTable.setDeviceCurrentAddress(String.valueOf(mMarlin.getCurrentMemoryAddress()));
                    marlinDebugLogTable.setMacAddress(mMarlin.getAddress());
                    marlinDebugLogTable.setFirmwareVersion(mMarlin.getVersion());
                    // Indexes 0, 1 and 2 of the offset array are stored as the X, Y and Z columns.
                    marlinDebugLogTable.setMagOffsetX(String.valueOf(mMarlin.getMagOffset()[0]));
                    marlinDebugLogTable.setMagOffsetY(String.valueOf(mMarlin.getMagOffset()[1]));
                    marlinDebugLogTable.setMagOffsetZ(String.valueOf(mMarlin.getMagOffset()[2]));
                    marlinDebugLogTable.setBatteryLevel(String.valueOf(mMarlin.getMarlinBatteryLevel()));
                    marlinDebugLogTable.setVolumeLevel(mMarlin.getVolumeLevel());
                    if (pInfo != null) {
                        marlinDebugLogTable.setAppVersion("AND-" + pInfo.versionName);
                    } else {
                        marlinDebugLogTable.setAppVersion("AND-unknown");
                    }
                    // The upload runs through AWSDynamoDBOperation; its success or failure is not
                    // reported back here.
                    AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(this);
                    awsDynamoDBOperation.upload(marlinDebugLogTable);
                }

                // Process workout on background with data sync finished
                Intent intent = new Intent(this, WorkoutSummaryProcessingService.class);
                // The static messageHandler receives the service's messages through this
                // Messenger.
                intent.putExtra("MESSENGER", new Messenger(messageHandler));
                startService(intent);

                // Wait for openswim update threads finish then show shareCourse fragment
                try {
                    // Each share-check thread must finish before workoutsToShare is read, or a
                    // workout could be left out of the share screen.
                    for (Thread thread : shareCheckThreads) {
                        thread.join();
                    }
                    // The share screen is only shown when at least one workout passed the
                    // collision checks.
                    if (!workoutsToShare.isEmpty()) {
                        ShareCoursesFragment shareCoursesFragment = ShareCoursesFragment.newInstance(workoutsToShare);
                        // add (not replace) keeps the current screen underneath, and
                        // addToBackStack lets back close the share screen.
                        fm.beginTransaction().setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left,
                                R.anim.enter_from_left,
                                R.anim.exit_to_right).add(R.id.content_frame, shareCoursesFragment).addToBackStack("ShareCoursesFragment").commit();
                        // Runs the transaction right away instead of waiting for the next
                        // main-loop pass.
                        fm.executePendingTransactions();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called once per synced pool summary. The work runs on a tracked background thread: build the
     * workout, skip it if a coach-made copy exists, store it as not uploaded, then upload the
     * record and its dat file, marking it uploaded only when both have finished.
     */
    @Override
    public void onPoolWorkoutUpdate(final PoolSummary poolSummary) {
        // The thread is added to onWorkoutUpdateThreads so sync finish can join it before saving
        // the sync address.
        Thread thread = new Thread(new Runnable() {
            @SuppressLint("LogNotTimber")
            @Override
            public void run() {
                final WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(getApplicationContext());
                // User and real_time are set first because they form the lookup for the
                // existing-row check below.
                final PoolWorkout poolWorkout = new PoolWorkout();
                poolWorkout.setUser_id(mUserSetting.getCacheUserEmail());
                poolWorkout.setReal_time(poolSummary.getReal_time());

                // Skip the workout if the stored one came from a coach
                PoolWorkout search = dbHelper.getPoolWorkout(poolWorkout);
                // A stored workout from a coach for the same user and time is kept and this
                // summary is dropped.
                if (search != null && search.isFromCoach()) {
                    return;
                }

                poolWorkout.setDevice_id(mDeviceSetting.getCacheMarlinAddress());
                poolWorkout.setSync_time(poolSummary.getSync_time());
                poolWorkout.setTotal_time(poolSummary.getTotal_time());
                poolWorkout.setTotal_lap(poolSummary.getTotal_lap());
                poolWorkout.setSwimLapResults(poolSummary.getmSwimLapResult());
                poolWorkout.setPoolWorkoutConfig(poolSummary.getPoolWorkoutConfig());
                poolWorkout.setPool_length_idx(poolSummary.getPool_length_idx());
                poolWorkout.setFirm_vers(mMarlin.getVersion());
                poolWorkout.setActualSwimTime((int) poolSummary.getTotal_swim_time());
                // Calories come from the finished lap data and the user's cached weight, so they
                // are computed after the lap results are set.
                poolWorkout.setCalories(poolWorkout.getTotalCalories(mUserSetting.getUserWeightInt()));
                poolWorkout.uploaded_cloud(false);

                // Firmware at or above 2.8.00 records its own time zone; older firmware does not,
                // so the phone's zone is used.
                if (mMarlin.getFWVersionValue() >= firmware_2_8_00.VERSION_CODE) {
                    poolWorkout.setTimeZone(poolSummary.getTimeZone());
                } else {
                    // real_time is in seconds and getOffset takes milliseconds, so it is
                    // multiplied by 1000 and the offset divided by 1000; for example a zone at
                    // UTC+8 gives 28800000 ms, stored as 28800 seconds, with daylight saving
                    // applied for that moment.
                    poolWorkout.setTimeZone(new GregorianCalendar().getTimeZone().getOffset(poolWorkout.getReal_time() * 1000L) / 1000);
                }
                Log.d(TAG, "prog_id=" + poolSummary.getProgram_id());
                // A program link is only created for firmware that records one and when the
                // program id is not 0.
                if (mMarlin.getFWVersionValue() >= firmware_2_8_00.VERSION_CODE && poolSummary.getProgram_id() != 0) {
                    Program poolProgram = new Program(poolSummary.getProgram_id(), mUserSetting.getCacheUserEmail(), 0, false);
                    poolWorkout.setProgram(poolProgram);
                }
                if (pInfo != null) {
                    poolWorkout.setApp_version("AND-" + pInfo.versionName);
                } else {
                    poolWorkout.setApp_version("AND-unknown");
                }
                // sync_time is in milliseconds and last_edit_time in seconds; for example
                // 1234567000 becomes 1234567.
                poolWorkout.setLast_edit_time(poolSummary.getSync_time() / 1000);
                poolWorkout.uploaded_cloud(false);
                // Written locally before any upload, so a failed upload leaves a not-uploaded row
                // that onCreate retries on a later start.
                dbHelper.insertPoolWorkout(poolWorkout);
                // Uploads only start once an online, signed-in session exists; otherwise the
                // workout stays local.
                SystemHelper.doOnlineAuthTask(self, self, new DoOnlineAuthTaskHandler() {
                    @Override
                    public void doWithOnlineAuth() {
                        // The entry goes into the map before either upload starts, so both
                        // listeners can always find it by real_time.
                        poolUploadEntryMap.put(poolWorkout.getReal_time(), new PoolUploadEntry(poolWorkout));
                        CloudHelper.uploadWorkout(self, mMarlin.getAddress(), poolWorkout, new DynamoDBUploadListener() {
                            @Override
                            public void uploadFinish() {
                                // Both the DynamoDB and the S3 listener mark their part and check
                                // for completion; whichever finishes second sees both flags and
                                // does the final marking and sharing, so that happens once.
                                PoolUploadEntry entry = poolUploadEntryMap.get(poolWorkout.getReal_time());
                                entry.setDbok(true);
                                // Completion updates the object, the database row and then the
                                // share record in that order.
                                if (entry.isUploadComplete()) {
                                    PoolWorkout workout = entry.getWorkout();
                                    workout.uploaded_cloud(true);
                                    dbHelper.setPoolWorkoutUploaded(workout, true);
                                    CloudHelper.shareWorkout(self, workout, false);
                                    Log.d(TAG, "PoolWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                                }
                            }

                            @Override
                            public void uploadError(String errorMessage) {
                                Log.e(TAG, "dberror: " + errorMessage);
                            }
                        });

                        // upload swim dat file.
                        beginUpload(poolWorkout.getDatFile(MainActivity.this), "POOLSWIM/", new TransferListener() {
                            // Only COMPLETED counts; failed or cancelled transfers leave the dat
                            // flag false, so the workout stays marked not uploaded.
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                if (state.equals(TransferState.COMPLETED)) {
                                    PoolUploadEntry entry = poolUploadEntryMap.get(poolWorkout.getReal_time());
                                    entry.setDatok(true);
                                    if (entry.isUploadComplete()) {
                                        PoolWorkout workout = entry.getWorkout();
                                        workout.uploaded_cloud(true);
                                        dbHelper.setPoolWorkoutUploaded(workout, true);
                                        CloudHelper.shareWorkout(self, workout, false);
                                        Log.d(TAG, "PoolWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                Log.e(TAG, "s3error: " + ex.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onProgressUpdate(boolean notMainThread) {

                    }
                });
            }
        });
        // Added to the list before start so a sync finish running at that moment will still join
        // it.
        onWorkoutUpdateThreads.add(thread);
        thread.start();
    }

    /**
     * Runs the same two-part upload as onPoolWorkoutUpdate for a workout already in the database;
     * it is called from the re-upload thread in onCreate and stores nothing locally itself.
     */
    public void reUploadPoolWorkout(final PoolWorkout poolWorkout) {
        final WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(getApplicationContext());
        // A new entry replaces any earlier one for the same real_time, so older partial flags are
        // dropped and both parts must finish again.
        poolUploadEntryMap.put(poolWorkout.getReal_time(), new PoolUploadEntry(poolWorkout));
        // The device address comes from mMarlin, which onCreate always sets before the re-upload
        // thread starts.
        CloudHelper.uploadWorkout(this, mMarlin.getAddress(), poolWorkout, new DynamoDBUploadListener() {
            @Override
            public void uploadFinish() {
                PoolUploadEntry entry = poolUploadEntryMap.get(poolWorkout.getReal_time());
                entry.setDbok(true);
                if (entry.isUploadComplete()) {
                    PoolWorkout workout = entry.getWorkout();
                    workout.uploaded_cloud(true);
                    dbHelper.setPoolWorkoutUploaded(workout, true);
                    CloudHelper.shareWorkout(self, workout, false);
                    Log.d(TAG, "PoolWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                }
            }

            @Override
            public void uploadError(String errorMessage) {
                Log.e(TAG, "dberror: " + errorMessage);
            }
        });

        // upload swim dat file.
        beginUpload(poolWorkout.getDatFile(MainActivity.this), "POOLSWIM/", new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    PoolUploadEntry entry = poolUploadEntryMap.get(poolWorkout.getReal_time());
                    entry.setDatok(true);
                    if (entry.isUploadComplete()) {
                        PoolWorkout workout = entry.getWorkout();
                        workout.uploaded_cloud(true);
                        dbHelper.setPoolWorkoutUploaded(workout, true);
                        CloudHelper.shareWorkout(self, workout, false);
                        Log.d(TAG, "PoolWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "s3error: " + ex.getMessage());
            }
        });

    }

    /**
     * Called once per synced open-water summary. It first joins every earlier workout thread, then
     * on its own thread builds, stores and writes a GPX file for the workout, uploads the record,
     * dat and GPX files, and unless the user opted out starts a share-collision check.
     */
    @Override
    public void onOpenWaterWorkoutUpdate(final OpenWaterSummary openWaterSummary) {
        // Everything below runs on this new thread; the joins after it run on the caller's thread
        // before it starts.
        Thread thread = new Thread(new Runnable() {
            @SuppressLint("LogNotTimber")
            @Override
            public void run() {
                final OpenWaterWorkout openWaterWorkout = new OpenWaterWorkout();
                openWaterWorkout.setSync_time(openWaterSummary.getSync_time());
                Log.w(TAG, "SYNC TIME = " + String.valueOf(openWaterSummary.getSync_time()));
                openWaterWorkout.setReal_time(openWaterSummary.getReal_time());
                openWaterWorkout.setTotal_time(openWaterSummary.getTotal_time());
                openWaterWorkout.setDistance(openWaterSummary.getDistance());
                openWaterWorkout.setFirm_vers(mMarlin.getVersion());
                openWaterWorkout.setReportType(openWaterSummary.getReport_type());
                openWaterWorkout.setActualSwimTime(openWaterSummary.getTotal_swim_time());
                openWaterWorkout.setStrokeRate(openWaterSummary.getStroke_rate());
                // Same time-zone rule as for pool workouts: the summary's own zone from firmware
                // 2.8.00 on, otherwise the phone's offset at the workout time.
                if (mMarlin.getFWVersionValue() >= firmware_2_8_00.VERSION_CODE) {
                    openWaterWorkout.setTimeZone(openWaterSummary.getTimeZone());
                } else {
                    openWaterWorkout.setTimeZone(new GregorianCalendar().getTimeZone().getOffset(openWaterWorkout.getReal_time() * 1000L) / 1000);
                }
                Log.d(TAG, "course_id=" + openWaterSummary.getCourse_id());
                // A course id is stored whenever it is non-zero; the full course is attached only
                // if it is in the local course database.
                if (mMarlin.getFWVersionValue() >= firmware_2_8_00.VERSION_CODE && openWaterSummary.getCourse_id() != 0) {
                    openWaterWorkout.setCourseID(openWaterSummary.getCourse_id());
                    CourseDatabaseHelper dbr = new CourseDatabaseHelper(MainActivity.this);
                    Course course = dbr.getCourse(openWaterSummary.getCourse_id());
                    if (course != null) {
                        openWaterWorkout.setCourse(course);
                    }
                }
                // A null mode config leaves the workout's default in place.
                if (openWaterSummary.getOpenWaterModeConfig() != null) {
                    openWaterWorkout.setOpenWaterModeConfig(openWaterSummary.getOpenWaterModeConfig());
                }
                openWaterWorkout.setUser_id(mUserSetting.getCacheUserEmail());
                openWaterWorkout.setDevice_id(mDeviceSetting.getCacheMarlinAddress());
                openWaterWorkout.uploaded_cloud(false);
                // Milliseconds to seconds, same conversion as for pool workouts.
                openWaterWorkout.setLast_edit_time(openWaterSummary.getSync_time() / 1000);
                openWaterWorkout.setGpsResults(openWaterSummary.getGpsResults());
                openWaterWorkout.setmPath(openWaterSummary.getPoints());

                // Program ids are only taken when the firmware value is at least 133888 and the id
                // is positive.
                if (mMarlin.getFWVersionValue() >= 133888 && openWaterSummary.getProgram_id() > 0) {
                    openWaterWorkout.setProgramID(openWaterSummary.getProgram_id());
                }

                if (pInfo != null) {
                    openWaterWorkout.setApp_version("AND-" + pInfo.versionName);
                } else {
                    openWaterWorkout.setApp_version("AND-unknown");
                }

                // Calories are computed last, after distance, times and stroke data are set.
                openWaterWorkout.setCalories(openWaterWorkout.getTotalCalories(mUserSetting.getUserWeightInt()));

                final WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(getApplicationContext());
                // Stored as not uploaded before any network work, so the row exists even if the
                // uploads never finish.
                dbHelper.insertOpenWaterWorkout(openWaterWorkout);
                // The GPX file is written before the upload below, which reads it from the same
                // path; a missing file is only logged and its flag never becomes true.
                GPXGenerator gpxGenerator = new GPXGenerator();
                gpxGenerator.saveToFile(
                        openWaterWorkout,
                        new FileHelper(MainActivity.this).gpxFile(openWaterWorkout.getReal_time(),
                                openWaterWorkout.getSync_time(),
                                false),
                        MainActivity.this);
                // Upload and share check both wait for an online, signed-in session.
                SystemHelper.doOnlineAuthTask(self, self, new DoOnlineAuthTaskHandler() {
                    @Override
                    public void doWithOnlineAuth() {
                        // Entry is created before the three uploads so each listener finds it.
                        openWaterUploadEntryMap.put(openWaterWorkout.getReal_time(), new OpenWaterUploadEntry(openWaterWorkout));
                        // Upload to dynamodb
                        CloudHelper.uploadWorkout(MainActivity.this, mMarlin.getAddress(), openWaterWorkout, new DynamoDBUploadListener() {
                            @Override
                            public void uploadFinish() {
                                Log.d(TAG, "OnUploadFinish");
                                OpenWaterUploadEntry entry = openWaterUploadEntryMap.get(openWaterWorkout.getReal_time());
                                entry.setDbok(true);
                                // All three parts must finish (record, dat, GPX) before the
                                // workout is marked uploaded and shared; the last listener to
                                // finish does this.
                                if (entry.isUploadComplete()) {
                                    OpenWaterWorkout workout = entry.getWorkout();
                                    workout.uploaded_cloud(true);
                                    dbHelper.setOpenWaterWorkoutUploaded(workout, true);
                                    Log.d(TAG, "OpenWaterWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                                    CloudHelper.shareWorkout(self, workout, false);
                                }
                            }

                            @Override
                            public void uploadError(String errorMessage) {
                                Log.e(TAG, "dberror:" + errorMessage);
                            }
                        });

                        // upload swim dat file.
                        beginUpload(openWaterWorkout.getDatFile(MainActivity.this), "OPENSWIM/", new TransferListener() {
                            // Dat upload under OPENSWIM/; only COMPLETED sets its flag.
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                if (state.equals(TransferState.COMPLETED)) {
                                    OpenWaterUploadEntry entry = openWaterUploadEntryMap.get(openWaterWorkout.getReal_time());
                                    entry.setDatok(true);
                                    if (entry.isUploadComplete()) {
                                        OpenWaterWorkout workout = entry.getWorkout();
                                        workout.uploaded_cloud(true);
                                        dbHelper.setOpenWaterWorkoutUploaded(workout, true);
                                        Log.d(TAG, "OpenWaterWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                                        CloudHelper.shareWorkout(self, workout, false);
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                Log.e(TAG, "s3error: " + ex.getMessage());
                            }
                        });

                        // upload gpx file
                        beginUpload(openWaterWorkout.getGpxFile(MainActivity.this), "OPENSWIM/", new TransferListener() {
                            // GPX upload to the same folder; its completion sets the third flag.
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                if (state.equals(TransferState.COMPLETED)) {
                                    OpenWaterUploadEntry entry = openWaterUploadEntryMap.get(openWaterWorkout.getReal_time());
                                    // If this is the last of the three parts, the completion step
                                    // below runs here.
                                    entry.setGpxok(true);
                                    if (entry.isUploadComplete()) {
                                        OpenWaterWorkout workout = entry.getWorkout();
                                        workout.uploaded_cloud(true);
                                        dbHelper.setOpenWaterWorkoutUploaded(workout, true);
                                        Log.d(TAG, "OpenWaterWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                                        CloudHelper.shareWorkout(self, workout, false);
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                Log.e(TAG, "s3error: " + ex.getMessage());
                            }
                        });

                        // Users who opted out of publishing routes skip the share check, so their
                        // workouts never reach workoutsToShare.
                        if (!mUserSetting.isNeverPublishRoutes()) {
                            // Runs on its own thread because it reverse-geocodes and queries
                            // DynamoDB, both blocking calls.
                            Thread shareThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<LatLng> shareWaypoints = new ArrayList<>();
                                    // The path is filtered before checking; fewer than two points
                                    // cannot form a route, so such a workout is banned and the
                                    // check ends.
                                    ArrayList<Point> workoutPath = GeoHelper.filterPath(openWaterWorkout.getWorkoutPath(MainActivity.this));
                                    if (workoutPath != null && workoutPath.size() >= 2) {
                                        for (Point p : workoutPath) {
                                            shareWaypoints.add(new LatLng(p.getLatLng().latitude, p.getLatLng().longitude));
                                        }
                                        // Only the starting point is reverse-geocoded; the result
                                        // drives both the country key of the query and the title.
                                        openWaterWorkout.setAddress(GeoHelper.locationToAddress(MainActivity.this, shareWaypoints.get(0)));
                                    } else {
                                        // Banned workouts are kept so later workouts in the same
                                        // sync that overlap them are banned too.
                                        bannedShareWorkouts.add(openWaterWorkout);
                                        Log.d(TAG, "share course banned due to not enough points");
                                        return;
                                    }
                                    // Three checks in turn (pending shares, banned workouts,
                                    // shared courses in the database); the first collision bans
                                    // the workout and the later checks are skipped.
                                    boolean isCollided = false;
                                    // Compares against workouts already accepted in this sync, so
                                    // two overlapping swims are not both offered.
                                    for (OpenWaterWorkout workout : workoutsToShare) {
                                        isCollided = GeoHelper.isPathCollide(MainActivity.this, shareWaypoints, workout);
                                        if (isCollided) {
                                            bannedShareWorkouts.add(openWaterWorkout);
                                            Log.d(TAG, "ShareCourse collision found from to be share workout");
                                            break;
                                        }
                                    }
                                    // Runs only if no collision was found so far.
                                    if (!isCollided) {
                                        for (OpenWaterWorkout workout : bannedShareWorkouts) {
                                            isCollided = GeoHelper.isPathCollide(MainActivity.this, shareWaypoints, workout);
                                            if (isCollided) {
                                                bannedShareWorkouts.add(openWaterWorkout);
                                                Log.d(TAG, "ShareCourse collision found from banned share workout");
                                                break;
                                            }
                                        }
                                    }

                                    // The database is only queried when the local lists showed no
                                    // collision.
                                    if (!isCollided) {
                                        // Query box built around the start point with GeoHelper's
                                        // radius of 100.0; only stored courses starting inside it
                                        // are checked.
                                        LatLngBounds bounds = GeoHelper.centerRadiustoBounds(shareWaypoints.get(0), 100.0);
                                        MarlinShareCourseTable hashKey = new MarlinShareCourseTable();
                                        // The table's hash key is the country code, or "--" when
                                        // geocoding found no address.
                                        hashKey.setCountry(openWaterWorkout.getAddress() != null ?
                                                openWaterWorkout.getAddress().getCountryCode() : "--");
                                        // Placeholders for the filter below; the box corners
                                        // become the between limits for start latitude and
                                        // longitude.
                                        Map<String, AttributeValue> eav = new HashMap<>();
                                        eav.put(":lat1", new AttributeValue().withN(String.valueOf(bounds.southwest.latitude)));
                                        eav.put(":lat2", new AttributeValue().withN(String.valueOf(bounds.northeast.latitude)));
                                        eav.put(":lng1", new AttributeValue().withN(String.valueOf(bounds.southwest.longitude)));
                                        eav.put(":lng2", new AttributeValue().withN(String.valueOf(bounds.northeast.longitude)));
                                        Log.d(TAG, "ShareCourse hashkey=" + hashKey.getCountry() + ",start=" + shareWaypoints.get(0) + " , bounds=(" + eav.get(":lat1") + "," + eav.get(":lng1") + "," + eav.get(":lat2") + "," + eav.get(":lng2"));
                                        // The hash key picks the country partition; the filter
                                        // then keeps only courses whose start falls in the box.
                                        DynamoDBQueryExpression<MarlinShareCourseTable> queryExpression = new DynamoDBQueryExpression<MarlinShareCourseTable>()
                                                .withHashKeyValues(hashKey)
                                                .withFilterExpression("(StartLat between :lat1 and :lat2) and (StartLng between :lng1 and :lng2)")
                                                .withExpressionAttributeValues(eav);
                                        // Blocking query on this thread; an exception here ends
                                        // the thread and the workout is neither shared nor banned.
                                        List<MarlinShareCourseTable> shareCourses = AWSMobileClient.defaultMobileClient().getDynamoDBMapper().query(MarlinShareCourseTable.class, queryExpression);
                                        // An empty result leaves isCollided false, so the workout
                                        // becomes shareable.
                                        if (shareCourses.size() > 0) {
                                            for (MarlinShareCourseTable course : shareCourses) {
                                                isCollided = GeoHelper.isPathCollide(MainActivity.this, course.getWaypoints(), openWaterWorkout);
                                                if (isCollided) {
                                                    bannedShareWorkouts.add(openWaterWorkout);
                                                    Log.d(TAG, "ShareCourse collision found from database: " + course.getShareCourseID());
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // no collision, able to share workout
                                    if (!isCollided) {
                                        // The title uses the first address line, or a placeholder
                                        // when no address was found.
                                        openWaterWorkout.setTitle(getString(R.string.swim_near, openWaterWorkout.getAddress() == null ?
                                                getString(R.string.unknown_place) : openWaterWorkout.getAddress().getAddressLine(0)));
                                        // Added last so sync finish, after joining this thread,
                                        // sees it in the list for ShareCoursesFragment.
                                        workoutsToShare.add(openWaterWorkout);
                                        Log.d(TAG, "ShareCourse added:" + openWaterWorkout.getUser_id()
                                                + "_swim_" + openWaterWorkout.getReal_time());
                                    }
                                }
                            });
                            // Iterate over a copy since finished threads are removed from the list
                            for (Thread thread : new ArrayList<>(shareCheckThreads)) {
                                // Joining earlier checks first runs them one after another, so
                                // each sees the lists the previous check left behind; otherwise
                                // two overlapping workouts could both pass.
                                try {
                                    thread.join();
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }
                                // Removing joined threads keeps the list to the checks still
                                // possibly running.
                                shareCheckThreads.remove(thread);
                            }
                            // Added before start so the sync-finish join cannot miss it.
                            shareCheckThreads.add(shareThread);
                            shareThread.start();
                        }
                    }

                    @Override
                    public void onProgressUpdate(boolean notMainThread) {

                    }
                });
            }
        });
        // Blocks the caller until every earlier workout thread has ended, so open-water workouts
        // are processed one at a time after any pool work before them.
        for (Thread updateThread : onWorkoutUpdateThreads) {
            try {
                updateThread.join();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Tracked like pool threads so sync finish joins it.
        onWorkoutUpdateThreads.add(thread);
        thread.start();
    }

    /**
     * Runs the three-part open-water upload for a workout already stored locally; it is called
     * from the re-upload thread in onCreate, writes no GPX and runs no share check.
     */
    public void reUploadOpenWaterWorkout(final OpenWaterWorkout openWaterWorkout) {
        final WorkoutDatabaseHelper dbHelper = new WorkoutDatabaseHelper(getApplicationContext());
        // A new entry with all flags false replaces any earlier one for this real_time, so all
        // three parts must finish again.
        openWaterUploadEntryMap.put(openWaterWorkout.getReal_time(), new OpenWaterUploadEntry(openWaterWorkout));
        openWaterUploadEntryMap.put(openWaterWorkout.getReal_time(), new OpenWaterUploadEntry(openWaterWorkout));
        // Upload to dynamodb
        CloudHelper.uploadWorkout(MainActivity.this, mMarlin.getAddress(), openWaterWorkout, new DynamoDBUploadListener() {
            // Same completion rule as the live path: the last of the three parts marks the row
            // uploaded and shares it.
            @Override
            public void uploadFinish() {
                Log.d(TAG, "OnUploadFinish");
                OpenWaterUploadEntry entry = openWaterUploadEntryMap.get(openWaterWorkout.getReal_time());
                entry.setDbok(true);
                if (entry.isUploadComplete()) {
                    OpenWaterWorkout workout = entry.getWorkout();
                    workout.uploaded_cloud(true);
                    dbHelper.setOpenWaterWorkoutUploaded(workout, true);
                    Log.d(TAG, "OpenWaterWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                    CloudHelper.shareWorkout(self, workout, false);
                }
            }

            @Override
            public void uploadError(String errorMessage) {

            }
        });

        // upload swim dat file.
        beginUpload(openWaterWorkout.getDatFile(MainActivity.this), "OPENSWIM/", new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    OpenWaterUploadEntry entry = openWaterUploadEntryMap.get(openWaterWorkout.getReal_time());
                    entry.setDatok(true);
                    if (entry.isUploadComplete()) {
                        OpenWaterWorkout workout = entry.getWorkout();
                        workout.uploaded_cloud(true);
                        dbHelper.setOpenWaterWorkoutUploaded(workout, true);
                        Log.d(TAG, "OpenWaterWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                        CloudHelper.shareWorkout(self, workout, false);
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("S3transferError", ex.getMessage());
            }
        });

        // upload gpx file
        beginUpload(openWaterWorkout.getGpxFile(MainActivity.this), "OPENSWIM/", new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    OpenWaterUploadEntry entry = openWaterUploadEntryMap.get(openWaterWorkout.getReal_time());
                    entry.setGpxok(true);
                    if (entry.isUploadComplete()) {
                        OpenWaterWorkout workout = entry.getWorkout();
                        workout.uploaded_cloud(true);
                        dbHelper.setOpenWaterWorkoutUploaded(workout, true);
                        Log.d(TAG, "OpenWaterWorkout uploaded to cloud: " + workout.getUser_id() + "_" + workout.getReal_time());
                        CloudHelper.shareWorkout(self, workout, false);
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("S3transferError", ex.getMessage());
            }
        });
    }

    /**
     * Records a summary that could not be parsed: adds the app version, sends the summary to
     * DynamoDB, and uploads its dat file to S3 under INVALIDSWIM/ with no completion tracking.
     */
    @Override
    public void onInvalidWorkoutUpload(final InvalidSummary invalidSummary) {
        // Same version string as elsewhere, with "AND-unknown" when the package lookup failed in
        // onCreate.
        if (pInfo != null) {
            invalidSummary.setAppVersion("AND-" + pInfo.versionName);
        } else {
            invalidSummary.setAppVersion("AND-unknown");
        }
        Log.e("invalidWorkout", invalidSummary.getError());
        // 上傳到dynamoDB
        CloudHelper.uploadWorkout(this, mMarlin.getAddress(), invalidSummary);
        // The dat file is found from the summary's real and sync times, the same pair used for
        // normal workouts.
        FileHelper fileHelper = new FileHelper(this);
        File file = fileHelper.datFile(invalidSummary.getReal_time(), invalidSummary.getSync_time());
        // A null listener means the S3 result is never observed for invalid workouts.
        beginUpload(file, "INVALIDSWIM/", null);
    }

    /**
     * Long toast; it is used for program errors and DFU milestones.
     */
    protected void alertUser(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void beginUpload(File file, String swimType, TransferListener listener) {
        TransferUtility transferUtility = AWSMobileClient.defaultMobileClient().getTransferUtility(this);
        // A missing file is only logged; the listener is never attached, so an upload entry
        // waiting on this part stays incomplete.
        if (file.exists()) {
            // 用email分類資料夾
            // 用游泳類型再做一層分類資料夾
            TransferObserver observer = transferUtility.upload(
                    "marlinapp"
                    , mUserSetting.getCacheUserEmail() + "/" + swimType + file.getName()
                    , file);
            // listen to state change
            if (listener != null) {
                // Attaching the listener after upload starts is how the caller learns of
                // completion for each part.
                observer.setTransferListener(listener);
            }
        } else {
            // Because nothing is reported to the listener, the workout keeps its not-uploaded flag
            // and is retried on a later start.
            Log.e(TAG, "beginUpload file not found");
        }
    }

    /**
     * Path overload: a null path shows a toast and uploads nothing; otherwise it wraps the path in
     * a File and hands off.
     */
    private void beginUpload(String filePath, String swimType, TransferListener listener) {
        // A null path cannot become a File, so the user is told and the call ends.
        if (filePath == null) {
            Toast.makeText(this, getString(R.string.toast_file_not_found), Toast.LENGTH_LONG).show();
            return;
        }
        File file = new File(filePath);
        beginUpload(file, swimType, listener);
    }

    /**
     * Fragments call this to switch the toolbar between drawer mode and back-arrow mode.
     */
    @Override
    public void setDrawerEnabled(boolean enabled) {
        // Drawer mode: the up arrow is hidden, the hamburger shown, the drawer unlocked, and a new
        // toggle installed and synced so the icon matches the drawer state.
        if (enabled) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(true);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // Remove previous listener
            toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            drawer.setDrawerListener(toggle);
            toggle.syncState();

        } else {
            // Back-arrow mode: the hamburger is hidden, a custom up icon is shown, the lock mode
            // is set and the drawer closed; the home button then reaches onOptionsItemSelected,
            // which pops the back stack.
            toggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_previous_item);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            drawer.closeDrawer(Gravity.START);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Counts a network as online while it is still connecting, not only once connected.
     */
    public boolean isOnline() {
        // is Online or not
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which is treated as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns true for a connected or connecting network; every other case returns false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Shared with fragments so program screens use the activity's one controller.
     */
    public ProgramController getProgramController() {
        return programController;
    }

    /**
     * May be null after a device has been removed.
     */
    public Marlin getMarlin() {
        return mMarlin;
    }

    public MarlinControl getMarlinControl() {
        return mMarlinControl;
    }

    /**
     * Returns 0 when no Marlin exists; otherwise it logs and returns the firmware value used for
     * all version comparisons.
     */
    public int getFirmwareVersion() {
        if (mMarlin != null) {
            Log.e("FirmwareVersion", String.valueOf(mMarlin.getFWVersionValue()));
            return mMarlin.getFWVersionValue();
        }
        return 0;
    }

    /**
     * Background check for newer firmware: a user with a firmware code in the user table is given
     * that customer image, otherwise the bucket is listed under the device's prefix and the
     * highest matching version kept; the result is compared with the device on the main thread.
     */
    static class LatestFirmwareChecker extends AsyncTask<String, Void, String> {
        private Exception exception;
        /**
         * Weak reference so a running task does not keep a finished activity in memory.
         */
        private WeakReference<MainActivity> actRef;

        public LatestFirmwareChecker(MainActivity activity) {
            actRef = new WeakReference<>(activity);
        }

        /**
         * Clears the stored latest firmware first, so a failed lookup leaves no stale result from
         * an earlier run.
         */
        @SuppressLint("LogNotTimber")
        protected String doInBackground(String... params) {
            Marlin marlin = actRef.get().mMarlin;
            UserSetting userSetting = actRef.get().mUserSetting;
            if (marlin != null) {
                // Reset happens before either lookup, so both paths start from an empty state.
                LatestFirmware.clearLatestFirmware();
                DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                MarlinUserTable marlinUserTable = null;
                // determine customer firmware by userID
                try {
                    // Load errors are logged and the code falls through to the bucket listing.
                    marlinUserTable = mapper.load(
                            MarlinUserTable.class,
                            userSetting.getCacheUserEmail());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                // A firmware code on the user row overrides the public listing and returns early
                // without scanning the bucket.
                if (marlinUserTable != null && marlinUserTable.getFWCode() != null) {
                    Log.e(TAG, "user fw code = " + marlinUserTable.getFWCode());
                    LatestFirmware.setCustomerFirmware(true, marlin.getS3KeyPrefix(), marlinUserTable.getFWCode());
                    return null;
                } else {
                    Log.d(TAG, "user fw code = null");
                }
                // Any listing or parsing failure is stored in exception and leaves whatever latest
                // version was set so far.
                try {
                    String s3KeyPrefix = marlin.getS3KeyPrefix();
                    List<S3ObjectSummary> objectSummaries = AWSMobileClient.defaultMobileClient().getAmazonS3Client()
                            .listObjects("marlinfirmware", s3KeyPrefix).getObjectSummaries();
                    Log.e("List firmware:", "Prefix: " + marlin.getS3KeyPrefix());
                    for (S3ObjectSummary s3objectSummary : objectSummaries) {
                        String key = s3objectSummary.getKey();

                        // Matches keys of the form prefix plus two-digit fields like 02_09_11,
                        // with an optional _P before .zip; for example "<prefix>02_09_11_P.zip"
                        // matches but "<prefix>2_9_11.zip" does not.
                        String pattern = "^(" + marlin.getS3KeyPrefix().replace("/", "\\/") + ")[0-9]{2}_[0-9]{2}_[0-9]{2}(_P|)(.zip)$";
                        boolean ver_file = key.matches(pattern);
                        if (ver_file) {
                            Log.e("List firmware", key);
                            // The version name is the key without its prefix, such as
                            // 02_09_11.zip.
                            String ver_name = key.replace(marlin.getS3KeyPrefix(), "");
                            //compare if ver is newer
                            if (LatestFirmware.checkFileKey(ver_name, marlin.isMarlinP()) && LatestFirmware.getTempVersionValue(ver_name) > LatestFirmware.getVersionValue()) {
                                // Kept only when the file suits this device variant and its value
                                // beats the best found so far, so after the loop the highest
                                // version wins.
                                LatestFirmware.setLatestFirmware(key, ver_name);
                            }
                        }
                    }
                    Log.d(TAG, "Latest ver firmware is " + LatestFirmware.getVersionName());
                    Log.d(TAG, "Latest firmware s3 key " + LatestFirmware.getFileKey());
                } catch (Exception e) {
                    // The exception is kept rather than thrown so onPostExecute still runs.
                    this.exception = e;
                }
            }

            return null;
        }

        /**
         * When the device is behind the found version, sets found_new_firmware, asks the Marlin
         * for an update and tells fragments through a dfu_warning_update event.
         */
        protected void onPostExecute(String total) {
            Marlin marlin = actRef.get().mMarlin;
            // Also runs after the customer-firmware path, comparing against whatever value
            // LatestFirmware then holds.
            if (marlin != null && marlin.getFWVersionValue() < LatestFirmware.getVersionValue()) {
                // ready to update newest firmware lite
                actRef.get().found_new_firmware = true;
                marlin.requestMarlinUpdate(true);
                EventBus.getDefault().post(new FragmentEvent("dfu_warning_update", actRef.get().found_new_firmware));
            }
        }
    }

    /**
     * Log entry with no extra text: the file holds only the timestamp.
     */
    @Override
    public void writeS3DebugLog(String fileName) {
        this.writeS3DebugLog(fileName, null);
    }

    /**
     * Key is "<cached email>/AndroidBleDebugLog/<millis>_<fileName>.txt", and the body is the
     * current millis plus the text on a new line if given; for example a scan failure with code 2
     * gives a body of "<millis>\n2".
     */
    @Override
    public void writeS3DebugLog(String fileName, String text) {
        // The timestamp in the key and the one in the body come from separate clock reads and can
        // differ by a few milliseconds.
        AWSS3Helper.getInstance().putObject(this,
                mUserSetting.getCacheUserEmail() + "/AndroidBleDebugLog/" + String.valueOf(System.currentTimeMillis()) + "_" + fileName + ".txt",
                new StringBuilder()
                        .append(System.currentTimeMillis())
                        .append(TextUtils.isEmpty(text) ? "" : "\n" + text).toString());
    }

    /**
     * Static so it holds no reference to an activity; it is created once in the static block and
     * shared.
     */
    public static class MessageHandler extends Handler {
        @SuppressLint("LogNotTimber")
        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the progress value sent by the summary service.
            int progress = msg.arg1;

        }
    }

    /**
     * Tracks the two upload parts of a pool workout: the DynamoDB record and the S3 dat file.
     */
    private class PoolUploadEntry {
        private boolean dbok = false;
        private boolean datok = false;
        private PoolWorkout workout;

        private PoolUploadEntry(PoolWorkout w) {
            workout = w;
        }

        private PoolWorkout getWorkout() {
            return workout;
        }

        private void setWorkout(PoolWorkout workout) {
            this.workout = workout;
        }

        private boolean isDbok() {
            return dbok;
        }

        private boolean isDatok() {
            return datok;
        }

        private void setDbok(boolean dbok) {
            this.dbok = dbok;
        }

        private void setDatok(boolean datok) {
            this.datok = datok;
        }

        /**
         * Both parts must be done; the listener that sets the second flag sees true.
         */
        private boolean isUploadComplete() {
            return dbok && datok;
        }
    }

    /**
     * Tracks the three upload parts of an open-water workout: record, dat file and GPX file.
     */
    private class OpenWaterUploadEntry {
        private boolean dbok = false;
        private boolean gpxok = false;
        private boolean datok = false;
        private OpenWaterWorkout workout;

        private OpenWaterUploadEntry(OpenWaterWorkout openWaterWorkout) {
            workout = openWaterWorkout;
        }

        private OpenWaterWorkout getWorkout() {
            return workout;
        }

        private void setWorkout(OpenWaterWorkout workout) {
            this.workout = workout;
        }

        private boolean isDbok() {
            return dbok;
        }

        private boolean isGpxok() {
            return gpxok;
        }

        private boolean isDatok() {
            return datok;
        }

        private void setDbok(boolean dbok) {
            this.dbok = dbok;
        }

        private void setGpxok(boolean gpxok) {
            this.gpxok = gpxok;
        }

        private void setDatok(boolean datok) {
            this.datok = datok;
        }

        /**
         * All three flags must be set; only the last finishing part sees true.
         */
        private boolean isUploadComplete() {
            return dbok && gpxok && datok;
        }
    }

    /**
     * Looks up the phone's country from a public IP geolocation service on a background thread
     * and, if it is China, turns on an alternate map setting.
     */
    static class CountryDetector extends AsyncTask<Void, Void, String> {

        /**
         * Weak reference so a slow request does not keep the activity alive.
         */
        WeakReference<MainActivity> selfRef;

        public CountryDetector(MainActivity self) {
            selfRef = new WeakReference<>(self);
        }

        /**
         * Returns the country code, or null when the request or parsing fails.
         */
        @SuppressLint("LogNotTimber")
        @Override
        protected String doInBackground(Void... voids) {
            String countryCode = null;
            HttpURLConnection conn = null;
            try {
                // Plain HTTP request with default timeouts, made only on the first start while
                // online.
                URL ip_api = new URL("http://ip-api.com/json");
                conn = (HttpURLConnection) ip_api.openConnection();
                InputStream inputStream = conn.getInputStream();
                try {
                    // The whole response is read as UTF-8 text before parsing as JSON.
                    String response = SystemHelper.readFullyAsString(inputStream, "UTF-8");
                    JSONObject jsonObject = new JSONObject(response);
                    // optString does not throw on a missing key, so a reply without one does not
                    // end up in the catch block.
                    countryCode = jsonObject.optString("countryCode");
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Stays null after any exception, which onPostExecute treats as no change.
            return countryCode;
        }

        /**
         * Runs on the main thread; it changes the map setting only for an exact match with China's
         * country code.
         */
        @SuppressLint("LogNotTimber")
        @Override
        protected void onPostExecute(String country) {
            // The activity may already be gone; then nothing is changed.
            MainActivity activity = selfRef.get();
            // Locale.CHINA's country is "CN", the code the service returns for China.
            if (activity != null && country != null && country.equals(Locale.CHINA.getCountry())) {
                // use AutoNavi map inside China
                activity.mUserSetting.setUseAutoNaviMap(true);
            }
            super.onPostExecute(country);
        }
    }

    /**
     * Registered in onResume and removed in onPause, so only DFU events that arrive while the
     * activity is in front reach it.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.e(TAG, "onDeviceConnecting");
        }

        // Start and validation also show a toast to the user; the other stages are only logged.
        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.e(TAG, "onDfuProcessStarting");
            alertUser("DFU process starting");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.e(TAG, "onEnablingDfuMode");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.e(TAG, "onFirmwareValidating");
            alertUser("Firmware Validating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.e(TAG, "onDeviceDisconnecting");
        }

        // After a successful update: reconnect to the cached device one second later, clear the
        // new-firmware flag and update request, tell fragments, and cancel notification 283 after
        // 200 ms.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.e(TAG, "onDfuCompleted");
            alertUser("DFU Completed");
            // Reconnect to the cached Marlin after a short delay
            mHandler = new Handler();
            // The one-second delay gives the device time to restart on the new firmware before
            // scanning.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanAndConnectCachedMarlin();
                }
            }, 1000);
            // Clearing the flag and the request removes the update warning, since the device now
            // runs the new image.
            found_new_firmware = false;
            mMarlin.requestMarlinUpdate(false);
            EventBus.getDefault().post(new FragmentEvent("dfu_warning_update", found_new_firmware));
            // Notification 283 is cancelled after a short delay instead of at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.e(TAG, "onDfuAborted");
            alertUser("DFU Aborted");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }

        // Each percent is forwarded to fragments as a dfu_progress_update event.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.w(TAG, "dfu progress: " + String.valueOf(percent) + " %");
            EventBus.getDefault().post(new FragmentEvent("dfu_progress_update", percent));
        }

        // Shows the error in a dialog, records it in DynamoDB as a DfuErrorTable row, and cancels
        // notification 283 after 200 ms; the cached device is not reconnected here.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.e(TAG, "DFU Error: " + message);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("DFU Error: " + message);
            builder.setCancelable(true);

            builder.setNegativeButton(
                    getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog errorAlert = builder.create();
            errorAlert.show();

            // The row keeps the user, time, device address, error code, type and message so failed
            // updates can be looked up later.
            DfuErrorTable dfuErrorTable = new DfuErrorTable();
            dfuErrorTable.setUserId(mUserSetting.getCacheUserEmail());
            // Pattern Z writes a numeric offset such as +0800, while the sync debug log uses z for
            // the zone name.
            dfuErrorTable.setDateAndTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").format(new Date()));
            dfuErrorTable.setDeviceAddress(deviceAddress);
            dfuErrorTable.setErrorCode(String.valueOf(error));
            dfuErrorTable.setErrorType(String.valueOf(errorType));
            dfuErrorTable.setErrorMessage(message);
            AWSDynamoDBOperation awsDynamoDBOperation = new AWSDynamoDBOperation(MainActivity.this);
            awsDynamoDBOperation.upload(dfuErrorTable);

            // Same delayed cancel as on abort and completion.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                }
            }, 200);
        }
    };
}
