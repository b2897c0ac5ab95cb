/*
 * Persists Course objects in a SQLite table keyed by the course's own id. insertCourse and
 * UpdateCourse write the same seven columns. getCourseList and getCourse read rows back by column
 * name into new Course objects, with waypoints stored as a blob. Each method opens the database
 * and closes it before returning, so no connection is held between calls. Version 3 migrates older
 * files by adding the loop_time column.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrino.marlin.Object.Courses.Course;

import java.util.ArrayList;

public class CourseDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "course.db";
    public static final String TABLE_NAME = "course_table";

    public static final String COURSE_COLUMN_ID = "id";
    public static final String COURSE_COLUMN_NAME = "name";
    public static final String COURSE_COLUMN_NUM_OF_POINTS = "num_of_points";
    public static final String COURSE_COLUMN_MODE = "mode";
    public static final String COURSE_COLUMN_POINTS = "points";
    public static final String COURSE_COLUMN_LAST_EDIT_TIME = "last_edit_time";
    public static final String COURSE_COLUMN_LOOP_TIME = "loop_time";

    private Context mContext;
    /**
     * Version 3 is the first with loop_time; onUpgrade relies on that boundary.
     */
    private static final int DB_VERSION = 3;

    /**
     * Fresh installs get loop_time here, so only files created before version 3 run the ALTER
     * statement.
     */
    private static final String COURSE_DATABASE_CREATE_TEAM = "create table " + TABLE_NAME +
            "(id, name, num_of_points, mode, points, last_edit_time, loop_time);";
    private static final String DATABASE_ALTER_TEAM_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COURSE_COLUMN_LOOP_TIME + ";";


    public CourseDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        mContext = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(COURSE_DATABASE_CREATE_TEAM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A file at version 1 or 2 receives the single ALTER that adds loop_time; version 3 files
        // skip it.
        if (oldVersion < 3) {
            db.execSQL(DATABASE_ALTER_TEAM_1);
        }
    }

    public boolean insertCourse(Course course) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // The id comes from the Course object, not from SQLite. The table declares no key, so
        // inserting the same id twice stores two rows.
        contentValues.put(COURSE_COLUMN_ID, course.getCourse_id());
        contentValues.put(COURSE_COLUMN_NAME, course.getCourse_name());
        // num_of_points is written but not read back by getCourseList or getCourse.
        contentValues.put(COURSE_COLUMN_NUM_OF_POINTS, course.getNum_of_points());
        contentValues.put(COURSE_COLUMN_MODE, course.getMode());
        // The waypoints go in as a byte array (blob) and are restored through
        // setWaypoints(getBlob(...)).
        contentValues.put(COURSE_COLUMN_POINTS, course.getmWaypointsByteArray());
        contentValues.put(COURSE_COLUMN_LAST_EDIT_TIME, course.getLast_edit_time());
        contentValues.put(COURSE_COLUMN_LOOP_TIME, course.getLoop_time());
        long result = db.insert(TABLE_NAME, null, contentValues);
        // Closing after each write means the next get*Database call reopens the file.
        db.close();
        if (result == -1) {
            return false;
        } else {
            return true;
        }
    }

    public ArrayList<Course> getCourseList() {
        ArrayList<Course> courseList = new ArrayList<>();
        Course course;
        SQLiteDatabase db = this.getReadableDatabase();
        // Columns are looked up by name, so their order in the table does not matter here, unlike
        // getCourse's id check.
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
        if (cursor.moveToFirst()) {
            do {
                course = new Course(
                        cursor.getLong(cursor.getColumnIndex(COURSE_COLUMN_ID)),
                        cursor.getString(cursor.getColumnIndex(COURSE_COLUMN_NAME)));
                course.setMode(cursor.getString(cursor.getColumnIndex(COURSE_COLUMN_MODE)));
                course.setLoop_time(cursor.getInt(cursor.getColumnIndex(COURSE_COLUMN_LOOP_TIME)));
                course.setWaypoints(cursor.getBlob(cursor.getColumnIndex(COURSE_COLUMN_POINTS)));
                course.setLast_edit_time(cursor.getLong(cursor.getColumnIndex(COURSE_COLUMN_LAST_EDIT_TIME)));
                courseList.add(course);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return courseList;
    }

    public boolean deleteCourse(Course course) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is concatenated into the WHERE clause. Every row with that id is removed, and the
        // result is true when at least one was.
        boolean didDelete = db.delete(TABLE_NAME, COURSE_COLUMN_ID + "=" + course.getCourse_id(), null) > 0;
        db.close();
        return didDelete;
    }

    public void deleteAllCourse() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes all rows but keeps the table and its columns.
        db.execSQL("delete from " + TABLE_NAME);
        db.close();
    }

    public boolean UpdateCourse(Course course) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COURSE_COLUMN_ID, course.getCourse_id());
        cv.put(COURSE_COLUMN_NAME, course.getCourse_name());
        cv.put(COURSE_COLUMN_NUM_OF_POINTS, course.getNum_of_points());
        cv.put(COURSE_COLUMN_MODE, course.getMode());
        cv.put(COURSE_COLUMN_POINTS, course.getmWaypointsByteArray());
        cv.put(COURSE_COLUMN_LOOP_TIME, course.getLoop_time());
        cv.put(COURSE_COLUMN_LAST_EDIT_TIME, course.getLast_edit_time());
        // Returns the number of rows changed, so false means no row had this id. Nothing is
        // inserted in that case.
        int i = db.updateWithOnConflict(TABLE_NAME, cv, COURSE_COLUMN_ID + "=" + course.getCourse_id(), null, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
        return i > 0;
    }

    public Course getCourse(long course_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is assumed to be id, matching the create statement's order. The scan
                // stops at the first match and returns null when no row matches.
                if (cursor.getLong(0) == course_id) {
                    Course course = new Course(
                            cursor.getLong(cursor.getColumnIndex(COURSE_COLUMN_ID)),
                            cursor.getString(cursor.getColumnIndex(COURSE_COLUMN_NAME)));
                    course.setMode(cursor.getString(cursor.getColumnIndex(COURSE_COLUMN_MODE)));
                    course.setLoop_time(cursor.getInt(cursor.getColumnIndex(COURSE_COLUMN_LOOP_TIME)));
                    course.setWaypoints(cursor.getBlob(cursor.getColumnIndex(COURSE_COLUMN_POINTS)));
                    course.setLast_edit_time(cursor.getLong(cursor.getColumnIndex(COURSE_COLUMN_LAST_EDIT_TIME)));
                    cursor.close();
                    db.close();
                    return course;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return null;
    }
}
