/*
 * Maintains the local copy of restaurant tables and loads one table for display.
 * persistInTransaction upserts a batch of InfoTable records in one transaction, returning 1 on
 * success and 2 after rollback. getSyncDate selects a sync timestamp from UpdatedAt. getUITable
 * joins a table with its hall into a UITable. Other table classes build their joins from TABLE and
 * the KEY_ constants here, so renaming one changes their SQL too.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoTable;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UITable;

import java.util.ArrayList;

/**
 * Table
 *
 */
public class TableTable {

    /**
     * The name is quoted because TABLE is an SQL keyword, and every query that concatenates this
     * constant depends on the quotes.
     */
    public static final String TABLE = "'Table'";
    public static final String KEY_ID = "Id";
    public static final String KEY_NUMBER = "Number";
    public static final String KEY_HALL_ID = "HallId";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_SERVICE_PERCENT = "ServicePercent";
    public static final String KEY_COORDINATE = "Coordinate";
    public static final String KEY_HALL_PLAN_ID = "HallPlanId";
    public static final String KEY_DEPOSIT = "Deposit";
    public static final String KEY_TIME_PRICE = "TimePrice";
    public static final String KEY_TIME_MINIMUM = "TimeMinimum";
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_IS_TIME_DISCOUNT = "IsTimeDiscount";
    public static final String KEY_IS_TIME_SERVICE = "IsTimeService";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_NUMBER + " TEXT,    "
            + KEY_HALL_ID + " TEXT,    "
            + KEY_IS_ACTIVE + " INTEGER, "
            + KEY_SERVICE_PERCENT + " INTEGER, "
            + KEY_COORDINATE + " TEXT,    "
            + KEY_HALL_PLAN_ID + " TEXT,    "
            + KEY_DEPOSIT + " REAl,    "
            + KEY_TIME_PRICE + " REAL,    "
            + KEY_TIME_MINIMUM + " INTEGER, "
            + KEY_UPDATED_AT + " TEXT,    "
            + KEY_IS_TIME_DISCOUNT + " INTEGER, "
            + KEY_IS_TIME_SERVICE + " INTEGER"
            + ") ";

    /**
     * id, hallId and updatedAt go through bindString and must be non-null, or the batch rolls back
     * and 2 is returned. Boolean fields are stored as 1 or 0.
     */
    public static int persistInTransaction(DatabaseHandler dh, ArrayList<InfoTable> tables) {
        SQLiteDatabase db = dh.getMyWritableDatabase();

        try {
            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + TABLE + "("
                    + KEY_ID + ", "
                    + KEY_NUMBER + ", "
                    + KEY_HALL_ID + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_SERVICE_PERCENT + ", "
                    + KEY_COORDINATE + ", "
                    + KEY_HALL_PLAN_ID + ", "
                    + KEY_DEPOSIT + ", "
                    + KEY_TIME_PRICE + ", "
                    + KEY_TIME_MINIMUM + ", "
                    + KEY_UPDATED_AT + ", "
                    + KEY_IS_TIME_DISCOUNT + ", "
                    + KEY_IS_TIME_SERVICE + ") "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            for (int i = 0; i < tables.size(); i++) {
                InfoTable table = tables.get(i);

                stmt.bindString(1, table.id);

                // TextUtils.isEmpty treats both null and "" as absent, so an empty number is
                // stored as NULL, not "".
                if (TextUtils.isEmpty(table.number)) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, table.number);
                }

                stmt.bindString(3, table.hallId);

                stmt.bindLong(4, table.isActive ? 1 : 0);

                stmt.bindLong(5, table.servicePercent);

                // The Coordinate column is always written as NULL, whatever the record holds.
                stmt.bindNull(6);

                if (TextUtils.isEmpty(table.hallPlanId)) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, table.hallPlanId);
                }

                stmt.bindDouble(8, table.deposit);

                stmt.bindDouble(9, table.timePrice);

                stmt.bindLong(10, table.timeMinimum);

                stmt.bindString(11, table.updatedAt);

                stmt.bindLong(12, table.isTimeDiscount ? 1 : 0);

                stmt.bindLong(13, table.isTimeService ? 1 : 0);

                stmt.execute();

                stmt.clearBindings();
            }

            // Success is marked only after every row has run. Without the mark, the endTransaction
            // call in finally rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            db.endTransaction();
        }

        return 1;
    }

    /**
     * Returns the newest UpdatedAt, or null when empty. If that value sorts after the server
     * date-time from SettingTable, it returns the oldest UpdatedAt instead.
     */
    public static String getSyncDate(DatabaseHandler dh) {
        SQLiteDatabase db = dh.getMyWritableDatabase();
        String serverDateTime = SettingTable.getServerDateTime(dh);

        String ans = null;
        Cursor c = db.query(TABLE,
                new String[]{KEY_UPDATED_AT},
                null, null, null, null,
                KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            ans = c.getString(0);
            c.close();
        }

        if (ans != null && serverDateTime != null && ans.compareTo(serverDateTime) > 0) {
            c = db.query(TABLE,
                    new String[]{KEY_UPDATED_AT},
                    null, null, null, null,
                    KEY_UPDATED_AT + " ASC", "1");
            if (c.moveToFirst()) {
                ans = c.getString(0);
                c.close();
            }
        }

        return ans;
    }

    /**
     * Returns null when no table has this id, and also when the table's HallId matches no Hall
     * row, because the join is an inner join.
     */
    public static UITable getUITable(DatabaseHandler dh, String tableId) {
        UITable uiTable = null;

        SQLiteDatabase db = dh.getMyWritableDatabase();

        Cursor c = db.rawQuery("SELECT "
                + "t." + KEY_ID + ", "
                + "t." + KEY_HALL_ID + ", "
                + "t." + KEY_NUMBER + ", "
                + "h.Title, "
                + "t." + KEY_TIME_PRICE + ", "
                + "t." + KEY_TIME_MINIMUM + ", "
                + "t." + KEY_DEPOSIT + ", "
                + "t." + KEY_IS_TIME_DISCOUNT + ", "
                + "t." + KEY_IS_TIME_SERVICE + ", "
                + "t." + KEY_SERVICE_PERCENT
                + " FROM " + TABLE + " t"
                + " JOIN Hall h ON h.Id = t." + KEY_HALL_ID
                + " WHERE t." + KEY_ID + " = ? ",
                new String[]{tableId});
        if (c.moveToFirst()) {

            uiTable = new UITable();

            uiTable.tableId = c.getString(0);
            uiTable.hallId = c.getString(1);
            uiTable.tableNumber = c.getString(2);
            uiTable.hallTitle = c.getString(3);
            uiTable.timePrice = c.getDouble(4);
            uiTable.timeMinimum = c.getInt(5);
            uiTable.deposit = c.getDouble(6);

            // Only a stored 1 reads as true; 0 or NULL read as false, since getInt returns 0 for
            // NULL.
            uiTable.isTimeDiscount = c.getInt(7) == 1;
            uiTable.isTimeService = c.getInt(8) == 1;
            // service takes its value from the ServicePercent column.
            uiTable.service = c.getInt(9);

            c.close();
        }

        return uiTable;
    }

}
