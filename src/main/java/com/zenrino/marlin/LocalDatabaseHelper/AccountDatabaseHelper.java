/*
 * Keeps user accounts in a single-table SQLite file through SQLiteOpenHelper. insertAccount writes
 * an Account; searchEmail and searchAccount scan every stored email to answer sign-up and login
 * checks with fixed status strings. getAccount rebuilds an Account from the first row whose email
 * matches. getAllData hands the raw cursor to the caller. All lookups read the whole table and
 * compare in Java rather than with a WHERE clause.
 */
package com.zenrino.marlin.LocalDatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccountDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "account.db";
    public static final String TABLE_NAME = "account_table";
    /**
     * insertAccount never puts an id, so SQLite stores NULL in this column for each new row.
     */
    public static final String ACCOUNT_COLUMN_ID = "id";
    public static final String ACCOUNT_COLUMN_NAME = "name";
    public static final String ACCOUNT_COLUMN_EMAIL = "email";
    public static final String ACCOUNT_COLUMN_PASSWORD = "password";
    public static final String ACCOUNT_COLUMN_GENDER = "gender";
    public static final String ACCOUNT_COLUMN_YEAR_OF_BIRTH = "year_of_birth";
    /**
     * getAccount selects this column and day_of_birth, but it copies neither into the Account.
     */
    public static final String ACCOUNT_COLUMN_MONTH_OF_BIRTH = "month_of_birth";
    public static final String ACCOUNT_COLUMN_DAY_OF_BIRTH = "day_of_birth";

    public AccountDatabaseHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops every stored account.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only month_of_birth has a declared type, so the other columns keep whatever value type
        // is inserted.
        db.execSQL("create table " +TABLE_NAME+
                " (id, name, email, password, gender, year_of_birth, month_of_birth text, day_of_birth)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped before onCreate rebuilds it, so an upgrade loses all rows rather
        // than migrating them.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    //create account
    public boolean insertAccount(Account account){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCOUNT_COLUMN_NAME, account.getAccountName());
        contentValues.put(ACCOUNT_COLUMN_EMAIL, account.getAccountEmail());
        contentValues.put(ACCOUNT_COLUMN_PASSWORD, account.getAccountPassword());
        contentValues.put(ACCOUNT_COLUMN_GENDER, account.getAccountGender());
        contentValues.put(ACCOUNT_COLUMN_YEAR_OF_BIRTH, account.getAccountYearOfBirth());
        // SQLite insert returns the new row id, or -1 on failure, which becomes false.
        long result = db.insert(TABLE_NAME, null, contentValues);
        return result != -1;
    }

    //search email to see if it's available for account creation
    public String searchEmail(String email) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select "+ACCOUNT_COLUMN_EMAIL+" from "+TABLE_NAME, null);
        // On an empty table moveToFirst is false and the method falls through to "not found".
        if (res.moveToFirst()) {
            do {
                if (res.getString(0).equals(email)) {
                    res.close();
                    return "found";
                }
            }
            while (res.moveToNext());
        }
        res.close();
        return "not found";
    }

    //search account to see if it is an existing one
    public String searchAccount(String account, String password){
        // The first row whose email equals the account decides the result. With duplicate emails,
        // a wrong password on that first row gives "password incorrect" even if a later row would
        // match.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select "+ACCOUNT_COLUMN_EMAIL+", "+ACCOUNT_COLUMN_PASSWORD+" from "+TABLE_NAME, null);
        if (res.moveToFirst()) {
            do {
                if (res.getString(0).equals(account)) {
                    if (res.getString(1).equals(password)) {
                        res.close();
                        return "password correct";
                    } else {
                        res.close();
                        return "password incorrect";
                    }
                }
            } while (res.moveToNext());
        }
        res.close();
        return "account not found";
    }

    /**
     * The cursor is returned open; the caller owns it and must close it.
     */
    public Cursor getAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from "+TABLE_NAME, null);
        return res;
    }

    //select personal data from database
    public Account getAccount(String account) {

        // The object is created first and returned even when nothing matches. In that case every
        // field is null, so callers should test getAccountEmail() rather than the reference.
        Account accountObject = new Account();
        SQLiteDatabase db = this.getReadableDatabase();
        // Indices follow this select list: 0 name, 1 email, 2 password, 3 gender, 4 year.
        // Positions 5 and 6 are fetched but unused.
        Cursor res = db.rawQuery("select "+
                ACCOUNT_COLUMN_NAME +", "+
                ACCOUNT_COLUMN_EMAIL+", "+
                ACCOUNT_COLUMN_PASSWORD+", "+
                ACCOUNT_COLUMN_GENDER+", "+
                ACCOUNT_COLUMN_YEAR_OF_BIRTH+", " +
                ACCOUNT_COLUMN_MONTH_OF_BIRTH+", "+
                ACCOUNT_COLUMN_DAY_OF_BIRTH+ " from "+TABLE_NAME, null);
        if (res.moveToFirst()) {
            do {
                // Column 1 is the email, so the account argument is matched against email, not
                // name.
                if (res.getString(1).equals(account)) {
                    accountObject.setAccountName(res.getString(0));
                    accountObject.setAccountEmail(res.getString(1));
                    accountObject.setAccountPassword(res.getString(2));
                    accountObject.setAccountGender(res.getString(3));
                    accountObject.setAccountYearOfBirth(res.getString(4));
                    res.close();
                    return accountObject;
                }
            } while (res.moveToNext());
        }
        res.close();
        return accountObject;
    }
}
