/*
 * Keeps a local TableState table and reports which tables of a hall have open bills.
 * persistInTransaction upserts a batch of InfoTableState records in one transaction, returning 1
 * on success and 2 after a rollback. getSyncDate picks a sync timestamp from the stored UpdatedAt
 * values. getTableStates does not read TableState at all: it joins Table, Bill and User for the
 * current work date.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoTableState;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UITableState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TableState
 *
 */
public class TableStateTable {

    public static final String TABLE_STATE = "TableState";
    public static final String KEY_ID = "Id";
    public static final String KEY_TABLE_ID = "TableId";
    public static final String KEY_WORK_DATE = "WorkDate";
    public static final String KEY_STATUS = "Status";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_STATE + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_TABLE_ID + " TEXT,    "
            + KEY_WORK_DATE + " TEXT,    "
            + KEY_STATUS + " INTEGER, "
            + KEY_IS_ACTIVE + " INTEGER, "
            + KEY_UPDATED_AT + " TEXT"
            + ")    ";

    /**
     * id, tableId, workDate and updatedAt are all bound with bindString, so each must be non-null.
     * A null makes bindString throw, which rolls back the whole batch and returns 2.
     */
    public static int persistInTransaction(DatabaseHandler dh, ArrayList<InfoTableState> tableStates) {
        SQLiteDatabase db = dh.getMyWritableDatabase();

        try {
            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + TABLE_STATE + "("
                    + KEY_ID + ", "
                    + KEY_TABLE_ID + ", "
                    + KEY_WORK_DATE + ", "
                    + KEY_STATUS + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_UPDATED_AT + ") "
                    + "VALUES (?, ?, ?, ?, ?, ?) ");

            for (int i = 0; i < tableStates.size(); i++) {
                InfoTableState tableState = tableStates.get(i);

                stmt.bindString(1, tableState.id);

                stmt.bindString(2, tableState.tableId);

                stmt.bindString(3, tableState.workDate);

                stmt.bindLong(4, tableState.status);

                stmt.bindLong(5, tableState.isActive ? 1 : 0);

                stmt.bindString(6, tableState.updatedAt);

                stmt.execute();

                stmt.clearBindings();
            }

            // Only a loop that finished marks the transaction successful. The endTransaction call
            // in finally then commits it, or rolls it back after an exception.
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
     * Returns the newest UpdatedAt, or null for an empty table. When that value sorts after the
     * server date-time, it returns the oldest one instead. The comparison is a plain string
     * comparison.
     */
    public static String getSyncDate(DatabaseHandler dh) {
        SQLiteDatabase db = dh.getMyWritableDatabase();
        String serverDateTime = SettingTable.getServerDateTime(dh);

        String ans = null;
        Cursor c = db.query(TABLE_STATE,
                new String[]{KEY_UPDATED_AT},
                null, null, null, null,
                KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            ans = c.getString(0);
            c.close();
        }

        if (ans != null && serverDateTime != null && ans.compareTo(serverDateTime) > 0) {
            c = db.query(TABLE_STATE,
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
     * @param dh     database handler
     * @param hallId hall whose tables are checked
     * @return TableId, BillId, Bill Number, Waiter Name grouped by table id
     */
    public static HashMap<String, ArrayList<UITableState>> getTableStates(DatabaseHandler dh, String hallId) {
        // A table with several matching bills gets several entries in its list. Tables with no
        // matching bill are absent from the map, not mapped to an empty list.
        HashMap<String, ArrayList<UITableState>> tableStates = new HashMap<>();
        SQLiteDatabase db = dh.getMyWritableDatabase();

        // Counts only bills of BillType 0 on the work date held in SettingTable, and only bills
        // that are active and sit on active tables of the given hall. The LEFT JOIN keeps bills
        // with no matching waiter.
        Cursor c = db.rawQuery("SELECT t." + TableTable.KEY_ID + ", "
                        + "b.Id, "
                        + "b.Number, "
                        + "u.FirstName "
                        + "FROM " + TableTable.TABLE + " t "
                        + "JOIN Bill b ON b.TableId = t." + TableTable.KEY_ID + " "
                        + "LEFT JOIN User u ON u.Id = b.WaiterId "
                        + "WHERE t." + TableTable.KEY_IS_ACTIVE + " = 1 AND b.IsActive = 1 AND t." + TableTable.KEY_HALL_ID
                        + " = ? AND b.WorkDate = ? AND b.BillType = 0",
                new String[]{hallId, SettingTable.getWorkDate(dh)});
        if (c.moveToFirst()) {
            do {
                UITableState tableState = new UITableState();

                tableState.tableId = c.getString(0);
                tableState.billId = c.getString(1);
                tableState.billNumber = c.getString(2);
                tableState.waiterName = c.getString(3);
                // Status is always 0 for rows built here.
                tableState.status = 0;

                // A missing waiter name becomes "", so callers can display it without a null
                // check.
                if (TextUtils.isEmpty(tableState.waiterName)) {
                    tableState.waiterName = "";
                }

                ArrayList<UITableState> tableStateArrayList = tableStates.get(tableState.tableId);
                if (tableStateArrayList == null) {
                    tableStateArrayList = new ArrayList<>();
                    tableStates.put(tableState.tableId, tableStateArrayList);
                }

                tableStateArrayList.add(tableState);
            } while (c.moveToNext());

            c.close();
        }

        return tableStates;
    }
}
