/*
 * Shows a single reusable dialog that walks a Marlin device through connecting, asking to sync
 * stored data, showing sync progress and offering to send a newly edited program. A factory method
 * packs the device and flags into arguments, onCreate reads them back, and onCreateView binds the
 * shared views and picks the first page from the device state. Every page after that is chosen
 * through mainFragmentSetUI. Moves between pages come from button taps, from a connection timeout
 * Runnable, and from EventBus FragmentEvents that report state changes, sync progress and sync
 * completion. The page setters all rewrite the same text views, buttons and progress view, so they
 * need onCreateView to have run and an attached activity.
 */
package com.zenrino.marlin.Fragment.Home.DeviceInfoDialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Communication.FragmentEvent;
import com.zenrino.marlin.Fragment.Home.ModeSetupFragment;
import com.zenrino.marlin.Fragment.Home.PLMode.ProgramsFragment;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.ProgramSender;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensmarlin.Marlin;
import com.zenrino.platysensmarlin.MarlinControl;
import com.zenrino.platysensmarlin.VersionConfig.firmware_2_6_00;
import com.zenrino.platysensmarlin.VersionConfig.firmwareConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All pages share one inflated layout, so each page setter sets the visibility, text, enabled
 * state and click listener of the views it uses, replacing whatever the previous page left there.
 */
public class DeviceConnectDialogFragment extends Fragment{

    /**
     * Takes the value of MarlinControl.DEBUG once, when the class is loaded.
     */
    private static final boolean SYNC_DATA_DEBUG = MarlinControl.DEBUG;

    public final static int id = 19;

    //connection dialog page
    public static final String CONNECTING_UI = "connecting_ui";
    /**
     * These are the page keys that mainFragmentSetUI accepts. SYNC_DATA_FINISHED_UI has no case
     * there, so passing it only records currentUI; the finished page is shown by calling
     * setSyncDataFinishUi directly.
     */
    public static final String NOT_FOUND_UI = "not_found_ui";
    public static final String DEVICE_NOT_STOP_UI = "device_not_stop";
    public static final String ASK_SYNC_DATA_UI = "ask_sync_data_ui";
    public static final String DOWNLOAD_AWS_UI = "download_aws_ui";
    public static final String SYNC_DATA_PROGRESS_UI = "sync_data_progress_ui";
    public static final String SYNC_DATA_FINISHED_UI = "sync_data_finished_ui";
    public static final String CONNECTED_UI = "connected_ui";
    public static final String CANCEL_CONNECT_UI = "cancel_connect_ui";
    public static final String ASK_SYNC_PROG_UI = "ask_sync_prog_ui";

    //fragment reference
    private static final String TAG = "DeviceConnectDialogFragment";
    /**
     * Argument keys. The simulate flag is stored under the literal "simulateSyncData" rather than
     * a constant here, and onCreate reads that same literal back.
     */
    private static final String ARG_UPLOAD_ALL_DATA = "upload_all_data";
    private static final String ARG_PARAM = "param";
    private static final String ARG_LATEST_PROGRAM = "arg_latest_program";

    /**
     * The view fields are filled in onCreateView. Every page setter dereferences them, so no page
     * can be set before the view exists.
     */
    private View rootView;
    private Marlin mMarlin;
    private Program latestProgram;
    private MainActivity mActivity;
    private Context mContext;

    /**
     * When true, onCreateView does not schedule its 20 second connection timeout.
     */
    private boolean isSimulatingSync = false;
    /**
     * When true, the ask-sync page is shown even if the device reports that it holds no data.
     */
    private boolean isUploadAllData = false;

    /**
     * Holds the last key passed to mainFragmentSetUI, including keys with no matching case. It is
     * set before the page setter runs, so it can point to a page whose UI update is still queued
     * on the UI thread.
     */
    public String currentUI;

    private View dialog;

    private TextView dialog_mess_1;
    private TextView dialog_mess_2;
    private TextView dialog_mess_3;

    /**
     * The single wide button. Its role changes by page: cancel while connecting, reconnect when no
     * device is found, OK on the not-stopped page, and close after sync.
     */
    private Button dialog_bn_1;

    /**
     * The two-button row. dialog_bn_2 dismisses the page or postpones it, and dialog_bn_3 starts
     * the sync or sends the program.
     */
    private View dialog_double_bn_view;
    private Button dialog_bn_2;
    private Button dialog_bn_3;

    private View close_dialog_bn_view;
    private Button dialog_bn_4;
    private ImageButton close_dialog_bn;

    private View progress_bar_view;
    private TextView sync_data_percentage;
    /**
     * Created in onCreateView and replaced in setConnectingUI. It is set to null when the timeout
     * fires or when a page cancels the timeout, and setProgram hands whatever value it holds at
     * that moment to ProgramSender.
     */
    private Handler mHandler;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. All real
     * state arrives later, through onAttach, onCreate and onCreateView.
     */
    public DeviceConnectDialogFragment() {
        rootView = null;
        mMarlin = null;
        latestProgram = null;
        mActivity = null;
        mContext = null;

        currentUI = null;

        dialog = null;

        dialog_mess_1 = null;
        dialog_mess_2 = null;
        dialog_mess_3 = null;

        dialog_bn_1 = null;

        dialog_double_bn_view = null;
        dialog_bn_2 = null;
        dialog_bn_3 = null;

        close_dialog_bn_view = null;
        dialog_bn_4 = null;
        close_dialog_bn = null;

        progress_bar_view = null;
        sync_data_percentage = null;

        mHandler = null;
    }

    /**
     * Enables simulation only when simulate is exactly "simulateSyncData"; any other string just
     * yields a plain instance. simulate must be non-null because equals is called on it.
     */
    public static DeviceConnectDialogFragment newInstance(Marlin mMarlin, String simulate){
        DeviceConnectDialogFragment mFragment;
        mFragment = new DeviceConnectDialogFragment();
        Bundle mBundle = new Bundle();

        mBundle.putParcelable(ARG_PARAM, mMarlin);

        if (simulate.equals("simulateSyncData"))
            mBundle.putBoolean(simulate, true);

        mFragment.setArguments(mBundle);

        return mFragment;
    }

    /**
     * With no extra flags, the first page depends only on the device state and its stored-data and
     * stopped checks.
     */
    public static DeviceConnectDialogFragment newInstance(Marlin mMarlin){
        DeviceConnectDialogFragment mFragment;
        mFragment = new DeviceConnectDialogFragment();
        Bundle mBundle = new Bundle();

        mBundle.putParcelable(ARG_PARAM, mMarlin);

        mFragment.setArguments(mBundle);

        return mFragment;
    }

    /**
     * Sets the upload-all flag, which skips the close-when-no-data branch in onCreateView.
     * Example: the device is connected, there is no program, it is stopped and it reports no data,
     * so the ask-sync page still appears.
     */
    public static DeviceConnectDialogFragment newInstanceUploadAllData(Marlin mMarlin){
        DeviceConnectDialogFragment mFragment;
        mFragment = new DeviceConnectDialogFragment();
        Bundle mBundle = new Bundle();

        mBundle.putParcelable(ARG_PARAM, mMarlin);
        mBundle.putBoolean(ARG_UPLOAD_ALL_DATA, true);

        mFragment.setArguments(mBundle);

        return mFragment;
    }

    /**
     * Passing a program makes onCreateView open the new-program page whenever the device is
     * already connected, before any of the other checks.
     */
    public static DeviceConnectDialogFragment newInstance(Marlin mMarlin, Program program){
        DeviceConnectDialogFragment mFragment;
        mFragment = new DeviceConnectDialogFragment();
        Bundle mBundle = new Bundle();

        mBundle.putParcelable(ARG_PARAM, mMarlin);
        mBundle.putParcelable(ARG_LATEST_PROGRAM, program);

        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mMarlin = getArguments().getParcelable(ARG_PARAM);
            latestProgram = getArguments().getParcelable(ARG_LATEST_PROGRAM);
            isSimulatingSync = getArguments().getBoolean("simulateSyncData", false);
            isUploadAllData = getArguments().getBoolean(ARG_UPLOAD_ALL_DATA, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_info_dialog, container, false);

        dialog = rootView.findViewById(R.id.device_connect_page);

        dialog_mess_1 = (TextView) rootView.findViewById(R.id.dialog_text_one);
        dialog_mess_2 = (TextView) rootView.findViewById(R.id.dialog_text_two);
        dialog_mess_3 = (TextView) rootView.findViewById(R.id.dialog_text_three);

        dialog_bn_1 = (Button) rootView.findViewById(R.id.connection_page_button);

        dialog_double_bn_view = rootView.findViewById(R.id.double_button);
        dialog_bn_2 = (Button) rootView.findViewById(R.id.later_button);
        dialog_bn_3 = (Button) rootView.findViewById(R.id.sync_it_now_burron);

        dialog_bn_4 = (Button) rootView.findViewById(R.id.dialog_bn_4);

        close_dialog_bn_view = rootView.findViewById(R.id.close_button_view);
        close_dialog_bn = (ImageButton) rootView.findViewById(R.id.close_button);

        progress_bar_view = rootView.findViewById(R.id.progress_bar_view);
        sync_data_percentage = (TextView) rootView.findViewById(R.id.sync_data_percentage);

        // Created on the main thread in onCreateView, so any Runnable posted to it runs on the UI
        // thread.
        mHandler = new Handler();

        // The order matters: a pending program wins, then a running device on firmware at or above
        // firmware_2_6_00.VERSION_CODE, then the no-data close, and otherwise the sync question.
        // For example, a connected, running device on older firmware with data falls through to
        // ASK_SYNC_DATA_UI.
        if ("marlin_state_connected".equals(mMarlin.getState())){

            if (latestProgram != null){
                mainFragmentSetUI(ASK_SYNC_PROG_UI);
            }
            else if (!mMarlin.isMarlinStopped() && mMarlin.getFWVersionValue() >= firmware_2_6_00.VERSION_CODE){
                mainFragmentSetUI(DEVICE_NOT_STOP_UI);
            }
            else if (!mMarlin.isDataInMarlin() && !isUploadAllData){
                // The pop is posted instead of run inline, so it happens after the current
                // fragment transaction that is creating this view has finished. Popping
                // immediately from inside that transaction would re-enter the FragmentManager.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().popBackStackImmediate();
                    }
                });
            }
            else{
                mainFragmentSetUI(ASK_SYNC_DATA_UI);
            }
        }

        else{
            // When the device is not yet connected, the dialog starts on the connecting page and
            // waits for a "marlin_state_update" event. If none arrives before the timeout, it
            // switches to the not-found page.
            mainFragmentSetUI(CONNECTING_UI);
            if (!isSimulatingSync)
                mHandler.postDelayed(connecting, 20*1000);
        }

        return rootView;
    }

    /**
     * Records the key and then dispatches it to its page setter. Most setters post their view
     * changes through runOnUiThread, so they can be called from any thread while the fragment is
     * attached. Unknown keys only change currentUI.
     */
    public void mainFragmentSetUI(String ui){
        currentUI = ui;

        switch(ui){
            case CONNECTING_UI:
                setConnectingUI();
                break;
            case NOT_FOUND_UI:
                setNotFoundUI();
                break;
            case DEVICE_NOT_STOP_UI:
                setDeviceNotStopUi();
                break;
            case ASK_SYNC_DATA_UI:
                setAskSyncDataUI();
                break;
            case ASK_SYNC_PROG_UI:
                setNewProgramAlertUi();
                break;
            case DOWNLOAD_AWS_UI:
                setDownloadAwsProgressUI();
                break;
            case SYNC_DATA_PROGRESS_UI:
                setSyncDataProgressUI();
                break;
            case CANCEL_CONNECT_UI:
                setCancelConnectUI();
                break;
            case CONNECTED_UI:
                setConnectedUI();
                break;
            default:
                break;
        }
    }

    public String getCurrentUI(){
        return currentUI;
    }

    /**
     * Only the cancel button is active on this page; the later, sync and close buttons are
     * disabled and the close container is hidden, so cancel is the only way out before the
     * timeout.
     */
    private void setConnectingUI(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setVisibility(View.VISIBLE);

                dialog_mess_2.setVisibility(View.VISIBLE);
                dialog_mess_3.setVisibility(View.GONE);

                dialog_mess_1.setText(getResources().getString(R.string.message_connecting_1));
                dialog_mess_2.setText(getResources().getString(R.string.message_connecting_2));

                dialog_bn_2.setEnabled(false);
                dialog_bn_3.setEnabled(false);
                close_dialog_bn.setEnabled(false);

                dialog_bn_1.setVisibility(View.VISIBLE);
                dialog_double_bn_view.setVisibility(View.GONE);

                dialog_bn_1.setText(getResources().getString(R.string.cancel_bn));
                dialog_bn_1.setBackground(getResources().getDrawable(R.drawable.button_orange));
                dialog_bn_1.setTextColor(getResources().getColor(R.color.textWhite));

                dialog_bn_1.setEnabled(true);
                dialog_bn_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the connection as cancelled on the device object before closing,
                        // so later state updates see the cancellation.
                        mMarlin.updateState("marlin_state_cancel_connection");
                        mainFragmentSetUI(CANCEL_CONNECT_UI);
                    }
                });

                close_dialog_bn_view.setVisibility(View.GONE);

                progress_bar_view.setVisibility(View.GONE);

                // Replaces the handler and posts the timeout 10 seconds out. Runnables already
                // posted to the previous handler are not removed by this.
                mHandler = new Handler();
                mHandler.postDelayed(connecting, 10000);
            }
        });
    }

    /**
     * Shown when a connected device on newer firmware is still running. Only the OK button leads
     * anywhere.
     */
    private void setDeviceNotStopUi(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog_mess_1.setText(getString(R.string.marlin_not_stop_alert));
                dialog_mess_2.setText(getString(R.string.pls_stop_marlin));

                dialog_bn_2.setEnabled(false);
                dialog_bn_3.setEnabled(false);

                dialog_bn_1.setVisibility(View.VISIBLE);
                dialog_bn_1.setBackground(getResources().getDrawable(R.drawable.button_light_green));
                dialog_bn_1.setText(getString(R.string.OK));

                dialog_bn_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calls setRealTime on the device before the dialog pops itself off the
                        // back stack.
                        mMarlin.setRealTime();

                        getFragmentManager().popBackStack();
                    }
                });

                // Cancels the pending timeout so it cannot replace this page with the not-found
                // page.
                if (mHandler != null){
                    mHandler.removeCallbacks(connecting);
                    mHandler = null;
                }
            }
        });
    }

    /**
     * Both this method and setCancelConnectUI simply pop the dialog off the back stack. They
     * differ only in which key, and so which value of currentUI, led here.
     */
    public void setConnectedUI(){
        getFragmentManager().popBackStack();
    }

    private void setCancelConnectUI(){
        getFragmentManager().popBackStack();
    }

    /**
     * Checks for a null activity because the connecting timeout can fire after the fragment has
     * detached. In that case nothing is drawn, but currentUI still reads NOT_FOUND_UI.
     */
    private void setNotFoundUI(){
        if (getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setVisibility(View.VISIBLE);

                    dialog_mess_2.setVisibility(View.VISIBLE);
                    dialog_mess_3.setVisibility(View.GONE);

                    dialog_mess_1.setText(getResources().getString(R.string.message_no_device_1));
                    dialog_mess_2.setText(getResources().getString(R.string.message_no_device_2));

                    dialog_bn_2.setEnabled(false);
                    dialog_bn_3.setEnabled(false);

                    dialog_bn_1.setVisibility(View.VISIBLE);
                    dialog_double_bn_view.setVisibility(View.GONE);

                    dialog_bn_1.setText(getResources().getString(R.string.reconnect_bn));
                    dialog_bn_1.setBackground(getResources().getDrawable(R.drawable.button_light_green));
                    dialog_bn_1.setTextColor(getResources().getColor(R.color.textBlack2));
                    // Reconnect goes back to the connecting page, which arms a new timeout. It
                    // then asks the activity to scan and connect, or connects the device directly
                    // if no activity has been attached.
                    dialog_bn_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainFragmentSetUI(CONNECTING_UI);
                            if (mActivity != null){
                                mActivity.scanAndConnectCachedMarlin();
                            }
                            else{
                                mMarlin.connect();
                            }
                        }
                    });

                    dialog_bn_1.setEnabled(true);

                    close_dialog_bn_view.setVisibility(View.VISIBLE);

                    progress_bar_view.setVisibility(View.GONE);

                    close_dialog_bn.setEnabled(true);
                    close_dialog_bn.bringToFront();
                    close_dialog_bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFragmentManager().popBackStack();
                        }
                    });

                }
            });
        }
    }

    /**
     * Offers a choice of later or sync now. Both buttons are re-enabled here because earlier pages
     * may have disabled them.
     */
    private void setAskSyncDataUI(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setVisibility(View.VISIBLE);

                dialog_mess_2.setVisibility(View.VISIBLE);
                dialog_mess_3.setVisibility(View.GONE);

                dialog_mess_1.setText(getResources().getString(R.string.message_sync_data_1));
                dialog_mess_2.setText(getResources().getString(R.string.message_sync_data_2));

                dialog_bn_1.setEnabled(false);
                dialog_bn_1.setVisibility(View.GONE);
                dialog_double_bn_view.setVisibility(View.VISIBLE);

                dialog_bn_2.setEnabled(true);
                dialog_bn_3.setEnabled(true);

                // Later routes through CONNECTED_UI, which only pops the dialog, so no sync is
                // started.
                dialog_bn_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainFragmentSetUI(CONNECTED_UI);
                    }
                });

                // The page switches to progress first, and then the sync starts. Percentages and
                // completion come back as "sync_progress" and "sync_finished" events handled in
                // onMessageEvent.
                dialog_bn_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainFragmentSetUI(SYNC_DATA_PROGRESS_UI);

                        mMarlin.syncDataByAddress();
                    }
                });

                close_dialog_bn_view.setVisibility(View.GONE);

                progress_bar_view.setVisibility(View.GONE);

                // Attaches a close listener even though its container is hidden on this page.
                close_dialog_bn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });

                // Cancels the connecting timeout so a late firing cannot overwrite the question
                // with the not-found page.
                if (mHandler != null){
                    mHandler.removeCallbacks(connecting);
                    mHandler = null;
                }
            }
        });
    }

    /**
     * A progress page with every button disabled and hidden. Only the progress view and the first
     * message remain.
     */
    private void setDownloadAwsProgressUI(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setVisibility(View.VISIBLE);

                dialog_mess_2.setVisibility(View.VISIBLE);
                dialog_mess_3.setVisibility(View.GONE);

                dialog_mess_1.setText(getResources().getString(R.string.message_dlaws_progress));
                dialog_mess_2.setText("");

                dialog_bn_1.setEnabled(false);
                dialog_bn_2.setEnabled(false);
                dialog_bn_3.setEnabled(false);

                dialog_bn_1.setVisibility(View.GONE);
                dialog_double_bn_view.setVisibility(View.GONE);

                close_dialog_bn_view.setVisibility(View.GONE);

                progress_bar_view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides and disables every button so the user cannot leave the dialog during a sync. The
     * percentage is reset to 0%, and updateDataProgressPercentage raises it afterwards.
     */
    private void setSyncDataProgressUI(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps the screen on while syncing. setSyncDataFinishUi clears the flag, and so
                // does onDestroyView if the dialog closes first.
                Window window = getActivity().getWindow();
                if (window != null)
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                dialog.setVisibility(View.VISIBLE);

                dialog_mess_2.setVisibility(View.VISIBLE);
                dialog_mess_3.setVisibility(View.GONE);

                dialog_mess_1.setText(getResources().getString(R.string.message_sync_progress_1));
                dialog_mess_2.setText(getResources().getString(R.string.message_sync_progress_2));

                dialog_bn_1.setEnabled(false);
                dialog_bn_2.setEnabled(false);
                dialog_bn_3.setEnabled(false);

                dialog_bn_1.setVisibility(View.GONE);
                dialog_double_bn_view.setVisibility(View.GONE);

                close_dialog_bn_view.setVisibility(View.GONE);

                progress_bar_view.setVisibility(View.VISIBLE);
                sync_data_percentage.setText("0%");
            }
        });
    }

    /**
     * Reached from the "sync_finished" event. It swaps the second message for the third and turns
     * the wide button into a close button that pops the dialog.
     */
    public void setSyncDataFinishUi(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the keep-screen-on flag that setSyncDataProgressUI set.
                Window window = getActivity().getWindow();
                if (window != null)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                dialog.setVisibility(View.VISIBLE);

                dialog_mess_2.setVisibility(View.GONE);
                dialog_mess_3.setVisibility(View.VISIBLE);

                dialog_mess_1.setText(getResources().getString(R.string.message_sync_finish));

                dialog_bn_1.setEnabled(true);
                dialog_bn_1.setText(getResources().getString(R.string.close_bn));
                dialog_bn_1.setBackground(getResources().getDrawable(R.drawable.button_light_green));
                dialog_bn_1.setTextColor(getResources().getColor(R.color.textBlack2));

                dialog_bn_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                });

                dialog_bn_2.setEnabled(false);
                dialog_bn_3.setEnabled(false);

                dialog_bn_1.setVisibility(View.VISIBLE);
                dialog_double_bn_view.setVisibility(View.GONE);

                close_dialog_bn_view.setVisibility(View.GONE);

                progress_bar_view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The connection timeout. When it fires, it shows the not-found page and drops the handler, so
     * the later null checks in page setters skip their own removal.
     */
    Runnable connecting = new Runnable() {
        @Override
        public void run() {
            mainFragmentSetUI(NOT_FOUND_UI);

            if (mHandler != null)
                mHandler.removeCallbacks(connecting);
            mHandler = null;
        }
    };

    /**
     * Describes the pending program and the device's configured pool length, then offers to change
     * the length, postpone, or send the program now. It dereferences latestProgram, so it must
     * only be reached when a program argument was given.
     */
    public void setNewProgramAlertUi(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setVisibility(View.VISIBLE);

                dialog_mess_1.setVisibility(View.VISIBLE);
                dialog_mess_1.setGravity(Gravity.CENTER_HORIZONTAL);
                dialog_mess_1.setText(getString(R.string.message_new_program));

                dialog_mess_2.setVisibility(View.VISIBLE);
                dialog_mess_2.setGravity(Gravity.CENTER_HORIZONTAL);
                dialog_mess_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_program_des_text_size));
                dialog_mess_2.setText(getString(R.string.message_new_program_des, latestProgram.getName()));

                dialog_mess_3.setVisibility(View.VISIBLE);
                // Turns the device's pool-length index into a label. The index picks a resource
                // name from the "Set pool length" options of a firmwareConfig, and the text is
                // then resolved by name. Example: index -1, or any index at or beyond the array
                // length, keeps the _25_m default.
                int pl_idx = mMarlin.getPoolLenIndex();
                firmwareConfig cfg = new firmwareConfig(133888, "pl_mode");
                String[] pool_len_str = cfg.getIdOptions("Set pool length");
                String pl_name = getString(R.string._25_m);
                if (pl_idx >= 0 && pl_idx < pool_len_str.length) {
                    pl_name = SystemHelper.getStringByName(getContext(), pool_len_str[pl_idx]);
                }
                dialog_mess_3.setText(getString(R.string.message_configured_pool_length, pl_name));

                dialog_bn_4.setVisibility(View.VISIBLE);
                dialog_bn_4.setText(getString(R.string.CHANGE_POOL_LENGTH));
                // Adds ModeSetupFragment on top of this dialog with a reference back to it.
                // executePendingTransactions runs the transaction at once instead of waiting for
                // the next frame.
                dialog_bn_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction mTransaction = getFragmentManager().beginTransaction();

                        ModeSetupFragment mFragment = ModeSetupFragment.newInstance(mMarlin, true);
                        mFragment.setCallerFragment(DeviceConnectDialogFragment.this);

                        mTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                .add(R.id.content_frame, mFragment);

                        mTransaction.addToBackStack(null);
                        mTransaction.commit();
                        getFragmentManager().executePendingTransactions();
                    }
                });

                dialog_double_bn_view.setVisibility(View.VISIBLE);
                dialog_bn_2.setVisibility(View.VISIBLE);
                // Stores the program's last edit time, as text, as the latest program ID before
                // closing, so postponing records the same ID that sending does.
                dialog_bn_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*========== save latestProgramID ===========*/
                        UserSetting userSetting = new UserSetting(getContext());
                        userSetting.setLatesetProgramID(String.valueOf(latestProgram.getLastEditTime()));
                        getFragmentManager().popBackStack();
                    }
                });

                dialog_bn_3.setVisibility(View.VISIBLE);
                dialog_bn_3.setText(getString(R.string.SEND_TO_MARLIN));
                // Hides the messages and buttons, leaving the screen free for the progress view
                // that setProgram turns on. It then saves the same ID and sends the program using
                // the device's current pool-length index.
                dialog_bn_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_mess_1.setVisibility(View.GONE);
                        dialog_mess_2.setVisibility(View.GONE);
                        dialog_mess_3.setVisibility(View.GONE);

                        dialog_double_bn_view.setVisibility(View.GONE);
                        dialog_bn_4.setVisibility(View.GONE);

                        /*========== save latestProgramID ===========*/
                        UserSetting userSetting = new UserSetting(getContext());
                        userSetting.setLatesetProgramID(String.valueOf(latestProgram.getLastEditTime()));
                        Log.d("DeviceConnectDialog", "setLatestProgramID = " + latestProgram.getLastEditTime());

                        setProgram(latestProgram, mMarlin.getPoolLenIndex());

                    }
                });
            }
        });
    }

    /**
     * Posts the text update to the UI thread. For example, 42 becomes "42%". The value is shown as
     * received, without clamping.
     */
    public void updateDataProgressPercentage(final int progress_percentage){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sync_data_percentage.setText(String.valueOf(progress_percentage)+"%");
            }
        });
    }

    /**
     * Events are delivered only between onStart and onStop. While the fragment is stopped, state
     * changes and sync progress are missed.
     */
    @Override
    public void onStart(){
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Checks for a null activity because the view can be torn down after the fragment has
     * detached.
     */
    @Override
    public void onDestroyView(){
        if (getActivity() != null){
            Window window = getActivity().getWindow();
            if (window != null)
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroyView();
    }

    /**
     * Runs on the main thread. A state update closes the dialog on either connected or
     * disconnected, while progress and finish events drive the sync pages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FragmentEvent event){
        if(event.message.equals("marlin_state_update")){
            // Replaces mMarlin with the activity's current device before reading its state. This
            // relies on onAttach having set mActivity.
            mMarlin = mActivity.getMarlin();

            if (mMarlin != null) {
                if (mMarlin.getState().equals("marlin_state_connected")) {
                    mainFragmentSetUI(CONNECTED_UI);
                } else if (mMarlin.getState().equals("marlin_state_disconnected")) {
                    mainFragmentSetUI(CANCEL_CONNECT_UI);
                }
            }
        } else if (event.message.equals("sync_progress")) {
            updateDataProgressPercentage(event.getInt_param());
        } else if (event.message.equals("sync_finished")) {
            setSyncDataFinishUi();
        }
    }

    /**
     * The pool length index is turned into the value passed to the device. Success and error
     * strings are resolved before the send. The last callback hides the progress view and closes
     * the dialog, whatever the outcome, unless it has been closed already or the app is in the
     * background.
     */
    private void setProgram(final Program mProgram, final int pl_idx) {
        double tile_count = ProgramsFragment.poolLength_Idx2Val_regardlessUnit(pl_idx);
        showProgress(true);

        // The strings are resolved now, while the fragment is attached, because the callbacks may
        // run after it detaches, when getString would throw.
        String successMessage = getString(R.string.message_set_program_success);
        String errorTitle = getString(R.string.Error);
        String okText = getString(R.string.OK);
        String notSentText = getString(R.string.program_not_sent);

        ProgramSender.sendProgram(mMarlin, mProgram, tile_count, mHandler,
                () -> alertUser(successMessage),
                () -> SystemHelper.alert(mActivity, errorTitle, notSentText, okText),
                () -> {
                    showProgress(false);
                    // Pops only when a FragmentManager exists and its state is not saved, because
                    // popping after state save throws.
                    if (getFragmentManager() != null && !getFragmentManager().isStateSaved())
                        getFragmentManager().popBackStackImmediate();
                });


    }
    /**
     * Showing the progress view blanks the percentage text, and hiding it resets the text to "0%"
     * for the next use.
     */
    private void showProgress(boolean show) {

        progress_bar_view.setVisibility(show ? View.VISIBLE : View.GONE);
        sync_data_percentage.setText(show ? "" : "0%");
    }

    /**
     * The toast is posted through the activity's UI thread and uses the context saved in onAttach.
     * Nothing is shown if no activity was ever attached.
     */
    protected void alertUser(final String message) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Repeats the pool-length lookup from the new-program page, including the 25 m fallback for an
     * out-of-range index. It resolves the label on the calling thread and posts only the text
     * change for dialog_mess_3.
     */
    public void setPoolLengthText(int pl_idx) {
        firmwareConfig cfg = new firmwareConfig(133888, "pl_mode");
        String[] pool_len_str = cfg.getIdOptions("Set pool length");
        String pl_name = getString(R.string._25_m);
        if (pl_idx >= 0 && pl_idx < pool_len_str.length) {
            pl_name = SystemHelper.getStringByName(getContext(), pool_len_str[pl_idx]);
        }
        final String poolLengthText = pl_name;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog_mess_3.setText(getString(R.string.message_configured_pool_length, poolLengthText));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        mContext = context;

    }

    public void updateUI() {
    }
}
