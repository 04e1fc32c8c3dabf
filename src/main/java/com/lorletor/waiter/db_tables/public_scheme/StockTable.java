/*
 * Keeps stock entries, each with a title, active flag and update time, in a local SQLite table.
 * Lists of InfoStock are written in one batch transaction. getSyncDate reads UpdatedAt together
 * with the server time from SettingTable to pick a sync resume point.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoStock;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;

public class StockTable {
    // Table Name
    public static final String STOCK = "Stock";

    // Table Columns Names
    public static final String KEY_ID = "Id";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    public static final String CREATE_TABLE =
            "CREATE TABLE " + STOCK + "("
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + KEY_TITLE + " TEXT,    "
                    + KEY_IS_ACTIVE + " INTEGER, "
                    + KEY_UPDATED_AT + " TEXT)    ";

    /**
     * Writes all stocks in one transaction and returns 1 on commit, or 2 when anything fails,
     * which leaves the batch uncommitted. Rows sharing an Id are replaced, and IsActive is stored
     * as 1 or 0. A null id, title or updatedAt makes bindString throw.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoStock> Stocks) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        try {
            String insertSql = "INSERT OR REPLACE INTO " + STOCK + "("
                    + KEY_ID + ", "
                    + KEY_TITLE + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_UPDATED_AT + ") "
                    + "VALUES (?, ?, ?, ?) ";

            mDatabase.beginTransaction();
            SQLiteStatement stmt = mDatabase.compileStatement(insertSql);
            for (int i = 0; i < Stocks.size(); i++) {
                InfoStock e = Stocks.get(i);
                stmt.bindString(1, e.id);
                stmt.bindString(2, e.title);
                stmt.bindLong(3, (e.isActive ? 1 : 0));
                stmt.bindString(4, e.updatedAt);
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
     * Returns the newest UpdatedAt, or null when the table is empty. When that string sorts after
     * the server date-time, it returns the oldest UpdatedAt instead. For example, stored values A
     * < B with a server time below B yield A.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        String timestamp = SettingTable.getServerDateTime(db);
        String syncDate = null;
        Cursor c = mDatabase.query(STOCK, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            syncDate = c.getString(0);
            c.close();
        }
        if (syncDate != null && timestamp != null && syncDate.compareTo(timestamp) > 0) {
            c = mDatabase.query(STOCK, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
            if (c.moveToFirst()) {
                syncDate = c.getString(0);
                c.close();
            }
        }
        return syncDate;
    }
}
