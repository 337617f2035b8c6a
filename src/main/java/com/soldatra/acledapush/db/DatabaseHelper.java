/*
 * Keeps registered users and the pushes they received in a local SQLite file of two tables. The
 * tables are linked only by the userid text. Each method gets the database from SQLiteOpenHelper
 * when called and binds values as ? arguments. Reads go through exists, getUser or queryPushes,
 * each of which closes its cursor before returning. A push is inserted by addPush with the waiting
 * status, can move to another status through updatePushDetails, and is removed either by
 * transaction ID or by user.
 */
package com.soldatra.acledapush.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldatra.acledapush.model.Push;
import com.soldatra.acledapush.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The users registered on this device and the pushes they received.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "acledapush.db";
    private static final String TABLE_USER = "user";
    private static final String TABLE_PUSH = "push";
    /**
     * Every push is stored with this status when it arrives; PushFragment answers only these.
     */
    private static final String STATUS_WAITING = "1";

    public DatabaseHelper(Context context) {
        // Schema version 1. onCreate below runs only when no database file of this name exists
        // yet.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because userid is UNIQUE, each user ID has at most one row.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT UNIQUE,"
                + " pin TEXT, phone TEXT, email TEXT)");
        // A push row holds its userid as plain text with no foreign key, so deleteUser leaves the
        // user's pushes in place until deletePush runs. Every column, dates and statuses included,
        // is TEXT.
        db.execSQL("CREATE TABLE " + TABLE_PUSH + " (id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT,"
                + " location TEXT, ip TEXT, exptime TEXT, date TEXT, action TEXT, message TEXT,"
                + " pushtransactionid TEXT, pushtxstatus TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns whether at least one row matches. Only id is selected, and the ? placeholders in
     * where are bound to args in order.
     */
    private boolean exists(String table, String where, String... args) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"id"}, where, args, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * True when a row with that ID exists. = on TEXT compares case-sensitively by default, so
     * "demo01" doesn't find "DEMO01".
     */
    public boolean checkUser(String userId, Context context) {
        return exists(TABLE_USER, "userid = ?", userId);
    }

    /**
     * True only when ID and PIN match in the same row. With 1234 stored, checkUsers(id, "0000") is
     * false.
     */
    public boolean checkUsers(String userId, String pin, Context context) {
        return exists(TABLE_USER, "userid = ? AND pin = ?", userId, pin);
    }

    public void addUser(String userId, String pin, String phone, String email, Context context) {
        ContentValues values = new ContentValues();
        values.put("userid", userId);
        values.put("pin", pin);
        values.put("phone", phone);
        values.put("email", email);
        // insertOrThrow raises an SQLException when the userid already exists, where insert would
        // return -1 instead.
        getWritableDatabase().insertOrThrow(TABLE_USER, null, values);
    }

    public void updateUserPin(String userId, String pin, Context context) {
        ContentValues values = new ContentValues();
        values.put("pin", pin);
        // An unknown ID updates no rows and raises nothing.
        getWritableDatabase().update(TABLE_USER, values, "userid = ?", new String[]{userId});
    }

    public void deleteUser(String userId, Context context) {
        getWritableDatabase().delete(TABLE_USER, "userid = ?", new String[]{userId});
    }

    public User getUser(Context context, String userId) {
        Cursor cursor = getReadableDatabase().query(TABLE_USER, new String[]{"phone", "email"}, "userid = ?",
                new String[]{userId}, null, null, null);
        // Returns null when no row matches. Otherwise index 0 is phone and index 1 is email,
        // following the column order requested above.
        User user = cursor.moveToFirst() ? new User(cursor.getString(0), cursor.getString(1)) : null;
        cursor.close();
        return user;
    }

    public void addPush(String userid, String location, String ip, String exptime, String date, String action,
                        String message, String txid, Context context) {
        ContentValues values = new ContentValues();
        values.put("userid", userid);
        values.put("location", location);
        values.put("ip", ip);
        values.put("exptime", exptime);
        values.put("date", date);
        values.put("action", action);
        values.put("message", message);
        values.put("pushtransactionid", txid);
        values.put("pushtxstatus", STATUS_WAITING);
        // insert returns -1 on failure instead of throwing. pushtransactionid isn't unique, so the
        // same ID can be stored more than once.
        getWritableDatabase().insert(TABLE_PUSH, null, values);
    }

    public void updatePushDetails(String txid, String status, Context context) {
        ContentValues values = new ContentValues();
        values.put("pushtxstatus", status);
        // Matches by transaction ID across all users, so every row with that ID gets the new
        // status. For example, setting txid "2" to "3" removes that push from
        // getpushByuseridforTransaction, which asks only for status "1".
        getWritableDatabase().update(TABLE_PUSH, values, "pushtransactionid = ?", new String[]{txid});
    }

    public void deletePushTransaction(String txid, Context context) {
        // Deletes every row with that transaction ID, whichever user it belongs to.
        getWritableDatabase().delete(TABLE_PUSH, "pushtransactionid = ?", new String[]{txid});
    }

    public void deletePush(String userId, Context context) {
        // Removes all of the user's pushes, whatever their status.
        getWritableDatabase().delete(TABLE_PUSH, "userid = ?", new String[]{userId});
    }

    /**
     * The user's pushes, newest first.
     */
    public List<Push> getpushByuserid(String userId, Context context) {
        return queryPushes("userid = ?", userId);
    }

    /**
     * The user's pushes still waiting for an answer, newest first.
     */
    public List<Push> getpushByuseridforTransaction(String userId, Context context) {
        return queryPushes("userid = ? AND pushtxstatus = ?", userId, STATUS_WAITING);
    }

    private List<Push> queryPushes(String where, String... args) {
        List<Push> pushes = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_PUSH, new String[]{"location", "ip", "exptime", "date",
                "action", "message", "pushtransactionid", "pushtxstatus"}, where, args, null, null, "id DESC");
        // The cursor starts before the first row, so moveToNext visits each row once. With no
        // match the list is empty, never null.
        while (cursor.moveToNext()) {
            // The eight values are passed by index in the column order above. Push's constructor
            // must take them in that same order.
            pushes.add(new Push(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)));
        }
        cursor.close();
        return pushes;
    }
}
