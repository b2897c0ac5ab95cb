/*
 * Reads and writes Program records in a SQLite table with seven untyped columns. getContentValues
 * is the single mapping used by both insert and update. getProgram and getProgramList rebuild
 * Programs by reading columns at fixed positions, so the create statement's order is a contract.
 * Each call opens and closes the database. Any version change drops and recreates the table.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrino.marlin.Object.Programs.Program;

import java.util.ArrayList;

/**
 * Build to store program information into database
 */

public class ProgramDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "program.db";
    /**
     * Raising this number runs onUpgrade, which discards every stored program.
     */
    private static final int DATABASE_VERSION = 4;
    //table name
    private static final String PROGRAM_TABLE_NAME = "program_table";

    private static final String PROGRAM_COLUMN_ID = "program_id";
    private static final String PPRGRAM_COLUMN_USER_ID = "program_user_id";
    private static final String PROGRAM_COLUMN_NAME = "program_name";
    /**
     * getContentValues puts no pool length, so this column stays NULL and reads skip index 3.
     */
    private static final String PROGRAM_COLUMN_POOL_LENGTH = "program_pool_length";
    private static final String PROGRAM_COLUMN_CONTENT = "program_content";
    private static final String PROGRAM_COLUMN_LAST_EDIT_TIME = "program_last_edit_time";
    private static final String PROGRAM_COLUMN_UPLOADED = "program_uploaded";

    public ProgramDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This order fixes the indices the readers use: 0 id, 1 user id, 2 name, 3 pool length, 4
        // content, 5 last edit time, 6 uploaded. Reordering breaks getProgram and getProgramList.
        db.execSQL("create table " + PROGRAM_TABLE_NAME +
                " (" + PROGRAM_COLUMN_ID + ", " +
                PPRGRAM_COLUMN_USER_ID + ", " +
                PROGRAM_COLUMN_NAME + ", " +
                PROGRAM_COLUMN_POOL_LENGTH + ", " +
                PROGRAM_COLUMN_CONTENT + ", " +
                PROGRAM_COLUMN_LAST_EDIT_TIME + ", " +
                PROGRAM_COLUMN_UPLOADED + ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + PROGRAM_TABLE_NAME);
        onCreate(db);
    }


    public boolean insertProgram(Program program){
        SQLiteDatabase db  = getWritableDatabase();
        long status = db.insert(PROGRAM_TABLE_NAME, null, getContentValues(program));
        db.close();

        return status != -1;
    }

    /**
     * Shared by insert and update so both write exactly the same columns.
     */
    private ContentValues getContentValues(Program program) {
        ContentValues cv = new ContentValues();
        cv.put(PROGRAM_COLUMN_ID, program.getId());
        cv.put(PPRGRAM_COLUMN_USER_ID, program.getUserId());
        cv.put(PROGRAM_COLUMN_NAME, program.getName());
        cv.put(PROGRAM_COLUMN_CONTENT, program.getProgramContent());
        cv.put(PROGRAM_COLUMN_LAST_EDIT_TIME, program.getLastEditTime());
        // The boolean is stored as 1 or 0, and readers treat only 1 as true.
        cv.put(PROGRAM_COLUMN_UPLOADED, program.isUploaded() ? 1 : 0);
        return cv;
    }

    public Program getProgram(long programId){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + PROGRAM_TABLE_NAME, null);
        if(cursor.moveToFirst()){
            do{
                // Linear scan on column 0; returns null when no row has this id.
                if(cursor.getLong(0) == programId){
                    // The constructor takes id, user id, last edit time and uploaded flag; name
                    // and content are set afterwards.
                    Program program = new Program(
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getLong(5),
                            cursor.getInt(6) == 1
                    );
                    program.setName(cursor.getString(2));
                    program.setSets(cursor.getString(4));
                    cursor.close();
                    db.close();
                    return program;
                }
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return null;
    }

    public boolean updateProgram(Program program) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns false when no row has this id; no insert happens.
        int i = db.updateWithOnConflict(
                PROGRAM_TABLE_NAME,
                getContentValues(program),
                PROGRAM_COLUMN_ID + "=" + program.getId(), null, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
        if (i > 0) {
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<Program> getProgramList(){
        ArrayList<Program> programList = new ArrayList<>();
        Program program;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + PROGRAM_TABLE_NAME, null);
        if(cursor.moveToFirst()){
            do{
                program = new Program(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getLong(5),
                        cursor.getInt(6) == 1
                );
                program.setName(cursor.getString(2));
                program.setSets(cursor.getString(4));
                programList.add(program);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return programList;
    }

    /**
     * Returns true whether or not a row was removed, unlike the long overload, which reports
     * rowsAffected.
     */
    public boolean deleteProgram(Program program) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                PROGRAM_TABLE_NAME,
                PROGRAM_COLUMN_ID + "=" + program.getId(),
                null
        );
        db.close();

        return true;
    }

    public boolean deleteProgram(long programId) {
        SQLiteDatabase db = getWritableDatabase();
        int rowsAffected = db.delete(
                PROGRAM_TABLE_NAME,
                PROGRAM_COLUMN_ID + "=" + programId,
                null
        );
        db.close();

        // True only when at least one row with that id was deleted.
        return rowsAffected > 0;
    }
}
