/*
 * Holds the app-side state of one Marlin swim device and turns high-level requests into named
 * commands for whatever MarlinListener is attached. Public methods build small byte payloads or
 * pick a sync address, then pass them through one of three private command overloads, which drop
 * the request when no listener is set. Device replies come back through methods such as
 * updateInformation, setPLConfig, setCurrentProgram and the ack receivers, which refresh the
 * DeviceInfo and config objects read by the getters or fire the registered callbacks. Swim
 * algorithm parameters are sent over a retransmission chain in which each resend runs on a fresh
 * thread that sleeps, then resends only the parts still unacknowledged until all acks arrive or
 * the retry limit is hit. Only id, state, name and address travel through a Parcel.
 */
package com.zenrino.platysensmarlin;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zenrino.platysensmarlin.OpCodeItems.DeviceInfo;
import com.zenrino.platysensmarlin.OpCodeItems.SpeechLanguage;
import com.zenrino.platysensmarlin.ParamSetting.DeviceConfig;
import com.zenrino.platysensmarlin.ParamSetting.ReportParamOW2;
import com.zenrino.platysensmarlin.ParamSetting.ReportParamPL2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.ble.callback.DataSentCallback;

import org.json.JSONObject;

public class Marlin implements Parcelable {

    private int mId = -1;
    private String mName = null;
    private String mAddress = null;
    /**
     * Holds one of the MARLIN_STATE_* strings or MARLIN_NO_STATE. connect and
     * sendSwimAlgoWithRetransmission compare it with equals, so it must be non-null when they run.
     */
    private String mState = null;

    private boolean requestDeviceUpdate = false;

    /**
     * Memory address up to which data has been synced. syncDataByAddress asks for data from here,
     * updateSyncAddress advances it to the device's current memory address, and isDataInMarlin
     * compares against it.
     */
    private int cur_sync_address = 0;
    /**
     * Replaced as a whole by updateInformation and read by most getters. The main constructor
     * gives it an empty DeviceInfo, but the Parcel constructor leaves it null.
     */
    private DeviceInfo mDeviceInfo = null;
    private int oh1id = 0;

    private DeviceConfig mPLConfig = null;
    private DeviceConfig mOWConfig = null;

    /**
     * Second-stage report parameter sets, sent as they are by setPoolReportParam2 and
     * setOpenReportParam2 until replaced through their setters.
     */
    private ReportParamPL2 reportParamPL2 = new ReportParamPL2(255, 255);
    private ReportParamOW2 reportParamOW2 = new ReportParamOW2(255, 255);

    /**
     * -1 means no pool config has been received yet; getPoolLenIndex reports that case as 0.
     */
    private int mPoolLenIndex = -1;

    /**
     * A battery level at or below 10 makes isDeviceNeedCharge true, and storage use above 90
     * percent makes isDeviceNeedClearFlash true.
     */
    private static final int BATTERY_WARNING = 10;
    private static final int MEMORY_WARNING = 90;
    private static final String TAG = "Marlin";

    private boolean audio_feed_back_enable = true;

    public static final String MARLIN_STATE_CANCEL_CONNECTION = "marlin_state_cancel_connection";
    public static final String MARLIN_STATE_CONNECTED = "marlin_state_connected";
    public static final String MARLIN_STATE_CONNECTING = "marlin_state_connecting";
    public static final String MARLIN_STATE_DISCONNECTED = "marlin_state_disconnected";
    public static final String MARLIN_NO_STATE = "marlin_no_state";
    public static final String MARLIN_STATE_NO_DEVICE = "marlin_state_no_device";
    /**
     * Sink for every outgoing command; each command overload silently drops the request while this
     * is null.
     */
    private MarlinListener mMarlinListener = null;
    private ClearFlashAck mClearFlashAck = null;
    private CalibrationProgressListener mCalibrationProgressListener = null;
    private SetCurrentProgramListener mSetCurrentProgramListener = null;
    private SetProgramCompleteListener mSetProgramCompleteListener = null;
    /**
     * Copy-on-write, so code iterating the list from getDataPassthroughListners walks a snapshot
     * that concurrent add or remove calls do not disturb.
     */
    private List<DataPassthroughListner> dataPassthroughListners = new CopyOnWriteArrayList<>();

    // swim algo ack
    private boolean swimAlgoStartStopAckReceived = false;
    /**
     * Turn parameters go out in two parts; these flags record the first and second turn ack in
     * arrival order, as receiveSwimAlgoTurnAck sets them.
     */
    private boolean swimAlgoTurnAck1Received = false;
    private boolean swimAlgoTurnAck2Received = false;
    /**
     * Sleep before each resend check: writeTick(20) = 20 * 200 = 4000 ms.
     */
    private final int swimAlgoResendInterval = writeTick(20);
    /**
     * A chain ends once swimAlgoResendCount exceeds this, so at most 5 resends follow the first
     * send.
     */
    private final int swimAlgoMaxResendTime = 5;
    private int swimAlgoResendCount = 0;
    /**
     * Latest parameter JSON, kept so receiveSwimAlgoTurnAck can send turn part 2 without the
     * caller passing it again.
     */
    private String swimAlgoParam;
    // the resend thread of the latest chain; threads of older chains end without resending
    private Thread swimAlgoActiveResendThread = null;

    private BluetoothDevice device;

    //constructor from scanned or synced marlin
    public Marlin(final int id, final String address, final String name, final String state, final int cur_sync_address, BluetoothDevice device) {
        // Starts with an empty DeviceInfo so the getters work before the device has reported its
        // information.
        mId = id;
        mAddress = address;
        mName = name;
        mState = state;
        mDeviceInfo = new DeviceInfo();
        this.cur_sync_address = cur_sync_address;
        this.device = device;
    }

    //constructor from parcel data
    protected Marlin(Parcel in) {
        // Reads in the same order writeToParcel writes: id, state, name, address. Every other
        // field keeps its initializer, so mDeviceInfo stays null until updateInformation is
        // called.
        mId = in.readInt();
        mState = in.readString();
        mName = in.readString();
        mAddress = in.readString();
    }


    // interface for listening marlin commands from a connected peripheral
    public interface MarlinListener {
        /**
         * The command overloads route to the first three methods, keyed by the command string.
         * sendRawBytesWithCallback calls the fourth directly.
         */
        void onMarlinCommand(String command, String address);
        void onMarlinSyncDataCommand(String command, int add);
        void onMarlinSetReportParam(String command, byte[] config);
        void onMarlinRawBytesWithCallback(byte[] bytes, DataSentCallback receivedCallback);
    }

    // interface for listening clear flash ack
    public interface ClearFlashAck{
        void onClearFlashAck(boolean isClear);
    }

    // interface for listening calibration progress
    public interface CalibrationProgressListener{
        void onProgress(int magnetic_progress, int temp_progress, int acceleration_progress);
    }

    public interface SetCurrentProgramListener{
        void onSetCurrentProgram();
    }

    public interface SetProgramCompleteListener{
        void onSetProgramComplete();
    }

    // interface for listening data passthrough
    public interface DataPassthroughListner{

        void onDataPassthrough(byte[] data);
    }

    //method for adding listener that will be notify when command send to this marlin
    public void setMarlinCommandListener(MarlinListener marlinCommandListener) {

        // Only one listener is kept. A new call replaces the previous one, and null stops all
        // outgoing commands.
        this.mMarlinListener = marlinCommandListener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeInt(mId);
        dest.writeString(mState);
        dest.writeString(mName);
        dest.writeString(mAddress);
    }

    public static final Creator<Marlin> CREATOR = new Creator<Marlin>() {
        @Override
        public Marlin createFromParcel(Parcel in) {
            return new Marlin(in);
        }

        @Override
        public Marlin[] newArray(int size) {
            return new Marlin[size];
        }
    };

    /**
     * Reads an unsigned value at byte offset 1 through DataHelper and truncates it to an int
     * before storing it as the course ID.
     */
    public void setCurrentCourse(byte[] currentCourse) {

        mDeviceInfo.setCourseID(DataHelper.longUnsignedAtOffset(currentCourse,1).intValue());
    }

    public void setCurrentCourseID(long CurrentCourseID) {
        mDeviceInfo.setCourseID(CurrentCourseID);
    }

    public long getCurrentCourseID() {
        long CurrentCourseID = mDeviceInfo.getCourseID();
        return CurrentCourseID;
    }

    public long getCurrentProgramID(){
        return mDeviceInfo.getProgramID();
    }

    /**
     * Parses the program ID from a device reply, then notifies the listener registered by
     * setRealTime(listener), if any.
     */
    public void setCurrentProgram(byte[] currentProgram) {
        // the program ID offset depends on the firmware version
        int offset = 5;

        // Firmware below 133120 places the ID at offset 1; newer firmware places it at offset 5.
        if(getFWVersionValue() < 133120)
            offset = 1;

        mDeviceInfo.setProgramID(DataHelper.longUnsignedAtOffsetInverse(currentProgram,offset).intValue());
        Log.d(TAG,"ProgramID=" + DataHelper.longUnsignedAtOffsetInverse(currentProgram,offset));
        Log.d(TAG,"mSetCurrentProgramListener==null?" + ((mSetCurrentProgramListener==null)? "true":"false"));
        // The listener stays registered after firing, so every later program reply notifies it
        // again until setRealTime() clears it.
        if(mSetCurrentProgramListener != null)
            mSetCurrentProgramListener.onSetCurrentProgram();
    }

    public int getOh1id() {
        return oh1id;
    }

    public void setOh1Id(int oh1id) {
        this.oh1id = oh1id;
    }

    /**
     * Only sends the ID; the locally stored oh1id changes through setOh1Id, not here.
     */
    public void configOh1Id(int id)
    {
        //send OH1 configuration
        byte[] tmp = new byte[9];

        // The ID goes big-endian into bytes 0-3, and bytes 4-8 stay zero. For example, id
        // 0x01020304 gives 01 02 03 04 00 00 00 00 00.
        tmp[0] = (byte) ((id >> 24) & 0xFF);
        tmp[1] = (byte) ((id >> 16) & 0xFF);
        tmp[2] = (byte) ((id >> 8) & 0xFF);
        tmp[3] = (byte) ((id) & 0xFF);
        tmp[4] = (byte) (0);
        tmp[5] = (byte) (0);
        tmp[6] = (byte) (0);
        tmp[7] = (byte) (0);
        tmp[8] = (byte) (0);
        command("marlin_command_set_oh1id", tmp);
    }

    /**
     * Call after a sync finishes. The next syncDataByAddress then starts where the device's memory
     * currently ends, and isDataInMarlin stays false until new data is written.
     */
    public void updateSyncAddress()
    {
        cur_sync_address = mDeviceInfo.getCurrentMemoryAddress();
    }

    public int getSyncAddress()
    {
        return cur_sync_address;
    }

    private void command(String command) {
        if (mMarlinListener != null)
            mMarlinListener.onMarlinCommand(command, this.mAddress);
    }

    private void command(String command, int add) {
        if (mMarlinListener != null)
            mMarlinListener.onMarlinSyncDataCommand(command, add);
    }

    private void command(String command, byte[] config) {
        if (mMarlinListener != null)
            mMarlinListener.onMarlinSetReportParam(command, config);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getMarlinBatteryLevel() {
        return mDeviceInfo.getBatteryLevel();
    }

    //method for update state
    public void updateState(String state) {
        this.mState = state;
    }

    //method for update marlin information
    public void updateInformation(byte[] info) {
        mDeviceInfo = new DeviceInfo(info);
    }

    //method for update product information
    public void updateManufactureData(byte[] data) {
        mDeviceInfo.setManufactureData(data);
    }

    /**
     * Falls back to the English base name when the device has not reported a language.
     */
    public String getCurrentLanguage() {
        if (mDeviceInfo.getCurrentLanguage() != null)
            return mDeviceInfo.getCurrentLanguage();
        else
            return SpeechLanguage.English.getBaseName();
    }

    public int getSpeechCode() {
        return mDeviceInfo.getSpeechCode();
    }

    public int getHardwareID() {
        return mDeviceInfo.getHardwareID();

    }

    public int getProductionNumber() {
        return mDeviceInfo.getProductionNumber();
    }

    public int getBootloaderAddress() {
        return mDeviceInfo.getBootloaderAddress();
    }

    /**
     * Returns true for any address other than -1 and the two listed ones, so -1 counts as valid.
     */
    public boolean isBootloaderAddressInvalid() {
        int bootloaderAddr = getBootloaderAddress();
        // -1 and the two known bootloader addresses are accepted
        return (bootloaderAddr != -1 &&
                bootloaderAddr != 245760 &&
                bootloaderAddr != 241664);
    }

    /**
     * Same layout as getS3KeyPrefixOfLang, with the language taken from getCurrentLanguage.
     */
    public String getS3KeyPrefix() {
        return "hardware"+ String.format("%02X",getHardwareID()) +"/"
                + String.format("%02X",getSpeechCode()) + "/"
                + getCurrentLanguage() + "/";
    }

    /**
     * IDs are formatted as at least two uppercase hex digits. For example, hardware ID 10, speech
     * code 3 and code "en" give "hardware0A/03/en/".
     */
    public String getS3KeyPrefixOfLang(String code) {
        return "hardware"+ String.format("%02X",getHardwareID()) +"/"
                + String.format("%02X",getSpeechCode()) + "/"
                + code + "/";
    }

    public String getState() {
        return mState;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public String getVersion() {
        if (mDeviceInfo.getVersionName() != null)
            return mDeviceInfo.getVersionName();
        else
            return "--";
    }

    /**
     * Maps raw levels 18-63 to a percentage in steps of 2. For example, 18 gives 10%, 40 gives
     * (40-18)*2+10 = 54%, and 63 gives 100%. Any other raw value shows as " -- ".
     */
    public String getVolumeLevel()
    {
        if(mDeviceInfo.getVolumeLevel() >= 18 && mDeviceInfo.getVolumeLevel() <= 63) {
            int level_in_db = (mDeviceInfo.getVolumeLevel() - 18) * 2;
            int percentage = level_in_db + 10;
            return String.valueOf(percentage) + "%";
        }
        else
            return " -- ";
    }

    public int[] getMagOffset()
    {
        return mDeviceInfo.getMagOffset();
    }

    public String getDeviceMode() {
        return mDeviceInfo.getDeviceMode();
    }

    public int getCurrentMemoryAddress() {
        return mDeviceInfo.getCurrentMemoryAddress();
    }

    //Device Connect Methods
    public void connect() {
        Log.e("Marlin Obj","before send command to connect device at state : " + mState);
        // Sends the connect command only from the disconnected, no-state or cancelled states. In
        // the connecting, connected or no-device states the call does nothing.
        if (mState.equals(MARLIN_STATE_DISCONNECTED) || mState.equals(MARLIN_NO_STATE) || mState.equals(MARLIN_STATE_CANCEL_CONNECTION)) {
            command("marlin_command_connect_device");
        }
    }

    public void disconnect() {
        command("marlin_command_disconnect_device");
    }

    /**
     * Syncs from address 0, meaning everything stored, whereas syncDataByAddress starts at
     * cur_sync_address.
     */
    public void syncAllData() {
        command("marlin_command_sync_data_by_address", 0);
    }

    public void syncLastPoolData() { command("marlin_command_sync_last_pool_data"); }

    public void syncLastOWData() { command("marlin_command_sync_last_ow_data"); }

    public void requestDeviceInfo() {
        command("marlin_command_request_device_info");
    }
    public void clearFlash() {
        command("marlin_command_clear_flash");
    }
    public void calibrateSensorsStart() { command("marlin_command_calibrate_sensors_start"); }
    public void calibrateSensorsStop() {
        command("marlin_command_calibrate_sensors_stop");
    }
    public void deviceReset() {
        command("marlin_command_device_reset");
    }
    public void setPoolMode() {
        command("marlin_command_set_pool_mode");
    }
    public void setOpenWaterMode() {
        command("marlin_command_set_open_water_mode");
    }

    public void setOWConfig(byte[] data)
    {
        // Passes the firmware version currently held in DeviceInfo along with the raw bytes, so
        // the version from the latest updateInformation is used.
        mOWConfig = new DeviceConfig(getFWVersionValue(),"ow_mode",data);
    }

    public void setPLConfig(byte[] data)
    {
        mPLConfig = new DeviceConfig(getFWVersionValue(),"pl_mode",data);
        // Byte 8 is the pool length index, read unsigned so that 0xFF gives 255 rather than -1.
        mPoolLenIndex = (int)(data[8]) & 0xFF;
        // From firmware 132864 on, a set bit 0x08 in byte 9 means audio feedback is off. For
        // example, 0x0C disables it and 0x04 enables it. Older firmware always counts it as on.
        if (getFWVersionValue() >= 132864)
            audio_feed_back_enable = ((data[9] & 0x08) == 0);
        else
            audio_feed_back_enable = true;
        Log.e(TAG, "mPoolLenIndex = " + String.valueOf(mPoolLenIndex));
    }

    public void isAudioFeedBackEnable(boolean isAudioFeedBackEnable)
    {
        // Despite its name, this overload is a setter: it stores the inverse into on/off option 3
        // of the pool config, so enabling feedback turns that option off. setPLConfig must have
        // run first, since the pool config is null until then.
        this.getDevicePoolModeConfig().changeConfig(3, !isAudioFeedBackEnable);
    }

    public boolean isAudioFeedBackEnable()
    {
        // Reads on/off option 3 and inverts it, so an option that is on means feedback is off.
        // This also needs setPLConfig to have run.
        return !this.getDevicePoolModeConfig().getOnOffOptions().get(3).getOnOffStatus();
    }

    public int getPoolLenIndex()
    {
        return (mPoolLenIndex == -1)? 0: mPoolLenIndex;
    }

    public DeviceConfig getDevicePoolModeConfig()
    {
        if(mPLConfig == null)
            Log.e("Marlin", "mPLConfig == null");
        else
        {
            if(mPLConfig.getOnOffOptions() == null)
                Log.e("Marlin", "mPLConfig.getOnOffOptions() == null");
            else
                Log.e("Marlin", "mPLConfig.getOnOffOptions().size : " + String.valueOf(mPLConfig.getOnOffOptions().size()));
        }
        return mPLConfig;
    }

    public DeviceConfig getDeviceOpenWaterModeConfig() { return mOWConfig;}

    public void setPoolReportParam()
    {
        // Sends the pool config bytes last stored by setPLConfig, so mPLConfig must already be
        // set.
        command("marlin_command_pool_report_param_set", mPLConfig.getConfig());
    }

    public void setPoolReportParam2()
    {
        command("marlin_command_pool_report_param_2_set", reportParamPL2.toByteArray());
    }

    public void setOpenReportParam2()
    {
        command("marlin_command_open_report_param_2_set", reportParamOW2.toByteArray());
    }

    public void setOpenReportParam()
    {
        // Sends the open water config bytes last stored by setOWConfig, so mOWConfig must already
        // be set.
        command("marlin_command_open_report_param_set", mOWConfig.getConfig());
    }

    public void syncWayPointsStart(int course_id)
    {
        byte[] data = new byte[9];

        // The course ID goes big-endian into bytes 0-3; bytes 4-8 stay zero.
        data[0] = (byte) ((course_id >> 24) & 0xFF);
        data[1] = (byte) ((course_id >> 16) & 0xFF);
        data[2] = (byte) ((course_id >> 8) & 0xFF);
        data[3] = (byte) ((course_id) & 0xFF);

        command("marlin_command_sync_waypoints_start", data);
    }

    public void syncWayPointsStart(int course_id, int loop_counts)
    {
        // Same layout as the one-argument overload, plus loop_counts in byte 4. Only its low 8
        // bits are sent, so 300 loops becomes 44.
        byte[] data = new byte[9];

        data[0] = (byte) ((course_id >> 24) & 0xFF);
        data[1] = (byte) ((course_id >> 16) & 0xFF);
        data[2] = (byte) ((course_id >> 8) & 0xFF);
        data[3] = (byte) ((course_id) & 0xFF);
        //data[4] is for loop counts
        data[4] = (byte) (loop_counts);

        command("marlin_command_sync_waypoints_start", data);
    }


    public void setName(String device_name)
    {
        // Updates the local name before sending, then zero-pads the platform-default encoding of
        // the name into 9 bytes. A name longer than 9 bytes makes arraycopy throw.
        mName = device_name;
        byte[] data = new byte[9];

        System.arraycopy(device_name.getBytes(), 0, data, 0, device_name.getBytes().length);

        command("marlin_command_set_device_name", data);
    }

    public void setWayPoints(byte[] way_points)
    {
        command("marlin_command_set_waypoints", way_points);
    }

    public void syncWayPointsStop(int total_way_point)
    {
        // The waypoint total goes through the int overload and so reaches onMarlinSyncDataCommand.
        command("marlin_command_sync_waypoints_stop", total_way_point);
    }

    public void syncDataByAddress() {
        command("marlin_command_sync_data_by_address", cur_sync_address);
    }

    public void setRealTime()
    {
        // Clears any program listener, so a later setCurrentProgram reply notifies nobody.
        mSetCurrentProgramListener = null;
        command("marlin_command_set_real_time");
    }

    public void setRealTime(SetCurrentProgramListener currentProgramListener)
    {
        // Registers the listener that setCurrentProgram fires when the device replies with its
        // current program.
        command("marlin_command_set_real_time");
        mSetCurrentProgramListener = currentProgramListener;
    }

    public void setMagOffset(short[] magOffset)
    {
        // Needs exactly three offsets; otherwise nothing is sent.
        if(magOffset == null || magOffset.length != 3)
            return;
        byte[] data = new byte[10];
        data[0] = (byte) 0x30;
        // Each offset goes low byte first, so -2 (0xFFFE) becomes FE FF.
        data[1] = (byte) (magOffset[0] & 0xFF);
        data[2] = (byte) ((magOffset[0] >> 8) & 0xFF);
        data[3] = (byte) (magOffset[1] & 0xFF);
        data[4] = (byte) ((magOffset[1] >> 8) & 0xFF);
        data[5] = (byte) (magOffset[2] & 0xFF);
        data[6] = (byte) ((magOffset[2] >> 8) & 0xFF);
        data[7] = (byte) (0 & 0xFF);
        data[8] = (byte) (0 & 0xFF);
        data[9] = (byte) (0 & 0xFF);
        command("marlin_command_mag_offset", data);
    }

    public synchronized void sendSwimAlgoWithRetransmission(final String paramStr)
    {
        if (TextUtils.isEmpty(paramStr)) {
            return;
        }
        // Starts a new chain: it stores the parameters, resets the counter and every ack flag, and
        // sends the start/stop part and turn part 1. It then schedules the first resend check
        // after swimAlgoResendInterval. Empty input returns before anything changes.
        this.swimAlgoParam = paramStr;
        this.swimAlgoResendCount = 0;
        // reset ack received flags after sending a new set of parameter
        this.swimAlgoStartStopAckReceived = false;
        this.swimAlgoTurnAck1Received = false;
        this.swimAlgoTurnAck2Received = false;
        // Clearing the active thread makes any sleeping thread of an earlier chain return without
        // resending. This holds even when this call then stops because the device is not
        // connected.
        this.swimAlgoActiveResendThread = null;
        if (!this.getState().equals(Marlin.MARLIN_STATE_CONNECTED)) {
            Log.d(TAG, "Marlin not connect,command stop");
            return;
        }
        // Turn part 2 is not sent here; receiveSwimAlgoTurnAck sends it once part 1 is
        // acknowledged.
        setSwimAlgoParam(paramStr, true, true, false);
        Thread swimAlgoResendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(swimAlgoResendInterval);
                    swimAlgoResend(paramStr);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        });
        // Assigned before start, so the new thread's identity check in swimAlgoResend passes.
        this.swimAlgoActiveResendThread = swimAlgoResendThread;
        swimAlgoResendThread.start();
    }

    // resend swim algo
    private synchronized void swimAlgoResend(final String paramStr) {
        // Runs on a chain's thread after its sleep. A thread of a replaced chain, or of a chain
        // cleared by a new send, ends here.
        if (Thread.currentThread() != this.swimAlgoActiveResendThread) {
            return;
        }
        // Each call counts one attempt. With all three acks in, or the count past 5, the counter
        // and flags are reset and the chain ends; otherwise the missing parts are resent and a new
        // thread takes over. With no acks at all, calls 1-5 resend and call 6 finds 6 > 5 and
        // stops.
        this.swimAlgoResendCount++;
        Log.d(TAG, "swim algo resend " + this.swimAlgoResendCount);
        // check ack received state
        if (swimAlgoStartStopAckReceived && swimAlgoTurnAck1Received && swimAlgoTurnAck2Received ||
                this.swimAlgoResendCount > swimAlgoMaxResendTime) {
            Log.d(TAG, "send swim algo command stop");
            this.swimAlgoResendCount = 0;
            this.swimAlgoStartStopAckReceived = false;
            this.swimAlgoTurnAck1Received = false;
            this.swimAlgoTurnAck2Received = false;
        } else {
            // Start/stop and turn part 1 are resent while unacknowledged. Part 2 is resent only
            // after part 1 has been acknowledged and part 2 has not.
            setSwimAlgoParam(paramStr, !swimAlgoStartStopAckReceived, !swimAlgoTurnAck1Received,
                    swimAlgoTurnAck1Received && !swimAlgoTurnAck2Received);
            Thread swimAlgoResendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(swimAlgoResendInterval);
                        swimAlgoResend(paramStr);
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            });
            this.swimAlgoActiveResendThread = swimAlgoResendThread;
            swimAlgoResendThread.start();
        }
    }

    public void receiveSwimAlgoStartStopAck() {
        swimAlgoStartStopAckReceived = true;
    }

    /**
     * The first turn ack marks part 1 and immediately sends part 2 from the stored parameters; any
     * later ack marks part 2.
     */
    public void receiveSwimAlgoTurnAck() {
        if (!swimAlgoTurnAck1Received) {
            swimAlgoTurnAck1Received = true;
            if (this.swimAlgoParam != null) {
                setSwimAlgoParam(this.swimAlgoParam, false, false, true);
            }
        } else {
            swimAlgoTurnAck2Received = true;
        }
    }

    private void setSwimAlgoParam(String paramStr, boolean isSetStartStop, boolean isSetTurn1, boolean isSetTurn2)
    {
        // Parses the JSON string and sends the selected parts. A missing start_stop_param or
        // turn_param object skips that part, and a parse error is logged and sends nothing.
        if (TextUtils.isEmpty(paramStr)) {
            return;
        }
        try {
            JSONObject algoParam = new JSONObject(paramStr);
            JSONObject startStopParam = algoParam.optJSONObject("start_stop_param");
            JSONObject turnParam = algoParam.optJSONObject("turn_param");
            // set start/stop param
            if (isSetStartStop && startStopParam != null) {
                // Each value is cast to a byte, keeping its low 8 bits, so 300 becomes 44; a
                // missing key sends 0.
                byte[] startStopParamBytes = new byte[10];
                startStopParamBytes[0] = 0x00;
                startStopParamBytes[1] = (byte)startStopParam.optInt(
                        "algorithm_change_flag", 0x00);
                startStopParamBytes[2] = (byte)startStopParam.optInt(
                        "swing_amp_thres", 0x00);
                startStopParamBytes[3] = (byte)startStopParam.optInt(
                        "peak_cnt_thres", 0x00);
                startStopParamBytes[4] = (byte)startStopParam.optInt(
                        "idle_thres_div_factor", 0x00);
                startStopParamBytes[5] = (byte)startStopParam.optInt(
                        "idle_vs_period_factor1", 0x00);
                startStopParamBytes[6] = (byte)startStopParam.optInt(
                        "idle_vs_period_factor2", 0x00);
                startStopParamBytes[7] = (byte)startStopParam.optInt(
                        "stand_thres_div_factor", 0x00);
                startStopParamBytes[8] = (byte)startStopParam.optInt(
                        "stand_ratio1", 0x00);
                startStopParamBytes[9] = (byte)startStopParam.optInt(
                        "stand_ratio2", 0x00);
                command("marlin_command_set_start_stop_param", startStopParamBytes);
            }
            // set turn param
            if ((isSetTurn1 || isSetTurn2) && turnParam != null) {
                // Byte 0 stays 0 in both arrays, and both parts go out under the same command
                // name.
                byte[] turnParam1Bytes = new byte[10];
                byte[] turnParam2Bytes = new byte[10];
                // byte 1 selects the turn param part
                turnParam1Bytes[1] = 0x01;
                turnParam2Bytes[1] = 0x02;
                turnParam1Bytes[2] = (byte)turnParam.optInt(
                        "algorithm_change_flag", 0x00);
                // algorithm_flag is shared: it is byte 3 of part 1 and byte 2 of part 2.
                turnParam1Bytes[3] = turnParam2Bytes[2] = (byte)turnParam.optInt(
                        "algorithm_flag", 0x00);
                turnParam1Bytes[4] = (byte)turnParam.optInt(
                        "tumble_cnt_thres", 0x00);
                turnParam1Bytes[5] = (byte)turnParam.optInt(
                        "tumble_acc_thres_x_sf", 0x00);
                turnParam1Bytes[6] = (byte)turnParam.optInt(
                        "tumble_acc_thres_xz_sf", 0x00);
                turnParam1Bytes[7] = (byte)turnParam.optInt(
                        "tumble_pitch_thres_div_factor", 0x00);
                turnParam1Bytes[8] = (byte)turnParam.optInt(
                        "opp_angle_thres", 0x00);
                turnParam1Bytes[9] = (byte)turnParam.optInt(
                        "change_dir_thres", 0x00);
                turnParam2Bytes[3] = (byte)turnParam.optInt(
                        "open_pitch_thres_div_factor", 0x00);
                turnParam2Bytes[4] = (byte)turnParam.optInt(
                        "open_cnt_thres", 0x00);
                turnParam2Bytes[5] = (byte)turnParam.optInt(
                        "check_roy_turn_thres_sf", 0x00);
                turnParam2Bytes[6] = (byte)turnParam.optInt(
                        "check_roy_turn_cnt_thres", 0x00);
                // Unlike the other keys, a missing acc_only_sample_period sends 0x6E instead of 0.
                turnParam2Bytes[7] = (byte)turnParam.optInt(
                        "acc_only_sample_period", 0x6E);
                if (isSetTurn1) {
                    command("marlin_command_set_turn_param", turnParam1Bytes);
                }
                if (isSetTurn2) {
                    command("marlin_command_set_turn_param", turnParam2Bytes);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    public void sendRawBytes(byte[] command_bytes)
    {
        command("marlin_command_raw_bytes", command_bytes);
    }

    public void sendRawBytesWithCallback(byte[] command_bytes, DataSentCallback dataSentCallback)
    {
        // Calls the listener's raw-bytes method directly rather than going through a command
        // overload, so a listener must already be set.
        mMarlinListener.onMarlinRawBytesWithCallback(command_bytes, dataSentCallback);
    }

    public void uploadProgramStart(byte[] data)
    {
        command("marlin_command_upload_program_start", data);
    }
    public void uploadProgramSet(byte[] data)
    {
        command("marlin_command_upload_program_set", data);
    }
    public void uploadProgramStep(byte[] data)
    {
        command("marlin_command_upload_program_step", data);
    }
    public void uploadProgramStepPlus(byte[] data)
    {
        command("marlin_command_upload_program_step_plus", data);
    }
    public void uploadProgramStepPlusPlus(byte[] data)
    {
        command("marlin_command_upload_program_step_plus_plus", data);
    }
    public void uploadProgramEnd(byte[] data)
    {
        command("marlin_command_upload_program_end", data);
    }

    /**
     * The listener stays registered and fires each time setProgramComplete is called.
     */
    public void uploadProgramEnd(byte[] data, SetProgramCompleteListener setProgramCompleteListener)
    {
        mSetProgramCompleteListener = setProgramCompleteListener;
        command("marlin_command_upload_program_end", data);
    }

    /**
     * Passing null removes the listener; receivedClearFlashAck then only logs.
     */
    public void setClearFlashAckListener (ClearFlashAck isClear) {
        if (isClear != null) {
            mClearFlashAck = isClear;
        } else {
            mClearFlashAck = null;
        }
    }

    public void setCalibrationProgressListener(CalibrationProgressListener calibrationProgressListener)
    {
        if(calibrationProgressListener != null)
        {
            mCalibrationProgressListener = calibrationProgressListener;
        }
        else
        {
            mCalibrationProgressListener = null;
        }
    }
    /**
     * Forwards progress to the registered listener, if any; nothing is stored.
     */
    public void setCalibrationProgress(int magnetic_progress, int temp_progress, int acceleration_progress)
    {
        if(mCalibrationProgressListener != null)
        {
            mCalibrationProgressListener.onProgress(magnetic_progress, temp_progress, acceleration_progress);
        }
    }

    /**
     * isClear is unboxed for the callback, so it must not be null.
     */
    public void receivedClearFlashAck(Boolean isClear) {
        if (mClearFlashAck != null) {
            mClearFlashAck.onClearFlashAck(isClear);
            Log.e("MARLIN", "receivedClearFlashAck");
        } else {
            Log.e("MARLIN", "mClearFlashAck == null");
        }
    }

    public int getFWVersionValue() {
        return mDeviceInfo.getVersionValue();
    }

    public boolean isMarlinP() {
        if (mDeviceInfo.getVariant() != null) {
            return mDeviceInfo.getVariant().equals("Marlin P");
        }
        else {
            return false;
        }
    }

    public boolean isMarlinStopped() {
        // Firmware below 132352 is always reported as not stopped.
        if(getFWVersionValue() >= 132352)
        {
            return mDeviceInfo.isMarlinStopped();
        }
        return false;
    }

    //method for check data inside
    public boolean isDataInMarlin() {
        // True while the device's memory address lies beyond the last synced address.
        return mDeviceInfo.getCurrentMemoryAddress() > cur_sync_address;
    }

    public boolean isRequestDeviceUpdate() {
        return requestDeviceUpdate;
    }

    public void requestMarlinUpdate(boolean requestUpdateState) {
        this.requestDeviceUpdate = requestUpdateState;
    }

    public boolean isDeviceNeedCalibration() {
        return mDeviceInfo.isSensorCalibrated() != true;
    }

    public boolean isDeviceNeedClearFlash() {
        return getStorageOccupied() > MEMORY_WARNING;
    }

    public boolean isDeviceNeedCharge() {
        return mDeviceInfo.getBatteryLevel() <= BATTERY_WARNING;
    }

    public String getDeviceVariant() {
        if (mDeviceInfo.getVariant() != null)
            return mDeviceInfo.getVariant();
        else
            return "--";
    }

    public boolean isSensorCalibrated() {
        return mDeviceInfo.isSensorCalibrated();
    }

    //methods for check status
    // percentage of the storage used, relative to the storage end address
    private int getStorageOccupied() {
        // 0x7FF000 is 8,384,512, and the percentage is floored. For example, address 7,600,000
        // gives 90 (no clear needed), while 7,700,000 gives 91, which isDeviceNeedClearFlash
        // reports as above the warning.
        int storage_end_adderss = Integer.parseInt("7FF000" , 16);
        int cur_adddress = getCurrentMemoryAddress();
        return (int) Math.floor((double) cur_adddress / (double) storage_end_adderss  * 100);
    }

    public void setProgramComplete() {
        if(mSetProgramCompleteListener != null) {
            mSetProgramCompleteListener.onSetProgramComplete();
        }
    }

    /**
     * Returns the live list rather than a copy, so changes through it affect this device's
     * listeners.
     */
    public List<DataPassthroughListner> getDataPassthroughListners() {
        return dataPassthroughListners;
    }

    public void addDataPassthroughListener(DataPassthroughListner dataPassthroughListner) {
        this.dataPassthroughListners.add(dataPassthroughListner);
    }

    public void removeDataPassthroughListener(DataPassthroughListner dataPassthroughListner) {
        this.dataPassthroughListners.remove(dataPassthroughListner);
    }

    public ReportParamPL2 getReportParamPL2() {
        return reportParamPL2;
    }

    public void setReportParamPL2(ReportParamPL2 reportParamPL2) {
        this.reportParamPL2 = reportParamPL2;
    }

    public ReportParamOW2 getReportParamOW2() {
        return reportParamOW2;
    }

    public void setReportParamOW2(ReportParamOW2 reportParamOW2) {
        this.reportParamOW2 = reportParamOW2;
    }

    /**
     * Converts ticks to the milliseconds that Thread.sleep takes, at 200 ms per tick, so 20 gives
     * 4000.
     */
    private int writeTick(int interval) {
        return interval * 200;
    }
}
