/*
 * Reads and writes the single row of app settings in the local SQLite table Setting. This row
 * holds the sync key, tax, the business-day transition time, colours, the admin role, server time,
 * the invite flag, device id and auth key. persistInTransaction upserts the row. The getters each
 * read one column or the full row. getServerDateTime supplies the server time that the other
 * tables' getSyncDate methods compare against. getWorkDate shifts the current clock back by the
 * transition time to find the working date.
 */
package com.lorletor.waiter.db_tables.local_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.utils.UtilDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SettingTable
{
    /**
     * key
     */
    public static final String SETTING = "Setting";

    public static final String KEY_ID                   = "Id";
    public static final String KEY_SYNC_KEY             = "SyncKey";
    public static final String KEY_TAX                  = "Tax";
    public static final String KEY_TRANSITION_TIME      = "TransitionTime";
    public static final String KEY_UPDATED_AT           = "UpdatedAt";
    public static final String KEY_COURSE_BUTTON_COLOR    = "CourseButtonColor";
    public static final String KEY_COURSE_TEXT_COLOR      = "CourseTextColor";
    public static final String KEY_CATEGORY_BUTTON_COLOR   = "CategoryButtonColor";
    public static final String KEY_CATEGORY_TEXT_COLOR     = "CategoryTextColor";
    public static final String KEY_ADMIN_ROLE           = "AdminRole";
    public static final String KEY_SERVER_TIME          = "ServerTime";
    public static final String KEY_IS_INVITE            = "IsInvite";
    public static final String KEY_DEVICE_ID            = "DeviceId";
    public static final String KEY_AUTH_KEY = "AuthKey";

    /**
     * sql script
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + SETTING +
            "(" +
            KEY_ID + " TEXT PRIMARY KEY, " +
            KEY_SYNC_KEY + " TEXT," +
            "    " + KEY_TAX + " INTEGER, " +
            KEY_TRANSITION_TIME + " TEXT,    " +
            KEY_UPDATED_AT + " TEXT,    " +
            KEY_COURSE_BUTTON_COLOR + " INTEGER, " + KEY_COURSE_TEXT_COLOR + " INTEGER, " + KEY_CATEGORY_BUTTON_COLOR + " INTEGER, " + KEY_CATEGORY_TEXT_COLOR + " INTEGER, " +
            KEY_ADMIN_ROLE + " TEXT,    " +
            KEY_SERVER_TIME + " TEXT,    " +KEY_IS_INVITE+  " INTEGER, "+KEY_DEVICE_ID+  " TEXT,    "+KEY_AUTH_KEY + " TEXT"+
            ")" +
            "    ";

    /**
     * Upserts the settings row and returns 1 on success or 2 if anything throws. A null id returns
     * 1 at once without opening a transaction, so nothing is written in that case.
     */
    public static int persistInTransaction(DatabaseHandler db, InfoSettings settings)
    {
        if (settings.id == null)
        {
            return 1;
        }

        SQLiteDatabase database = db.getMyWritableDatabase();
        try
        {
            database.beginTransaction();

            // The fourteen columns follow the CREATE_TABLE order, which getSetting depends on when
            // it reads by column index.
            String rawSql = "INSERT OR REPLACE INTO " + SETTING + "(" + KEY_ID + ", " + KEY_SYNC_KEY + ", " + KEY_TAX + ", " + KEY_TRANSITION_TIME + ", " + KEY_UPDATED_AT + ",CourseButtonColor, CourseTextColor, CategoryButtonColor," +
                        " CategoryTextColor, " + KEY_ADMIN_ROLE + ", " + KEY_SERVER_TIME + ", "+KEY_IS_INVITE+", "+KEY_DEVICE_ID+", "+KEY_AUTH_KEY+") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            SQLiteStatement statement = database.compileStatement(rawSql);

            statement.bindString(1, settings.id);
            statement.bindString(2, settings.syncKey);
            statement.bindLong(3, settings.tax);
            // An empty transition time is replaced with "00:00:00" on the caller's object itself.
            // getWorkDate then always finds the "HH:mm" shape it parses.
            if (TextUtils.isEmpty(settings.transitionTime))
            {
                settings.transitionTime = "00:00:00";
            }
            statement.bindString(4, settings.transitionTime);
            statement.bindString(5, settings.updatedAt);
            statement.bindLong(6, settings.courseButtonColor);
            statement.bindLong(7, settings.courseTextColor);
            statement.bindLong(8, settings.categoryButtonColor);
            statement.bindLong(9, settings.categoryTextColor);
            statement.bindString(10, settings.adminRole);
            statement.bindString(11, settings.serverTime);
            // The invite flag is stored as 1 or 0. isInvite and getSetting treat only 1 as true.
            statement.bindLong(12, settings.isInvite ? 1 : 0);
            // Empty device id and auth key values become SQL NULL, so getSetting returns null for
            // them rather than an empty string.
            if (TextUtils.isEmpty(settings.deviceId))
            {
                statement.bindNull(13);
            }else
            {
                statement.bindString(13, settings.deviceId);
            }
            if (TextUtils.isEmpty(settings.authKey))
            {
                statement.bindNull(14);
            }else
            {
                statement.bindString(14, settings.authKey);
            }
            statement.execute();
            statement.clearBindings();

            database.setTransactionSuccessful();
        } catch (Exception e)
        {
            e.printStackTrace();
            return 2;
        } finally
        {
            database.endTransaction();
        }

        return 1;
    }

    /**
     * Returns the UpdatedAt of the most recently updated settings row, or null if the table has no
     * row. Unlike the other tables, there is no server-time check.
     */
    public static String getSyncDate(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String syncDate = null;
        Cursor cursor = database.query(SETTING, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst())
        {
            syncDate = cursor.getString(0);
            cursor.close();
        }
        return syncDate;
    }

    /**
     * Reads the admin role from the most recently updated row, or null when there is none.
     * UserPermissionTable compares this value with user ids.
     */
    public static String getAdminRole(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();

        String adminRole = null;
        Cursor cursor = database.query(SETTING, new String[]{KEY_ADMIN_ROLE}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst())
        {
            adminRole = cursor.getString(0);
            cursor.close();
        }
        return adminRole;
    }

    /**
     * Builds an InfoSettings from the first row, or returns null when the table is empty. The
     * query asks for every column (null projection), so indexes 0 to 13 follow the CREATE_TABLE
     * column order. Adding or reordering columns there would misread these fields.
     */
    public static InfoSettings getSetting(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();

        InfoSettings settings = null;
        Cursor cursor = database.query(SETTING, null, null, null, null, null, null, "1");
        if (cursor.moveToFirst())
        {
            settings = new InfoSettings();
            settings.id = cursor.getString(0);
            settings.syncKey = cursor.getString(1);
            settings.tax = cursor.getInt(2);
            settings.transitionTime = cursor.getString(3);
            settings.updatedAt = cursor.getString(4);
            settings.courseButtonColor = cursor.getLong(5);
            settings.courseTextColor = cursor.getLong(6);
            settings.categoryButtonColor = cursor.getLong(7);
            settings.categoryTextColor = cursor.getLong(8);
            settings.adminRole = cursor.getString(9);
            settings.serverTime = cursor.getString(10);
            settings.isInvite = cursor.getInt(11) == 1;
            settings.deviceId = cursor.getString(12);
            settings.authKey = cursor.getString(13);
            cursor.close();
        }
        return settings;
    }

    /**
     * Returns the working date as "yyyy-MM-dd": the current time minus the stored transition time.
     * Example: at 02:30 with transition "04:00:00", the hour becomes 2 - 4 = -2. The lenient
     * default Calendar rolls that back to 22:30 of the previous day, so the previous date is
     * returned. With no settings row, today's date is returned.
     */
    public static String getWorkDate(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        Calendar calendar = Calendar.getInstance();

        Cursor cursor = database.rawQuery("select " + KEY_TRANSITION_TIME + " from " + SETTING, null);
        try
        {
            if (cursor.moveToNext())
            {
                String transitionTime = cursor.getString(0);
                // Hours come from characters 0–1 and minutes from 3–4, so the value must start as
                // "HH:mm", like the "00:00:00" default.
                int hour = Integer.parseInt(transitionTime.substring(0, 2));
                int minute = Integer.parseInt(transitionTime.substring(3, 5));

                // Setting a field to a negative value relies on Calendar leniency to borrow from
                // the day, rather than throwing.
                calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - hour);
                calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - minute);
                calendar.set(Calendar.SECOND, 0);
            }
        } finally
        {
            cursor.close();
        }

        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * Returns the stored server time trimmed to its first 19 characters. UtilDate.getTime() is
     * used when there is no row, and is also substituted when the stored value is null or empty.
     * The substring therefore always runs on a non-empty string.
     */
    public static String getServerTime(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String localTime = UtilDate.getTime();
        Cursor cursor = database.rawQuery("select " + KEY_SERVER_TIME + " from " + SETTING, null);
        try
        {
            if (cursor.moveToNext())
            {
                String serverTime = cursor.getString(0);
                if (TextUtils.isEmpty(serverTime))
                {
                    serverTime = UtilDate.getTime();
                }
                localTime = serverTime.substring(0, 19);
            }
        } finally
        {
            cursor.close();
        }

        return localTime;
    }

    /**
     * Returns the stored server time exactly as stored, with no trimming. UtilDate.getTime() is
     * used only when the table has no row. A row whose ServerTime is NULL yields null, which the
     * getSyncDate methods treat as "skip the check".
     */
    public static String getServerDateTime(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String localTime = UtilDate.getTime();
        Cursor cursor = database.rawQuery("select " + KEY_SERVER_TIME + " from " + SETTING, null);
        try
        {
            if (cursor.moveToNext())
            {
                localTime = cursor.getString(0);
            }
        } finally
        {
            cursor.close();
        }

        return localTime;
    }

    /**
     * Reads the invite flag of the first row. It is true only for a stored 1, and false for 0,
     * NULL or an empty table.
     */
    public static boolean isInvite(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        boolean isInvite = false;
        Cursor cursor = database.rawQuery("select " + KEY_IS_INVITE + " from " + SETTING, null);
        try
        {
            if (cursor.moveToNext())
            {
                isInvite = cursor.getInt(0) == 1;
            }
        } finally
        {
            cursor.close();
        }

        return isInvite;
    }
}
