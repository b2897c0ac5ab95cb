/*
 * Shows the paired device's details or, when none is set, a list of nearby BLE devices to pick
 * from. It also runs actions on the device: rename, firmware update check, flash upload or clear,
 * sensor calibration, factory reset and speech-language switch. change_view is the hub: for a
 * state string it picks the visible panel, the main button and the detail rows, and it is re-run
 * from several EventBus FragmentEvent handlers and from updateMarlin. Scans run through
 * BluetoothLeScannerCompat, feed DeviceListAdapter through addDevice, and stop after SCAN_PERIOD.
 * After a connected pull-to-refresh, askSyncDataReady and askSyncProgramReady gate
 * showAskSyncProgram, so the program-update and data-sync prompts are stacked only once both
 * checks have reported. Pairing, removal and re-pairing are handed to the hosting activity through
 * OnFragmentInteractionListener.
 */
package com.zenrino.marlin.Fragment.DeviceFragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zenrino.marlin.Activity.Controller.ProgramController;
import com.zenrino.marlin.Activity.MainActivity;
import com.zenrino.marlin.Communication.FragmentEvent;
import com.zenrino.marlin.ExtSportsApp.UploaderListener;
import com.zenrino.marlin.Fragment.AboutPlatysnes.SupportFragment;
import com.zenrino.marlin.Fragment.Home.DeviceInfoDialog.DeviceConnectDialogFragment;
import com.zenrino.marlin.Fragment.Home.OnFragmentInteractionListener;
import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.DeviceSetting;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.R;
import com.zenrino.marlin.SystemHelper.FirmwareVersion;
import com.zenrino.marlin.SystemHelper.FirmwareVersionManager;
import com.zenrino.marlin.SystemHelper.FirmwareVersionManagerKt;
import com.zenrino.marlin.SystemHelper.SystemHelper;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensmarlin.BLE.ZenrinoGattAttributes;
import com.zenrino.platysensmarlin.Marlin;
import com.zenrino.platysensmarlin.OpCodeItems.SpeechInfo;
import com.zenrino.platysensmarlin.OpCodeItems.SpeechLanguage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = DevicesFragment.class.getSimpleName();

    // Stops scanning after 5 seconds.
    private static final long SCAN_PERIOD = 5000;

    /**
     * Kept from onCreateView so that change_view can build a new DeviceListAdapter each time it
     * enters the NO_DEVICE state.
     */
    private LayoutInflater mInflater;
    private View rootView = null;
    /**
     * This panel and device_list are shown one at a time. change_view shows the searching list
     * only for NO_DEVICE, and the detail list for every connection state.
     */
    private View devices_searching_list = null;
    private View device_list = null;

    /**
     * Manager for the overlays added on R.id.content_frame. It is assigned in onCreateView, after
     * the first change_view call, so handlers that use it only run later, from user input or
     * events.
     */
    FragmentManager fm;

    private ListView mListView;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from startScan until the delayed stop or an explicit stop. onRefresh checks it so a
     * pull-to-refresh during a running scan does not clear the list or start a second scan.
     */
    private boolean mScanning;
    /**
     * Created in onCreate on the main thread. It carries the delayed first scan, the scan-stop
     * runnables and the clear-flash progress steps. onDestroy removes all of them at once.
     */
    private Handler mHandler;
    private BluetoothLeScannerCompat scanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;

    /**
     * Replaced with a fresh, empty adapter every time change_view handles NO_DEVICE, so devices
     * found before leaving that state are not kept.
     */
    DeviceListAdapter mDeviceListAdapter;

    public CustomListAdapter mCustomListAdapter;

    /**
     * The firmware lookup callback in dialogBox2 returns early while this is true. That is how a
     * Cancel press on the "checking" dialog discards a late answer.
     */
    private boolean check_fw_cancel = true; // if user is under checking firmware and push "cancel" button
    private Button mButton = null;  // depends on the state, the mButton text would be change

    /**
     * Selecting the same row again sets this back to null. DeviceListAdapter.getView compares rows
     * against it to decide which row to highlight.
     */
    private BluetoothDevice selected_device = null; //can be used while click the mButton (trigger the onFragmentInteractionPairDevice)

    private static final String ARG_MARLIN = "arg_marlin";
    private static final String ARG_DFU = "arg_dfu";

    /**
     * Read from the fragment arguments in onCreate, then replaced from mActivity.getMarlin() on
     * events and button presses. It may be null before any device is paired.
     */
    Marlin mMarlin = null; //can be used to communicate with device (ex: sendSwimPar)

    private OnFragmentInteractionListener mListener;
    private MainActivity mActivity;

    private SwipeRefreshLayout mSwipeLayout, mSwipeLayout2;

    public final static int id = 2;
    public final static String PAIR_DEVICE = "pair_device";
    public final static String PAIR_DEVICE_LITE = "pair_device_lite";
    public final static String DFU = "dfu";
    public final static String REMOVE_DEVICE = "remove_device";
    public final static String START_CAL_SENSOR = "start_cal_sensor";
    public final static String CHECK_FOR_UPDATE = "check_for_update";
    public final static String BACK_TO_PRE_FRAGMENT = "back_to_pre_fragment";
    public final static String NO_DEVICE="no_device";
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private CognitoCachingCredentialsProvider credentialsProvider = null;
    /**
     * Position of the storage row in the detail list, or -1 until CustomListAdapter has drawn that
     * row. The clear-flash completion uses it to reset the shown percentage.
     */
    private int storage_occupied_idx = -1;

    /**
     * Set when a device info or connecting event has been handled. Together with
     * askSyncProgramReady, it decides when showAskSyncProgram may run.
     */
    private boolean askSyncDataReady = false;
    /**
     * Set once the latest-program check has finished, timed out, or is switched off in user
     * settings.
     */
    private boolean askSyncProgramReady = false;
    /**
     * True while programs are being fetched after a refresh. It keeps change_view from stopping
     * the info spinner until showAskSyncProgram clears it.
     */
    private boolean pullingProgramFromInternet = false;
    /**
     * Prompt created while the device holds data and the back stack is empty. It is shown later by
     * showAskSyncData, and only if no DeviceConnectDialogFragment is on top.
     */
    private DeviceConnectDialogFragment askSyncDataFragment = null;
    private DeviceConnectDialogFragment askSyncProgramFragment = null;
    /**
     * At most one instance is registered at a time. showAskSyncProgram removes the previous one
     * before adding a new one, and showAskSyncData removes it after running.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = null;
    private FragmentManager.OnBackStackChangedListener drawerBackStackListener = null;

    private ProgramController mProgramController = null;

    private UserSetting mUserSetting = null;

    /**
     * Stores the device object under ARG_MARLIN; onCreate reads it back. The dfu flag is not
     * written into the bundle.
     */
    public static DevicesFragment newInstance(Marlin marlin, final boolean dfu)
    {
        DevicesFragment fragment = new DevicesFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MARLIN, marlin);
        fragment.setArguments(args);
        return fragment;
    }

    public DevicesFragment()
    {
        // Required empty public constructor
    }

    /**
     * Restores mMarlin from the arguments when present. It also creates mHandler on the calling
     * main thread, so every runnable posted to it later runs on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mMarlin = getArguments().getParcelable(ARG_MARLIN);
        }

        // Initializes the CredentialsProvider object
        credentialsProvider = AWSMobileClient.defaultMobileClient()
                .getIdentityManager().getUnderlyingProvider();
        mHandler = new Handler();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // mActivity is set in onAttach, which runs before onResume, so the title can be set
        // without a null check.
        mActivity.getSupportActionBar().setTitle(R.string.title_device_setting);
    }
    
    /**
     * Shared singleton used for the firmware target lookup, the update flow and the language
     * switch.
     */
    private FirmwareVersionManager fvm = FirmwareVersionManager.INSTANCE;

    /**
     * Reference to the firmware row from the last connected build of the list. A manufacture-data
     * event can then turn its update warning on without rebuilding the rows.
     */
    private NewsItem firmwareNewsItem = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        devices_searching_list = rootView.findViewById(R.id.devices_searching_list);
        device_list = rootView.findViewById(R.id.device_list);

        mButton = (Button) rootView.findViewById(R.id.devices_page_button);

        // Settings ask for low-latency scanning with a report delay of zero and no hardware
        // batching. Results therefore arrive one by one through onScanResult rather than in
        // batches.
        scanner = BluetoothLeScannerCompat.getScanner();
        scanSettings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        String mMarlinGyroServiceUUID = "00001234-0000-1000-8000-00805f9b34fb";
        String mMarlinGyroServiceMASK = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
        // A mask with every bit set means only advertisements carrying exactly this service UUID
        // pass the filter. Other BLE devices never reach addDevice.
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(
                new ParcelUuid(UUID.fromString(mMarlinGyroServiceUUID)),
                new ParcelUuid(UUID.fromString(mMarlinGyroServiceMASK))).build();
        scanFilters = new ArrayList<>();
        scanFilters.add(scanFilter);

        mInflater = inflater;
        // With no device object, or one without an address, the picker view is shown and the
        // location permission is checked, because BLE scanning needs it. Otherwise the view
        // follows the device state, and a null state is drawn as disconnected.
        if (mMarlin == null) // mMarlin is null
        {
            change_view(NO_DEVICE);  // change fragment view
            Log.e(TAG,"MARLIN is null");
            checkLocation();
        }
        else
        {
            if(mMarlin.getAddress() == null)
            {
                Log.e(TAG,"MARLIN address is null");
                change_view(NO_DEVICE);  // change fragment view
                checkLocation();
            }
            else if(mMarlin.getState() != null)
            {
                change_view(mMarlin.getState());
            }
            else
                change_view("marlin_state_disconnected");
        }

        // No firmware check is pending when the view is built, so any late lookup answer from an
        // earlier view is ignored.
        check_fw_cancel = true; //does not need to cancel check_firmware
        fm = getFragmentManager();

        mActivity.setDrawerEnabled(true);

        // Re-enables the navigation drawer whenever the back stack becomes empty, that is, once
        // every overlay added by this fragment has been popped. onDestroyView removes the
        // listener.
        drawerBackStackListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if(fm != null)
                {
                    if(fm.getBackStackEntryCount() == 0)
                    {
                        mActivity.setDrawerEnabled(true);
                    }
                }
            }
        };
        fm.addOnBackStackChangedListener(drawerBackStackListener);
        // The refresh handlers built in change_view need mUserSetting and mProgramController. The
        // first change_view call above only installs those handlers, so they are set before any
        // refresh can fire.
        mUserSetting = new UserSetting(getContext());
        mProgramController = mActivity.getProgramController();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(fm != null && drawerBackStackListener != null)
            fm.removeOnBackStackChangedListener(drawerBackStackListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops every pending scan stop, first scan and progress step, so none of them runs
        // against a destroyed fragment. The live scan is then stopped with the same callback that
        // started it.
        mHandler.removeCallbacksAndMessages(null);
        if(scanner != null)
        {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }


    /**
     * Swaps the device picture for the P variant only when the reported firmware value is 131100
     * or more. Below that, the layout's default image stays.
     */
    private void refreshImage()
    {
        if(mMarlin != null)
        {
            if(mMarlin.getFWVersionValue() >= 131100)
            {
                ImageView marlinImage = (ImageView) rootView.findViewById(R.id.refresh_info);
                marlinImage.setImageDrawable(getResources().getDrawable(mMarlin.isMarlinP() ? R.drawable.marlin_p_product :R.drawable.marlin_product));
            }
        }
    }

    /**
     * A null state is drawn as "marlin_state_disconnected". Each call rebinds the refresh listener
     * and rebuilds the detail adapter, so it can be called repeatedly as events arrive. It must
     * run on the UI thread, which is why event handlers post to runOnUiThread.
     */
    public void change_view(String state)
    {
        if (state != null)
        {
            Log.w(TAG, "MARLIN status is " + state);
        }
        else
        {
            state = "marlin_state_disconnected";
        }

        // Device events re-run this method during a refresh. The spinner is stopped here unless a
        // program fetch is still in progress; in that case showAskSyncProgram stops it.
        if(mSwipeLayout2 != null && !pullingProgramFromInternet)
        {
            Log.d(TAG, "cancel refresh in change_view");
            mSwipeLayout2.setRefreshing(false);
        }

        refreshImage();

        ArrayList listData = new ArrayList();
        final ListView device_selected_info = (ListView) rootView.findViewById(R.id.custom_list);

        // The listener is rebound on every call, so the closure always reads the current mMarlin
        // and mUserSetting fields rather than the ones present when the view was first drawn.
        mSwipeLayout2 = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_info);
        mSwipeLayout2.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        // When not connected, a reconnect is started through the activity, or
                        // directly on the device object if the activity is gone. The connect
                        // dialog is added and committed at once, and the spinner is stopped
                        // because no sync will follow.
                        if (!"marlin_state_connected".equals(mMarlin.getState()))
                        {
                            if(mActivity != null)
                                mActivity.scanAndConnectCachedMarlin();
                            else
                                mMarlin.connect();

                            DeviceConnectDialogFragment fragment = DeviceConnectDialogFragment.newInstance(mMarlin);
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.add(R.id.content_frame, fragment);
                            ft.addToBackStack(null);
                            ft.commit();
                            fm.executePendingTransactions();

                            Log.d(TAG, "cancel refresh as not connected");
                            mSwipeLayout2.setRefreshing(false);
                        }
                        else
                        {
                            // When connected, the device clock, swim algorithm parameters and
                            // magnetometer offset are pushed first, then the program check starts.
                            // askSyncProgramReady is cleared and the old prompt dropped, so only
                            // this refresh's result can open a program prompt.
                            mMarlin.setRealTime();
                            mMarlin.sendSwimAlgoWithRetransmission(mUserSetting.getSwimAlgoParam());
                            mActivity.getMarlin().setMagOffset(mUserSetting.getMagOffset());

                            if(mUserSetting.isCheckProgramUpdate())
                            {
                                askSyncProgramReady = false;
                                askSyncProgramFragment = null;

                                if(mProgramController != null)
                                {
                                    pullingProgramFromInternet = true;
                                    // When a linked training account is cached and program sync is
                                    // on for it, programs are pulled first. The latest-program
                                    // fetch runs only from the uploader's completion callback;
                                    // otherwise it starts at once.
                                    if(mUserSetting.getAccountTrainingPeaks() != null && mUserSetting.getCacheUserTrainingPeaksSyncPrograms())
                                    {
                                        mProgramController.pullTrainingPeaksProgram(new UploaderListener()
                                        {
                                            @Override
                                            public void uploaderComplete()
                                            {
                                                Log.d(TAG,"pull programs end");
                                                new FetchLatestProgramTask(DevicesFragment.this).execute();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        new FetchLatestProgramTask(DevicesFragment.this).execute();
                                    }
                                }
                            }
                            else
                                askSyncProgramReady = true;

                            // Safety net of 10 seconds. If device info has arrived but the program
                            // fetch has not answered, the program side is marked done and the
                            // prompts are shown. If device info is still missing, nothing happens,
                            // and onMessageEvent triggers the prompts later.
                            final Handler programTimer = new Handler();
                            programTimer.postDelayed(new Runnable() {
                                public void run()
                                {
                                    if(askSyncDataReady)
                                    {
                                        askSyncProgramReady = true;
                                        showAskSyncProgram();
                                    }
                                }
                            }, 10000);

                            // The spinner is left running here. It is stopped in
                            // showAskSyncProgram, or in a later change_view once no program fetch
                            // is pending.
                            mSwipeLayout2.setRefreshing(true);
                        }
                    }
                });
        mSwipeLayout2.setColorSchemeResources(android.R.color.holo_blue_bright);

        switch (state)
        {
            // Three state strings share the disconnected rows. The main button always becomes
            // "remove device" in every connection state, so a known device can be forgotten
            // whether or not it is reachable.
            case "marlin_state_disconnected":
            case "marlin_no_state":
            case "marlin_state_cancel_connection":
            {
                listData = getListData("marlin_state_disconnected");
                devices_searching_list.setVisibility(View.GONE);
                device_list.setVisibility(View.VISIBLE);
                mButton.setBackgroundResource(R.drawable.button_orange_black);
                mButton.setEnabled(true);
                mButton.setText(getResources().getString(R.string.button_text_remove_device));
                mButton.setOnClickListener(remove_device);
                break;
            }
            case "marlin_state_connecting":
            {
                devices_searching_list.setVisibility(View.GONE);
                device_list.setVisibility(View.VISIBLE);
                mButton.setBackgroundResource(R.drawable.button_orange_black);
                listData = getListData("marlin_state_connecting");
                mButton.setEnabled(true);
                mButton.setText(getResources().getString(R.string.button_text_remove_device));
                mButton.setOnClickListener(remove_device);
                break;
            }
            case "marlin_state_connected":
            {
                devices_searching_list.setVisibility(View.GONE);
                device_list.setVisibility(View.VISIBLE);
                mButton.setBackgroundResource(R.drawable.button_orange_black);
                listData = getListData("marlin_state_connected");
                mButton.setEnabled(true);
                mButton.setText(getResources().getString(R.string.button_text_remove_device));
                mButton.setOnClickListener(remove_device);
                break;
            }
            // Picker mode: the pair button starts disabled until a row is selected. The scan list,
            // its adapter and its swipe layout are rebuilt here, and this fragment's own onRefresh
            // restarts scanning.
            case NO_DEVICE:
            {
                device_list.setVisibility(View.GONE);
                devices_searching_list.setVisibility(View.VISIBLE);
                mButton.setBackgroundResource(R.drawable.bu_light_grey_bg);
                mButton.setEnabled(false);
                mButton.setText(getResources().getString(R.string.button_text_pair_device));
                mButton.setOnClickListener(pair_button_onclick);

                mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
                mSwipeLayout.setOnRefreshListener(this);
                mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright);

                mListView = (ListView) rootView.findViewById(R.id.listview);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Picking a row stops the scan and its spinner, so the list stops growing
                        // under the user.
                        scanLeDevice(false);
                        mSwipeLayout.setRefreshing(false);
                        final BluetoothDevice device = mDeviceListAdapter.getDevice(position);

                        if (device == null)
                            return;

                        // Selection toggles: the first pick selects the device and enables the
                        // button, picking the same device again clears it and disables the button,
                        // and picking another device switches to it. notifyDataSetChanged redraws
                        // the highlight.
                        if (selected_device == null) {
                            selected_device = device;
                            mButton.setBackgroundResource(R.drawable.button_orange);
                            mButton.setEnabled(true);
                        } else if (selected_device.equals(device)) {
                            selected_device = null;
                            mButton.setBackgroundResource(R.drawable.bu_light_grey_bg);
                            mButton.setEnabled(false);
                        } else {
                            selected_device = device;
                            mButton.setBackgroundResource(R.drawable.button_orange);
                            mButton.setEnabled(true);
                        }

                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                });
                mDeviceListAdapter = new DeviceListAdapter(mInflater);
                mListView.setAdapter(mDeviceListAdapter);

                refreshImage();

                // The first scan starts 100 ms after the view is set up. It only starts if
                // Bluetooth is already on, because scanLeDevice refuses to run otherwise.
                if (SystemHelper.isBluetoothOn())
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scanLeDevice(true);
                        }
                    }, 100);
                }
                break;
            }
            default:
            {
                Log.e(TAG, "change view error");
            }
        }
        // Rows are dispatched by comparing each row's main label with localized resource strings.
        // Renaming one of those strings therefore changes both the label and its click behaviour
        // together.
        if(!state.equals(NO_DEVICE))
        {
            mCustomListAdapter = new CustomListAdapter(getContext(), listData);
            device_selected_info.setAdapter(mCustomListAdapter);

            device_selected_info.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    final NewsItem newsData = (NewsItem) device_selected_info.getItemAtPosition(position);

                    // Rename dialog pre-filled with the current name. On OK it validates the name,
                    // writes it to the device and to the cached settings, and updates the row in
                    // place.
                    if (newsData.getMainItem().equals(getString(R.string.info_device_name)))
                    {
                        final Dialog name_dialog = new Dialog(getContext());
                        name_dialog.setContentView(R.layout.dialog6);
                        name_dialog.setTitle(getString(R.string.Set_Device_Name));
                        Button button1 = (Button)name_dialog.findViewById(R.id.button1);
                        Button button2 = (Button)name_dialog.findViewById(R.id.button2);
                        final EditText ed = (EditText) name_dialog.findViewById(R.id.edit_text);
                        ed.setText(mMarlin.getName());

                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String new_name = ed.getText().toString();
                                if (TextUtils.isEmpty(new_name)) {
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                                    builder2.setMessage(getString(R.string.Name_must_not_be_empty));
                                    builder2.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (alertDialog != null) {
                                                alertDialog.dismiss();
                                                alertDialog = null;
                                                check_fw_cancel = true;
                                            }
                                        }
                                    });
                                    alertDialog = builder2.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                }
                                else
                                {
                                    // The limit counts bytes in the platform charset, which is
                                    // UTF-8 on Android. "Swim01" is 6 bytes and passes, but three
                                    // CJK characters take 9 bytes and are rejected.
                                    int lengthC = new_name.getBytes().length;
                                    if (lengthC > 8)
                                    {
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                                        builder2.setMessage(getString(R.string.device_name_length_warning));
                                        builder2.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (alertDialog != null) {
                                                    alertDialog.dismiss();
                                                    alertDialog = null;
                                                    check_fw_cancel = true;
                                                }
                                            }
                                        });
                                        alertDialog = builder2.create();
                                        alertDialog.setCanceledOnTouchOutside(false);
                                        alertDialog.setCancelable(false);
                                        alertDialog.show();
                                    }
                                    else
                                    {
                                        mMarlin.setName(new_name);

                                        newsData.setSubItem(new_name);
                                        DeviceSetting ds = new DeviceSetting(getContext());
                                        ds.setCacheMarlinName(new_name);
                                        name_dialog.dismiss();

                                        // Two seconds after the rename, the hosting activity is
                                        // asked to pair with the same device again through
                                        // PAIR_DEVICE_LITE.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                mListener.OnFragmentInteraction(2, PAIR_DEVICE_LITE, null, mMarlin.getDevice());
                                            }
                                        }, 2000);
                                    }
                                }
                            }
                        });

                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                name_dialog.dismiss();
                            }
                        });

                        name_dialog.show();
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_factory_reset)))
                    {
                        dialogBox("reset");
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_status)))
                    {
                        return;
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_firmware_version)))
                    {
                        // Nothing happens while the firmware value is 0 or less. If the bootloader
                        // address is flagged invalid, the user is sent to the support page instead
                        // of an update check; the online check comes only after that.
                        if(mMarlin.getFWVersionValue() > 0)
                        {
                            if(mMarlin.isBootloaderAddressInvalid())
                            {
                                SystemHelper.confirm(mActivity,
                                        getString(R.string.warning),
                                        getString(R.string.invalid_bootloader_address_warning),
                                        getString(R.string.Yes),
                                        getString(R.string.Later), confirmed -> {
                                            if (confirmed)
                                            {
                                                fm.beginTransaction()
                                                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                                        .add(R.id.content_frame, new SupportFragment())
                                                        .addToBackStack(SupportFragment.class.getSimpleName())
                                                        .commit();
                                                fm.executePendingTransactions();
                                            }
                                            else
                                                SystemHelper.alert(mActivity,
                                                        getString(R.string.technical_support_website),
                                                        getString(R.string.helpdesk_instruction),
                                                        getString(R.string.OK));
                                        });
                            }
                            else if(isOnline())
                            {
                                // Cleared before dialogBox2, which also clears it, so a late
                                // lookup result is not discarded by an earlier cancel.
                                check_fw_cancel = false;

                                dialogBox2("firmware");
                            }
                            else
                            {
                                dialogBox3(getString(R.string.message_not_connect_to_internet));
                            }
                        }
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_device_mode)))
                    {
                        return;
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_battery)))
                    {
                        return;
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_volume)))
                    {
                        return;
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_device_storage)))
                    {
                        flashActionDialog();
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_sensor_calibration)))
                    {
                        dialogBox("cal");
                    }
                    else if (newsData.getMainItem().equals(getString(R.string.info_polar_device)))
                    {
                        // Pairing an external heart-rate sensor needs a firmware value of at least
                        // 133888. Below that, a warning is shown and the screen is not opened.
                        if(mMarlin.getFWVersionValue() < 133888)
                        {
                            Context context = getContext();
                            if(context != null)
                                SystemHelper.alert(context,
                                        getString(R.string.warning),
                                        getString(R.string.fw_not_support), getString(R.string.OK));
                            return;
                        }

                        OH1Fragment oh1Fragment = OH1Fragment.newInstance();

                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                .add(R.id.content_frame, oh1Fragment)
                                .addToBackStack(OH1Fragment.class.getSimpleName())
                                .commit();
                        fm.executePendingTransactions();
                    }
                    else if(newsData.getMainItem().equals(getString(R.string.info_device_language)))
                    {
                        // Looks for a SpeechInfo whose code list holds the device's current speech
                        // code. If several match, the last match wins, and res stays empty when
                        // none matches.
                        SpeechLanguage[] res = {};
                        for(SpeechInfo si : SpeechInfo.supportedLanguages) {
                            int i;
                            for(i=0; i<si.getCodeList().length; i++) {
                                if(si.getCodeList()[i] == mMarlin.getSpeechCode()) {
                                    break;
                                }
                            }
                            if(i < si.getCodeList().length)
                                res = si.getLangList();
                        }
                        // The picker is offered only when the matched group has at least two
                        // languages, because with one there is nothing to switch to.
                        if(res.length > 1) {
                            switchLanguageDialog(res);
                        } else {
                            ViewHelper.showDialog(getActivity(), getString(R.string.switch_device_language), getString(R.string.device_no_other_lang_support));
                        }
                    }
                    return;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // The context is cast to MainActivity before the interface check, so attaching to any
        // other activity fails at this cast.
        mActivity = (MainActivity) context;
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Warns first if every location provider is off, since scans can return nothing then. The list
     * is cleared and a scan started only when none is running.
     */
    @Override
    public void onRefresh()
    {
        checkLocationEnabled();
        if(!mScanning)
        {
            mDeviceListAdapter.clear();
            mListView.setAdapter(mDeviceListAdapter);
            scanLeDevice(true);
        }
    }

    /**
     * Called from the scan callback for each result. The adapter drops repeats, so the same device
     * seen many times appears once.
     */
    public void addDevice(final BluetoothDevice device)
    {
        mDeviceListAdapter.addDevice(device);
        mDeviceListAdapter.notifyDataSetChanged();
    }

    private void scanLeDevice(final boolean enable)
    {
        // Returns without touching mScanning when Bluetooth is off, so the spinner started by a
        // pull-to-refresh is never stopped by a scan stop in that case.
        if(!SystemHelper.isBluetoothOn())
        {
            Log.e(TAG, "Attempt to scan Marlin with bluetooth off");
            return;
        }

        if (enable)
        {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mScanning = false;
                    if(scanner != null)
                        scanner.stopScan(scanCallback);
                    mSwipeLayout.setRefreshing(false);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            scanner.startScan(scanFilters, scanSettings, scanCallback);
        }
        else
        {
            mScanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * The first three rows are always name, MAC address and status, at indexes 0, 1 and 2. Without
     * a device object, name and address show the "no device" text. The switch patches the status
     * row and, when connected, appends the detail rows.
     */
    private ArrayList getListData(String state)
    {
        ArrayList listData = new ArrayList();
        final NewsItem newsData = new NewsItem();
        newsData.setEnableClick(true);

        newsData.setMainItem(getResources().getString(R.string.info_device_name));
        newsData.setSubItem(mMarlin == null ? getString(R.string.info_sub_nodevice) : mMarlin.getName());
        listData.add(newsData);

        final NewsItem newsData1 = new NewsItem();
        newsData1.setEnableClick(false);
        newsData1.setMainItem(getResources().getString(R.string.info_mac_address));
        newsData1.setSubItem(mMarlin == null ? getString(R.string.info_sub_nodevice) : mMarlin.getAddress());
        listData.add(newsData1);

        final NewsItem newsData2 = new NewsItem();
        newsData2.setEnableClick(false);
        newsData2.setMainItem(getResources().getString(R.string.info_status));
        // Placeholder text; each state in the switch overwrites it, and a state not listed there
        // keeps it.
        newsData2.setSubItem("XXX");
        listData.add(newsData2);

        switch (state)
        {
            case "marlin_state_disconnected":
            {
                ((NewsItem)listData.get(2)).setSubItem(getString(R.string.info_sub_disconn));
                break;
            }
            case "marlin_state_no_device":
            {
                ((NewsItem)listData.get(2)).setSubItem(getString(R.string.info_sub_nodevice));
                break;
            }
            case "marlin_state_connecting":
            {
                ((NewsItem)listData.get(2)).setSubItem(getString(R.string.info_sub_connecting));
                break;
            }
            case "marlin_state_connected":
            {
                ((NewsItem)listData.get(0)).setSubItem(mMarlin.getName());
                ((NewsItem)listData.get(1)).setSubItem(mMarlin.getAddress());
                ((NewsItem)listData.get(2)).setSubItem(getString(R.string.info_sub_connected));

                final NewsItem newsData3 = new NewsItem();
                newsData3.setMainItem(getResources().getString(R.string.info_firmware_version));
                newsData3.setSubItem(mMarlin.getVersion());
                newsData3.setEnableClick(true);

                // The update warning icon shows when the manager holds a target firmware version
                // or the bootloader address is flagged invalid.
                newsData3.setShowDfuWarning(fvm.getTargetFirmwareVersion() != null || mMarlin.isBootloaderAddressInvalid());

                listData.add(newsData3);
                firmwareNewsItem = newsData3;

                final NewsItem newsData4 = new NewsItem();
                newsData4.setEnableClick(false);
                // Firmware values at or above 131100 show the device variant; older ones show the
                // device mode. The click handler checks the mode label, so the variant row has no
                // action.
                if(mMarlin.getFWVersionValue() >= 131100)
                {
                    newsData4.setMainItem(getString(R.string.info_variant));
                    newsData4.setSubItem(mMarlin.getDeviceVariant());
                    listData.add(newsData4);
                }
                else
                {
                    newsData4.setMainItem(getResources().getString(R.string.info_device_mode));
                    newsData4.setSubItem(mMarlin.getDeviceMode());
                    listData.add(newsData4);
                }

                final NewsItem newsData5 = new NewsItem();
                newsData5.setEnableClick(false);
                newsData5.setMainItem(getResources().getString(R.string.info_battery));
                newsData5.setSubItem(String.valueOf(mMarlin.getMarlinBatteryLevel())+"%");
                listData.add(newsData5);

                final NewsItem newsData6 = new NewsItem();
                newsData6.setEnableClick(false);
                newsData6.setMainItem(getResources().getString(R.string.info_volume));
                newsData6.setSubItem(mMarlin.getVolumeLevel());
                listData.add(newsData6);

                final NewsItem newsData7 = new NewsItem();
                newsData7.setEnableClick(true);
                newsData7.setMainItem(getResources().getString(R.string.info_device_storage));
                // The current memory address is formatted as hexadecimal padded to at least five
                // digits, then turned into a percentage by getStorageOccupied.
                newsData7.setSubItem(getStorageOccupied(String.format("%05X",mMarlin.getCurrentMemoryAddress())));
                listData.add(newsData7);

                final NewsItem newsData8 = new NewsItem();
                newsData8.setEnableClick(true);
                newsData8.setMainItem(getString(R.string.info_sensor_calibration));

                // Newer firmware reports a calibrated flag. Older firmware shows the three raw
                // magnetometer offsets instead, separated by comma and tab, for example
                // "12,\t-40,\t7".
                if(mMarlin.getFWVersionValue() >= 131100)
                {
                    if(mMarlin.isSensorCalibrated())
                        newsData8.setSubItem(getString(R.string.info_sub_calibrated));
                    else
                        newsData8.setSubItem(getString(R.string.info_sub_pls_cal));
                }
                else
                {
                    int[] mag_offset = mMarlin.getMagOffset();
                    newsData8.setSubItem(String.valueOf(mag_offset[0]) + ",\t" + String.valueOf(mag_offset[1]) + ",\t" + String.valueOf(mag_offset[2]));
                }

                listData.add(newsData8);

                NewsItem newsData9 = new NewsItem();
                newsData9.setEnableClick(true);
                newsData9.setMainItem(getString(R.string.info_polar_device));
                // An id of 0 means nothing is paired. Any other id is shown through the
                // polar_id_08x format string.
                newsData9.setSubItem(mMarlin.getOh1id() == 0 ?
                        getString(R.string.not_paired) :
                        getString(R.string.polar_id_08x, mMarlin.getOh1id()));
                newsData9.setTransitionName("device_oh1_transition");
                listData.add(newsData9);

                NewsItem newsData10 = new NewsItem();
                newsData10.setEnableClick(true);
                newsData10.setMainItem(getString(R.string.info_device_language));
                // The device reports a language name, which is looked up as a string resource name
                // so it shows localized.
                newsData10.setSubItem(SystemHelper.getStringByName(mActivity, mMarlin.getCurrentLanguage()));
                listData.add(newsData10);

                final NewsItem newsData11 = new NewsItem();
                newsData11.setEnableClick(true);
                newsData11.setMainItem(getString(R.string.info_factory_reset));
                newsData11.setSubItem(getString(R.string.click_here_to_reset));
                listData.add(newsData11);

                break;
            }
            default:
            {
            }
        }

        return listData;
    }

    /**
     * Returns the share of a fixed capacity of 0x7FF000 that the address has reached, rounded down
     * to a whole percent. For "3FF800", 4192256 / 8384512 = 0.5, so the result is "50%". The
     * result is not capped at 100.
     */
    public String getStorageOccupied(String current_address)
    {
        double max_storage_occupied = Integer.parseInt("7FF000", 16);
        double storage_occupied = Long.parseLong(current_address, 16);
        return String.format("%.0f", Math.floor(storage_occupied / max_storage_occupied * 100))+"%";
    }

    /**
     * Older platform scan callback. It parses the raw advertising record on the UI thread and adds
     * the device only when the service UUID built by getServiceUUID equals the gyroscope service
     * constant.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord)
        {
            if(mActivity != null)
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Map<Integer, String> map = DevicesFragment.ParseRecord(scanRecord);
                        map = new HashMap(map);    //copy
                        Log.d("adv", map.toString());
                        String ServiceUuid = getServiceUUID(map);
                        if (ServiceUuid.equals(ZenrinoGattAttributes.GYROSCOPE_SERVICE))
                        {
                            addDevice(device);
                        }
                    }
                });
        }
    };

    /**
     * Callback passed to the compat scanner. The scan filter already restricts results to the one
     * service UUID, so each result is added without further checks.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void onScanResult(int callbackType, @NonNull final ScanResult result) {
            super.onScanResult(callbackType, result);
            String deviceName = result.getDevice().getName();
            String scanRecordDeviceName = result.getScanRecord().getDeviceName();

            Log.d(TAG, "deviceName = " + deviceName);
            Log.d(TAG, "scanRecordDeviceName = " + scanRecordDeviceName);
            addDevice(result.getDevice());
        }

        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (final ScanResult result : results)
            {
                String deviceName = result.getDevice().getName();
                String scanRecordDeviceName = result.getScanRecord().getDeviceName();

                Log.d(TAG, "deviceName = " + deviceName);
                Log.d(TAG, "scanRecordDeviceName = " + scanRecordDeviceName);
                addDevice(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Scan failures are only logged remotely with their numeric error code. The spinner is
            // left to the scheduled stop.
            mActivity.writeS3DebugLog("DevicesFragment_onScanFailed",String.valueOf(errorCode));
        }
    };

    // Adapter for holding devices found through scanning.
    @SuppressLint("MissingPermission")
    private class DeviceListAdapter extends BaseAdapter
    {
        /**
         * Devices in discovery order; a row's position indexes straight into this list.
         */
        private ArrayList<BluetoothDevice> mMarlinDevices;
        private LayoutInflater mInflator;

        public DeviceListAdapter(LayoutInflater inflater)
        {
            super();
            mMarlinDevices = new ArrayList<BluetoothDevice>();
            mInflator = inflater;
        }

        public void addDevice(BluetoothDevice device)
        {
            // Duplicates are detected with BluetoothDevice.equals, which compares hardware
            // addresses, so repeated advertisements do not add rows.
            if (!mMarlinDevices.contains(device))
            {
                mMarlinDevices.add(device);
            }
        }

        public BluetoothDevice getDevice(int position)
        {
            return mMarlinDevices.get(position);
        }

        public void clear()
        {
            mMarlinDevices.clear();
        }

        @Override
        public int getCount()
        {
            return mMarlinDevices.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mMarlinDevices.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null)
            {
                view = mInflator.inflate(R.layout.device_item, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mMarlinDevices.get(i);

            // The selected row gets cyan at alpha 204 of 255, about 80 percent opaque. Every other
            // row is reset to fully transparent, because recycled views may still carry the
            // highlight.
            if((selected_device != null) && selected_device.equals(device))
                view.setBackgroundColor(Color.argb(204,0,255,255));
            else
                view.setBackgroundColor(Color.argb(0,255,255,255));

            final String deviceName = device.getName();

            // Devices that advertise no name, or an empty one, are listed as "unknown device" with
            // their address.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText("unknown device");
            viewHolder.deviceAddress.setText(device.getAddress());


            return view;
        }
    }

    /**
     * Caches the two text views of a scan row so getView does not search the layout again on
     * reuse.
     */
    static class ViewHolder
    {
        TextView deviceName;
        TextView deviceAddress;
    }

    /**
     * Lists the native names of the candidate languages. Tapping one passes the SpeechLanguage at
     * the same index on and closes the dialog.
     */
    private void switchLanguageDialog(final SpeechLanguage[] langList) {
        Context context = getContext();
        if(context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.switch_device_language));
            CharSequence[] langNameList = new CharSequence[langList.length];
            for(int i = 0; i < langList.length; i++) {
                langNameList[i] = langList[i].getNativeName();
            }
            builder.setItems(langNameList, (di, which) -> {
                switchLanguageDialog2(langList[which]);
                di.dismiss();
            });
            builder.show();
        }
    }

    private void switchLanguageDialog2(final SpeechLanguage lang) {
        // Nothing is sent when the chosen language's base name equals the current one. Otherwise
        // the firmware manager runs the switch with the device's firmware version, and its
        // completion does nothing.
        if(!mMarlin.getCurrentLanguage().equals(lang.getBaseName())) {
            fvm.trySwitchLanguage(mActivity,
                    FirmwareVersionManagerKt.getFirmwareVersion(mMarlin),
                    lang, () -> Unit.INSTANCE);
        }
    }

    /**
     * One confirmation dialog for three actions: "clear" wipes the flash, "reset" factory-resets
     * the device, and any other type starts sensor calibration. The context is captured here and
     * reused by the YES handler.
     */
    private void dialogBox(String type)
    {
        Context context = getContext();
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if(type.equals("clear"))
        {
            builder.setMessage(getString(R.string.want_clear_flash));
        }
        else if(type.equals("reset"))
        {
            builder.setMessage(getString(R.string.want_reset));
        }
        else
        {
            builder.setMessage(getString(R.string.want_cal));
        }

        builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if(type.equals("clear"))
                {
                    // The cached sync address is reset to "0" once the clear is confirmed.
                    DeviceSetting ds = new DeviceSetting(context);
                    ds.setCacheMarlinSyncAddress("0");
                    showProgressDialog();

                    // The listener is set before clearFlash is sent, so the acknowledgement cannot
                    // arrive first. On acknowledgement, a timed progress display starts at 0
                    // percent.
                    mMarlin.setClearFlashAckListener(new Marlin.ClearFlashAck() {
                        @Override
                        public void onClearFlashAck(boolean b)
                        {
                            Log.e("DeviceFragment", "Received ACK " + "(Marlin version: " + mMarlin.getVersion() + ")");
                            DevicesFragment.this.updatedProgressDialog(0);
                        }
                    });

                    mMarlin.clearFlash();
                }
                else if(type.equals("reset"))
                {
                    // Only the reset command is sent here. The resulting state change comes back
                    // through onMessageEvent.
                    mMarlin.deviceReset();
                }
                else
                {
                    // Calibration runs in its own screen on top of content_frame. It is on the
                    // back stack, so Back returns here.
                    CalDeviceProgressFragment fragment = CalDeviceProgressFragment.newInstance(mMarlin);

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .add(R.id.content_frame, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    fm.executePendingTransactions();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.NO), (di, i) -> {
            if(alertDialog != null){
                alertDialog.dismiss();
                alertDialog = null;
            }
        });
        // Neither touching outside nor Back closes the dialog, so one of the two buttons must be
        // pressed.
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Item 0 uploads all stored data, item 1 asks to clear the flash, and any other choice just
     * closes the menu.
     */
    private void flashActionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.choose_your_action));
        builder.setItems(new CharSequence[]
                        {getString(R.string.upload_all_data), getString(R.string.clear_flash), getString(R.string.Cancel)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which)
                        {
                            case 0:
                                {
                                    dialog.dismiss();
                                    DeviceConnectDialogFragment fragment = DeviceConnectDialogFragment.newInstanceUploadAllData(mActivity.getMarlin());

                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.add(R.id.content_frame, fragment);
                                    ft.addToBackStack("DeviceConnectDialogFragment");
                                    ft.commit();
                                    // The commit is executed at once so the dialog fragment is
                                    // attached before the sync starts and before its progress
                                    // layout is selected.
                                    fm.executePendingTransactions();
                                    mMarlin.syncAllData();

                                    fragment.mainFragmentSetUI("sync_data_progress_ui");
                                    break;
                                }
                            case 1:
                                {
                                    dialogBox("clear");
                                    dialog.dismiss();
                                    break;
                                }
                            default:
                                {
                                    dialog.dismiss();
                                    break;
                                }
                            }
                    }
                });
        builder.show();
    }

    /**
     * Shows a modal "checking" dialog, then asks the firmware manager for the target version for
     * this user and device. The type argument is not read.
     */
    private void dialogBox2(String type)
    {
        Context context = getContext();
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.Checking_for_update));
        builder.setNeutralButton(getString(R.string.Cancel), (di, i) -> {
            if(alertDialog != null){
                alertDialog.dismiss();
                alertDialog = null;
                check_fw_cancel = true; // check_firmware may be cancelled
            }
        });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

        check_fw_cancel = false;

        FirmwareVersion firmwareVersion = FirmwareVersionManagerKt.getFirmwareVersion(mMarlin);

        fvm.loadTargetFirmwareVersion(mUserSetting.getCacheUserEmail(), firmwareVersion,
                latestVersion -> {
                    if (check_fw_cancel)
                        return Unit.INSTANCE;
                    alertDialog.dismiss();

                    // An update is requested when a target exists and either its code is at or
                    // below that of 2.9.11, or it is above the device's code. For example, a
                    // device whose code is above a newer-than-2.9.11 target gets the up-to-date
                    // alert; a null target also gets that alert.
                    if (latestVersion != null
                            && (latestVersion.getVersionCode() <= FirmwareVersionManagerKt.firmwareVersionCode(2, 9, 11)
                            || latestVersion.getVersionCode() > firmwareVersion.getVersionCode()))
                    {
                        // Request DFU
                        mMarlin.requestMarlinUpdate(true);

                        // Once the update flow ends, the view is redrawn from the device's current
                        // state.
                        fvm.tryFirmwareUpdate(mActivity,
                                firmwareVersion,
                                latestVersion,
                                () -> {
                            change_view(mMarlin.getState());
                                    return Unit.INSTANCE;
                                });
                    }
                    else
                    {
                        SystemHelper.alert(mActivity,
                                getString(R.string.info_firmware_version),
                                getString(R.string.firmware_version_uptodate, firmwareVersion.getVersionString()),
                                getString(R.string.OK));
                    }

                    return Unit.INSTANCE;
                });
    }

    /**
     * Modal one-button notice. The OK handler clears any pending firmware check along with the
     * dialog.
     */
    private void dialogBox3(String message)
    {
        Context context = getContext();
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.OK), (dialog, i) -> {
            if(alertDialog != null){
                alertDialog.dismiss();
                alertDialog = null;
                check_fw_cancel = true;
            }
        });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

        check_fw_cancel = false;
    }

    /**
     * The dialog is kept in a field so that later progress calls can update it.
     */
    private void showProgressDialog()
    {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.Connect_to_MARLIN));
        progressDialog.show();
    }

    /**
     * Percentage 0 schedules fake progress, 100 finishes the clear, and values between only update
     * the text. UI work goes through runOnUiThread because the acknowledgement may arrive off the
     * main thread.
     */
    private void updatedProgressDialog(final int percentage)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressDialog.setMessage(getString(R.string.clear_flash_progress, percentage));
                progressDialog.show();
            }
        });

        // Finishing order: at 1 s the dialog closes, the storage row is set to zero and a done
        // notice shows; at 1.5 s the device disconnects; at 2 s the activity re-pairs it with
        // PAIR_DEVICE_LITE.
        if(percentage == 100)
        {
            final Handler handler1 = mHandler;
            handler1.postDelayed(new Runnable()
            {
                public void run()
                {
                    progressDialog.dismiss();
                    if(storage_occupied_idx != -1)
                        ((NewsItem) mCustomListAdapter.getItem(storage_occupied_idx)).setSubItem(getString(R.string.zero_percent));
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
                    builder2.setMessage(getString(R.string.clear_flash_done));
                    builder2.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(alertDialog != null)
                                alertDialog.dismiss();
                        }});
                    alertDialog = builder2.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            }, 1000);
            final Handler handler2 = mHandler;
            handler2.postDelayed(new Runnable()
            {
                public void run()
                {
                    mMarlin.disconnect();
                }
            }, 1500);
            final Handler handler3 = mHandler;
            handler3.postDelayed(new Runnable()
            {
                public void run()
                {
                    mListener.OnFragmentInteraction(2, PAIR_DEVICE_LITE, null, mMarlin.getDevice());
                }
            }, 2000);
        }
        else if(percentage == 0)
        {
            // Simulated progress: ten steps of 10%, one every 4.6 seconds
            for (int i = 0; i < 10; i++)
            {
                final int per = i;
                // For i = 0 the call runs at 4600 ms with 10%; for i = 9 it runs at 46000 ms with
                // 100%, which triggers the finishing steps above.
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updatedProgressDialog(per * 10 + 10);
                    }
                }, (i+1)*4600);
            }

        }
    }

    /**
     * Expects 0 first: 0 creates the dialog, values between update it, and 100 dismisses it.
     * Values are passed in from dfu_progress_update events.
     */
    public void dfuProgressChanged(int percent)
    {
        if(percent == 100)
        {
            progressDialog.dismiss();
        }
        else if(percent == 0)
        {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.firmware_update_progress, percent));
            progressDialog.show();
        }
        else
        {
            progressDialog.setMessage(getString(R.string.firmware_update_progress, percent));
            progressDialog.show();
        }
    }

    protected void alertUser(String message)
    {
        // A long toast on the current context.
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Below API 23 (M), location permission is granted at install time, so nothing is checked. On
     * newer versions a grant is silent; a denial or a rationale shows an explanation whose OK asks
     * the system again with request code 1.
     */
    public void checkLocation()
    {
        //check location info
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            Dexter.withActivity(mActivity)
                    .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response)
                        {
                        }
                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response)
                        {
                            // After a denial, the explanation dialog asks again through
                            // ActivityCompat, not through Dexter.
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                            builder.setMessage(getString(R.string.prompt_for_location_permission))
                                    .setTitle(getString(R.string.Permission_required));

                            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i(TAG, "Clicked");
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            1);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel_bn), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            builder.create().show();
                        }
                        @Override
                        public void onPermissionRationaleShouldBeShown(
                                PermissionRequest permission,
                                PermissionToken token)
                        {
                            // Here the dialog is cancelled before asking again, and Cancel just
                            // closes it. The Dexter token is not continued or cancelled.
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                            builder.setMessage(getString(R.string.prompt_for_location_permission))
                                    .setTitle(getString(R.string.Permission_required));

                            builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i(TAG, "Clicked");
                                    dialog.cancel();
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                            1);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel_bn), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            builder.create().show();
                        }
                    }).check();
        }
    }

    /**
     * An exception from a provider lookup counts as disabled. The prompt appears only when both
     * the GPS and the network provider are off, and it offers the system location settings.
     */
    private void checkLocationEnabled()
    {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try
        {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception e)
        {}

        try
        {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception e)
        {}

        if(!gps_enabled && !network_enabled)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.prompt_for_enable_location));

            builder.setPositiveButton(getString(R.string.OPEN_LOCATION_SETTINGS), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                }
            });
            builder.setNegativeButton(getString(R.string.cancel_bn), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            builder.show();
        }
    }

    /**
     * Walks advertising structures of one length byte, one type byte and len - 1 data bytes. Each
     * data block is stored as hex with its bytes reversed. Bytes 03 03 34 12 give len 3, type 3
     * and data 34 12, which is stored as {3: "1234"}. A zero length or a zero type ends the walk.
     */
    public static Map<Integer,String> ParseRecord(byte[] AdRecord)
    {

        Map<Integer,String>map=new HashMap<Integer,String>();
        int cursor=0;

        while (cursor < AdRecord.length)
        {
            // len is a signed byte, so a length byte of 0x80 or more reads as negative.
            // copyOfRange then gets an end before its start and throws.
            byte len = AdRecord[cursor++];
            if (len == 0)break;//check for no more data
            byte type = AdRecord[cursor++];
            if (type == 0)break;
            // If the declared length runs past the end of the record, copyOfRange pads the copy
            // with zero bytes instead of failing.
            byte[] data = Arrays.copyOfRange(AdRecord, cursor, cursor + len - 1);
            cursor += (len - 1);
            if (data != null && data.length != 0)
            {
                StringBuilder sb = new StringBuilder(data.length * 2);
                for (int i = data.length - 1; i >= 0; i--) //change to little endian
                {
                    sb.append(String.format("%02X", data[i] & 0xFF));
                }
                // A type seen twice keeps only its last value, because put replaces it.
                map.put((int) type, sb.toString());
            }
        }
        return map;

    }
    /**
     * Builds a full UUID string from the complete 16-bit service list. With {3: "1234"} it returns
     * "00001234-1212-efde-1523-785feabcd123". Without that entry it returns an empty string, which
     * never equals a real service UUID.
     */
    public static String getServiceUUID(Map<Integer,String>map)
    {
        if(map.containsKey(EBLE_16BitUUIDCom))
        {
            String UUID=map.get(EBLE_16BitUUIDCom).toString();
            return("0000"+UUID+"-1212-efde-1523-785feabcd123");
        }
        else
        {
            return("");
        }
    }
//Advertising Data for Bluetooth 4.0 (cont.)
    static final int EBLE_FLAGS = 0x01;
    /**
     * Advertising data type codes. getServiceUUID reads EBLE_16BitUUIDCom from the map produced by
     * ParseRecord.
     */
    static final int EBLE_16BitUUIDInc = 0x02;
    static final int EBLE_16BitUUIDCom = 0x03;
    static final int EBLE_32BitUUIDInc = 0x04;
    static final int EBLE_32BitUUIDCom = 0x05;
    static final int EBLE_128BitUUIDInc = 0x06;
    static final int EBLE_128BitUUIDCom = 0x07;
    static final int EBLE_SHORTNAME = 0x08;
    static final int EBLE_LOCALNAME = 0x09;
    static final int EBLE_TXPOWERLEVEL = 0x0A;
//Advertising Data for Bluetooth 4.0 (cont.)
    static final int EBLE_DEVICECLASS = 0x0D;
    static final int EBLE_SIMPLEPAIRHASH = 0x0E;
    static final int EBLE_SIMPLEPAIRRAND = 0x0F;
    static final int EBLE_SECURITYMANAGER = 0x11;
    static final int EBLE_SLAVEINTERVALRA = 0x12;
    static final int EBLE_16BitSSUUID = 0x14;
    static final int EBLE_128BitSSUUID = 0x15;
    static final int EBLE_SERVICEDATA = 0x16;
    static final int EBLE_PTADDRESS = 0x17;
    static final int EBLE_RTADDRESS = 0x18;
    static final int EBLE_DEVICEID = 0x10;
    static final int EBLE_APPEARANCE = 0x19;
//Advertising Data for Bluetooth 4.0 (cont.)
    static final int EBLE_DEVADDRESS = 0x1B;
    static final int EBLE_LEROLE = 0x1C;
    static final int EBLE_PAIRINGHASH = 0x1D;
    static final int EBLE_PAIRINGRAND = 0x1E;
//Advertising Data for Bluetooth 4.0 (cont.)
    static final int EBLE_32BitSSUUID = 0x1F;
    static final int EBLE_32BitSERDATA = 0x20;
    static final int EBLE_128BitSERDATA = 0x21;
    static final int EBLE_SECCONCONF = 0x22;
    static final int EBLE_SECCONRAND = 0x23;
    static final int EBLE_3DINFDATA = 0x3D;
    static final int EBLE_MANDATA = 0xFF;


    /**
     * Uses the active network only: connected or still connecting counts as online, and no active
     * network counts as offline.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Events are delivered only between onStart and onStop, so device updates that arrive
        // while the fragment is stopped are lost, not queued.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FragmentEvent event)
    {
        // The activity's device object is read on every event, so each handler below works on the
        // current device.
        mMarlin = mActivity.getMarlin(); // update the marlin
        if(event.message.equals("marlin_info_update") || event.message.equals("marlin_connecting")) {
            if(mMarlin != null) {
                // Devices below firmware 2.9.0 have their device info uploaded on each info or
                // connecting event.
                if(mMarlin.getFWVersionValue() < FirmwareVersionManagerKt.firmwareVersionCode(2, 9, 0))
                {
                    SystemHelper.uploadDeviceInfo(mMarlin, getContext());
                }

                // A connect dialog is needed when the device is running, holds data, or is
                // connecting. With data and an empty back stack, the sync prompt is only prepared
                // for later. With no data, the connect dialog is shown at once, unless one is
                // already on top.
                if (!mMarlin.isMarlinStopped() || mMarlin.isDataInMarlin() || event.message.equals("marlin_connecting"))
                {
                    Log.e(TAG,"Marlin not stop or has data inside");
                    Log.d(TAG, "marlin_info_update backstack=" + fm.getBackStackEntryCount());
                    if(mMarlin.isDataInMarlin() && fm.getBackStackEntryCount() == 0)
                    {
                        askSyncDataFragment = DeviceConnectDialogFragment.newInstance(mMarlin);
                    }
                    else if(!mMarlin.isDataInMarlin())
                    {
                        Fragment f = fm.findFragmentById(R.id.content_frame);

                        if (!(f instanceof DeviceConnectDialogFragment))
                        {
                            DeviceConnectDialogFragment fragment = DeviceConnectDialogFragment.newInstance(mMarlin);

                            FragmentTransaction ft = fm.beginTransaction();
                            ft.add(R.id.content_frame, fragment);
                            ft.addToBackStack("DeviceConnectDialogFragment");
                            ft.commit();
                            fm.executePendingTransactions();
                        }
                    }
                }

                // Marks the data side done. If the program check already finished, the prompts are
                // shown now; otherwise onLatestProgramRetrieved or the 10-second timer shows them.
                askSyncDataReady = true;
                if(askSyncProgramReady)
                    showAskSyncProgram();

                mActivity.runOnUiThread(() -> change_view(mMarlin.getState()));
            }
        }
        else if(event.message.equals("marlin_oh1_id_updated")) {
            if(mMarlin != null) {
                mActivity.runOnUiThread(() -> change_view(mMarlin.getState()));
                SystemHelper.uploadDeviceInfo(mMarlin, getContext());
            }
        }
        else if(event.message.equals("marlin_state_update")) {
            Log.e(TAG, "marlin state updated");
            // The redraw runs 200 ms later on the main thread, giving the device object time to
            // settle, and is skipped if mMarlin is null by then.
            mActivity.runOnUiThread(() -> {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(mMarlin != null)
                        {
                            change_view(mMarlin.getState());
                        }
                    }
                }, 200);
            });
        }
        else if(event.message.equals("marlin_manufacture_data_updated")) {
            // Flags the firmware row already on screen without rebuilding the list, then uploads
            // the device info.
            if(firmwareNewsItem!=null)
                firmwareNewsItem.setShowDfuWarning(true);
            SystemHelper.uploadDeviceInfo(mMarlin, getContext());
        } else if(event.message.equals("dfu_warning_update") && mMarlin != null) {
            mActivity.runOnUiThread(() -> change_view(mMarlin.getState()));
        }
        else if(event.message.equals("dfu_progress_update")) {
            dfuProgressChanged(event.getInt_param());
        }
        else if(event.message.equals("cal_warning_update")) {

        }
    }

    /**
     * Replaces the device object and redraws from its state 200 ms later on the main thread. The
     * state is read when the runnable runs, not when this method is called.
     */
    public void updateMarlin(Marlin marlin)
    {
        mMarlin = marlin;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        change_view(mMarlin.getState());
                    }
                }, 200);
            }
        });
    }

    private void showAskSyncData()
    {
        Log.d(TAG, "showAskSyncData");
        // The prepared prompt is shown only when no DeviceConnectDialogFragment is on top.
        // Otherwise it is kept, and the back-stack listener retries once the stack empties.
        if(askSyncDataFragment != null)
        {
            Fragment f = fm.findFragmentById(R.id.content_frame);

            if (!(f instanceof DeviceConnectDialogFragment))
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content_frame, askSyncDataFragment);
                ft.addToBackStack("AskSyncData");
                ft.commit();
                fm.executePendingTransactions();
                askSyncDataFragment = null;
                askSyncDataReady = false;
            }
        }
        // After one attempt the back-stack listener is removed, so the sync prompt is retried at
        // most once by that path.
        fm.removeOnBackStackChangedListener(onBackStackChangedListener);
    }

    /**
     * Ends the refresh spinner and the program-fetch flag. It then installs a listener that shows
     * the data prompt once the back stack empties, and shows the program prompt if one was
     * prepared. With no program prompt it goes straight to the data prompt.
     */
    private void showAskSyncProgram()
    {
        Log.d(TAG, "showAskSyncProgram");
        if(mSwipeLayout2 != null)
        {
            Log.d(TAG, "cancel refresh in showAskSyncProgram");
            pullingProgramFromInternet = false;
            mSwipeLayout2.setRefreshing(false);
        }
        if(onBackStackChangedListener != null)
            fm.removeOnBackStackChangedListener(onBackStackChangedListener);
        onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if(fm != null)
                {
                    int backStackEntryCount = fm.getBackStackEntryCount();

                    Log.e(TAG,"Devices fragment backStackEntryCount = "+String.valueOf(backStackEntryCount));

                    if (backStackEntryCount == 0 && askSyncDataFragment != null)
                    {
                        // Posted rather than called directly, so the data prompt is added after
                        // the back-stack change that triggered it has finished.
                        new Handler().post(new Runnable()
                        {
                            public void run()
                            {
                                showAskSyncData();
                            }
                        });
                    }
                }

            }
        };

        fm.addOnBackStackChangedListener(onBackStackChangedListener);

        // The program prompt is shown first. Because it is on the back stack, popping it empties
        // the stack, and the listener above then shows the data prompt.
        if(mUserSetting.isCheckProgramUpdate() && askSyncProgramFragment != null)
        {
            Fragment f = fm.findFragmentById(R.id.content_frame);

            if (!(f instanceof DeviceConnectDialogFragment))
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content_frame, askSyncProgramFragment);
                ft.addToBackStack("AskSyncProgram");
                ft.commit();
                fm.executePendingTransactions();
                askSyncProgramFragment = null;
                askSyncProgramReady = false;
            }
        }
        else // all program checks done
        {
            showAskSyncData();
        }
    }

    /**
     * Holds the fragment weakly so the background fetch does not keep a closed fragment alive. If
     * the fragment is gone, the fetch is skipped and nothing is delivered.
     */
    private static class FetchLatestProgramTask extends AsyncTask<Object, Void, Program> {
        WeakReference<DevicesFragment> fragRef;
        FetchLatestProgramTask(DevicesFragment devicesFragment)
        {
            fragRef = new WeakReference<>(devicesFragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Program doInBackground(Object... objects) {

            DevicesFragment fragment = fragRef.get();
            if (fragment == null)
                return null;
            // Runs on a worker thread; mProgramController must be set, which onCreateView ensures.
            return fragment.mProgramController.fetchLatestProgram();
        }

        @Override
        protected void onPostExecute(Program prog) {
            super.onPostExecute(prog);
            DevicesFragment fragment = fragRef.get();
            // Runs on the main thread, so onLatestProgramRetrieved can touch fragments and views
            // directly.
            if (fragment != null)
                fragment.onLatestProgramRetrieved(prog);
        }
    }

    /**
     * A null program only logs, and the program side still counts as done. No prompt appears
     * without a cached program id. Otherwise a prompt is prepared when the program's last edit
     * time is greater than the cached id read as a number; a cached id that is not a number
     * throws.
     */
    private void onLatestProgramRetrieved(Program prog)
    {
        if (prog == null)
        {
            Log.d(TAG, "fetchLatestProgram()==null");
        }
        else // check cached program info
        {
            String cachedProgramId = mUserSetting.getLatesetProgramID();

            if (cachedProgramId != null && prog.getLastEditTime() > Long.parseLong(cachedProgramId))
            {
                //Popup program update fragment
                askSyncProgramFragment = DeviceConnectDialogFragment.newInstance(mMarlin, prog);
            }
            Log.d(TAG, "LatestProgramLastEditTime = " + prog.getLastEditTime());
        }

        askSyncProgramReady = true;
        // Shows the prompts only if device info has also arrived. Otherwise onMessageEvent calls
        // showAskSyncProgram when it does, since askSyncProgramReady is now true.
        if(1 != 0 && askSyncDataReady) // program checked and data checked
            showAskSyncProgram();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 1:
                // For request code 1, the scan restarts only when Bluetooth is on, the device has
                // an address, and its state is "marlin_state_no_device".
                if (SystemHelper.isBluetoothOn() && mMarlin.getAddress() != null && mMarlin.getState().equals("marlin_state_no_device"))
                    scanLeDevice(true);
                break;
        }
    }

    /**
     * Adapter for the detail rows. Rows are NewsItem objects, and the list is replaced, not
     * mutated, on each change_view.
     */
    public class CustomListAdapter extends BaseAdapter
    {
        private ArrayList<NewsItem> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<NewsItem> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }
        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // Each position is its own view type, so a recycled row only comes back to the same
            // position. That is why getView can show the arrow icon without ever hiding it again.
            return getCount();
        }

        @Override
        public int getItemViewType(int position)
        {
            return position;
        }

        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.list_row_layout, null);
                holder = new ViewHolder();
                holder.mainItemView = (TextView) convertView.findViewById(R.id.mainItem);
                holder.subItemView = (TextView) convertView.findViewById(R.id.subItem);
                holder.imageView = (ImageView) convertView.findViewById(R.id.dev_frag_item_bn);
                holder.dfuView = (ImageView) convertView.findViewById(R.id.dfu_alert_icon);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            NewsItem newsData = (NewsItem) listData.get(position);

            // Transition names need API 21 (Lollipop) or later; rows without one get null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                convertView.setTransitionName(newsData.getTransitionName());

            holder.mainItemView.setText(newsData.getMainItem());
            holder.subItemView.setText(newsData.getSubItem());
            holder.subItemView.setVisibility(View.VISIBLE);

            if(newsData.isEnableClick() == true)
                holder.imageView.setVisibility(View.VISIBLE);

            holder.dfuView.setVisibility(newsData.isShowDfuWarning() ? View.VISIBLE : View.GONE);

            // Records the storage row's position while drawing, so the clear-flash completion can
            // reach that row through getItem.
            if (newsData.getMainItem().equals(getString(R.string.info_device_storage)))
            {
                storage_occupied_idx = position;
            }
            return convertView;
        }

        class ViewHolder
        {
            TextView mainItemView;
            TextView subItemView;
            ImageView imageView;
            ImageView dfuView;
        }
    }

    /**
     * Model for one detail row: main is the label and also the click key, sub is the value,
     * enableClick shows the arrow icon, and showDfuWarning shows the update icon.
     */
    public static class NewsItem
    {
        private String mainItem;
        private String subItem;
        private boolean enableClick = false;
        private String transitionName;
        private boolean showDfuWarning = false;

        public String getMainItem()
        {
            return mainItem;
        }
        public void setMainItem(String mainItem)
        {
            this.mainItem = mainItem;
        }
        public String getSubItem()
        {
            return subItem;
        }
        public void setSubItem(String subItem)
        {
            this.subItem = subItem;
        }
        public void setTransitionName(String transitionName) {this.transitionName = transitionName;}
        public String getTransitionName() {return transitionName;}
        public void setEnableClick(boolean isEnable) {this.enableClick = isEnable;}
        public boolean isEnableClick() {return enableClick;}
        public void setShowDfuWarning(boolean showDfuWarning) {this.showDfuWarning = showDfuWarning;}
        public boolean isShowDfuWarning() {return showDfuWarning;}
    }

    /**
     * Describes a row by title, detail text and click action. No class here implements it.
     */
    interface DeviceInfoItem
    {
        String getTitle();

        String getDetail();

        void onClick();
    }

    private View.OnClickListener pair_button_onclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Pairing needs a selected scan row. The device is passed to the activity with
            // PAIR_DEVICE, then the device object is re-read from the activity.
            if (selected_device != null)
            {
                String address = selected_device.getAddress();
                String name = selected_device.getName();
                mListener.OnFragmentInteraction(2, PAIR_DEVICE, null, selected_device);

                mMarlin = mActivity.getMarlin();
            }
            else
            {
                Log.e(TAG, "select the null device");
            }
        }
    };

    private View.OnClickListener remove_device = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The activity forgets the device first. Then the selection is cleared and the picker
            // shown, and the location permission is checked again because scanning will start.
            mListener.OnFragmentInteraction(id, REMOVE_DEVICE, null, null);
            mMarlin = mActivity.getMarlin();
            selected_device = null;
            change_view(NO_DEVICE);

            checkLocation();
        }
    };


}
