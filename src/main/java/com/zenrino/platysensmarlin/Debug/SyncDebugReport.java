/*
 * Carries one sync session's debug data (sync time, package totals, the app's last sync address
 * and a list of log lines) and lets it cross Android component boundaries as a Parcelable.
 * writeToParcel and the Parcel constructor handle the fields in the same order: date, log, total,
 * received, address. This matters because a Parcel is read back by position. CREATOR is how the
 * framework rebuilds an instance. The public constructor starts an empty log that add_log_message
 * and clear_debug_log then work on.
 */
package com.zenrino.platysensmarlin.Debug;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SyncDebugReport implements Parcelable {
    private long sync_date; //現在的syncing時間點
    private long total_package_num; //總共產生幾個等待sync的package
    private long received_package_num; //總共接收到幾個package
    private long app_last_sync_address; //app最後的sync address
    private List<String> sync_debug_log; //sync record檔紀錄

    /**
     * Reads in exactly the order writeToParcel writes; swapping any two reads would shift every
     * later value.
     */
    protected SyncDebugReport(Parcel in) {
        sync_date = in.readLong();
        sync_debug_log = in.createStringArrayList();
        total_package_num = in.readLong();
        received_package_num=in.readLong();
        app_last_sync_address=in.readLong();
    }


    public static final Creator<SyncDebugReport> CREATOR = new Creator<SyncDebugReport>() {
        @Override
        public SyncDebugReport createFromParcel(Parcel in) {
            return new SyncDebugReport(in);
        }

        @Override
        public SyncDebugReport[] newArray(int size) {
            return new SyncDebugReport[size];
        }
    };

    public void setSync_date(long sync_date) {
        this.sync_date = sync_date;
    }

    public long getSync_date() {
        return sync_date;
    }

    public void setTotal_package_num(long total_package_num) {
        this.total_package_num = total_package_num;
    }

    public long getTotal_package_num() {
        return total_package_num;
    }

    public void setReceived_package_num(long received_package_num) {
        this.received_package_num = received_package_num;
    }

    public long getReceived_package_num() {
        return received_package_num;
    }

    public void setSync_debug_log(List<String> sync_debug_log) {
        // Stores the given list itself, so add_log_message and clear_debug_log then act on the
        // caller's list.
        this.sync_debug_log = sync_debug_log;
    }

    public List<String> getSync_debug_log() {
        // Returns the live list, so changes made by the caller show up in the report and in what
        // gets parcelled.
        return sync_debug_log;
    }

    public SyncDebugReport(long app_late_sync_address) {
        this.app_last_sync_address = app_late_sync_address;
        sync_debug_log = new ArrayList<>();
    }

    public long getApp_last_sync_address() {
        return app_last_sync_address;
    }

    public void add_log_message(String message){
        sync_debug_log.add(message);
    }

    public void clear_debug_log(){
        sync_debug_log.clear();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sync_date);
        // writeStringList pairs with createStringArrayList in the Parcel constructor.
        dest.writeStringList(sync_debug_log);
        dest.writeLong(total_package_num);
        dest.writeLong(received_package_num);
        dest.writeLong(app_last_sync_address);
    }
}
