/*
 * Keeps restaurants as Id and title pairs in a local SQLite table and writes lists of
 * InfoRestaurant into it in one transaction.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoRestaurant;

import java.util.ArrayList;

public class RestaurantTable {
    // Table Name
    public static final String RESTAURANT = "Restaurant";

    //Table Columns Names
    public static final String KEY_ID = "Id";
    public static final String KEY_TITLE = "Title";

    public static final String CREATE_TABLE =
            "CREATE TABLE " + RESTAURANT + "("
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + KEY_TITLE + " TEXT)             ";

    /**
     * Always returns null without querying. The table has no UpdatedAt column to derive a sync
     * point from.
     */
    public static String getSyncDate(DatabaseHandler db) {
        return null;
    }

    /**
     * Returns 1 once every row is committed, or 2 if anything throws, in which case none of the
     * batch is stored. INSERT OR REPLACE overwrites a restaurant with the same Id. A null id or
     * title makes bindString throw and fails the batch.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoRestaurant> restaurants) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        try {
            String insertSql = "INSERT OR REPLACE INTO " + RESTAURANT + "("
                    + KEY_ID + ", "
                    + KEY_TITLE + ") "
                    + "VALUES (?, ?) ";

            mDatabase.beginTransaction();
            SQLiteStatement stmt = mDatabase.compileStatement(insertSql);
            for (int i = 0; i < restaurants.size(); i++) {
                InfoRestaurant e = restaurants.get(i);
                stmt.bindString(1, e.id);
                stmt.bindString(2, e.title);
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
}
