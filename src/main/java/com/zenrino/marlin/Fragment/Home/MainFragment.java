/*
 * Runs the home summary screen for a connected swim device. It shows cached last-workout figures
 * and enables the pool and open-water buttons according to device state. It also starts background
 * tasks that fetch the latest training program, reload swim algorithm parameters and magnetic
 * offsets from the user's cloud record, and query unread news. Two flags, askSyncDataReady and
 * askSyncProgramReady, hold back the program and data sync prompts until both the device
 * information and the program check are in. A back-stack listener on the shared FragmentManager
 * reacts each time the stack empties: it resets the title and drawer, resends device settings
 * unless told to skip once, and shows any pending data prompt. EventBus messages, received only
 * between onStart and onStop, drive UI refreshes, device info uploads and the two warning buttons.
 */
package com.zenrino.marlin.Fragment.Home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.zenrino.marlin.Activity.Controller.ProgramController;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Communication.FragmentEvent;
import com.zenrino.marlin.ExtSportsApp.UploaderListener;
import com.zenrino.marlin.Fragment.DeviceFragment.CalDeviceProgressFragment;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.DeviceConnectDialogFragment;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.NewsDialog;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.TrendFragment;
import com.zenrino.marlin.Fragment.WorkoutSubFragment.WorkoutMainFragment;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.AppCache;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.Workout;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.AgpsHelper;
import com.zenrino.marlin.SystemHelper.DoOnlineAuthTaskHandler;
import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.marlin.SystemHelper.FirmwareVersion;
import com.zenrino.marlin.SystemHelper.FirmwareVersionManager;
import com.zenrino.marlin.SystemHelper.FirmwareVersionManagerKt;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.AppNewsfeedTable;
import com.zenrino.platysensaws.nosql.MarlinUserTable;
import com.zenrino.platysensmarlin.Marlin;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the trend chart's config listener, so the TrendFragment placed in trendViewFrame
 * calls back into confignChart when its settings are tapped.
 */
public class MainFragment extends Fragment implements TrendFragment.ConfigOnClickListener {
    private static final String TAG = "MainFragment";

    /**
     * Bundle key under which newInstance stores the device parcelable.
     */
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    /**
     * Kept across onCreateView calls, so the layout and its click listeners are built once and
     * reused when the fragment's view is requested again.
     */
    private View rootView = null;

    private Button pool_mode=null;
    private Button ow_mode=null;
    private RelativeLayout history=null;
    protected MainActivity mActivity;

    private CognitoCachingCredentialsProvider credentialsProvider = null;

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    /**
     * Set on each device info or connecting event and cleared by showAskSyncData. It must be true,
     * together with askSyncProgramReady, before showAskSyncProgram runs from the program-fetch
     * path or the delayed check in initiateSync.
     */
    private boolean askSyncDataReady = false;
    /**
     * Becomes true when program checking is off, when the program fetch finishes, when no fetch is
     * running at a device info event, or when the back stack empties with a connected device.
     * showAskSyncProgram clears it.
     */
    private boolean askSyncProgramReady = false;

    /**
     * Pending data-sync prompt, built only when the device holds data and nothing is on the back
     * stack. showAskSyncData pushes it and then sets it back to null.
     */
    private DeviceConnectDialogFragment askSyncDataFragment = null;
    /**
     * Pending program-sync prompt, built in onLatestProgramRetrieved when the fetched program is
     * newer than the stored one; showAskSyncProgram pushes it and nulls it.
     */
    private DeviceConnectDialogFragment askSyncProgramFragment = null;
    private FetchLatestProgramTask fetchLatestProgramTask;
    /**
     * Set when the program prompt is pushed. On the next empty-stack event it keeps the listener
     * from resending real-time and algorithm settings, and the listener resets it on every
     * empty-stack event.
     */
    private boolean isBackStackChangeCausedByEndAskSyncProgram = false;

    private UserSetting mUserSetting = null;
    private ProgramController mProgramController = null;
    private FragmentManager fm = null;
    /**
     * One-shot skip set when the data prompt is pushed. The first empty-stack event afterwards
     * clears it instead of resending settings to the device.
     */
    private boolean suppressSyncOnce = false;

    //firmware version manager
    FirmwareVersionManager fvm = FirmwareVersionManager.INSTANCE;

    /**
     * Both task references are cancelled and nulled in onPause and recreated in the online-auth
     * callback.
     */
    private MainFragment.CheckNewsTask checkNewsTask = null;
    private MainFragment.SwimAlgoParamCheckerTask swimAlgoParamCheckerTask = null;
    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(Marlin m, boolean found_new_firmware) {
        // Only the device is put into the arguments, under ARG_PARAM2.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();

        args.putParcelable(ARG_PARAM2, m);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Credentials provider taken from the shared mobile client's identity manager.
        credentialsProvider = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();
        // The manager holding this fragment; every sub-screen transaction, the back-stack listener
        // and the back-stack counts below go through it.
        fm = getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Inflated only the first time; later calls skip this block and return the same view
            // with its listeners intact.
            rootView = inflater.inflate(R.layout.fragment_data_summary, container, false);
            // Must follow the inflate, because workoutInfoUpdate looks up its text views in
            // rootView.
            workoutInfoUpdate();

            //pool mode button
            pool_mode=(Button) rootView.findViewById(R.id.pool_button);
            pool_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Adds the mode setup screen in pool mode (true) over this one under its class
                    // name. executePendingTransactions applies it at once, so the back-stack
                    // listener sees the new entry immediately.
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment frg = ModeSetupFragment.newInstance(mActivity.getMarlin(), true);
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, frg, ModeSetupFragment.class.getSimpleName());
                    ft.addToBackStack(ModeSetupFragment.class.getSimpleName());
                    ft.commit();
                    fm.executePendingTransactions();
                }
            });
            // Starts disabled; uiRefresh enables it only once the device reports the connected
            // state.
            pool_mode.setEnabled(false);

            //ow mode button
            ow_mode=(Button) rootView.findViewById(R.id.open_water_button);
            ow_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same as the pool button, but the mode setup screen is created with false for
                    // open water.
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, ModeSetupFragment.newInstance(mActivity.getMarlin(), false), ModeSetupFragment.class.getSimpleName());
                    ft.addToBackStack(ModeSetupFragment.class.getSimpleName());
                    ft.commit();
                    fm.executePendingTransactions();
                }
            });
            ow_mode.setEnabled(false);

            //history button
            history=(RelativeLayout) rootView.findViewById(R.id.last_swim);
            history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Replaces the content instead of adding a back-stack entry, so the history
                    // screen is not popped back to this fragment through the stack.
                    FragmentTransaction transaction = fm.beginTransaction();
                    WorkoutMainFragment mainfrag = new WorkoutMainFragment();
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                    transaction.replace(R.id.content_frame, mainfrag);
                    transaction.commit();
                }
            });
            history.setEnabled(true);
        }

        // Runs on every view creation, including reuse of the cached view, so the summary reflects
        // the latest cached workout.
        workoutInfoUpdate();
        //update dfu warning
        if( fvm.getTargetFirmwareVersion() != null )  {
            // A target firmware had been found
            showDfuWarning(true);
        } else {
            // With no target firmware, the warning button is hidden and its listener cleared.
            showDfuWarning(false);
        }

        // The drawer is enabled here and again in the posted runnable below.
        mActivity.setDrawerEnabled(true);
        // Removing before adding keeps exactly one registration of the same listener instance when
        // onCreateView runs more than once.
        fm.removeOnBackStackChangedListener(backStackChangedListener);
        fm.addOnBackStackChangedListener(backStackChangedListener);
        // A fresh settings object on each view creation; the tasks and sync steps below read it
        // through this field.
        mUserSetting = new UserSetting(getContext());
        mProgramController = mActivity.getProgramController();
        Log.d(TAG, mProgramController == null ? "program controller is null" : "program controller is not null");
        // The handler's doWithOnlineAuth starts the three background tasks; its progress callback
        // is left empty.
        SystemHelper.doOnlineAuthTask(mActivity, mActivity, new DoOnlineAuthTaskHandler() {
            @Override
            public void doWithOnlineAuth() {
                // Created even when it is not executed. The null-or-not-RUNNING check on device
                // info events then treats an unstarted task as finished.
                fetchLatestProgramTask = new FetchLatestProgramTask(MainFragment.this);
                if (mUserSetting.isCheckProgramUpdate()) {
                    // With a TrainingPeaks account and program syncing enabled, programs are
                    // pulled first and the fetch starts only in the pull's completion callback.
                    // Otherwise the fetch starts at once.
                    if (mUserSetting.getAccountTrainingPeaks() != null && mUserSetting.getCacheUserTrainingPeaksSyncPrograms())
                        mProgramController.pullTrainingPeaksProgram(new UploaderListener() {
                            @Override
                            public void uploaderComplete() {
                                Log.d(TAG, "pull programs end");
                                fetchLatestProgramTask.execute();
                            }
                        });
                    else {
                        fetchLatestProgramTask.execute();
                    }
                } else {
                    // With program checking off, the program side counts as ready at once, so the
                    // data prompt is not held back waiting for a fetch.
                    askSyncProgramReady = true;
                }

                // New task instances each time, because AsyncTask instances cannot be executed
                // twice and onPause nulls the old ones.
                swimAlgoParamCheckerTask = new MainFragment.SwimAlgoParamCheckerTask(MainFragment.this);
                swimAlgoParamCheckerTask.execute();
                checkNewsTask = new MainFragment.CheckNewsTask(MainFragment.this);
                checkNewsTask.execute();
            }
            @Override
            public void onProgressUpdate(boolean showProgress) {

            }
        }, false);
        // If the device is already connected when the view is built, sync setup starts now rather
        // than waiting for a state event.
        final Marlin m = mActivity.getMarlin();
        if (m != null && m.getState().equals("marlin_state_connected")) {
            initiateSync();
        }

        // Replaces the chart on every view creation.
        setUpTrendView();
        // The two views are toggled from the same setting, so exactly one of the trend chart and
        // the total distance view is visible.
        rootView.findViewById(R.id.trendViewFrame).setVisibility(mUserSetting.isShowBarChartInSummary() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.totalDistanceView).setVisibility(mUserSetting.isShowBarChartInSummary() ? View.GONE : View.VISIBLE);

        // Posted so it runs after the pending TrendFragment transaction; per the note in the
        // workout_update branch, the new chart locks the drawer.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mActivity.setDrawerEnabled(true);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only unfinished, uncancelled tasks are cancelled, and the references are always dropped.
        // The program fetch task is not touched here, so its result still reaches
        // onLatestProgramRetrieved.
        if (swimAlgoParamCheckerTask != null) {
            if (!swimAlgoParamCheckerTask.getStatus().equals(AsyncTask.Status.FINISHED) && !swimAlgoParamCheckerTask.isCancelled()) {
                swimAlgoParamCheckerTask.cancel(true);
            }
            swimAlgoParamCheckerTask = null;
        }
        if (checkNewsTask != null) {
            if (!checkNewsTask.getStatus().equals(AsyncTask.Status.FINISHED) && !checkNewsTask.isCancelled()) {
                checkNewsTask.cancel(true);
            }
            checkNewsTask = null;
        }
    }

    /**
     * Replaces any chart in trendViewFrame on each view creation and on each "workout_update", with
     * this fragment as the config click handler. Nothing happens while fm is null.
     */
    private void setUpTrendView() {
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();

            // Instantiate a new Fragment
            TrendFragment trendFragment = TrendFragment.newInstance(false, true, this);

            transaction.replace(R.id.trendViewFrame, trendFragment);
            // Commit the transaction
            transaction.commit();
        }
    }

    /**
     * Replays a stored raw data file through the device control as if it came from a device. It
     * pushes a connect dialog in progress mode, marks the sync as started, downloads the file with
     * the S3 transfer utility and, once the download completes, feeds it packet by packet to
     * OnDataReceived.
     */
    private void simulateSyncData() {
        // start DeviceConnectDialogFragment to show simulation progress
        DeviceConnectDialogFragment df = DeviceConnectDialogFragment.newInstance(mActivity.getMarlin(), "simulateSyncData");
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.content_frame, df);

        // Add the fragment to the activity, pushing this transaction
        // on to the back stack.
        transaction.addToBackStack("DeviceConnectDialogFragment");
        // Commit the transaction
        transaction.commit();
        // Applies the add now, so the dialog fragment is attached before its UI is switched below.
        fm.executePendingTransactions();

        // switch UI to sync_data_progress
        df.mainFragmentSetUI("sync_data_progress_ui");

        // put marlin state into syncing state
        mActivity.getMarlinControl().simulateSyncDataStart();

        final FileHelper file_helper = new FileHelper(mActivity);
        final File simulate_file = file_helper.tmpFile("simulateSyncData.dat");
        // The download writes into a temporary file; the listener's state callback reports
        // completion.
        TransferObserver ob = AWSMobileClient.defaultMobileClient().getTransferUtility(mActivity).download("marlinrawdata", "user@sample.example/202102200517.dat", simulate_file);
        ob.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state.equals(TransferState.COMPLETED)) {
                    // Reading and replaying run on a new thread, off the transfer listener's
                    // callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (simulate_file.exists()) {
                                int size = (int) simulate_file.length();
                                Log.d(TAG, "file size = " + String.valueOf(size));
                                try {
                                    int[] buff = Workout.fullyReadFileToBytes(simulate_file);
                                    // records are 21 bytes: one leading byte followed by a 20-byte packet
                                    for (int offset = 0; offset < buff.length; offset += 21) {
                                        byte[] packet = new byte[20];
                                        for (int i = 0; i < 20; ++i) {
                                            // Skips each record's leading byte. For example, the
                                            // record at offset 21 copies buff[22] to buff[41] into
                                            // packet[0] to packet[19]; masking with 0xff keeps the
                                            // low 8 bits of each int before the byte cast.
                                            packet[i] = (byte)(buff[offset + 1 + i] & 0xff);
                                        }
                                        Log.d(TAG, String.format("simulate sync data : %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x %02x",
                                                packet[0],
                                                packet[1],
                                                packet[2],
                                                packet[3],
                                                packet[4],
                                                packet[5],
                                                packet[6],
                                                packet[7],
                                                packet[8],
                                                packet[9],
                                                packet[10],
                                                packet[11],
                                                packet[12],
                                                packet[13],
                                                packet[14],
                                                packet[15],
                                                packet[16],
                                                packet[17],
                                                packet[18],
                                                packet[19]));
                                        // Every packet is delivered with the same fixed address
                                        // string, as though received from one device.
                                        mActivity.getMarlinControl().OnDataReceived("FF:FF:FF:FF:FF:FF", packet);
                                    }
                                } catch (IOException e) {
                                    // A read failure ends the replay and prints the message;
                                    // packets sent before the failure stay delivered.
                                    System.out.print(e.getLocalizedMessage());
                                }
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
        });
    }

    @Override
    public void confignChart(TrendFragment trendFragment) {
        if (fm != null) {
            // The config screen gets a callback that makes this chart reload its settings once
            // they change.
            Fragment frg = SummaryChartConfigFragment.newInstance(() -> {
                trendFragment.reloadConfig();
                return null;
            });
            FragmentTransaction transaction = fm.beginTransaction();
            // Slides in from the bottom and fades the current screen. Popping uses the reverse
            // pair.
            transaction.setCustomAnimations(R.anim.enter_from_bottom, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.exit_to_bottom)
                    .add(R.id.content_frame, frg);
            // Placed on the back stack under its class name, so closing it pops the entry and the
            // back-stack listener runs.
            transaction.addToBackStack(frg.getClass().getSimpleName());
            transaction.commit();
            fm.executePendingTransactions();
        }
    }

    /**
     * Does nothing when the EPO check setting is off. Otherwise it asks the device for its AGPS
     * info, downloads an EPO file and compares start dates; if the downloaded data is newer, the
     * user is asked whether to disconnect and send it.
     */
    private void initAgps() {
        AgpsHelper agpsHelper = AgpsHelper.INSTANCE;
        if (!mUserSetting.isCheckEPO()) {
            return;
        }
        Marlin marlin = mActivity.getMarlin();
        agpsHelper.reqeustMarlinAgpsInfo(mActivity, marlin, agpsInfo -> {
            Log.d(MainFragment.class.getSimpleName(), "AGPS info = " + agpsInfo.toString());
            agpsHelper.downloadEPO(mActivity, epoFile -> {
                // A null file means the download failed; only a log line results and the user is
                // not asked.
                if (epoFile == null) {
                    Log.d(MainFragment.class.getSimpleName(), "Fail to get EPO file");
                } else {
                    Date epoDate = agpsHelper.getEPOMostRecentStartDate(epoFile);
                    Log.d(MainFragment.class.getSimpleName(), "AGPS info start Date " + agpsInfo.getStartDate().toString());
                    Log.d(MainFragment.class.getSimpleName(), "Downloaded EPO start Date " + epoDate.toString());
                    // Compared in epoch milliseconds. For example, a downloaded start of 2000
                    // against a device start of 1000 leads to the confirm dialog, while equal or
                    // older dates only log.
                    if (epoDate.getTime() > agpsInfo.getStartDate().getTime()) {
                        SystemHelper.confirm(mActivity, getString(R.string.marlin_gps_data_outdated), getString(R.string.confirm_update_gps), getString(R.string.Yes), getString(R.string.Later), confim -> {
                            if (confim) {
                                // Only a "Yes" answer hands the file off; "Later" leaves the
                                // device untouched.
                                mActivity.disconnectMarlinAndSendEPO();
                            }
                        });
                    } else {
                        Log.d(MainFragment.class.getSimpleName(), "Marlin EPO up-to-date");
                    }
                }
                // The callbacks are Kotlin functions returning Unit, so each lambda returns
                // Unit.INSTANCE.
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Puts the device into real time and sends the stored swim algorithm parameters and magnetic
     * offset. Ten seconds later, if device info has marked the data side ready, it forces the
     * program side ready and shows the prompts, even if the program fetch has not finished.
     */
    private void initiateSync() {
        Log.d(TAG, "marlin to setRealTime: " + mActivity.getMarlin().toString() + ", sync address: " + mActivity.getMarlin().getCurrentMemoryAddress());

        mActivity.getMarlin().setRealTime();
        Marlin marlin = mActivity.getMarlin();
        marlin.sendSwimAlgoWithRetransmission(mUserSetting.getSwimAlgoParam());
        marlin.setMagOffset(mUserSetting.getMagOffset());

        // The 10000 ms delay gives the program fetch that long to finish before the prompt is
        // shown without it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (askSyncDataReady) {
                    askSyncProgramReady = true;
                    showAskSyncProgram();
                }
            }
        }, 10000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // during attach.
        mActivity = (MainActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters so the fragment manager stops calling into this fragment after it is
        // detached.
        fm.removeOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The firmware check is repeated on every resume, so the warning follows the manager's
        // current target.
        if( fvm.getTargetFirmwareVersion() != null )  {
            // A target firmware had been found
            showDfuWarning(true);
        } else {
            showDfuWarning(false);
        }

        // Button states are recomputed from the device's current state on each resume.
        uiRefresh();
        mActivity.getSupportActionBar().setTitle(R.string.title_marlin_summary);
    }

    /**
     * All four cache values must be present, and the last swim date must be above zero, before the
     * summary is shown; otherwise the no-record message and a zero summary appear. The last sync
     * date is shown separately either way.
     */
    public void workoutInfoUpdate() {
        if( AppCache.getCacheSwimAchievemwnt(mActivity) != null &&
                AppCache.getCacheSwimTimes(mActivity) != null &&
                AppCache.getCacheLastSwimDateLong(mActivity) > 0 &&
                AppCache.getCacheLastSwimInfo(mActivity) != null
            )
        {
            // found last workout information from cache
            TextView tvLapAchievemwnt = rootView.findViewById(R.id.total_lap_summary);
            TextView tvLapTimes = rootView.findViewById(R.id.total_lap_summary_unit);
            TextView tvLastDate = rootView.findViewById(R.id.last_swim_real_time);
            TextView tvLastInfo = rootView.findViewById(R.id.last_swim_info);
            rootView.findViewById(R.id.last_swim).setVisibility(View.VISIBLE); // show the workout

            // update the total achievement (meters and lap times)
            tvLapAchievemwnt.setText(AppCache.getCacheSwimAchievemwnt(mActivity));
            tvLapTimes.setText(AppCache.getCacheSwimTimes(mActivity));

            // update the last workout time
            long lastSwimTime = AppCache.getCacheLastSwimDateLong(mActivity);
            // The pool flag chooses between the pool and open-water strings, and the date is
            // filled in using the short date format of the default locale.
            tvLastDate.setText(getString(AppCache.getCacheLastSwimIsPool(mActivity)?R.string.last_swim_s_at_pool:R.string.last_swim_s_at_open_water,
                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(lastSwimTime))));

            // update the last swim distance, times, duration and rate
            tvLastInfo.setText(AppCache.getCacheLastSwimInfo(mActivity));

            showLastWorkoutNoRecordMessage(false);
        }
        else // no workout
        {
            showLastWorkoutNoRecordMessage(true);
            workoutSummaryShowNoRecord();
        }

        // update last seen date
        TextView tvLastSeenDate = rootView.findViewById(R.id.last_sync_date);
        // Zero or below means no sync is recorded, and the placeholder is shown instead of a date.
        long lastSynTime = AppCache.getCacheLastSynTimeLong(mActivity);
        if( lastSynTime > 0 ) {
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(lastSynTime));
            tvLastSeenDate.setText(date);
        }
        else {
            //clear last seen text
            tvLastSeenDate.setText("---");
        }
    }

    /**
     * Shows zero distance: String.format("%.2f", 0 / 1000.0) gives "0.00" with a period decimal
     * separator, and the plural string is picked for quantity 0 with 0 as its argument.
     */
    private void workoutSummaryShowNoRecord() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvPoolLapSummary = (TextView) rootView.findViewById(R.id.total_lap_summary);
                tvPoolLapSummary.setText(String.format("%.2f", 0 / 1000.0));

                TextView tvPoolLapSummaryUnit = (TextView) rootView.findViewById(R.id.total_lap_summary_unit);
                tvPoolLapSummaryUnit.setText(getResources().getQuantityString(R.plurals.total_kilometers_in_d_swims, 0, 0));
            }
        });
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread and posts it otherwise,
     * so either view state can be set from any thread.
     */
    private void showLastWorkoutNoRecordMessage(final Boolean show) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( show ) {
                    // hide summary information
                    rootView.findViewById(R.id.last_swim).setVisibility(View.GONE);

                    // show no record message
                    rootView.findViewById(R.id.no_workout_message).setVisibility(View.VISIBLE);
                }
                else {
                    // hide no record message
                    rootView.findViewById(R.id.no_workout_message).setVisibility(View.GONE);

                    // show summary information
                    rootView.findViewById(R.id.last_swim).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * When enabled, a click reads the target version again at click time. It needs a device object
     * to get the current version and starts tryFirmwareUpdate, whose completion callback hides the
     * warning. With no target or no device, the click does nothing.
     */
    public void showDfuWarning( final boolean enable ) {
        mActivity.runOnUiThread(()-> {
            ImageButton btn = (ImageButton)rootView.findViewById(R.id.warning_bn);
            if( enable ) {
                // show the warning button
                btn.setVisibility(View.VISIBLE);
                btn.setClickable(true);

                // add onclick listener
                btn.setOnClickListener(view -> {
                    FirmwareVersion tgtVer = fvm.getTargetFirmwareVersion();

                    if( tgtVer != null ) {
                        final Marlin marlin = mActivity.getMarlin();
                        if( marlin != null ) {
                            FirmwareVersion currVer = FirmwareVersionManagerKt.getFirmwareVersion(marlin);

                            fvm.tryFirmwareUpdate(mActivity,
                                    currVer ,
                                    tgtVer ,
                                    () -> {
                                        showDfuWarning(false);
                                        return Unit.INSTANCE;
                                    });
                        }
                    }
                });
            }
            else
            {
                // remove click listener
                btn.setClickable(true);
                // The listener is cleared, so a hidden button keeps no handler that could start an
                // update.
                btn.setOnClickListener(null);

                // hide the button
                btn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * When enabled, a click opens a confirm dialog. "Yes" pushes the calibration progress screen
     * for the current device, and "No" dismisses the dialog and clears the field.
     */
    public void showCalWarning( final boolean enable ) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton btn = (ImageButton)rootView.findViewById(R.id.warning_bn2);
                if( enable ) {
                    // show the warning button
                    btn.setVisibility(View.VISIBLE);
                    btn.setClickable(true);

                    // add onclick listener
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                            alertDialogBuilder.setMessage(getString(R.string.cal_confirm));
                            alertDialogBuilder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Fragment frg = CalDeviceProgressFragment.newInstance(mActivity.getMarlin());

                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                            .add(R.id.content_frame, frg);
                                    // Pushed without a back-stack name; popping it still empties
                                    // the stack and triggers the listener.
                                    ft.addToBackStack(null);
                                    ft.commit();
                                    fm.executePendingTransactions();
                                }
                            });

                            alertDialogBuilder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    if( alertDialog != null ) {
                                        alertDialog.dismiss();
                                        alertDialog = null;
                                    }
                                }
                            });

                            alertDialog = alertDialogBuilder.create();
                            // Neither an outside touch nor the back key closes it, so the user
                            // must pick "Yes" or "No".
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    });
                }
                else
                {
                    // remove click listener
                    btn.setClickable(true);
                    btn.setOnClickListener(null);

                    // hide the button
                    btn.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Each call builds a new dialog and overwrites the field that dfuProgressChanged also uses.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this.getContext());
        progressDialog.setMessage(getString(R.string.Connect_to_MARLIN));
        progressDialog.show();
    }
    /**
     * Progress 0 creates and shows a new dialog, 1 to 99 update the message on the existing one,
     * and 100 dismisses it. A call with 0 must come first, because only that value creates the
     * dialog.
     */
    public void dfuProgressChanged( final int percent ) {
        if( percent == 100 ) {
            progressDialog.dismiss();
        }
        else {
            if( percent == 0  ) {
                progressDialog = new ProgressDialog(this.getContext());
                progressDialog.setMessage(getString(R.string.firmware_update_progress,percent));
                progressDialog.show();
            }
            else {
                progressDialog.setMessage(getString(R.string.firmware_update_progress,percent));
                progressDialog.show();
            }

        }
    }


    /**
     * Shows the message as a long toast in the fragment's context.
     */
    protected void alertUser(String message){
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * No device, or a device that is not connected, leaves both buttons grey and disabled. A
     * connected device enables pool mode in cyan and open water in orange, unless isMarlinP is
     * true, in which case open water stays grey and disabled.
     */
    public void uiRefresh(){

        if( mActivity != null )
        {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(mActivity.getMarlin() !=null) {
                        if( mActivity.getMarlin().getState().equals("marlin_state_connected")){
                            pool_mode.setBackgroundResource(R.drawable.button_cyan);
                            pool_mode.setEnabled(true);

                            if( mActivity.getMarlin().isMarlinP())
                            {
                                // Marlin P has no open water mode
                                ow_mode.setBackgroundResource(R.drawable.bu_light_grey_bg);
                                ow_mode.setEnabled(false);
                            }
                            else {
                                ow_mode.setBackgroundResource(R.drawable.button_orange_black);
                                ow_mode.setEnabled(true);
                            }
                        }else{
                            pool_mode.setBackgroundResource(R.drawable.bu_light_grey_bg);
                            ow_mode.setBackgroundResource(R.drawable.bu_light_grey_bg);
                            pool_mode.setEnabled(false);
                            ow_mode.setEnabled(false);
                        }
                    }else {
                        pool_mode.setBackgroundResource(R.drawable.bu_light_grey_bg);
                        ow_mode.setBackgroundResource(R.drawable.bu_light_grey_bg);
                        pool_mode.setEnabled(false);
                        ow_mode.setEnabled(false);
                    }
                }
            });

        }
    }
    /**
     * Built once at field initialisation, so every remove and add call passes the same instance.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener = getListener();
    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener(){

            @Override
            public void onBackStackChanged() {
                if (fm != null) {
                    // Most work happens only when the count reaches 0, meaning every sub-screen
                    // above this one has closed.
                    int backStackEntryCount = fm.getBackStackEntryCount();

                    if (backStackEntryCount == 0) {
                        // closed all sub-fragment
                        mActivity.getSupportActionBar().setTitle(R.string.title_marlin_summary);
                        mActivity.setDrawerEnabled(true);

                        // Consumes the one-shot skip set by showAskSyncData, so closing the data
                        // prompt does not resend settings.
                        if (suppressSyncOnce) {
                            suppressSyncOnce = false;
                        } else if (!isBackStackChangeCausedByEndAskSyncProgram
                                && mActivity.getMarlin() != null && mActivity.getMarlin().getState().equals("marlin_state_connected")) {
                            // When the closed screen was not the program prompt and the device is
                            // connected, the program side is marked ready and real time, algorithm
                            // parameters and magnetic offset are resent.
                            Log.d(TAG, "marlin to setRealTime: " + mActivity.getMarlin().toString() + ", sync address: " + mActivity.getMarlin().getCurrentMemoryAddress());
                            askSyncProgramReady = true;

                            mActivity.getMarlin().setRealTime();
                            mActivity.getMarlin().sendSwimAlgoWithRetransmission(mUserSetting.getSwimAlgoParam());
                            mActivity.getMarlin().setMagOffset(mUserSetting.getMagOffset());
                        }

                        // Reset on every empty-stack event, whichever branch ran, so it affects
                        // only one event.
                        isBackStackChangeCausedByEndAskSyncProgram = false;

                        // Posted rather than run here, so the data prompt's transaction happens
                        // after this listener callback returns. This is how the data prompt
                        // follows a closed program prompt.
                        if (askSyncDataFragment != null) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showAskSyncData();
                                }
                            });
                        }
                        uiRefresh();
                    }

                    // Logged on every back-stack change, not only when the stack empties.
                    Log.e(
                            TAG,
                            "Main fragment backStackEntryCount = "
                                    + String.valueOf(backStackEntryCount));
                }
            }
        };
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events sent while the fragment is stopped are not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FragmentEvent event) {
        // Branches on the message string. Unknown messages and dfu_progress_update fall through
        // without effect.
        if (event.message.equals("main_fragment_ui_update")) {
            uiRefresh();


        }
        else if (event.message.equals("marlin_state_update")) {
            Log.e(TAG, "marlin state update");
            uiRefresh();
        }
        else if (event.message.equals("marlin_info_update") || event.message.equals("marlin_connecting")) {
            uiRefresh();
            final Marlin mMarlin = mActivity.getMarlin();
            if( mMarlin != null ) {
                // Device info is uploaded on each info event for firmware whose version code is
                // below that of 2.9.0.
                if (mActivity.getMarlin().getFWVersionValue() < FirmwareVersionManagerKt.firmwareVersionCode(2,9,0)) {
                    // the older firmware need upload version number
                    SystemHelper.uploadDeviceInfo(mActivity.getMarlin(), mActivity);
                }
                // Entered when the device is not stopped, holds data, or is connecting.
                if( !mMarlin.isMarlinStopped() || mMarlin.isDataInMarlin() || event.message.equals("marlin_connecting")) {
                    Log.d(TAG, "Marlin not stop , has data inside or connect");
                    Log.d(TAG, "marlin_info_update backstack=" + fm.getBackStackEntryCount());

                    // With data on the device and an empty back stack, only the prompt is
                    // prepared; it is shown later through showAskSyncData. With no data, a connect
                    // dialog is pushed unless one is already on top. With data but a non-empty
                    // stack, nothing is prepared.
                    if (mActivity.getMarlin().isDataInMarlin() && fm.getBackStackEntryCount() == 0) {
                        askSyncDataFragment = DeviceConnectDialogFragment.newInstance(mActivity.getMarlin());
                    } else if (!mActivity.getMarlin().isDataInMarlin()) {
                        // avoid new the DeviceConnectDialogFragment twice.
                        Fragment frg = fm.findFragmentById(R.id.content_frame);
                        if (!(frg instanceof DeviceConnectDialogFragment)) {
                            DeviceConnectDialogFragment df = DeviceConnectDialogFragment.newInstance(mActivity.getMarlin());
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.add(R.id.content_frame, df);

                            // Add the fragment to the activity, pushing this transaction
                            // on to the back stack.
                            transaction.addToBackStack("DeviceConnectDialogFragment");
                            // Commit the transaction
                            transaction.commit();
                            fm.executePendingTransactions();
                        }
                    }
                }

                // A connect dialog still showing not_found_ui is switched to its connected UI once
                // the device reports connected.
                if( mActivity.getMarlin().getState().equals("marlin_state_connected")) {
                    Fragment frg = fm.findFragmentById(R.id.content_frame);
                    if (frg instanceof DeviceConnectDialogFragment) {
                        DeviceConnectDialogFragment df = (DeviceConnectDialogFragment) frg;

                        // Set Device Connected UI
                        if (df.getCurrentUI().equals("not_found_ui")){
                            df.setConnectedUI();
                        }
                    }
                }
                // For example, while the fetch task is RUNNING the program flag stays false, and
                // onLatestProgramRetrieved shows the prompts when the fetch ends; a null or
                // finished task counts as ready now.
                askSyncDataReady = true;
                if (fetchLatestProgramTask == null || !fetchLatestProgramTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    askSyncProgramReady = true;
                }
                if (askSyncProgramReady && askSyncDataReady) {
                    showAskSyncProgram();
                }

                // The AGPS freshness check is repeated on every info or connecting event.
                initAgps();
            }
        }
        else if (event.message.equals("marlin_manufacture_data_updated")) {
            // Manufacture data and OH1 id updates each trigger a device info upload.
            SystemHelper.uploadDeviceInfo(mActivity.getMarlin(), mActivity);
        }
        else if (event.message.equals("marlin_oh1_id_updated")) {
            SystemHelper.uploadDeviceInfo(mActivity.getMarlin(), mActivity);

        }else if( event.message.equals("workout_update")){
            // Refreshes the cached summary and rebuilds the trend chart.
            workoutInfoUpdate();
            setUpTrendView();
            // The new TrendFragment locks the drawer; on home itself, open it again after it.
            if (fm != null && fm.getBackStackEntryCount() == 0) {
                new Handler().post(() -> mActivity.setDrawerEnabled(true));
            }
        }
        else if( event.message.equals("dfu_warning_update")) {
            // The button follows whether the manager currently has a target version.
            showDfuWarning(fvm.getTargetFirmwareVersion() != null ? true : false );
        }
        else if( event.message.equals("dfu_progress_update")) {
        }
        else if( event.message.equals("cal_warning_update")) {
            // The event's boolean parameter alone decides whether the calibration warning is
            // shown.
            boolean show = event.getBool_param();
            showCalWarning(show);
        }

    }

    /**
     * Clears the data flag on every call. The pending prompt is pushed only when one exists and no
     * connect dialog is on top; otherwise it stays pending. commitAllowingStateLoss lets the
     * commit go through even when the activity state has already been saved, which matters because
     * the callers run from posted and delayed callbacks.
     */
    private void showAskSyncData() {
        Log.d(TAG, "showAskSyncData");
        askSyncDataReady = false;
        Fragment frg = fm.findFragmentById(R.id.content_frame);
        if (askSyncDataFragment != null && !(frg instanceof DeviceConnectDialogFragment)) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.content_frame, askSyncDataFragment);

            // Add the fragment to the activity, pushing this transaction
            // on to the back stack.
            transaction.addToBackStack("AskSyncData");
            // Commit the transaction
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
            askSyncDataFragment = null;
            // Makes the listener skip resending settings once, when this prompt is closed.
            suppressSyncOnce = true;
        }
    }

    /**
     * Clears the program flag. With program checking off or no pending program prompt, it goes
     * straight to the data prompt. Otherwise it pushes the program prompt unless a connect dialog
     * is on top, and the data prompt follows later from the listener once the stack empties.
     */
    private void showAskSyncProgram() {
        Log.d(TAG, "showAskSyncProgram");
        askSyncProgramReady = false;
        if (!mUserSetting.isCheckProgramUpdate() || askSyncProgramFragment == null) {
            showAskSyncData();
        } else {
            Fragment frg = fm.findFragmentById(R.id.content_frame);
            // With a connect dialog on top, nothing is pushed and the program prompt stays pending
            // even though the flag was cleared.
            if (!(frg instanceof DeviceConnectDialogFragment)) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.content_frame, askSyncProgramFragment);

                // Add the fragment to the activity, pushing this transaction
                // on to the back stack.
                transaction.addToBackStack("AskSyncProgram");
                // Commit the transaction
                transaction.commitAllowingStateLoss();
                fm.executePendingTransactions();
                askSyncProgramFragment = null;
                isBackStackChangeCausedByEndAskSyncProgram = true;
            }
        }
    }

    /**
     * True only when an active network exists and is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Logs the device's current address and re-registers the back-stack listener with
     * remove-then-add, so it stays registered exactly once.
     */
    public void updateMarlin( Marlin m ) {
            Log.d(TAG, "before update marlin variable address: " + mActivity.getMarlin().toString() + ", sync address: " + mActivity.getMarlin().getCurrentMemoryAddress() );
            Log.d(TAG, "after update marlin variable address: " + mActivity.getMarlin().toString() + ", sync address: " + mActivity.getMarlin().getCurrentMemoryAddress() );
            fm.removeOnBackStackChangedListener(backStackChangedListener);
            fm.addOnBackStackChangedListener(backStackChangedListener);
    }


    /**
     * Holds a strong reference to the fragment. It reloads the user's cloud record by cached
     * email, stores the swim algorithm parameter, and stores or clears the magnetic offset. Any
     * exception is printed and yields null.
     */
    private static class SwimAlgoParamCheckerTask extends AsyncTask<Void, Void, String> {
        private MainFragment frag;

        public SwimAlgoParamCheckerTask(MainFragment f) {
            frag = f;
        }

        @Override
        protected String doInBackground(Void... voids) {
            UserSetting usrSetting = frag.mUserSetting;

            try {
                MarlinUserTable marlinUserTable;
                // The record is keyed by the cached user email; a failed load ends in the catch
                // block and a null result.
                marlinUserTable = AWSMobileClient.defaultMobileClient().getDynamoDBMapper().load(MarlinUserTable.class, usrSetting.getCacheUserEmail());
                Log.d(TAG, "SwimAlgoParam = " + marlinUserTable.getUserSwimAlgoParam());
                usrSetting.setSwimAlgoParam(marlinUserTable.getUserSwimAlgoParam());

                Integer x = marlinUserTable.getMagOffsetX();
                Integer y = marlinUserTable.getMagOffsetY();
                Integer z = marlinUserTable.getMagOffsetZ();
                // All three axes must be present. For example, x=5 with y missing clears the
                // stored offset instead of keeping a partial one.
                if (x != null && y != null && z != null) {
                    // shortValue keeps the low 16 bits of each axis value.
                    usrSetting.setMagOffset(x.shortValue(), y.shortValue(), z.shortValue());
                } else {
                    usrSetting.clearMagOFfset();
                }

                return marlinUserTable.getUserSwimAlgoParam();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The new values are pushed only to a connected device. Otherwise they stay in
            // settings for initiateSync or the back-stack listener to send later.
            if (s != null &&
                    frag.mActivity.getMarlin() != null && frag.mActivity.getMarlin().getState().equals("marlin_state_connected")) {
                frag.mActivity.getMarlin().sendSwimAlgoWithRetransmission(s);
                frag.mActivity.getMarlin().setMagOffset(frag.mUserSetting.getMagOffset());
            }
            super.onPostExecute(s);
        }
    }

    /**
     * Holds a strong reference to the fragment. When offline it returns null without asking the
     * controller, and either way the result goes to onLatestProgramRetrieved on the main thread.
     */
    private static class FetchLatestProgramTask extends AsyncTask<Object, Void, Program>{
        private MainFragment frag;

        public FetchLatestProgramTask(MainFragment f) {
            frag = f;
        }


        @Override
        protected Program doInBackground(Object... params) {
            if (SystemHelper.isOnline(frag.mActivity)) {
                return frag.mProgramController.fetchLatestProgram();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Program program) {
            super.onPostExecute(program);
            frag.onLatestProgramRetrieved(program);
        }
    }

    /**
     * A prompt is prepared only when a stored ID exists and the program's last edit time is
     * greater than it, parsed as a long. For example, a stored "1000" against an edit time of 1500
     * prepares the prompt; with no stored ID, no prompt is prepared.
     */
    private void onLatestProgramRetrieved(Program p) {
        if (p == null) {
            Log.d(TAG, "fetchLatestProgram()==null");
        } else {
            String lastLatestProgramID = mUserSetting.getLatesetProgramID();
            if (lastLatestProgramID != null && p.getLastEditTime() > Long.parseLong(lastLatestProgramID)) {
                askSyncProgramFragment = DeviceConnectDialogFragment.newInstance(mActivity.getMarlin(), p);
            }
            Log.d(TAG, "LastLatestProgramID = " + mUserSetting.getLatesetProgramID());
            Log.d(TAG, "LatestProgramLastEditTime = " + p.getLastEditTime());
        }
        // The program side becomes ready whatever the result, including null, and the prompts show
        // at once if device info has already arrived.
        askSyncProgramReady = true;
        if (askSyncDataReady) {
            showAskSyncProgram();
        }
    }

    /**
     * Keeps the fragment through a weak reference. It queries news items with hash key category
     * "Marlin", a NewsID above the last read version, and Valid equal to true.
     */
    private static class CheckNewsTask extends AsyncTask<Void,Void,List<AppNewsfeedTable>>{
        WeakReference<MainFragment> fragRef;
        public CheckNewsTask(MainFragment f) {
            fragRef = new WeakReference<>(f);
        }

        @Override
        protected List<AppNewsfeedTable> doInBackground(Void... voids) {
            // The referent is used without a null check, so the fragment must still be reachable
            // while the query runs.
            MainFragment frag = fragRef.get();
            AppNewsfeedTable hashKeyStart = new AppNewsfeedTable();
            hashKeyStart.setCategory("Marlin");
            Map<String, AttributeValue> eav = new HashMap<String, AttributeValue>();
            eav.put(":v", new AttributeValue().withBOOL(true));
            // For example, with 3 as the already-read version, the range condition returns items
            // with NewsID 4 and above, and the filter then drops any not marked valid.
            DynamoDBQueryExpression<AppNewsfeedTable> queryExpressionStart = new DynamoDBQueryExpression<AppNewsfeedTable>()
                    .withHashKeyValues(hashKeyStart)
                    .withRangeKeyCondition("NewsID",
                            new Condition()
                                    .withAttributeValueList(new AttributeValue().withN(String.valueOf(frag.mUserSetting.getNewsVerAlreadyRead())))
                                    .withComparisonOperator(ComparisonOperator.GT))
                    .withFilterExpression("Valid = :v")
                    .withExpressionAttributeValues(eav);
            try {
                // Any query exception is printed and turned into a null result, which
                // onPostExecute ignores.
                List<AppNewsfeedTable> newList = AWSMobileClient.defaultMobileClient().getDynamoDBMapper().query(AppNewsfeedTable.class, queryExpressionStart);
                return newList;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AppNewsfeedTable> newsfeedTables) {
            super.onPostExecute(newsfeedTables);
            // A failed query or an empty list shows nothing. Otherwise all returned items go into
            // one dialog pushed on the back stack.
            if (newsfeedTables != null && newsfeedTables.size() > 0) {
                MainFragment frag = fragRef.get();
                NewsDialog newsDialog = NewsDialog.newInstance(newsfeedTables);
                FragmentTransaction transaction = frag.fm.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(R.id.content_frame, newsDialog);
                transaction.addToBackStack("news");
                transaction.commit();
                frag.fm.executePendingTransactions();
            }
        }
    }
}
