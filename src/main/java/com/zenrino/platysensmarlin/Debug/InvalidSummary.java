/*
 * Holds the real-time and sync-time stamps of a summary, with an optional error text, a pool flag
 * and firmware and app version values. It turns those stamps into a file name and the packed
 * firmware value into a dotted string. The byte-array constructor takes real_time as a 4-byte
 * little-endian value from offset 5 of the raw data.
 */
package com.zenrino.platysensmarlin.Debug;

public class InvalidSummary {
    private long real_time;
    private long sync_time;
    private String error;

    private boolean is_pool;

    private int FWVersion;

    private String AppVersion;

    private static final int raw_data_real_time_index = 5;

    /**
     * Fields are zeroed and error nulled before the arguments are assigned; is_pool stays false
     * and FWVersion 0 unless set later.
     */
    public InvalidSummary(int real_time, long sync_time) {
        this.real_time = 0;
        this.sync_time = 0;
        error = null;

        this.real_time = real_time;
        this.sync_time = sync_time;
    }

    public InvalidSummary(int real_time, long sync_time, String error, boolean is_pool, int firmware) {
        this.real_time = real_time;
        this.sync_time = sync_time;
        this.error = error;
        this.is_pool = is_pool;
        this.FWVersion = firmware;
    }

    public InvalidSummary(byte[] data, long sync_time){
        // Needs data of at least 9 bytes; error, is_pool and FWVersion keep their defaults.
        real_time = longUnsignedAtOffset(data, raw_data_real_time_index).intValue();
        this.sync_time = sync_time;
    }

    /**
     * Bytes are combined low first into an int, so a top byte of 0x80 or more yields a negative
     * result.
     */
    public static Integer longUnsignedAtOffset(byte[] c, int b) {
        return ((int) c[b] & 0xff)
                + (((int) c[b + 1] & 0xff) << 8)
                + (((int) c[b + 2] & 0xff) << 16)
                + (((int) c[b + 3] & 0xff) << 24);
        // Example
        // buffer[2] = 000000ab
        // buffer[3] = 000000cd
        // buffer[4] = 000000ef
        // buffer[5] = 00000000
        // longUnsignedAtOffset(buffer, 2) = 0xefcdab
    }

    public String getFileName(){
        // real_time 1200 with sync_time 5 gives "1200_5.dat".
        return String.valueOf(real_time)+"_"+String.valueOf(sync_time)+".dat";
    }

    public long getReal_time() {
        return real_time;
    }

    public long getSync_time() {
        return sync_time;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean is_pool() {
        return is_pool;
    }

    public void is_pool(boolean is_pool) {
        this.is_pool = is_pool;
    }

    public int getFWVersion() {
        return FWVersion;
    }

    public void setFWVersion(int FWVersion) {
        this.FWVersion = FWVersion;
    }

    public String getFWVersionString(){
        // Splits a value packed as 0xMMmmpp: 0x020B00 (133888) gives 133888/65536=2,
        // (133888/256)%256=11 and 133888%256=0, so "2.11.0", with no zero padding.
        return String.valueOf(FWVersion / 65536) + "." + String.valueOf((FWVersion / 256) % 256) + "." + String.valueOf(FWVersion % 256);

    }

    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String appVersion) {
        AppVersion = appVersion;
    }
}
