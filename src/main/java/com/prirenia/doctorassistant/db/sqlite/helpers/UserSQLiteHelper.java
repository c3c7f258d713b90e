/*
 * Reads and writes rows of the user table, keyed by the user's id. insertUser calls getUser first,
 * so an existing row is left unchanged rather than replaced, and later alert time changes go
 * through updateAlertTimeForUser.
 */
package com.prirenia.doctorassistant.db.sqlite.helpers;

import android.content.ContentValues;
import android.database.Cursor;

import com.prirenia.doctorassistant.model.User;

import net.sqlcipher.database.SQLiteDatabase;

class UserSQLiteHelper {

    /**
     * Returns null when no row has this id.
     */
    static User getUser(SQLiteDatabase db, long ID) {
        // Query for the User with the given id
        String query = "SELECT * FROM user" +
                " WHERE id = " + ID + ";";
        Cursor cursor = db.rawQuery(query, null);

        User user = null;
        if (cursor.moveToFirst()) {
            user = createUser(cursor);
        }
        cursor.close();

        return user;
    }

    /**
     * Writes only alert_time; nothing changes when no row has the user's id.
     */
    static void updateAlertTimeForUser(SQLiteDatabase db, User user){
        ContentValues values = new ContentValues();
        values.put("alert_time",user.getAlertTime());

        db.update("user",values, "id = ?",new String[]{Long.toString(user.getID())});
    }
    /**
     * For example, inserting a user whose id already exists does nothing, even if the name or
     * email differ from the stored row.
     */
    static void insertUser(SQLiteDatabase db, User user) {
        if (getUser(db,user.getID()) == null) {
            ContentValues values = new ContentValues();
            values.put("id", user.getID());
            values.put("email", user.getEmail());
            values.put("first_name", user.getFirstName());
            values.put("last_name", user.getLastName());
            values.put("sex", user.getSex());
            values.put("alert_time",user.getAlertTime());
            db.insert("user", null, values);
        }
    }

    /**
     * The id is read with getInt and passed to setID.
     */
    private static User createUser(Cursor cursor) {
        final User user = new User();
        user.setID(cursor.getInt(cursor.getColumnIndex("id")));
        user.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        user.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        user.setSex(cursor.getString(cursor.getColumnIndex("sex")));
        user.setAlertTime(cursor.getString(cursor.getColumnIndex("alert_time")));
        return user;
    }
}
