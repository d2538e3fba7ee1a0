/*
 * SQLiteOpenHelper opens the database on first use and calls onCreate to make the table when the
 * file is new. queryAll then reads every row into a fresh list, mapping columns by their position
 * in the query.
 */
package com.fenverio.endoscope.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenverio.endoscope.data.DeviceInfo;

import java.util.ArrayList;

/**
 * The saved board update records (update_record table of update_record.db): the AP's SSID, the
 * firmware version and the status (2: done), read into DeviceInfo as name, address and port.
 */
public class UpdateRecordDao extends SQLiteOpenHelper {
    private static final String DB_NAME = "update_record.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "update_record";
    /**
     * With AUTOINCREMENT, each new row gets a larger _id than any row before it, and queryAll's
     * newest-first order depends on that.
     */
    private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "ssid TEXT NOT NULL, "
            + "version TEXT, "
            + "status INTEGER NOT NULL DEFAULT 0, "
            + "time INTEGER)";

    public UpdateRecordDao(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCHEMA);
    }

    /**
     * Empty: while DB_VERSION stays 1 it is not called, and a higher version would leave the
     * existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All records, the newest first. */
    public ArrayList<DeviceInfo> queryAll() {
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        // The getters below read by index 0 to 2, so this projection order must match them.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"ssid", "version", "status"},
                null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                DeviceInfo info = new DeviceInfo();
                info.name = cursor.getString(0);
                info.address = cursor.getString(1);
                info.port = cursor.getInt(2);
                list.add(info);
            }
        } finally {
            // The cursor is closed even when a getter throws, while the helper keeps the database
            // itself open.
            cursor.close();
        }
        return list;
    }
}
