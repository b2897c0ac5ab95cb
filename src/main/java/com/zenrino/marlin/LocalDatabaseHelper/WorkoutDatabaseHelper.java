/*
 * Keeps swim workouts in a local SQLite file, with one table for pool sessions and one for open
 * water sessions, and maps rows to PoolWorkout and OpenWaterWorkout objects and back. A row is
 * identified by its user_id together with its real_time: the get, exists, upsert and uploaded-flag
 * methods match on that pair, while the delete methods match on sync_time. Each upsert first reads
 * the stored row, then inserts, updates when the incoming copy is newer or its target stroke rate
 * differs, or leaves the row alone. List queries scope rows to the user email cached in
 * UserSetting and return them newest first, and an is_uploaded_cloud flag of 1 or 0 marks which
 * rows still count as not uploaded. The schema is created whole for new files and brought forward
 * one column at a time through versioned ALTER TABLE steps.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenrino.marlin.Object.Programs.Program;
import com.zenrino.marlin.Object.Settings.UserSetting;
import com.zenrino.marlin.Object.Workout.OpenWaterWorkout;
import com.zenrino.marlin.Object.Workout.PoolWorkout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework opens the file lazily on the first
 * getReadableDatabase or getWritableDatabase call and runs onCreate or onUpgrade at that point.
 */
public class WorkoutDatabaseHelper extends SQLiteOpenHelper {


    /**
     * Raising this number makes the framework call onUpgrade with the stored version. Each new
     * column needs both an oldVersion block in onUpgrade and an entry in the matching create
     * statement, so fresh and upgraded files end up with the same columns.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "workout.db";
    /**
     * Kept only to build UserSetting, whose cached user email scopes the list and bulk-update
     * queries.
     */
    private Context context=null;

    private static final String OPEN_WATER_WORKOUT_TABLE_NAME = "open_water_workout_table";
    private static final String WORKOUT_COLUMN_ID = "id";
    /**
     * Holds the owner as text. The list queries compare it with the cached user email, so rows
     * saved under any other value do not appear in those lists.
     */
    private static final String WORKOUT_COLUMN_USER_ID = "user_id";
    private static final String WORKOUT_COLUMN_DEVICE_ID = "device_id";
    /**
     * The delete methods match on this column alone; readers and writers carry it as a long.
     */
    private static final String WORKOUT_COLUMN_SYNC_TIME = "sync_time";
    /**
     * Forms the lookup key together with user_id. It is appended to the SQL text as a number
     * rather than bound as an argument, so it must be a plain numeric value.
     */
    private static final String WORKOUT_COLUMN_REAL_TIME = "real_time";
    private static final String WORKOUT_COLUMN_TOTAL_TIME = "total_time";
    private static final String WORKOUT_COLUMN_TOTAL_LAPS = "total_laps"; // pool only
    private static final String WORKOUT_COLUMN_CALORIES = "calories";
    private static final String WORKOUT_COLUMN_LAP_DATA = "lap_data"; // pool only
    private static final String WORKOUT_COLUMN_SWIM_DATA = "swim_data"; // open water only
    private static final String WORKOUT_COLUMN_REPORT_PARAM = "report_param";
    private static final String WORKOUT_COLUMN_DISTANCE = "distance"; // open water only
    /**
     * Holds an index, read and written through the workout's pool length index accessors.
     */
    private static final String WORKOUT_COLUMN_POOL_LENGTH = "pool_length"; // pool only
    private static final String WORKOUT_COLUMN_PROGRAM = "program";
    private static final String WORKOUT_COLUMN_COURSE = "course"; // open water only
    private static final String WORKOUT_COLUMN_APP_VERSION = "app_version";
    /**
     * The upserts compare this value: an incoming copy replaces a stored row when its value is
     * larger, or when the target stroke rate differs.
     */
    private static final String WORKOUT_COLUMN_LAST_EDIT_TIME = "last_edit_time";
    /**
     * Stored as 1 or 0; the readers treat only 1 as uploaded.
     */
    private static final String WORKOUT_COLUMN_IS_UPLOADED_CLOUD = "is_uploaded_cloud";
    private static final String WORKOUT_COLUMN_ACTUAL_SWIM_TIME = "actual_swim_time";
    private static final String WORKOUT_COLUMN_REPORT_TYPE = "report_type";
    private static final String WORKOUT_COLUMN_STROKE_RATE = "stroke_rate";
    private static final String WORKOUT_COLUMN_FIRM_VERSION = "firm_version";
    private static final String WORKOUT_COLUMN_TITLE = "title";
    private static final String WORKOUT_COLUMN_TIME_ZONE = "time_zone";
    private static final String WORKOUT_COLUMN_IS_FROM_COACH = "is_from_coach";
    private static final String WORKOUT_COLUMN_COACH_USER_ID = "coach_user_id";
    /**
     * Holds the coach's style names joined into one comma-separated string.
     */
    private static final String WORKOUT_COLUMN_STYLES_FROM_COACH = "styles_from_coach";
    private static final String WORKOUT_COLUMN_TOTAL_STROKE_FROM_COACH = "total_stroke_from_coach";
    private static final String WORKOUT_COLUMN_TARGET_STROKE_RATE = "target_stroke_rate";
    private static final String WORKOUT_COLUMN_COURSE_ID = "course_id";

    private static final String POOL_WORKOUT_TABLE_NAME = "pool_workout_table";
    /**
     * Columns are declared without types, so SQLite keeps each value in the storage class that
     * ContentValues supplies. There is no key or unique constraint, so one row per user_id and
     * real_time is kept only by the upsert in insertPoolWorkout. This statement already lists
     * every pool column that the later ALTER steps add.
     */
    private static final String POOL_DATABASE_CREATE_TEAM =
                            "create table " + POOL_WORKOUT_TABLE_NAME + "("  +
                                    WORKOUT_COLUMN_ID + ", "                 +
                                    WORKOUT_COLUMN_USER_ID + ", "            +
                                    WORKOUT_COLUMN_DEVICE_ID + ", "          +
                                    WORKOUT_COLUMN_SYNC_TIME + ", "          +
                                    WORKOUT_COLUMN_REAL_TIME + ", "          +
                                    WORKOUT_COLUMN_TOTAL_TIME + ", "         +
                                    WORKOUT_COLUMN_TOTAL_LAPS + ", "         +
                                    WORKOUT_COLUMN_CALORIES + ", "           +
                                    WORKOUT_COLUMN_LAP_DATA + ", "           +
                                    WORKOUT_COLUMN_REPORT_PARAM + ", "       +
                                    WORKOUT_COLUMN_POOL_LENGTH + ", "        +
                                    WORKOUT_COLUMN_PROGRAM + ", "            +
                                    WORKOUT_COLUMN_APP_VERSION + ", "        +
                                    WORKOUT_COLUMN_LAST_EDIT_TIME + ", "     +
                                    WORKOUT_COLUMN_IS_UPLOADED_CLOUD + ", "  +
                                    WORKOUT_COLUMN_ACTUAL_SWIM_TIME + ", "   +
                                    WORKOUT_COLUMN_FIRM_VERSION + ", "       +
                                    WORKOUT_COLUMN_TIME_ZONE + ", "          +
                                    WORKOUT_COLUMN_IS_FROM_COACH + ", "          +
                                    WORKOUT_COLUMN_COACH_USER_ID + ", "          +
                                    WORKOUT_COLUMN_STYLES_FROM_COACH + ", "          +
                                    WORKOUT_COLUMN_TOTAL_STROKE_FROM_COACH + ", "          +
                                    WORKOUT_COLUMN_TARGET_STROKE_RATE + ");";

    /**
     * Each ALTER adds one column to an existing table. SQLite rejects adding a column that already
     * exists, so these run only from onUpgrade, for files created below the version that
     * introduced the column.
     */
    private static final String DATABASE_ALTER_TEAM_1 =
                            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_REPORT_TYPE + ";";

    private static final String DATABASE_ALTER_TEAM_2 =
                            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_STROKE_RATE + ";";

    private static final String DATABASE_ALTER_TEAM_3 =
                            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_FIRM_VERSION + ";";
    private static final String DATABASE_ALTER_TEAM_4 =
                            "ALTER TABLE " + POOL_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_FIRM_VERSION + ";";

    private static final String DATABASE_ALTER_TEAM_5 =
                            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_TITLE + ";";

    private static final String DATABASE_ALTER_TEAM_6 =
                            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_TIME_ZONE + ";";

    private static final String DATABASE_ALTER_TEAM_7 =
                            "ALTER TABLE " + POOL_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_TIME_ZONE + ";";

    private static final String DATABASE_ALTER_TEAM_8 =
                            "ALTER TABLE " + POOL_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_IS_FROM_COACH + ";";

    private static final String DATABASE_ALTER_TEAM_9 =
                            "ALTER TABLE " + POOL_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_COACH_USER_ID + ";";

    private static final String DATABASE_ALTER_TEAM_10 =
                            "ALTER TABLE " + POOL_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_STYLES_FROM_COACH + ";";

    private static final String DATABASE_ALTER_TEAM_11 =
                            "ALTER TABLE " + POOL_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_TOTAL_STROKE_FROM_COACH + ";";


    private static final String DATABASE_ALTER_TEAM_12 =
            "ALTER TABLE " + POOL_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_TARGET_STROKE_RATE + ";";

    private static final String DATABASE_ALTER_TEAM_13 =
            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_TARGET_STROKE_RATE + ";";

    private static final String DATABASE_ALTER_TEAM_14 =
            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_PROGRAM + ";";

    private static final String DATABASE_ALTER_TEAM_15 =
            "ALTER TABLE " + OPEN_WATER_WORKOUT_TABLE_NAME + " ADD COLUMN " + WORKOUT_COLUMN_COURSE_ID + ";";

    /**
     * Lists every open water column, including those the ALTER steps add, so a file created at the
     * current version needs no upgrade.
     */
    private static final String OPEN_WATER_DATABASE_TEAM =
            "create table " + OPEN_WATER_WORKOUT_TABLE_NAME + "("    +
                    WORKOUT_COLUMN_ID + ", "                         +
                    WORKOUT_COLUMN_USER_ID + ", "                    +
                    WORKOUT_COLUMN_DEVICE_ID + ", "                  +
                    WORKOUT_COLUMN_SYNC_TIME + ", "                  +
                    WORKOUT_COLUMN_REAL_TIME + ", "                  +
                    WORKOUT_COLUMN_TOTAL_TIME + ", "                 +
                    WORKOUT_COLUMN_DISTANCE + ", "                   +
                    WORKOUT_COLUMN_CALORIES + ", "                   +
                    WORKOUT_COLUMN_SWIM_DATA + ", "                  +
                    WORKOUT_COLUMN_REPORT_PARAM + ", "               +
                    WORKOUT_COLUMN_COURSE + ", "                     +
                    WORKOUT_COLUMN_APP_VERSION + ", "                +
                    WORKOUT_COLUMN_LAST_EDIT_TIME + ", "             +
                    WORKOUT_COLUMN_IS_UPLOADED_CLOUD + ", "          +
                    WORKOUT_COLUMN_ACTUAL_SWIM_TIME + ", "           +
                    WORKOUT_COLUMN_REPORT_TYPE + ", "                +
                    WORKOUT_COLUMN_STROKE_RATE + ", "                +
                    WORKOUT_COLUMN_FIRM_VERSION + ", "               +
                    WORKOUT_COLUMN_TITLE + ", "                      +
                    WORKOUT_COLUMN_TIME_ZONE + ", "                  +
                    WORKOUT_COLUMN_TARGET_STROKE_RATE + ", "         +
                    WORKOUT_COLUMN_PROGRAM + ", "                    +
                    WORKOUT_COLUMN_COURSE_ID + ");";


    /**
     * The null cursor factory selects the default cursors. The file is not opened here but on the
     * first get call.
     */
    public WorkoutDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs once, when the file has no schema yet, and builds both tables in their final form.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(POOL_DATABASE_CREATE_TEAM);
        sqLiteDatabase.execSQL(OPEN_WATER_DATABASE_TEAM);
    }

    /**
     * The blocks are cumulative and run in order: each block whose threshold is above oldVersion
     * runs. For example, a file at version 7 runs the blocks for below 8, 9, 10 and 11, which
     * applies ALTER steps 7 through 15 in sequence. newVersion is not consulted. actual_swim_time
     * appears only in the create statements, which is why the readers test for that column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Files below version 5 get report type, stroke rate and firmware version on open water,
        // but only firmware version on the pool table.
        if(oldVersion < 5)
        {
            /** Report type **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_1);
            /** Stroke rate **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_2);
            /** Save firmware version **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_3);
            /** Save firmware version to pool table **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_4);
        }
        if(oldVersion < 6)
        {
            /** Open water title **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_5);
        }
        if(oldVersion < 7)
        {
            /** Open water time zone **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_6);
        }
        if(oldVersion < 8)
        {
            /** Pool time zone **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_7);
        }
        if(oldVersion < 9)
        {
            /** Workout from coach **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_8);
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_9);
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_10);
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_11);
        }
        if(oldVersion < 10)
        {
            /** Target stroke rate and open water program **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_12);
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_13);
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_14);
        }
        if(oldVersion < 11)
        {
            /** Course id **/
            sqLiteDatabase.execSQL(DATABASE_ALTER_TEAM_15);
        }
    }

    /**
     * Opens the file writable and runs a select over the whole table only to read the cursor's
     * column names; getColumnIndex gives -1 for a name that is absent. tableName goes straight
     * into the SQL, so it must name an existing table or rawQuery throws.
     */
    public boolean isColumnExists(String tableName, String columnName) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from " + tableName, null);
        boolean exists = cursor.getColumnIndex(columnName) != -1;
        cursor.close();
        return exists;
    }

    /**
     * Uses the same user_id and real_time match as getPoolWorkout but reports only whether any row
     * matched.
     */
    public boolean isPoolWorkoutExists(PoolWorkout poolWorkout) {
        boolean recordExists = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + POOL_WORKOUT_TABLE_NAME
                + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                + " and " + WORKOUT_COLUMN_REAL_TIME + " = " + poolWorkout.getReal_time(),
                new String[]{String.valueOf(poolWorkout.getUser_id())});
        if(cursor.getCount() > 0)
            recordExists = true;
        cursor.close();
        // After this close, the helper reopens the file on its next get call.
        db.close();
        return recordExists;
    }

    /**
     * The cursor must already sit on a row. Columns are found by name, so their order in the table
     * does not matter. Columns present since the first schema are read directly; later ones are
     * read only when the cursor has them.
     */
    private PoolWorkout createPoolWorkoutFromCursor(Cursor cursor)
    {
        PoolWorkout poolWorkout = new PoolWorkout();
        poolWorkout.setUser_id(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_USER_ID)));
        poolWorkout.setDevice_id(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_DEVICE_ID)));
        poolWorkout.setSync_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_SYNC_TIME)));
        poolWorkout.setReal_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_REAL_TIME)));
        poolWorkout.setTotal_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_TOTAL_TIME)));
        poolWorkout.setTotal_lap(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_TOTAL_LAPS)));
        poolWorkout.setCalories(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_CALORIES)));
        poolWorkout.setSwimLapResultsByLocalDatabase(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_LAP_DATA)));
        // Lap data and report parameters are text that the PoolWorkout setters parse;
        // insertPoolWorkout writes them through the matching getters.
        poolWorkout.setPoolWorkoutConfigByJSON(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_REPORT_PARAM)));
        poolWorkout.setPool_length_idx(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_POOL_LENGTH)));
        poolWorkout.setApp_version(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_APP_VERSION)));
        poolWorkout.setLast_edit_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_LAST_EDIT_TIME)));
        // Only a stored 1 counts as uploaded; 0 or any other value reads as false.
        poolWorkout.uploaded_cloud(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_IS_UPLOADED_CLOUD)) == 1);

        /** Program id **/
        Program programWorkout = new Program(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_PROGRAM)), null, 0L, false);
        // The Program carries only the stored id, with its other fields empty. A workout saved
        // with no program was written as 0, so it comes back as a Program with id 0, not as null.
        poolWorkout.setProgram(programWorkout);

        /** Check if column exists, for compatibility with older tables **/
        if(cursor.getColumnIndex(WORKOUT_COLUMN_ACTUAL_SWIM_TIME) != -1) {
            // No ALTER step adds actual_swim_time, so a table that predates it lacks the column
            // and this setter is skipped.
            poolWorkout.setActualSwimTime(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_ACTUAL_SWIM_TIME)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_FIRM_VERSION) != -1) {
            poolWorkout.setFirm_vers(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_FIRM_VERSION)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_TIME_ZONE) != -1) {
            poolWorkout.setTimeZone(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_TIME_ZONE)));
        }

        /** Workout from coach **/
        if(cursor.getColumnIndex(WORKOUT_COLUMN_IS_FROM_COACH) != -1) {
            // A stored 1 means the workout came from a coach; any other value reads as false.
            poolWorkout.setFromCoach(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_IS_FROM_COACH)) == 1);
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_COACH_USER_ID) != -1) {
            poolWorkout.setCoachUserID(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_COACH_USER_ID)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_STYLES_FROM_COACH) != -1) {
            // Comma separated list of styles
            String coachStyles = cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_STYLES_FROM_COACH));
            // A NULL column, as left by an insert that had no styles, keeps the workout's default.
            if (coachStyles != null) {
                // Arrays.asList returns a fixed-size list, so callers cannot add to it or remove
                // from it. For example, stored text free,back becomes [free, back]; a style name
                // that contains a comma would split into two.
                List<String> items = Arrays.asList(coachStyles.split(","));
                poolWorkout.setStylesFromCoach(items);
            }
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_TOTAL_STROKE_FROM_COACH) != -1) {
            poolWorkout.setTotalStrokeFromCoach(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_TOTAL_STROKE_FROM_COACH)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_TARGET_STROKE_RATE) != -1) {
            poolWorkout.setTargetStrokeRate(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_TARGET_STROKE_RATE)));
        }

        return poolWorkout;
    }

    /**
     * Looks up the row with the given workout's user_id and real_time and returns a new object
     * built from it, or null when nothing matches. If several rows match, it uses the first one
     * the cursor returns. Unlike isPoolWorkoutExists, it leaves the database open.
     */
    public PoolWorkout getPoolWorkout(PoolWorkout poolWorkout)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + POOL_WORKOUT_TABLE_NAME
                + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                + " and " + WORKOUT_COLUMN_REAL_TIME + " = " + poolWorkout.getReal_time(),
                new String[]{String.valueOf(poolWorkout.getUser_id())});

        PoolWorkout poolWorkoutTemp = null;
        if(cursor.getCount() > 0)
        {
            // A new cursor sits before the first row, so it must be moved before reading.
            cursor.moveToFirst();
            poolWorkoutTemp = createPoolWorkoutFromCursor(cursor);
        }
        cursor.close();
        return poolWorkoutTemp;
    }

    /**
     * An upsert keyed by user_id and real_time. It returns false when the write call returns -1.
     * It returns true when the row was written, and also when the stored copy was kept.
     */
    public boolean insertPoolWorkout(PoolWorkout poolWorkout)
    {
        // Reads the stored copy first; it decides below between an insert, an update or no write.
        PoolWorkout poolWorkoutTemp = getPoolWorkout(poolWorkout);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(WORKOUT_COLUMN_USER_ID, poolWorkout.getUser_id());
        contentValues.put(WORKOUT_COLUMN_DEVICE_ID, poolWorkout.getDevice_id());
        contentValues.put(WORKOUT_COLUMN_SYNC_TIME, poolWorkout.getSync_time());
        contentValues.put(WORKOUT_COLUMN_REAL_TIME, poolWorkout.getReal_time());
        contentValues.put(WORKOUT_COLUMN_TOTAL_TIME, poolWorkout.getTotal_time());
        contentValues.put(WORKOUT_COLUMN_TOTAL_LAPS, poolWorkout.getTotal_lap());
        contentValues.put(WORKOUT_COLUMN_CALORIES, poolWorkout.getCalories());
        // The workout serializes its lap data into the text form that createPoolWorkoutFromCursor
        // parses back.
        contentValues.put(WORKOUT_COLUMN_LAP_DATA, poolWorkout.getJsonLapInLocalDatabaseFormat());
        contentValues.put(WORKOUT_COLUMN_REPORT_PARAM, poolWorkout.getConfigJSON());
        contentValues.put(WORKOUT_COLUMN_POOL_LENGTH, poolWorkout.getPool_length_idx());
        contentValues.put(WORKOUT_COLUMN_APP_VERSION,poolWorkout.getApp_version());
        contentValues.put(WORKOUT_COLUMN_LAST_EDIT_TIME, poolWorkout.getLast_edit_time());
        // Booleans are stored as 1 or 0 to match the == 1 tests in the reader.
        contentValues.put(WORKOUT_COLUMN_IS_UPLOADED_CLOUD, poolWorkout.is_uploaded_cloud() ? 1 : 0);
        contentValues.put(WORKOUT_COLUMN_FIRM_VERSION, poolWorkout.getFirmVersion());
        contentValues.put(WORKOUT_COLUMN_TIME_ZONE, poolWorkout.getTimeZone());
        contentValues.put(WORKOUT_COLUMN_ACTUAL_SWIM_TIME, poolWorkout.getActualSwimTime());
        contentValues.put(WORKOUT_COLUMN_IS_FROM_COACH, poolWorkout.isFromCoach() ? 1 : 0);
        contentValues.put(WORKOUT_COLUMN_COACH_USER_ID, poolWorkout.getCoachUserID());

        // Joins the styles with commas, so [free, back] becomes free,back. When the list is null
        // the key is left out: an insert then stores NULL, and an update leaves the stored styles
        // as they were.
        if (poolWorkout.getStylesFromCoach() != null) {
            StringBuilder strings = new StringBuilder();
            for (String s : poolWorkout.getStylesFromCoach()) {
                if (strings.length() > 0) {
                    strings.append(",");
                }
                strings.append(s);
            }
            contentValues.put(WORKOUT_COLUMN_STYLES_FROM_COACH, strings.toString());
        }

        contentValues.put(WORKOUT_COLUMN_TOTAL_STROKE_FROM_COACH, poolWorkout.getTotalStrokeFromCoach());

        contentValues.put(WORKOUT_COLUMN_TARGET_STROKE_RATE, poolWorkout.getTargetStrokeRate());

        /** Program id, 0 if there is no program **/
        contentValues.put(WORKOUT_COLUMN_PROGRAM, poolWorkout.getProgram() != null ? poolWorkout.getProgram().getId() : 0L);

        // With no stored row, the workout is inserted. With a stored row, it is updated only if
        // the incoming copy has a later last_edit_time or a different target stroke rate. Example:
        // stored edit time 1000 and rate 30, incoming 1000 and 30, means nothing is written and
        // true is returned; incoming 1200, or rate 32, means an update. Otherwise the incoming
        // values are dropped, even when other fields differ.
        if (poolWorkoutTemp == null) {
            long result = db.insert(POOL_WORKOUT_TABLE_NAME, null, contentValues);
            db.close();
            if(result == -1)
                return false; // insert fail
        } else if (poolWorkoutTemp.getLast_edit_time() < poolWorkout.getLast_edit_time() || poolWorkoutTemp.getTargetStrokeRate() != poolWorkout.getTargetStrokeRate()) {
            // The where clause uses the stored row's key, which equals the incoming key because
            // the lookup matched on it. Every column in contentValues is overwritten.
            long result = db.update(
                    POOL_WORKOUT_TABLE_NAME,
                    contentValues,
                    WORKOUT_COLUMN_USER_ID + " = ?"
                            + " and " + WORKOUT_COLUMN_REAL_TIME + " = " + poolWorkoutTemp.getReal_time(),
                    new String[]{String.valueOf(poolWorkoutTemp.getUser_id())}
            );
            if (result == -1)
                return false; // update fail
        }

        return true;
    }

    /**
     * Changes only the uploaded flag on rows that match the workout's user_id and real_time. If
     * nothing matches, nothing changes and no error is raised. The flag is written as a literal 1
     * or 0 to match how the readers test it.
     */
    public void setPoolWorkoutUploaded(PoolWorkout poolWorkout, boolean isUploadedToCloud) {
        String sqlCommand =
                "Update " + POOL_WORKOUT_TABLE_NAME + " set "
                        + WORKOUT_COLUMN_IS_UPLOADED_CLOUD + " = " + (isUploadedToCloud ? "1" : "0")
                        + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                        + " and " + WORKOUT_COLUMN_REAL_TIME + " = " + poolWorkout.getReal_time();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sqlCommand, new Object[]{String.valueOf(poolWorkout.getUser_id())});
        db.close();
    }

    /**
     * Returns the current user's rows whose flag is 0, newest real_time first, or an empty list.
     * Unlike the paged list, it keeps rows with zero laps.
     */
    public ArrayList<PoolWorkout> getUnuploadedPoolWorkoutList()
    {
        ArrayList<PoolWorkout> poolWorkoutList = new ArrayList<PoolWorkout>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(
                "select * from " + POOL_WORKOUT_TABLE_NAME
                + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                + " and " + WORKOUT_COLUMN_IS_UPLOADED_CLOUD + " = 0"
                + " order by " + WORKOUT_COLUMN_REAL_TIME + " desc",
                new String[]{String.valueOf((new UserSetting(this.context)).getCacheUserEmail())});
        // moveToFirst returns false on an empty result, so the loop is skipped.
        if(cursor.moveToFirst())
        {
            do
            {
                PoolWorkout poolWorkout = createPoolWorkoutFromCursor(cursor);
                poolWorkoutList.add(poolWorkout);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return  poolWorkoutList;
    }
    /**
     * An end of -1 is below a start of 0, which the paged loop treats as no upper bound, so every
     * listed row is returned.
     */
    public ArrayList<PoolWorkout> getPoolWorkoutList()
    {
        return getPoolWorkoutList(0, -1);
    }

    /**
     * Returns the current user's pool rows with more than zero laps, newest first, from cursor
     * position start through end inclusive, both zero-based. Example: start 10, end 19 gives up to
     * ten rows at positions 10 to 19; start equal to end gives one row; end below start reads to
     * the last row. A start at or beyond the row count gives an empty list.
     */
    public ArrayList<PoolWorkout> getPoolWorkoutList(int start, int end)
    {
        ArrayList<PoolWorkout> poolWorkoutList = new ArrayList<PoolWorkout>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(
                "select * from " + POOL_WORKOUT_TABLE_NAME
                + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                + " and (" + WORKOUT_COLUMN_TOTAL_LAPS + " > 0)"
                + " order by " + WORKOUT_COLUMN_REAL_TIME + " desc",
                new String[]{String.valueOf((new UserSetting(this.context)).getCacheUserEmail())});
        // The row at start is taken before the end bound is checked, so at least one row is
        // returned whenever start is in range.
        if(cursor.moveToPosition(start))
        {
            do {
                PoolWorkout poolWorkout = createPoolWorkoutFromCursor(cursor);
                poolWorkoutList.add(poolWorkout);
            } while (cursor.moveToNext() && (end < start || cursor.getPosition() <= end));
        }
        cursor.close();
        db.close();
        return  poolWorkoutList;
    }

    /**
     * Matches on sync_time alone, not on the user_id and real_time pair, so every pool row with
     * that sync_time is removed whatever its user. Returns true when at least one row was deleted.
     */
    public boolean deletePoolWorkout(PoolWorkout poolWorkout){
        SQLiteDatabase db = getWritableDatabase();
        boolean isDeleted = db.delete(POOL_WORKOUT_TABLE_NAME,
                WORKOUT_COLUMN_SYNC_TIME + "=" + poolWorkout.getSync_time(),
                null) > 0;
        db.close();
        return isDeleted;
    }


    /**
     * Sets the uploaded flag back to 0 on the current user's ten newest rows by real_time, or on
     * all of them when there are fewer, so they appear again in getUnuploadedPoolWorkoutList. The
     * rowid subquery picks the rows because SQLite's UPDATE does not accept ORDER BY or LIMIT in
     * its default build.
     */
    public void makeTenUnuploadedPoolWorkout() {
        String sqlCommand =
                "update "+POOL_WORKOUT_TABLE_NAME+" set "
                + WORKOUT_COLUMN_IS_UPLOADED_CLOUD + " = 0 where rowid in (select rowid from "
                        + POOL_WORKOUT_TABLE_NAME + " where "
                        + WORKOUT_COLUMN_USER_ID + " = ?"
                        + " order by " + WORKOUT_COLUMN_REAL_TIME + " desc limit 10)";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sqlCommand, new Object[]{String.valueOf((new UserSetting(this.context)).getCacheUserEmail())});
        db.close();
    }


/**
 * ===============================================================================
 *      Open Water Workout
 * ===============================================================================
 * */
    private OpenWaterWorkout createOpenWorkoutFromCursor(Cursor cursor)
    {
        // The cursor must sit on a row. Unlike in the pool reader, title is read without a
        // presence check; both the create statement and the version 6 upgrade supply that column.
        // The program and course ids are plain longs, and each is read only when its column
        // exists.
        OpenWaterWorkout openWaterWorkout = new OpenWaterWorkout();
        openWaterWorkout.setUser_id(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_USER_ID)));
        openWaterWorkout.setDevice_id(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_DEVICE_ID)));
        openWaterWorkout.setSync_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_SYNC_TIME)));
        openWaterWorkout.setReal_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_REAL_TIME)));
        openWaterWorkout.setTotal_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_TOTAL_TIME)));
        openWaterWorkout.setDistance(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_DISTANCE)));
        openWaterWorkout.setCalories(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_CALORIES)));
        // Swim data, report parameters and course are text that the workout setters parse;
        // insertOpenWaterWorkout writes the same columns through the matching getters.
        openWaterWorkout.setGpsResultsByLocalDatabase(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_SWIM_DATA)));
        openWaterWorkout.setOpenWaterModeConfigByJSON(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_REPORT_PARAM)));
        openWaterWorkout.setCourseByJSON(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_COURSE)));
        openWaterWorkout.setApp_version(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_APP_VERSION)));
        openWaterWorkout.setLast_edit_time(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_LAST_EDIT_TIME)));
        openWaterWorkout.uploaded_cloud(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_IS_UPLOADED_CLOUD)) == 1);
        openWaterWorkout.setTitle(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_TITLE)));

        /** Check if column exists, for compatibility with older tables **/
        if(cursor.getColumnIndex(WORKOUT_COLUMN_ACTUAL_SWIM_TIME) != -1) {
            openWaterWorkout.setActualSwimTime(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_ACTUAL_SWIM_TIME)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_REPORT_TYPE) != -1) {
            openWaterWorkout.setReportType(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_REPORT_TYPE)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_STROKE_RATE) != -1) {
            openWaterWorkout.setStrokeRate(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_STROKE_RATE)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_FIRM_VERSION) != -1) {
            openWaterWorkout.setFirm_vers(cursor.getString(cursor.getColumnIndex(WORKOUT_COLUMN_FIRM_VERSION)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_TIME_ZONE) != -1) {
            openWaterWorkout.setTimeZone(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_TIME_ZONE)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_TARGET_STROKE_RATE) != -1) {
            openWaterWorkout.setTargetStrokeRate(cursor.getInt(cursor.getColumnIndex(WORKOUT_COLUMN_TARGET_STROKE_RATE)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_PROGRAM) != -1) {
            // Unlike in the pool reader, the program is kept as a bare id rather than as a Program
            // object.
            openWaterWorkout.setProgramID(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_PROGRAM)));
        }

        if(cursor.getColumnIndex(WORKOUT_COLUMN_COURSE_ID) != -1) {
            openWaterWorkout.setCourseID(cursor.getLong(cursor.getColumnIndex(WORKOUT_COLUMN_COURSE_ID)));
        }

        return openWaterWorkout;
    }


    /**
     * Does the same lookup as getPoolWorkout on the open water table: it returns the first row
     * matching user_id and real_time, or null, and leaves the database open.
     */
    public OpenWaterWorkout getOpenWaterWorkout(OpenWaterWorkout openWaterWorkout)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + OPEN_WATER_WORKOUT_TABLE_NAME
                        + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                        + " and " + WORKOUT_COLUMN_REAL_TIME + " = " + openWaterWorkout.getReal_time()
                , new String[]{String.valueOf(openWaterWorkout.getUser_id())});

        OpenWaterWorkout openWaterWorkoutTemp = null;
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            openWaterWorkoutTemp = createOpenWorkoutFromCursor(cursor);
        }
        cursor.close();
        return openWaterWorkoutTemp;
    }

    /**
     * Reports whether any open water row matches the workout's user_id and real_time, and closes
     * the cursor and the database on both paths.
     */
    public boolean isOpenWorkoutExists(OpenWaterWorkout openWaterWorkout)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + OPEN_WATER_WORKOUT_TABLE_NAME
                + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                + " and " + WORKOUT_COLUMN_REAL_TIME + " = "  + openWaterWorkout.getReal_time(),
                new String[]{String.valueOf(openWaterWorkout.getUser_id())});
        if(cursor.getCount() > 0){
            cursor.close();
            db.close();
            return true;
        } else {
            cursor.close();
            db.close();
            return false;
        }

    }

    /**
     * Follows the same upsert rules as insertPoolWorkout. It inserts when no row matches, updates
     * when the incoming last_edit_time is later or the target stroke rate differs, and otherwise
     * keeps the stored row and still returns true. Every column is put, so a null from a text
     * getter writes NULL over the stored value on update.
     */
    public boolean insertOpenWaterWorkout(OpenWaterWorkout openWaterWorkout)
    {
        OpenWaterWorkout openWaterWorkoutTemp = getOpenWaterWorkout(openWaterWorkout);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(WORKOUT_COLUMN_USER_ID, openWaterWorkout.getUser_id());
        contentValues.put(WORKOUT_COLUMN_DEVICE_ID, openWaterWorkout.getDevice_id());
        contentValues.put(WORKOUT_COLUMN_SYNC_TIME, openWaterWorkout.getSync_time());
        contentValues.put(WORKOUT_COLUMN_REAL_TIME, openWaterWorkout.getReal_time());
        contentValues.put(WORKOUT_COLUMN_TOTAL_TIME, openWaterWorkout.getTotal_time());
        contentValues.put(WORKOUT_COLUMN_DISTANCE, openWaterWorkout.getDistance());
        contentValues.put(WORKOUT_COLUMN_CALORIES, openWaterWorkout.getCalories());
        contentValues.put(WORKOUT_COLUMN_SWIM_DATA, openWaterWorkout.getJsonGpsResultInLocalDatabaseFormat());
        contentValues.put(WORKOUT_COLUMN_REPORT_PARAM, openWaterWorkout.getConfigJSON());
        contentValues.put(WORKOUT_COLUMN_COURSE, openWaterWorkout.getCourseJSON());
        contentValues.put(WORKOUT_COLUMN_APP_VERSION, openWaterWorkout.getApp_version());
        contentValues.put(WORKOUT_COLUMN_LAST_EDIT_TIME, openWaterWorkout.getLast_edit_time());
        contentValues.put(WORKOUT_COLUMN_IS_UPLOADED_CLOUD, openWaterWorkout.is_uploaded_cloud() ? 1 : 0);
        contentValues.put(WORKOUT_COLUMN_ACTUAL_SWIM_TIME, openWaterWorkout.getActualSwimTime());
        contentValues.put(WORKOUT_COLUMN_REPORT_TYPE, openWaterWorkout.getReportType());
        contentValues.put(WORKOUT_COLUMN_STROKE_RATE, openWaterWorkout.getStrokeRate());
        contentValues.put(WORKOUT_COLUMN_FIRM_VERSION, openWaterWorkout.getFirmVersion());
        contentValues.put(WORKOUT_COLUMN_TITLE, openWaterWorkout.getTitle());
        contentValues.put(WORKOUT_COLUMN_TIME_ZONE, openWaterWorkout.getTimeZone());
        contentValues.put(WORKOUT_COLUMN_TARGET_STROKE_RATE, openWaterWorkout.getTargetStrokeRate());
        // The program and course ids are stored as given, without the 0 default that the pool path
        // uses when there is no program.
        contentValues.put(WORKOUT_COLUMN_PROGRAM, openWaterWorkout.getProgramID());
        contentValues.put(WORKOUT_COLUMN_COURSE_ID, openWaterWorkout.getCourseID());

        if (openWaterWorkoutTemp == null) {
            long result = db.insert(OPEN_WATER_WORKOUT_TABLE_NAME, null, contentValues);
            db.close();
            if(result == -1)
                return false; // insert fail
        } else if (openWaterWorkoutTemp.getLast_edit_time() < openWaterWorkout.getLast_edit_time() || openWaterWorkoutTemp.getTargetStrokeRate() != openWaterWorkout.getTargetStrokeRate()) {
            long result = db.update(
                    OPEN_WATER_WORKOUT_TABLE_NAME,
                    contentValues,
                    WORKOUT_COLUMN_USER_ID + " = ?"
                            + " and " + WORKOUT_COLUMN_REAL_TIME + " = " + openWaterWorkoutTemp.getReal_time(),
                    new String[]{String.valueOf(openWaterWorkoutTemp.getUser_id())}
            );
            if (result == -1)
                return false; // update fail
        }

        // Logged on every path that returns true, including when the stored row was kept
        // unchanged.
        Log.d(WorkoutDatabaseHelper.class.getSimpleName(), "Workout written to database: open " + openWaterWorkout.getReal_time() + " " + openWaterWorkout.getTitle());

        return true;
    }

    /**
     * Changes only the uploaded flag on the matching open water rows; when nothing matches, the
     * table stays as it was.
     */
    public void setOpenWaterWorkoutUploaded(OpenWaterWorkout openWaterWorkout, boolean isUploadedToCloud) {
        String sqlCommand =
                "Update " + OPEN_WATER_WORKOUT_TABLE_NAME + " set "
                        + WORKOUT_COLUMN_IS_UPLOADED_CLOUD + " = " + (isUploadedToCloud ? "1" : "0")
                        + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                        + " and " + WORKOUT_COLUMN_REAL_TIME + " = " + openWaterWorkout.getReal_time();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sqlCommand, new Object[]{String.valueOf(openWaterWorkout.getUser_id())});
        db.close();
    }

    /**
     * Returns the current user's open water rows whose flag is 0, newest first, or an empty list
     * when there are none.
     */
    public ArrayList<OpenWaterWorkout> getUnuploadedOpenWaterWorkoutList()
    {
        ArrayList<OpenWaterWorkout> openWaterWorkoutList = new ArrayList<OpenWaterWorkout>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(
                "select * from " + OPEN_WATER_WORKOUT_TABLE_NAME
                        + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                        + " and " + WORKOUT_COLUMN_IS_UPLOADED_CLOUD + " = 0"
                        + " order by " + WORKOUT_COLUMN_REAL_TIME + " desc",
                new String[]{String.valueOf((new UserSetting(this.context)).getCacheUserEmail())});
        if(cursor.moveToFirst())
        {
            do
            {
                OpenWaterWorkout openWaterWorkout = createOpenWorkoutFromCursor(cursor);
                openWaterWorkoutList.add(openWaterWorkout);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return  openWaterWorkoutList;
    }
    /**
     * An end of -1 means no upper bound, so every open water row of the current user is returned.
     */
    public ArrayList<OpenWaterWorkout> getOpenWaterWorkoutList()
    {
        return getOpenWaterWorkoutList(0, -1);
    }

    /**
     * Paged like getPoolWorkoutList, with inclusive zero-based positions, but without a lap
     * filter, since the open water table has no laps column. Example: start 0, end 4 returns up to
     * the five newest rows.
     */
    public ArrayList<OpenWaterWorkout> getOpenWaterWorkoutList(int start, int end)
    {
        ArrayList<OpenWaterWorkout> openWaterWorkoutList = new ArrayList<OpenWaterWorkout>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(
                "select * from " + OPEN_WATER_WORKOUT_TABLE_NAME
                        + " where " + WORKOUT_COLUMN_USER_ID + " = ?"
                        + " order by " + WORKOUT_COLUMN_REAL_TIME + " desc",
                new String[]{String.valueOf((new UserSetting(this.context)).getCacheUserEmail())});
        if(cursor.moveToPosition(start))
        {
            do
            {
                OpenWaterWorkout openWaterWorkout = createOpenWorkoutFromCursor(cursor);
                openWaterWorkoutList.add(openWaterWorkout);
            }while(cursor.moveToNext() && (end < start || cursor.getPosition() <= end));
        }
        cursor.close();
        db.close();
        return  openWaterWorkoutList;
    }

    /**
     * Deletes by sync_time alone, so every open water row sharing that value is removed; returns
     * true when at least one row was deleted.
     */
    public boolean deleteOpenWaterWorkout(OpenWaterWorkout openWaterWorkout){
        SQLiteDatabase db = getWritableDatabase();
        boolean isDeleted = db.delete(OPEN_WATER_WORKOUT_TABLE_NAME,
                WORKOUT_COLUMN_SYNC_TIME + "=" + openWaterWorkout.getSync_time(),
                null) > 0;
        db.close();
        return isDeleted;
    }
}
