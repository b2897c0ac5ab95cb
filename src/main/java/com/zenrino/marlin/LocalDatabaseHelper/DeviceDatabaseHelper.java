/*
 * Keeps one row per connected device, keyed by a DeviceID string, in a SQLite table whose columns
 * grew over four schema versions. onUpgrade replays ALTER statements from a table indexed by
 * version. insertDevice acts as an upsert: it checks deviceExist, then updates or inserts.
 * deviceExistAndUnchanged lets callers tell whether every stored field already equals the given
 * values. String values are spliced into SQL through escape rather than bound as arguments.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Must equal the number of rows in alter_table_sqls plus one, because onUpgrade indexes that
     * array up to this value.
     */
    private static final int DATABASE_VERSION  = 4;
    private static final String DATABASE_NAME = "device.db";
    private static final String TABLE_NAME = "device_table";
    private static final String DEVICE_COLUMN_DEVICEID = "DeviceID";
    private static final String DEVICE_COLUMN_FIRMWARE = "Firmware";
    private static final String DEVICE_COLUMN_MODEL = "Model";
    private static final String DEVICE_COLUMN_USERID = "UserID";
    private static final String DEVICE_COLUMN_HARDWAREID = "HardwareID";
    private static final String DEVICE_COLUMN_SPEECHIC = "SpeechIC";
    private static final String DEVICE_COLUMN_PRODUCT = "ProductNumber";
    private static final String DEVICE_COLUMN_APPVER = "AppVersion";
    private static final String DEVICE_COLUMN_BLADDR = "BootloaderAddress";
    private static final String DEVICE_COLUMN_OH1ID  = "OH1ID";

    /**
     * Row i-1 holds the statements that move version i to i+1. Row 0 adds four columns for 1→2,
     * row 1 adds BootloaderAddress for 2→3, and row 2 adds OH1ID for 3→4.
     */
    private static final String[][] alter_table_sqls = {
            {
                    "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_HARDWAREID + ";",
                    "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_SPEECHIC + ";",
                    "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_PRODUCT + ";",
                    "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_APPVER + ";"
            },
            {
                    "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_BLADDR + ";"
            },
            {
                    "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DEVICE_COLUMN_OH1ID + ";"
            }
    };

    public DeviceDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New files get all ten columns at once, so no ALTER runs for them.
        db.execSQL("create table " + TABLE_NAME +
                " (DeviceID, Firmware, Model, UserID, HardwareID,SpeechIC, ProductNumber, AppVersion, BootloaderAddress, OH1ID)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: oldVersion 2 runs i=2 and i=3, which executes rows 1 and 2 and adds
        // BootloaderAddress then OH1ID.
        for (int i = oldVersion; i < DATABASE_VERSION; i++) {
            for (String sql : alter_table_sqls[i-1]) {
                db.execSQL(sql);
            }
        }
    }

    // doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(String value) {
        // String.valueOf turns a null value into the text null, so it compares against that
        // four-letter string, never against SQL NULL.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Upsert keyed by deviceID: if a row exists, every other column is overwritten; otherwise a
     * new row is inserted.
     */
    public boolean insertDevice(String deviceID, int firmware, String model, String userID, int hardware_id, int speech_id,
                                int product_number, String app_version, int bootloader_address, int oh1_id){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DEVICE_COLUMN_FIRMWARE, firmware);
        contentValues.put(DEVICE_COLUMN_MODEL, model);
        contentValues.put(DEVICE_COLUMN_USERID, userID);
        contentValues.put(DEVICE_COLUMN_HARDWAREID, hardware_id);
        contentValues.put(DEVICE_COLUMN_SPEECHIC,speech_id);
        contentValues.put(DEVICE_COLUMN_PRODUCT,product_number);
        contentValues.put(DEVICE_COLUMN_APPVER,app_version);
        contentValues.put(DEVICE_COLUMN_BLADDR,bootloader_address);
        contentValues.put(DEVICE_COLUMN_OH1ID,oh1_id);

        long status = -1;
        if (deviceExist(deviceID)) {
            // update returns a row count, never -1, so this branch always yields true.
            status = db.update(TABLE_NAME, contentValues, DEVICE_COLUMN_DEVICEID+" = '"+escape(deviceID)+"'", null);
            Log.d("DeviceTable", "edit device on local database: "+deviceID);
        } else {
            // DeviceID is added only for a new row; an update leaves the key column as it is.
            contentValues.put(DEVICE_COLUMN_DEVICEID, deviceID);
            status = db.insert(TABLE_NAME, null, contentValues);
            Log.d("DeviceTable", "Inserted device to local database: "+deviceID);
        }


        if(status != -1)
            return true;
        else
            return false;
    }

    public boolean deviceExist(String deviceID){
        SQLiteDatabase db = this.getReadableDatabase();
        // A count above zero means at least one row carries this DeviceID.
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + DEVICE_COLUMN_DEVICEID+" = '"+escape(deviceID)+"'", null);
        if(cursor.getCount() > 0){
            cursor.close();
            return true;
        }else{
            cursor.close();
            return false;
        }
    }

    /**
     * True only when a single row matches all ten values. Numbers are compared unquoted and
     * strings quoted and escaped, so a firmware of 12 matches a stored integer 12. A column
     * holding SQL NULL never matches.
     */
    public boolean deviceExistAndUnchanged(String deviceID, int firmware, String model, String userID, int hardware_id, int speech_id, int product_number,
                                         String app_version, int bootloader_address, int oh1_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + DEVICE_COLUMN_DEVICEID+" = '"+escape(deviceID)+"' and " +
                DEVICE_COLUMN_FIRMWARE + " = " + firmware + " and " + DEVICE_COLUMN_MODEL + " = '" + escape(model) + "' and " +
                DEVICE_COLUMN_USERID + " = '" + escape(userID) + "' and " + DEVICE_COLUMN_HARDWAREID + " = " + hardware_id + " and " +
                DEVICE_COLUMN_SPEECHIC + " = " + speech_id + " and " + DEVICE_COLUMN_PRODUCT + " = " + product_number + " and " +
                DEVICE_COLUMN_APPVER + " = '" + escape(app_version) + "' and " + DEVICE_COLUMN_BLADDR + " = " + bootloader_address+" and " +
                DEVICE_COLUMN_OH1ID + " = "+oh1_id+";", null);
        // The finally block closes the cursor even when getCount throws.
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

}
