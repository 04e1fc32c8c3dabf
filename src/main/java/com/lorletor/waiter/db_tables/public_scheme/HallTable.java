/*
 * Keeps the SQLite schema and queries for the Hall table. Downloaded halls are upserted in one
 * transaction through a compiled INSERT OR REPLACE keyed by the text Id. A sync timestamp is taken
 * from UpdatedAt and checked against the server time in SettingTable. Active halls are listed for
 * the UI, and HallPlanTable reads HALL, KEY_ID and KEY_TITLE from here to join plans with hall
 * titles.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoHall;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIHall;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;

public class HallTable {

    public static final String HALL = "Hall";
    /**
     * The class-qualified KEY_ names let this string use constants declared below it; their values
     * are compile-time constants.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + HALL +
            "(" +
            HallTable.KEY_ID + " TEXT PRIMARY KEY, " +
            HallTable.KEY_TITLE + " TEXT,    " +
            HallTable.KEY_IS_ACTIVE + " INTEGER, " +
            HallTable.KEY_WORK_DATE + " TEXT,    " +
            HallTable.KEY_UPDATED_AT + " TEXT" +
            ")    ";
    public static final String KEY_ID = "Id";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_WORK_DATE = "WorkDate";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO " + HALL +
            "(" +
            KEY_ID + ", " +
            KEY_TITLE + ", " +
            KEY_IS_ACTIVE + ", " +
            KEY_WORK_DATE + ", " +
            KEY_UPDATED_AT + ") " +
            "VALUES (?, ?, ?, ?, ?) ";

    /**
     * Returns 1 after committing all halls, or 2 if any bind or execute threw, in which case
     * endTransaction rolls back every row of this call. bindString rejects null, so a hall without
     * id, title or updatedAt fails the whole batch.
     */
    public static int persistInTransaction(DatabaseHandler dbHandler, ArrayList<InfoHall> halls) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        try {
            db.beginTransaction();
            SQLiteStatement insertStatement = db.compileStatement(INSERT_QUERY);

            InfoHall hall;
            for (int i = 0; i < halls.size(); i++) {
                hall = halls.get(i);
                insertStatement.bindString(1, hall.id);
                insertStatement.bindString(2, hall.title);
                insertStatement.bindLong(3, hall.isActive ? 1 : 0);
                // WorkDate is the only nullable value bound here: an empty or null one is stored
                // as SQL NULL.
                if (TextUtils.isEmpty(hall.workDate)) {
                    insertStatement.bindNull(4);
                } else {
                    insertStatement.bindString(4, hall.workDate);
                }
                insertStatement.bindString(5, hall.updatedAt);

                insertStatement.execute();
                insertStatement.clearBindings();
            }

            db.setTransactionSuccessful();

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies the same rule as HallPlanTable.getSyncDate to Hall rows. It returns the newest
     * UpdatedAt, or the oldest when the newest sorts after the server time, and null for an empty
     * table. Both values must share one fixed-width text format for the comparison to order them
     * correctly.
     */
    public static String getSyncDate(DatabaseHandler dbHandler) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        String serverDateTime = SettingTable.getServerDateTime(dbHandler);
        String syncDate = null;

        Cursor cursor = db.query(HALL, new String[]{KEY_UPDATED_AT},
                null, null, null, null, "UpdatedAt DESC", "1");
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        // If the newest record is ahead of the server time, fall back to the oldest one
        if (syncDate != null && serverDateTime != null) {
            if (syncDate.compareTo(serverDateTime) > 0) {
                cursor = db.query(HALL, new String[]{KEY_UPDATED_AT},
                        null, null, null, null, "UpdatedAt ASC", "1");
                if (cursor.moveToFirst()) {
                    syncDate = cursor.getString(0);
                    cursor.close();
                }
            }
        }

        return syncDate;
    }

    public static ArrayList<InfoHall> getHalls(DatabaseHandler dbHandler) {
        ArrayList<InfoHall> halls = new ArrayList<>();

        return halls;
    }

    /**
     * Reads Id and Title of rows with IsActive = 1 only, then returns the list that
     * SortManager.sortHalls gives back for argument 0. With no active halls, the empty list still
     * goes through the sort.
     */
    public static ArrayList<UIHall> getUIHalls(DatabaseHandler dbHandler) {
        ArrayList<UIHall> uiHalls = new ArrayList<>();

        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        String query = "";
        Cursor cursor;

        query = "SELECT h." + KEY_ID + ", " +
                "h." + KEY_TITLE + " " +
                "FROM " + HALL + " h " +
                "WHERE h." + KEY_IS_ACTIVE + " = 1 ";
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            UIHall uiHall;
            do {
                uiHall = new UIHall();
                uiHall.id = cursor.getString(0);
                uiHall.title = cursor.getString(1);
                uiHalls.add(uiHall);
            } while (cursor.moveToNext());
            cursor.close();
        }

        uiHalls = SortManager.sortHalls(uiHalls, 0);

        return uiHalls;
    }

}
