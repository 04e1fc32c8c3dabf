/*
 * Stores marketing temp records in a local SQLite table; each record ties a marketing event to a
 * client with an amount, bill, work date and pay type. persistInTransaction writes a batch
 * atomically. getSyncDate derives a sync resume point from UpdatedAt and the server time in
 * SettingTable.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoMarketingTemp;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;

public class MarketingTempTable {
    // Table Name
    public static final String MARKETING_TEMP = "MarketingTemp";

    // Table Columns Names
    public static final String KEY_ID = "Id";
    public static final String KEY_MARKETING_EVENT_ID = "MarketingEventId";
    public static final String KEY_CLIENT_ID = "ClientId";
    public static final String KEY_DATE_TIME = "DateTime";
    public static final String KEY_AMOUNT = "Amount";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_BILL_ID = "BillId";
    public static final String KEY_WORK_DATE = "WorkDate";
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_PAY_TYPE = "PayType";

    /**
     * Amount is REAL and IsActive holds 1 or 0, while BillId and PayType may be NULL.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + MARKETING_TEMP + "("
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + KEY_MARKETING_EVENT_ID + " TEXT,    "
                    + KEY_CLIENT_ID + " TEXT,    "
                    + KEY_DATE_TIME + " TEXT,    "
                    + KEY_AMOUNT + " REAL,    "
                    + KEY_IS_ACTIVE + " INTEGER, "
                    + KEY_BILL_ID + " TEXT,    "
                    + KEY_WORK_DATE + " TEXT,    "
                    + KEY_UPDATED_AT + " TEXT,    "
                    + KEY_PAY_TYPE + " TEXT)    ";

    /**
     * Writes all items in one transaction and returns 1 on commit, or 2 if anything throws, which
     * rolls back the whole batch. Rows with an existing Id are replaced. Six fields go through
     * bindString and must be non-null. An empty or null billId or payType is stored as NULL.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoMarketingTemp> items) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        try {
            String insertSql = "INSERT OR REPLACE INTO " + MARKETING_TEMP + "("
                    + KEY_ID + ", "
                    + KEY_MARKETING_EVENT_ID + ", "
                    + KEY_CLIENT_ID + ", "
                    + KEY_DATE_TIME + ", "
                    + KEY_AMOUNT + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_BILL_ID + ", "
                    + KEY_WORK_DATE + ", "
                    + KEY_UPDATED_AT + ", "
                    + KEY_PAY_TYPE + ") "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            mDatabase.beginTransaction();
            // The statement is compiled once, and its bindings are cleared after each row so no
            // value carries over to the next item.
            SQLiteStatement stmt = mDatabase.compileStatement(insertSql);
            for (int i = 0; i < items.size(); i++) {
                InfoMarketingTemp item = items.get(i);
                stmt.bindString(1, item.id);
                stmt.bindString(2, item.marketingEventId);
                stmt.bindString(3, item.clientId);
                stmt.bindString(4, item.dateTime);
                stmt.bindDouble(5, item.amount);
                stmt.bindLong(6, (item.isActive ? 1 : 0));
                if (TextUtils.isEmpty(item.billId)) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, item.billId);
                }
                stmt.bindString(8, item.workDate);
                stmt.bindString(9, item.updatedAt);
                if (TextUtils.isEmpty(item.payType)) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, item.payType);
                }
                stmt.execute();
                stmt.clearBindings();
            }
            mDatabase.setTransactionSuccessful();
            return 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mDatabase.endTransaction();
        }
        return 2;
    }

    /**
     * Returns the newest UpdatedAt, or null for an empty table. When that value sorts after the
     * server date-time from SettingTable, it returns the oldest UpdatedAt instead, using plain
     * string comparison.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        String timestamp = SettingTable.getServerDateTime(db);
        String syncDate = null;
        Cursor c = mDatabase.query(MARKETING_TEMP, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            syncDate = c.getString(0);
            c.close();
        }
        // Example: stored values A < B and a server time below B make B too new, so A is returned.
        if (syncDate != null && timestamp != null && syncDate.compareTo(timestamp) > 0) {
            c = mDatabase.query(MARKETING_TEMP, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
            if (c.moveToFirst()) {
                syncDate = c.getString(0);
                c.close();
            }
        }
        return syncDate;
    }
}
