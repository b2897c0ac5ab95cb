/*
 * Drives one BLE swim sensor: it turns `Marlin` command events into fixed-size byte frames sent
 * through `ZenrinoBleManager`, and decodes each packet that comes back by its first (opcode) byte.
 * Outside a data sync, packets update the registered `Marlin`. While a sync runs, the
 * `request_data_enable` flag is on, and packets are gathered into a fresh `PoolSummary` and
 * `OpenWaterSummary` and also written to a temporary raw file. Each summary packet closes the
 * current record, reports it through `OnMarlinEventListener`, moves the raw file to its final name
 * and opens the next record. The sync ends when a data-size packet shows the current count equal
 * to the total.
 */
package com.zenrino.platysensmarlin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenrino.marlin.SystemHelper.FileHelper;
import com.zenrino.platysensmarlin.BLE.ZenrinoBleListener;
import com.zenrino.platysensmarlin.BLE.ZenrinoBleManager;
import com.zenrino.platysensmarlin.Debug.DataCounter;
import com.zenrino.platysensmarlin.Debug.InvalidSummary;
import com.zenrino.platysensmarlin.Debug.SyncDebugReport;
import com.zenrino.platysensmarlin.OpCodeItems.GpsRaw;
import com.zenrino.platysensmarlin.OpCodeItems.GpsResult;
import com.zenrino.platysensmarlin.OpCodeItems.OPStart;
import com.zenrino.platysensmarlin.OpCodeItems.OpenWaterSummary;
import com.zenrino.platysensmarlin.OpCodeItems.PoolSummary;
import com.zenrino.platysensmarlin.OpCodeItems.SwimLapResult;
import com.zenrino.platysensmarlin.ParamSetting.DeviceConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kotlin.io.FilesKt;

import no.nordicsemi.android.ble.callback.DataSentCallback;

public class MarlinControl implements ZenrinoBleListener {

    // Events
    public static final String BLE_SERVICE_CONNECT = "ble_service_connect";
    public static final String BLE_SERVICE_DISCONNECT = "ble_service_disconnect";
    /**
     * Event names handed to `OnMarlinEventListener`; `doMarlinEvent` sends each of them along with
     * the device address string.
     */
    public static final String MARLIN_STATE_UPDATED = "marlin_state_updated";
    public static final String MARLIN_INFO_UPDATED = "marlin_info_updated";
    public static final String MARLIN_MANUFACTURE_DATA_UPDATED = "marlin_manufacture_data_updated";
    public static final String MARLIN_PL_PARAM_UPDATED = "marlin_pl_param_updated";
    public static final String MARLIN_OH1_ID_UPDATED = "marlin_oh1_id_updated";
    public static final String MARLIN_SYNC_DATA_START = "marlin_sync_data_start";
    public static final String MARLIN_SYNC_DATA_PROGRESS = "marlin_sync_data_progress";
    public static final String MARLIN_SYNC_DATA_FINISH = "marlin_sync_data_finish";
    public static final String ATTEMPT_CONNECT_NOT_SCANNED_MARLIN = "attempt_connect_not_scanned_marlin";

    /**
     * Created once in each constructor with this object as its listener, so every incoming packet
     * and link event from it arrives in `OnDataReceived` and `OnBleEvent`.
     */
    private final ZenrinoBleManager mZenrinoBleManager;
    /**
     * Used only to delay the clock update after a connection; the one-argument constructor binds
     * it to the constructing thread's looper.
     */
    private Handler mHandler = null;

    private Context mContext;

    /**
     * The device that commands come from and that received info is written to; null until
     * `registerMarlin` and again after `unregisterMarlin`.
     */
    private Marlin mMarlin = null;

    private static final String TAG = MarlinControl.class.getSimpleName();

    /**
     * True from `fileWriteStart` until a `fileWriteEnd` or `fileWriteCancel`; `processData` reads
     * it to decide whether an info or parameter packet belongs to the device state or to the
     * summary being synced.
     */
    private boolean request_data_enable = false;
    /**
     * Counts every processed packet except data-size (opcode 11) packets; reset when a sync starts
     * and stored in the debug report when the sync finishes.
     */
    private long data_package_cnt = 0;
    private DataCounter dataCounter = null;  // counters of the current summary
    private DataCounter totalDataCounter = null; // counters of the whole sync
    /**
     * Built when a sync starts while `DEBUG` is set; collects log lines from `receive_data_start`
     * and `receive_data_stop` and goes to the listener with the finishing progress call.
     */
    private SyncDebugReport syncDebugReport;

    private OnMarlinEventListener mOnMarlinEventListener;

    private static final int RECEIVED_SUMMARY_POOL_TYPE = 1;
    private static final int RECEIVED_SUMMARY_OPEN_TYPE = 2;
    private static final int RECEIVED_SUMMARY_UNKNOW_TYPE = 3;

    /**
     * One slot per 60 angle buckets for each axis during sensor calibration; a slot is set to 1
     * once an angle falls in that bucket, and the sum of the slots is the progress for that axis.
     */
    private int[] CAL_X = new int[60];
    private int[] CAL_Y = new int[60];
    private int[] CAL_Z = new int[60];

    /**
     * Highest bucket count reported so far for each axis; progress is pushed to `Marlin` only when
     * a new sum exceeds it, and an axis counts as done at 60.
     */
    private int pre_cal_x_cnt = 0;
    private int pre_cal_y_cnt = 0;
    private int pre_cal_z_cnt = 0;

    /**
     * Turns on all packet counters, the sync debug report and the extra data passed with progress
     * calls.
     */
    public static final Boolean DEBUG = true;
    public static final Boolean UPLOAD_INVALID_SUMMARY_DEBUG = DEBUG;


    /**
     * The two records being filled during a sync; both are replaced together by
     * `receive_data_start`, so packets of either kind always have a current target once a sync has
     * begun.
     */
    private PoolSummary mPoolSummary;
    private OpenWaterSummary mOpenWaterSummary;
    /**
     * Second byte of the last acknowledgement packet, so the 'S' and 'R' acknowledgements take
     * effect only when they differ from the one before.
     */
    private byte pre_ocode = 0;
    /**
     * Set by a new 'R' acknowledgement; makes the end of `processData` close the current summary
     * and start a new one, and is cleared by `receive_data_stop`.
     */
    private boolean reCreateSummary = false;

    /**
     * Static, so the raw file and its stream are shared by every instance of this class;
     * `fileWriteStart` closes any stream still open before opening a new one.
     */
    private static File raw_file;
    private static FileOutputStream raw_fos;

    /**
     * When true, `OnDataReceived` hands each packet to `dataInterceptListener` and skips all
     * decoding, counting and file writing.
     */
    private boolean isDataInterceptEnabled = false;
    private WriteS3DebugLogListener writeS3DebugLogListener;
    private DataInterceptListener dataInterceptListener;


    /**
     * Receives whole raw packets while interception is enabled, instead of normal processing.
     */
    public interface DataInterceptListener{
        void onDataIntercepted(byte[] data);
    }

    /**
     * Sets up the BLE manager with this object as its listener; `new Handler()` binds to the
     * calling thread's looper, so it must be called on a thread that has one.
     */
    public MarlinControl(Context context)
    {
        mContext = context;
        mHandler = new Handler();
        mZenrinoBleManager = new ZenrinoBleManager(mContext, this);
    }

    /**
     * Same as the other constructor, but it uses the caller's handler for delayed work and keeps
     * the listener used when interception is on.
     */
    public MarlinControl(Context context, Handler handler, DataInterceptListener dataInterceptListener){
        mContext= context;
        mHandler= handler;
        this.dataInterceptListener = dataInterceptListener;
        mZenrinoBleManager= new ZenrinoBleManager(mContext, this);
    }
    /**
     * Installs on the given device a listener that encodes each named command as a 10-byte frame.
     * The first byte is the command code and the rest carry arguments, with unused bytes left
     * zero. A null argument leaves any earlier registration in place and only logs a warning.
     */
    public void registerMarlin(Marlin marlin){
        if(marlin != null){
            mMarlin = marlin;
            mMarlin.setMarlinCommandListener(new Marlin.MarlinListener() {
                // Hands prebuilt bytes straight to the BLE manager, with a callback for when they
                // are sent.
                @Override
                public void onMarlinRawBytesWithCallback(byte[] bytes, DataSentCallback callback){
                    mZenrinoBleManager.sendMarlinCommandWithCallback(bytes, callback);
                }

                // Handles device-level commands; an event name that matches no case only logs an
                // error and sends nothing.
                @Override
                public void onMarlinCommand(String event, String devAddress) {
                    // Shared 10-byte frame; every case writes its own leading bytes and leaves the
                    // rest zero.
                    byte[] config = new byte[10];
                    byte[] time_value;
                    byte[] timezone_value;
                    switch (event) {
                        case "marlin_command_set_pool_mode":
                            Log.i(TAG, "Marlin command set pool mode");
                            // Frame is [9, mode, four clock bytes, two zone bytes, 0, 0], where
                            // mode 1 is used here and mode 0 in the open-water case below.
                            config[0] = 9;
                            config[1] = (byte) 0x01;

                            // Current UTC seconds in big-endian order at bytes 2–5, followed by
                            // the zone offset at bytes 6–7.
                            time_value = getTimeValue();
                            System.arraycopy(time_value, 0, config, 2, 4);

                            timezone_value = getTimeZoneValue();
                            System.arraycopy(timezone_value, 0, config, 6, 2);

                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;

                        case "marlin_command_set_open_water_mode":
                            Log.i(TAG, "Marlin command set open water mode");
                            config[0] = 9;
                            config[1] = (byte) 0x00;

                            time_value = getTimeValue();
                            System.arraycopy(time_value, 0, config, 2, 4);

                            timezone_value = getTimeZoneValue();
                            System.arraycopy(timezone_value, 0, config, 6, 2);

                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;

                        case "marlin_command_connect_device":
                            Log.d(TAG, "Marlin command connect device");
                            // Connecting needs both an address and a scanned device object;
                            // without them only the not-scanned event goes out.
                            if (mMarlin.getAddress() !=null && mMarlin.getDevice()!=null){
                                    // The connect request is queued on the main looper with
                                    // auto-connect, so the link may be set up later, when the
                                    // device comes into range.
                                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mZenrinoBleManager.connect(mMarlin.getDevice())
                                                    .useAutoConnect(true )
                                                    .enqueue();
                                        }
                                    });

                                 // The state moves to connecting only from a state other than
                                 // connected, so repeating the command on a live link does not
                                 // lower the shown state.
                                 if (!mMarlin.getState().equals("marlin_state_connected")){
                                    mMarlin.updateState("marlin_state_connecting");
                                    Log.d(TAG, "change marlin status");
                                 }

                            }else{
                                doMarlinEvent(ATTEMPT_CONNECT_NOT_SCANNED_MARLIN, mMarlin.getAddress());
                            }
                            break;

                        case "marlin_command_disconnect_device":
                            Log.i(TAG, "Marlin command disconnect device");
                            // Queues a disconnect; the state change is reported later by
                            // `OnBleEvent` when the link actually drops.
                            mZenrinoBleManager.disconnect().enqueue();
                            break;

                        // Control
                        case "marlin_command_clear_flash":
                            Log.i(TAG, "Marlin command clear flash");
                            // One-byte command 5; the device confirms it with an acknowledgement
                            // whose second byte is 5, which `processData` passes to
                            // `receivedClearFlashAck`.
                            config[0] = 5;
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        case "marlin_command_calibrate_sensors_start":
                            Log.i(TAG, "Marlin command cal sensors start");
                            // Frame [8, 0] starts calibration and [8, 1] stops it; starting also
                            // clears all buckets and counts so `processData` begins with the X
                            // axis.
                            config[0] = 8;
                            config[1] = 0x00;
                            mZenrinoBleManager.sendMarlinCommand(config);
                            pre_cal_x_cnt=0;
                            pre_cal_y_cnt=0;
                            pre_cal_z_cnt=0;
                            for (int i=0; i<60; i++){
                                CAL_X[i]=0;
                                CAL_Y[i]=0;
                                CAL_Z[i]=0;
                            }
                            break;
                        case "marlin_command_calibrate_sensors_stop":
                            Log.i(TAG, "Marlin command cal sensors stop");
                            config[0] = 8;
                            config[1] = 0x01;
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        case "marlin_command_device_reset":
                            Log.i(TAG, "Marlin command device reset");
                            // One-byte command 2, with no argument bytes.
                            config[0] = 2;
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        case "marlin_command_set_real_time":
                            Log.i(TAG, "Marlin command set real time");
                            // Frame is [11, four clock bytes, two zone bytes, 0, 0, 0]; the
                            // device-info request below builds the same frame.
                            config[0] = 11;
                            time_value = getTimeValue();
                            System.arraycopy(time_value, 0, config, 1, 4);
                            timezone_value = getTimeZoneValue();
                            System.arraycopy(timezone_value, 0, config, 5, 2);
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        case "marlin_command_request_device_info":
                            Log.i(TAG, "Marlin command request device info");
                            config[0] = 11;
                            time_value = getTimeValue();
                            System.arraycopy(time_value, 0, config, 1, 4);
                            timezone_value = getTimeZoneValue();
                            System.arraycopy(timezone_value, 0, config, 5, 2);
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        default:
                            Log.e(TAG, "MARLIN COMMAND ERROR");
                    }
                }

                // Handles sync and waypoint commands; the int argument is a 32-bit value sent
                // big-endian, despite its name.
                @Override
                public void onMarlinSyncDataCommand(String event, int devAddress) {
                    byte[] config = new byte[10];
                    switch (event) {
                        case "marlin_command_sync_all_data":
                            Log.i(TAG, "Marlin command sync all data");
                            // Frame [15, 0]; unlike the by-address case, this does not start local
                            // capture or reset counters.
                            config[0] = 15;
                            config[1] = 0x00;
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        case "marlin_command_sync_last_ow_data":
                            Log.i(TAG, "Marlin command sync last ow data");
                            config = new byte[10];
                            config[0] = 15;
                            // The last-pool case sends the same [15, 1] frame.
                            config[1] = 0x01; // last
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        case "marlin_command_sync_last_pool_data":
                            Log.i(TAG, "Marlin command sync last pool data");
                            config = new byte[10];
                            config[0] = 15;
                            config[1] = 0x01; // last
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;

                        case "marlin_command_sync_data_by_address":
                            Log.i(TAG, "Marlin command sync data by address "+String.valueOf(devAddress));
                            config = new byte[10];
                            config[0] = 15;
                            config[1] = 0x02;
                            // Splits the address into four big-endian bytes; for example
                            // 0x00012345 gives 0x00, 0x01, 0x23, 0x45 at bytes 2–5. The byte cast
                            // keeps only the low 8 bits, so sign extension from the shift does no
                            // harm.
                            config[2] = (byte) ((devAddress & 0xff000000) >> 24);
                            config[3] = (byte) ((devAddress & 0x00ff0000) >> 16);
                            config[4] = (byte) ((devAddress & 0x0000ff00) >> 8);
                            config[5] = (byte) (devAddress & 0x000000ff);

                            mZenrinoBleManager.sendMarlinCommand(config);
                            // Resets the packet count and both counters before capture opens, so
                            // the totals cover only this sync.
                            data_package_cnt = 0;
                            dataCounter = new DataCounter();
                            totalDataCounter = new DataCounter();
                            if (DEBUG) {
                                syncDebugReport = new SyncDebugReport(devAddress);
                                syncDebugReport.setSync_date(System.currentTimeMillis());
                            }
                            // Opens new summaries and the raw file and turns on
                            // `request_data_enable`, so packets that arrive from here on are
                            // treated as sync data.
                            receive_data_start();

                            doSyncDataProgress(MARLIN_SYNC_DATA_START, 0);
                            break;
                        case "marlin_command_sync_waypoints_start":
                            Log.i(TAG, "Marlin command sync wpt start");
                            // Frame is [12, four big-endian address bytes].
                            config[0] = 12;
                            config[1] = (byte) ((devAddress & 0xff000000) >> 24);
                            config[2] = (byte) ((devAddress & 0x00ff0000) >> 16);
                            config[3] = (byte) ((devAddress & 0x0000ff00) >> 8);
                            config[4] = (byte) (devAddress & 0x000000ff);
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        case "marlin_command_sync_waypoints_stop":
                            Log.i(TAG, "Marlin command wpt stop");
                            // Frame is [14, low byte of the argument]; the higher bytes are
                            // dropped.
                            config[0] = 14;
                            config[1] = (byte) (devAddress & 0x000000ff);
                            mZenrinoBleManager.sendMarlinCommand(config);
                            break;
                        default:
                            Log.e(TAG, "MARLIN COMMAND ERROR");
                    }
                }

                // Sends parameter blocks: the raw-bytes event passes the array through unchanged,
                // and every other event sets command byte 0 and takes its arguments from `param`.
                @Override
                public void onMarlinSetReportParam(String event, byte[] param) {
                    if (event.equals("marlin_command_raw_bytes")){
                        show_raw_data(event+" : ", param);
                        mZenrinoBleManager.sendMarlinCommand( param);
                        return;
                    }

                    // Each case only picks the command byte; the argument bytes are copied after
                    // the switch.
                    byte[] config = new byte[10];
                    switch (event) {
                        case "marlin_command_set_device_name":
                            Log.i(TAG, "Marlin command set device name");
                            config[0] = 1;
                            break;
                        case "marlin_command_set_turn_param":
                            config[0] = 44;
                            break;
                        case "marlin_command_set_start_stop_param":
                            config[0] = 43;
                            break;
                        case "marlin_command_report_param_set":
                            config[0] = 10;
                            break;
                        case "marlin_command_mag_offset":
                            config[0] = 48;
                            break;
                        case "marlin_command_set_waypoints":
                            config[0] = 13;
                            break;
                        case "marlin_command_upload_program_start":
                            config[0] = 21;
                            break;
                        case "marlin_command_upload_program_end":
                            config[0] = 25;
                            break;
                        case "marlin_command_upload_program_set":
                            config[0] = 22;
                            break;
                        case "marlin_command_upload_program_step":
                            config[0] = 23;
                            break;
                        case "marlin_command_upload_program_step_plus":
                            config[0] = 24;
                            break;
                        case "marlin_command_upload_program_step_plus_plus":
                            config[0] = 41;
                            break;
                        case "marlin_command_open_report_param_set":
                            config[0] = 33;
                            break;
                        case "marlin_command_open_report_param_2_set":
                            config[0] = 55;
                            break;
                        case "marlin_command_pool_report_param_set":
                            config[0] = 10;
                            break;
                        case "marlin_command_pool_report_param_2_set":
                            config[0] = 54;
                            break;
                        case "marlin_command_sync_waypoints_start":
                            Log.i(TAG, "Marlin command wpt start");
                            config[0] = 12;
                            break;


                        case "marlin_command_set_oh1id":
                            config[0] = 53;

                            break;
                        default:
                            // Code 0 marks an unknown event, and the check below returns before
                            // anything is sent.
                            config[0] = 0;
                            Log.e(TAG, "MARLIN COMMAND ERROR");

                    }
                    if (config[0] == 0) {
                        return;
                    }
                    // A 9-byte `param` is copied whole into bytes 1–9. Any other length is treated
                    // as having a leading byte to skip: for example [x, p1…p9] gives [code,
                    // p1…p9].
                    if (param.length == 9) {
                        System.arraycopy(param, 0, config, 1, param.length);
                        mZenrinoBleManager.sendMarlinCommand(config);
                    } else {
                        System.arraycopy(param, 1, config, 1, param.length - 1);
                        mZenrinoBleManager.sendMarlinCommand(config);
                    }
                    show_raw_data(event+" : ", config);
                }
            });

        }
        else {
            Log.w(TAG, "Register null Marlin ");
        }
    }


    /**
     * Detaches the command listener so later commands from that device no longer reach the BLE
     * manager.
     */
    public void unregisterMarlin()
    {
        if(mMarlin != null) {
            mMarlin.setMarlinCommandListener(null);
            mMarlin = null;
        }
    }

    public void setOnMarlinEventListener(OnMarlinEventListener listener)
    {
        mOnMarlinEventListener = listener;
    }

    /**
     * Each do* method forwards to the registered listener and does nothing when none is set.
     */
    public void doMarlinEvent(String event, String devAddress)
    {
        if(mOnMarlinEventListener != null) {
            mOnMarlinEventListener.onMarlinsEvent(event, devAddress);
        }
    }

    public void doBleService(String event)
    {
        if(mOnMarlinEventListener != null) {
            mOnMarlinEventListener.onBleServiceEvent(event);
        }
    }

    public void doSyncDataProgress(String event, int progress)
    {
        if(mOnMarlinEventListener != null) {
            mOnMarlinEventListener.onSyncDataProgress(event, progress, 0,0,null);
        }
    }

    /**
     * Passes the debug report with the counts only when `DEBUG` is set.
     */
    public void doSyncDataProgress(String event, int progress, long current, long total) {
        if (mOnMarlinEventListener != null) {
            if (DEBUG)
                mOnMarlinEventListener.onSyncDataProgress(event, progress, current, total, syncDebugReport);
            else
                mOnMarlinEventListener.onSyncDataProgress(event, progress, current, total, null);
        }
    }

    public void doPoolWorkoutUpdate(PoolSummary poolSummary)
    {
        if(mOnMarlinEventListener != null) {
            mOnMarlinEventListener.onPoolWorkoutUpdate(poolSummary);
        }
    }

    public void doOpenWaterWorkoutUpdate(OpenWaterSummary openWaterSummary)
    {
        if(mOnMarlinEventListener != null) {
            mOnMarlinEventListener.onOpenWaterWorkoutUpdate(openWaterSummary);
        }
    }

    public void doInvalidWorkoutUpdate(InvalidSummary invalidSummary)
    {
        if(mOnMarlinEventListener != null) {
            mOnMarlinEventListener.onInvalidWorkoutUpload(invalidSummary);
        }
    }


    // BLE data report
    @Override
    public void OnDataReceived(String devAddress, byte[] data) {
        // A packet needs an opcode and at least one byte after it, because several branches read
        // `data[1]` without checking.
        if (data == null || data.length < 2) {
            Log.w(TAG, "OnDataReceived packet too short");
            return;
        }
        Log.d(TAG, String.format("OnDataReceived opcode=%02X,%02X",data[0],data[1]));

        // Interception returns early, so no counters, raw file writes or passthrough listeners see
        // the packet.
        if(isDataInterceptEnabled){
            dataInterceptListener.onDataIntercepted(data);
            return;
        }

        byte optcode = data[0];
        processData(optcode, data, devAddress);
    }

    /**
     * Dispatches on the first byte; after the switch, every packet but opcode 11 is appended to
     * the raw file, summary packets close the current record, and all packets go to the device's
     * passthrough listeners.
     */
    private void processData(byte optcode, byte[] data, String devAddress) {
        if (data[0] != 11)
            data_package_cnt += 1;

        // Most branches also bump the per-summary and whole-sync counters when they exist, which
        // happens only in debug mode during a sync.
        switch (optcode) {
            case 0: // op code acknowledgement
                // An 'S' acknowledgement passes the whole packet as an `OPStart` to both
                // summaries, but only when the previous acknowledgement was different.
                if (data[1] == 'S'){
                    if (pre_ocode != data[1]){
                        show_raw_data("0x53", data);
                        if(mOpenWaterSummary!=null) {
                            mOpenWaterSummary.setOPStart(new OPStart(data));
                        }
                        if(mPoolSummary!=null) {
                            mPoolSummary.setOPStart(new OPStart(data));
                        }
                    }
                }
                else if (data[1] == 'R'){
                    // 'R' sets the flag that starts a new summary at the end of this call; a
                    // repeated 'R' is ignored until another acknowledgement comes in between.
                    if (pre_ocode != data[1]) {
                        reCreateSummary = true;
                    }
                }
                // Recorded after both checks, so the comparisons above see the acknowledgement
                // that came before this one.
                pre_ocode = data[1];

                // The second byte of an acknowledgement names the command being confirmed,
                // matching the first byte of the frames built in `registerMarlin`.
                if (data[1] == 5) {
                    Log.d(TAG, "Clear flash ACK");
                    if(mMarlin!=null){
                        mMarlin.receivedClearFlashAck(true);
                    }
                } else if (data[1] == 12) {
                    Log.w(TAG, "received wpt start ack");
                } else if (data[1] == 14) {
                    Log.w(TAG, "received wpt end ack");
                } else if (data[1] == 21) {
                    Log.w(TAG, "received pro start ack");
                } else if (data[1] == 25) {
                    if (mMarlin != null) {
                        mMarlin.setProgramComplete();
                    }
                    Log.w(TAG, "received pro end ack");
                } else if (data[1] == 43) {
                    Log.w(TAG, "received start stop param ack");
                    if (mMarlin != null) {
                        mMarlin.receiveSwimAlgoStartStopAck();
                    }
                } else if (data[1] == 44) {
                    Log.w(TAG, "received turn param ack");
                    if (mMarlin != null) {
                        mMarlin.receiveSwimAlgoTurnAck();
                    }
                }
                if (DEBUG && dataCounter!=null) dataCounter.add_PAYLOAD_OP_CODE((data[1] & 0xff));
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_PAYLOAD_OP_CODE((data[1] & 0xff));
                break;
            // Outside a sync, device info updates `Marlin` and raises the info event; during a
            // sync it is only logged and counted.
            case 8: // MARLIN_INFO
                Log.i(TAG, "MarlinOpCode.MARLIN_INFO");
                if (!request_data_enable) {
                    if (mMarlin != null) {
                        mMarlin.updateInformation(data);
                        doMarlinEvent(MARLIN_INFO_UPDATED, devAddress);
                    }
                } else {
                    Log.d(TAG, "Receive info in data sync");
                    show_raw_data("marlin info: ", data);
                    if (DEBUG && dataCounter!=null) dataCounter.add_MARLIN_INFO();
                }
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_MARLIN_INFO();
                break;

            case 26: // MARLIN_MANUFACTURE_DATA
                Log.i(TAG, "MarlinOpCode.MARLIN_MANUFACTURE_DATA");
                if (!request_data_enable) {
                    if (mMarlin != null) {
                        mMarlin.updateManufactureData(data);
                        doMarlinEvent(MARLIN_MANUFACTURE_DATA_UPDATED, devAddress);
                    }
                } else {
                    Log.d(TAG, "Receive manufacture data in data sync");
                    show_raw_data("marlin manufacture data: ", data);
                }
                break;
            // During a sync the pool parameters go into the pool summary, tagged with the firmware
            // version; otherwise they go to the device. The parameter event is raised in both
            // cases.
            case 13: // MARLIN_REPORT_PARAM
                if (request_data_enable) {
                    if(mPoolSummary!=null) {
                        mPoolSummary.setPoolWorkoutConfig(new DeviceConfig(mMarlin.getFWVersionValue(),"pl_mode",data));
                    }
                } else {
                    if (mMarlin != null) {
                        mMarlin.setPLConfig(data);
                        show_raw_data("Report PL param : ", data);
                    } else {
                        Log.d(TAG, "MARLIN_REPORT_PARAM mMarlin is null");
                    }
                }
                if (DEBUG && dataCounter!=null) dataCounter.add_MARLIN_REPORT_PARAM();
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_MARLIN_REPORT_PARAM();
                doMarlinEvent(MARLIN_PL_PARAM_UPDATED, devAddress);
                break;
            case 14: // MARLIN_REPORT_PARAM_OW
                if (request_data_enable) {
                    mOpenWaterSummary.setOpenWaterModeConfig(new DeviceConfig(mMarlin.getFWVersionValue(),"ow_mode",data));
                } else {
                    if (mMarlin != null) {
                        mMarlin.setOWConfig(data);
                        show_raw_data("Report OW param : ", data);
                    } else {
                        Log.d(TAG, "MARLIN_REPORT_PARAM_OW mMarlin is null");
                    }
                }
                if (DEBUG && dataCounter!=null) dataCounter.add_MARLIN_REPORT_PARAM_OW();
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_MARLIN_REPORT_PARAM_OW();
                break;
            // Progress packet: the current byte count is at offset 1 and the total at offset 5,
            // read as unsigned 32-bit values; it is not counted as a data packet.
            case 11: // MARLIN_DATA_SIZE
                Log.i(TAG, "MarlinOpCode.MARLIN_DATA_SIZE");
                if (!hasLength(data, 9)) {
                    break;
                }
                long total_sync_data, current_sync_data;
                int received_percentage;
                total_sync_data = DataHelper.longUnsignedAtOffset(data, 5).intValue();
                current_sync_data = DataHelper.longUnsignedAtOffset(data, 1).intValue();
                Log.e(TAG,"cur = "+String.valueOf(current_sync_data)+"  total = "+String.valueOf(total_sync_data));
                // Expected packet count is 8 per full 128-byte block; for a total of 1000,
                // 1000/128 gives 7 blocks, so 56 packets.
                long total_package_num = 8 * ((long) Math.floor(total_sync_data/128));
                // For example, a current of 500 against a total of 1000 reports 50.
                received_percentage = (int) Math.round(current_sync_data / (double) total_sync_data * 100);
                // Equal counts end the sync: the last summary is reported with `process_summary`
                // true, which also closes the whole-sync counter, and the finish event carries the
                // packet counts instead of the byte counts.
                if (current_sync_data == total_sync_data) {
                    if (DEBUG){
                        if (syncDebugReport!= null) {
                            syncDebugReport.setReceived_package_num(data_package_cnt);
                            syncDebugReport.setTotal_package_num(total_package_num);
                        }
                    }
                    receive_data_stop(true);
                    doSyncDataProgress(MARLIN_SYNC_DATA_FINISH, received_percentage, data_package_cnt, total_package_num);
                } else {
                    doSyncDataProgress(MARLIN_SYNC_DATA_PROGRESS, received_percentage, current_sync_data, total_sync_data);
                }


                break;
            case 12: // GPS satellites
                if (DEBUG && dataCounter!=null) dataCounter.add_MARLIN_PAYLOAD_GPS_SV();
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_MARLIN_PAYLOAD_GPS_SV();
                break;
            case 15: // MARLIN_OW_COURSE_ID
                show_raw_data("MARLIN_OW_COURSE_ID ", data);

                // During a sync the course ID is read big-endian from four bytes, at offset 5 for
                // firmware 0x20800 and later and at offset 1 before that. The length check makes
                // sure all four bytes exist. Outside a sync the packet goes to the device.
                if (request_data_enable) {
                    if(mOpenWaterSummary!=null) {
                        int cid = 1;
                        if (mMarlin.getFWVersionValue() >= 0x20800){
                            cid = 5;
                        }
                        if (hasLength(data, cid + 4)) {
                            int course_id = (int) ((data[cid]<<24 & 0xff000000)+(data[cid+1]<<16 & 0xff0000)+(data[cid+2]<<8 & 0xff00)+(data[cid+3] & 0xff));
                            mOpenWaterSummary.setCourse_id(course_id);
                        }
                    }
                    if (DEBUG && dataCounter!=null) dataCounter.add_MARLIN_OW_COURSE_ID();
                    if (DEBUG && totalDataCounter!=null) totalDataCounter.add_MARLIN_OW_COURSE_ID();
                } else {
                    mMarlin.setCurrentCourse(data);
                }

                break;

            case 18: // MARLIN_TRAIN_PROG_ID
                show_raw_data("MARLIN_TRAIN_PROG_ID ", data);

                // Same layout as the course ID, stored in the pool summary. From firmware 0x20B00
                // the open-water summary also gets a program ID, always read from offset 1.
                if (request_data_enable) {
                    if(mPoolSummary!=null) {
                        int pid = 1;
                        if (mMarlin.getFWVersionValue() >= 0x20800){
                            pid = 5;
                        }
                        if (hasLength(data, pid + 4)) {
                            int program_id = (int) ((data[pid]<<24 & 0xff000000)+(data[pid+1]<<16 & 0xff0000)+(data[pid+2]<<8 & 0xff00)+(data[pid+3] & 0xff));
                            mPoolSummary.setProgram_id(program_id);
                        }
                    }
                    if (mMarlin.getFWVersionValue() >= 0x20B00){
                        if(mOpenWaterSummary !=null && hasLength(data, 5)){
                            int program_id = (int) ((data[1]<<24 & 0xff000000)+(data[2]<<16 & 0xff0000)+(data[3]<<8 & 0xff00)+(data[4] & 0xff));
                            mOpenWaterSummary.setProgram_id(program_id);
                        }
                    }
                    if (DEBUG && dataCounter!=null) dataCounter.add_MARLIN_TRAIN_PROG_ID();
                    if (DEBUG && totalDataCounter!=null) totalDataCounter.add_MARLIN_TRAIN_PROG_ID();

                } else {
                    mMarlin.setCurrentProgram(data);
                }
                break;
            case 34: // MARLIN_OH1_ID
                Log.i(TAG, "MarlinOpCode.MARLIN_OH1_ID");
                // The OH1 ID is little-endian in bytes 1–4: 0x78, 0x56, 0x34, 0x12 gives
                // 0x12345678.
                if (!request_data_enable) {
                    if (mMarlin != null && hasLength(data, 5)) {
                        mMarlin.setOh1Id((data[1] & 0xff) | (data[2] << 8 & 0xff00) | (data[3] << 16 & 0xff0000) | (data[4] << 24 & 0xff000000));
                        doMarlinEvent(MARLIN_OH1_ID_UPDATED, devAddress);
                    }
                } else {
                    Log.d(TAG, "Receive OH1 ID in data sync");
                    show_raw_data("marlin OH1 ID : ", data);
                }
                break;
            // Bytes 1 and 2 are the minimum and maximum heart rate as unsigned values; they are
            // applied whether or not a sync is running.
            case 36: // MARLIN_REPORT_PARAM2
                show_raw_data("MARLIN_REPORT_PARAM2: ", data);
                if (mMarlin != null && hasLength(data, 3)) {
                    mMarlin.getReportParamPL2().setMinHR(data[1] & 0xff);
                    mMarlin.getReportParamPL2().setMaxHR(data[2] & 0xff);
                }
                break;
            case 37: // MARLIN_REPORT_PARAM_OW2
                show_raw_data("MARLIN_REPORT_PARAM_OW2: ", data);
                if (mMarlin != null && hasLength(data, 3)) {
                    mMarlin.getReportParamOW2().setMinHR(data[1] & 0xff);
                    mMarlin.getReportParamOW2().setMaxHR(data[2] & 0xff);
                }
                break;
            // Only stores the summary with the time it arrived; the check after the switch then
            // closes this record and opens the next.
            case 10: // pool summary
                if (mPoolSummary!=null){
                    mPoolSummary.setSummary(data, System.currentTimeMillis());
                }

                break;
            case 9: // MARLIN_OPEN_WATER_SUMMARY
                Log.w(TAG, "MarlinOpCode.MARLIN_OPEN_WATER_SUMMARY");
                if(mOpenWaterSummary!=null) {
                    mOpenWaterSummary.setSummary(data, System.currentTimeMillis());
                }

                break;
            
            // Bytes 9–10 are read as an unsigned short and passed to the counters along with the
            // lap count.
            case 1: // swim lap result
                if (mPoolSummary!=null)
                    mPoolSummary.addSwimLapResult(new SwimLapResult(data));
                if (DEBUG && dataCounter!=null && hasLength(data, 11)) dataCounter.add_PAYLOAD_SWIM_RESULT(DataHelper.shortUnsignedAtOffset(data, 9));
                if (DEBUG && totalDataCounter!=null && hasLength(data, 11)) totalDataCounter.add_PAYLOAD_SWIM_RESULT(DataHelper.shortUnsignedAtOffset(data, 9));

                break;
            case 4: // PAYLOAD_GPS_RAW
                Log.i(TAG, "MarlinOpCode.PAYLOAD_GPS_RAW");
                GpsRaw gpsRaw = new GpsRaw(data);
                if (mOpenWaterSummary != null) {
                    mOpenWaterSummary.addGpsRaw(gpsRaw);
                }
                if (DEBUG && dataCounter!=null) dataCounter.add_PAYLOAD_GPS_RAW();
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_PAYLOAD_GPS_RAW();
                break;

            // Parsing depends on the firmware version, so a `Marlin` must be registered; byte 4 is
            // passed to the counters.
            case 5: // PAYLOAD_GPS_RESULT
                Log.w(TAG, "MarlinOpCode.PAYLOAD_GPS_RESULT");
                GpsResult gpsResult = new GpsResult(data, mMarlin.getFWVersionValue());
                if (mOpenWaterSummary != null) {
                    mOpenWaterSummary.addGpsResults(gpsResult);
                }
                if (DEBUG && dataCounter!=null && hasLength(data, 5)) dataCounter.add_PAYLOAD_GPS_RESULT(data[4] & 0xff);
                if (DEBUG && totalDataCounter!=null && hasLength(data, 5)) totalDataCounter.add_PAYLOAD_GPS_RESULT(data[4] & 0xff);
                break;
            case 2: // sensor measurement
                if (DEBUG && dataCounter!=null) dataCounter.add_PAYLOAD_SENSOR_MEAS();
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_PAYLOAD_SENSOR_MEAS();

                break;
            case 3: // heading
                if (DEBUG && dataCounter!=null) dataCounter.add_PAYLOAD_HEADING();
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_PAYLOAD_HEADING();
                break;
            // Calibration runs the axes in order X, Y, Z; an axis is worked on only once the axis
            // before it has filled all 60 buckets, and after that each packet just re-reports the
            // full counts.
            case 17: // MARLIN_CAL_ANGLE
                Log.i(TAG, "MarlinOpCode.MARLIN_CAL_ANGLE");
                int angle;
                if (pre_cal_x_cnt == 60){
                    if (pre_cal_y_cnt == 60) {
                        if (pre_cal_z_cnt == 60) {
                            mMarlin.setCalibrationProgress(pre_cal_x_cnt, pre_cal_y_cnt, pre_cal_z_cnt);
                        } else{
                            // Z_HEADING Calibration
                            if (hasLength(data, 11)) {
                                // The Z angle is a little-endian 16-bit value at bytes 9–10,
                                // masked to its low byte, so 0–255. For example 0x2C, 0x01 gives
                                // 300, masked to 44, which lands in bucket 44.
                                angle = ((data[10] & 0xff) << 8) + (0x00ff & data[9]);
                                angle &= 0x00ff;
                                if (0 <= angle && angle < 360)
                                    CAL_Z[angle % 60] = 1;
                            }

                            // Progress is the number of buckets seen so far, so repeated angles
                            // add nothing.
                            int sum=0;
                            for (int i=0; i < 60;i++)
                                sum += CAL_Z[i];

                            if (sum > pre_cal_z_cnt){
                                mMarlin.setCalibrationProgress(pre_cal_x_cnt, pre_cal_y_cnt, sum);
                                pre_cal_z_cnt = sum;
                            }
                        }
                    }else{
                        // Y_HEADING Calibration
                        if (hasLength(data, 9)) {
                            // The Y axis uses bytes 7–8, with the same masking and bucketing as Z.
                            angle = ((data[8] & 0xff) << 8) + (0x00ff & data[7]);
                            angle &= 0x00ff;
                            if (0 <= angle && angle < 360)
                                CAL_Y[angle % 60] = 1;
                        }

                        int sum=0;
                        for (int i=0; i < 60;i++)
                            sum += CAL_Y[i];

                        if (sum > pre_cal_y_cnt){
                            mMarlin.setCalibrationProgress(pre_cal_x_cnt, sum, pre_cal_z_cnt);
                            pre_cal_y_cnt = sum;
                        }
                    }
                }else{
                    // X_HEADING Calibration
                    if (hasLength(data, 7)) {
                        // The X axis uses bytes 5–6; it is the first axis and runs until its count
                        // reaches 60.
                        angle = ((data[6] & 0xff) << 8) + (0x00ff & data[5]);
                        angle &= 0x00ff;
                        if (0 <= angle && angle < 360)
                            CAL_X[angle % 60] = 1;
                    }

                    int sum=0;
                    for (int i=0; i < 60 ;i++)
                        sum += CAL_X[i];

                    // Pushes progress only when the count rises, and the stored count then blocks
                    // duplicate updates.
                    if (sum > pre_cal_x_cnt){
                        mMarlin.setCalibrationProgress(sum, pre_cal_y_cnt, pre_cal_z_cnt);
                        pre_cal_x_cnt = sum;
                    }

                }

                // Counted only in the whole-sync counter.
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_MARLIN_CAL_ANGLE();
                break;

            default:
                Log.w(TAG, "OnDataReceived Error ("+String.valueOf(data[0])+")");
                if (DEBUG && dataCounter!=null) dataCounter.add_UNKNOWN((data[0] & 0xff));
                if (DEBUG && totalDataCounter!=null) totalDataCounter.add_UNKNOWN((data[0] & 0xff));
                break;
        }

        // Progress packets are left out of the raw file; `fileWriteRaw` also writes nothing
        // outside a sync.
        if (data[0] != 11)
            fileWriteRaw(data);

        // A pool or open-water summary packet, or a new 'R' acknowledgement, finishes the current
        // record without ending the sync, then opens a fresh record and raw file for the packets
        // that follow.
        if (data[0] == 10
                || data[0] == 9
                || reCreateSummary){
            receive_data_stop(false);
            receive_data_start();
        }
        // Every decoded packet is forwarded unchanged, after its own handling, to each passthrough
        // listener the device holds.
        if(mMarlin != null){
            for(Marlin.DataPassthroughListner listner : mMarlin.getDataPassthroughListners()){
                listner.onDataPassthrough(data);
            }
        }

    }

    /**
     * Only the two link events below are handled; any other event is ignored.
     */
    @Override
    public void OnBleEvent(String event, String devAddress) {
        switch (event) {
            case "zenrino.ble.MARLIN_DISCONNECTED":
                if(mMarlin!=null)
                    mMarlin.updateState("marlin_state_disconnected");
                doMarlinEvent(MARLIN_STATE_UPDATED, devAddress);
                break;
            case "zenrino.ble.MARLIN_CONNECTED":
                Log.i(TAG, "Connected "+devAddress);
                // After a connection, the device clock is set 800 ms later, and only if a device
                // is still registered when the delay runs.
                if(mMarlin!=null){
                        mMarlin.updateState("marlin_state_connected");
                        doMarlinEvent(MARLIN_STATE_UPDATED, devAddress);
                        // Update time to Marlin
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mMarlin != null){
                                    mMarlin.setRealTime();
                                }
                            }
                        },800);
                }else {
                    Log.e(TAG, "MARLINE_CONNECTED but mMarlin==null");
                }
                break;
        }
    }

    @Override
    public void OnBatteryLevelUpdate(String devAddress, int batteryLevel) {
    }


    /**
     * Switches processing into sync mode and opens a new temp file named from the prefix and the
     * local time to the millisecond, for example raw_data_2024_0131_235959123.dat. If the file
     * cannot be opened, the flag stays on.
     */
    private void fileWriteStart(String filePrefix) {
        request_data_enable = true;
        String fileName = filePrefix + "_" + new SimpleDateFormat("yyyy_MMdd_HHmmssSSS").format(new Date()) + ".dat";
        // Any stream left from an earlier record is closed first, so two records never share one
        // stream.
        if (raw_fos != null) {
            try {
                raw_fos.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        FileHelper tmpFileHelper = new FileHelper(mContext);
        raw_file = tmpFileHelper.tmpFile(fileName);
        try {
            raw_fos= new FileOutputStream(raw_file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Each packet is stored as a marker byte 1 followed by the packet bytes; the length is not
     * written.
     */
    private void fileWriteRaw(byte[] data){
        byte[] c ={1};
        if (request_data_enable){
            try{
                raw_fos.write(c, 0, c.length);
                raw_fos.write(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the stream, deletes the temp file and ends sync mode; an I/O error skips the rest of
     * the try block without any message.
     */
    private void fileWriteCancel(){
        try {
            raw_fos.flush();
            raw_fos.close();

            raw_file.delete();
        } catch (IOException e){

        }
        request_data_enable = false;
    }

    /**
     * Ends sync mode; op 1 discards the temp file, and any other value just closes it and leaves
     * it in place.
     */
    private void fileWriteEnd(int op){
        request_data_enable = false;
        if (op == 1) {
            fileWriteCancel();
        }
        else {
            try {
                raw_fos.flush();
                raw_fos.close();
            } catch (IOException e){

            }
        }
    }

    /**
     * Ends sync mode, closes the stream and copies the temp file to a permanent file named from
     * the summary times, replacing any file already there, with an 8 KiB buffer; then it deletes
     * the temp file. Any failure is logged.
     */
    private void fileWriteEnd(long real_time, long sync_time){
        request_data_enable = false;
        try {
            raw_fos.flush();
            raw_fos.close();
            FileHelper fileHelper = new FileHelper(mContext);
            File file = fileHelper.datFile(real_time, sync_time);
            FilesKt.copyTo(raw_file, file, true, 8*1024);
            raw_file.delete();
        } catch (Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    /**
     * Returns the current UTC time in seconds as four big-endian bytes. For example 0x01020304
     * seconds gives b = [4, 3, 2, 1] and then a = [1, 2, 3, 4]; only the low four bytes are kept.
     */
    public byte[] getTimeValue(){
        long time_now = System.currentTimeMillis();
        time_now = time_now/1000;
        byte[] a = new byte[4];
        int[] b = new int[4];
        int cnt = 0;
        // Takes base-256 digits least significant first; digits not filled stay zero.
        while(time_now > 0 && cnt < 4){
            b[cnt] = (int) time_now%256;
            time_now = time_now/256;
            cnt++;
        }
        // Reverses the order so the most significant byte goes first.
        for (int i = 0; i < 4; i++){
            a[i] = (byte)(b[3-i]&0xff);
        }
        return a;
    }

    /**
     * Returns the zone's current offset from UTC in minutes, daylight saving included, as a
     * big-endian 16-bit two's-complement value.
     */
    public byte[] getTimeZoneValue(){
        byte[] a = new byte[2];
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // For example UTC+8 gives 480 (0x01E0), which becomes 0x01, 0xE0, and UTC−5 gives −300,
        // which becomes 0xFE, 0xD4.
        int timzone_offset_in_min = tz.getOffset(new Date().getTime())/1000/60;

        Log.e(TAG, "tz.getDSTSavings()"+ String.valueOf(tz.getDSTSavings()));
        Log.e(TAG, "time_zone_offset_in_min"+ String.valueOf(timzone_offset_in_min));

        a[0] = (byte)((timzone_offset_in_min & 0xff00)>>8);
        a[1] = (byte)(timzone_offset_in_min & 0xff);
        Log.e(TAG, "timezone byte " + a[0] + "," + a[1]);
        return a;
    }

    /**
     * Returns whether the packet has at least `length` bytes, and logs the opcode and size when it
     * does not; `data[0]` is safe because `OnDataReceived` lets through only packets of 2 bytes or
     * more.
     */
    private boolean hasLength(byte[] data, int length) {
        if (data.length < length) {
            Log.w(TAG, "Packet too short (" + String.valueOf(data[0]) + "): " + String.valueOf(data.length));
            return false;
        }
        return true;
    }

    /**
     * Logs the bytes as unsigned decimals separated by spaces, after the given label.
     */
    private void show_raw_data(String s, byte[] config){
        for(int i = 0; i < config.length; i++){
            s = s+String.valueOf(config[i]&0xff)+" ";
        }
        Log.d(TAG, s);
    }

    /**
     * Replaces the report used by `receive_data_start`, `receive_data_stop` and the progress
     * calls.
     */
    public void setSyncDebugReport(SyncDebugReport syncDebugReport) {
        this.syncDebugReport = syncDebugReport;
    }
    /**
     * Starts a new record: new empty summaries, a new per-summary counter in debug mode, and a new
     * raw file, which also turns sync mode on.
     */
    private void receive_data_start(){
        mOpenWaterSummary = new OpenWaterSummary();
        mPoolSummary = new PoolSummary();
        if (DEBUG){
            dataCounter = new DataCounter();
        }
        fileWriteStart("raw_data");
        if (DEBUG && syncDebugReport!=null){
            syncDebugReport.add_log_message("log data start");
        }
    }

    /**
     * Finishes the current record. `process_summary` is true only when the whole sync has ended,
     * and false when a summary packet or an 'R' acknowledgement only splits records.
     */
    private void receive_data_stop (boolean process_summary){
        // A real time other than −1 marks a summary packet as received; open water is checked
        // before pool, so only one record is saved.
        if (mOpenWaterSummary!=null && mOpenWaterSummary.getReal_time () != -1) {
            Log.e(TAG, "open water summary");
            fileWriteEnd(mOpenWaterSummary.getReal_time(), mOpenWaterSummary.getSync_time());
            if (mOpenWaterSummary.isValidSummary()) {
                doOpenWaterWorkoutUpdate(mOpenWaterSummary);
            }else{
                // Invalid summaries are still saved to file, but they are reported as an
                // `InvalidSummary` with the pool flag false here and true in the pool branch.
                doInvalidWorkoutUpdate(new InvalidSummary((int)mOpenWaterSummary.getReal_time(), mOpenWaterSummary.getSync_time(), mOpenWaterSummary.getErrorMessage(),false, mMarlin.getFWVersionValue()));
            }

            if (DEBUG && dataCounter!=null) {
                dataCounter.add_MARLIN_OPEN_WATER_SUMMARY();
            }
            if (DEBUG && totalDataCounter!=null){
                totalDataCounter.add_MARLIN_OPEN_WATER_SUMMARY(String.valueOf(mOpenWaterSummary.getReal_time())+
                        "_"+ String.valueOf(mOpenWaterSummary.getSync_time()));
            }
            if (DEBUG && syncDebugReport!=null){
                syncDebugReport.add_log_message(mOpenWaterSummary.getSummaryDebugMessage());
            }

        }
        else if (mPoolSummary!=null && mPoolSummary.getReal_time() != -1){
            // Same handling as the open-water branch, for the pool summary.
            Log.e(TAG, "pool summary");
            fileWriteEnd(mPoolSummary.getReal_time(), mPoolSummary.getSync_time());


            if (mPoolSummary.isValidSummary()){
                doPoolWorkoutUpdate(mPoolSummary);
            }else{
                doInvalidWorkoutUpdate(new InvalidSummary((int)mPoolSummary.getReal_time(), mPoolSummary.getSync_time(), mPoolSummary.getErrorMessage(), true, mMarlin.getFWVersionValue()));
            }

            if (DEBUG && dataCounter!=null) {
                dataCounter.add_MARLIN_POOL_SUMMARY();
            }
            if (DEBUG && totalDataCounter!=null){
                totalDataCounter.add_MARLIN_POOL_SUMMARY(String.valueOf(mPoolSummary.getReal_time())+
                        "_"+ String.valueOf(mPoolSummary.getSync_time()));
            }
            if (DEBUG && syncDebugReport!=null){
                syncDebugReport.add_log_message(mPoolSummary.getSummaryDebugMessage());
            }

        }
        else{
            // No summary packet arrived. A summary that is still valid gets `errorFix` with the
            // current time and is then saved and reported, with pool checked first.
            Log.e(TAG, "no complete summary");
            if(mPoolSummary!=null && mPoolSummary.isValidSummary()){
                mPoolSummary.errorFix(System.currentTimeMillis());
                fileWriteEnd(mPoolSummary.getReal_time(), mPoolSummary.getSync_time());
                doPoolWorkoutUpdate(mPoolSummary);
                if (DEBUG && dataCounter!=null) {
                    dataCounter.add_MARLIN_POOL_SUMMARY();
                }
                if (DEBUG && totalDataCounter!=null){
                    totalDataCounter.add_MARLIN_POOL_SUMMARY(String.valueOf(mPoolSummary.getReal_time())+
                            "_"+ String.valueOf(mPoolSummary.getSync_time()));
                }
                if (DEBUG && syncDebugReport!=null){
                    syncDebugReport.add_log_message(mPoolSummary.getSummaryDebugMessage());
                }
            }
            else if (mOpenWaterSummary!=null && mOpenWaterSummary.isValidSummary()){
                mOpenWaterSummary.errorFix(System.currentTimeMillis());
                fileWriteEnd(mOpenWaterSummary.getReal_time(), mOpenWaterSummary.getSync_time());
                doOpenWaterWorkoutUpdate(mOpenWaterSummary);
                if (DEBUG && dataCounter!=null) {
                    dataCounter.add_MARLIN_OPEN_WATER_SUMMARY();
                }
                if (DEBUG && totalDataCounter!=null){
                    totalDataCounter.add_MARLIN_OPEN_WATER_SUMMARY(String.valueOf(mOpenWaterSummary.getReal_time())+
                            "_"+ String.valueOf(mOpenWaterSummary.getSync_time()));
                }
                if (DEBUG && syncDebugReport!=null){
                    syncDebugReport.add_log_message(mOpenWaterSummary.getSummaryDebugMessage());
                }
            }
            else if (raw_fos != null) {
                // invalid workout
                fileWriteEnd(1);
            }

        }

        // Adds the per-summary counter report; at the end of the whole sync it also adds the total
        // report and drops that counter, otherwise it logs a break between records.
        if (DEBUG && syncDebugReport!=null){
            if (dataCounter!=null){
                syncDebugReport.add_log_message(dataCounter.getCounterReport());
            }

            if (process_summary){
                // close total dataCounter
                if (totalDataCounter!=null) {
                    syncDebugReport.add_log_message("End" + totalDataCounter.getCounterReport2());
                }
                totalDataCounter = null;
            }
            else{
                syncDebugReport.add_log_message("break");
            }
            dataCounter = null;
        }
        // Cleared here so a single 'R' acknowledgement starts only one new record.
        reCreateSummary = false;
    }
    
    /**
     * Prepares the same state as a by-address sync, with report address 0, but sends no command to
     * the device.
     */
    public void simulateSyncDataStart(){
        data_package_cnt = 0;
        dataCounter = new DataCounter();
        totalDataCounter = new DataCounter();
        if (DEBUG) {
            syncDebugReport = new SyncDebugReport(0);
            syncDebugReport.setSync_date(System.currentTimeMillis());
        }
        receive_data_start();
        doSyncDataProgress(MARLIN_SYNC_DATA_START, 0);
    }

    public void setWriteS3DebugLogListener(WriteS3DebugLogListener writeS3DebugLogListener) {
        this.writeS3DebugLogListener = writeS3DebugLogListener;
    }

    /**
     * Reports whether incoming packets go to the intercept listener instead of being processed.
     */
    public boolean isDataInterceptEnabled() {
        return this.isDataInterceptEnabled;
    }

    /**
     * Takes effect from the next packet; while it is true, packets bypass decoding, counters and
     * the raw file.
     */
    public void setDataInterceptEnabled(boolean redirectToBackground) {
        this.isDataInterceptEnabled = redirectToBackground;
    }
    
    }
