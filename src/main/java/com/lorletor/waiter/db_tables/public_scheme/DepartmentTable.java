/*
 * Maps the Department table: it holds the schema text, upserts batches of department records in
 * one transaction, picks the UpdatedAt value for the next sync, and reads active departments as
 * UIDepartment lists sorted by SortManager. Both readers inner-join Department to Stock on
 * StockId, so a department is listed only while its stock row exists and is active. The userId
 * reader also hides departments linked to that user through an active UserDepartment row, unless
 * the user matches the admin id kept in settings.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoDepartment;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;

public class DepartmentTable {

    /**
     * Table name used in the schema text, the upsert and the sync-date queries.
     */
    public static final String DEPARTMENT = "Department";

    ///////////
    // KEYS ///
    ///////////

    public static final String KEY_ID = "Id";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_IS_ACTIVE = "IsActive";
    /**
     * Id of the Stock row the readers join on; a department whose stock is missing or inactive is
     * never returned.
     */
    public static final String KEY_STOCK_ID = "StockId";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    ////////////
    // Tables //
    ////////////

    public static final String CREATE_TABLE =
            "CREATE TABLE " + DEPARTMENT + "(" +
                    KEY_ID + " TEXT PRIMARY KEY, " +
                    KEY_TITLE + " TEXT, " +
                    KEY_IS_ACTIVE + " INTEGER, " +
                    KEY_STOCK_ID + " TEXT, " +
                    KEY_UPDATED_AT + " TEXT)    ";

    /**
     * Upserts all records in one transaction. It returns 1 on success, or 2 when anything threw,
     * in which case the whole batch is rolled back by endTransaction.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoDepartment> inDepartments) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();

        try {
            mDatabase.beginTransaction();
            // INSERT OR REPLACE overwrites any existing row with the same Id; the statement is
            // compiled once and reused for each record.
            SQLiteStatement st = mDatabase.compileStatement("INSERT OR REPLACE INTO " + DEPARTMENT + "(" +
                    KEY_ID + ", " +
                    KEY_TITLE + ", " +
                    KEY_IS_ACTIVE + ", " +
                    KEY_STOCK_ID + ", " +
                    KEY_UPDATED_AT +
                    ") VALUES (" +
                    "?, " + "?, " + "?, " + "?, " + "?) ");
            for (int i = 0; i < inDepartments.size(); i++) {
                InfoDepartment inDepartment = inDepartments.get(i);

                // bindString throws on null, so a record with a null id, title, stockId or
                // updatedAt fails the entire batch.
                st.bindString(1, inDepartment.id);
                st.bindString(2, inDepartment.title);
                st.bindLong(3, inDepartment.isActive ? 1 : 0);
                st.bindString(4, inDepartment.stockId);
                st.bindString(5, inDepartment.updatedAt);

                st.execute();
                // Resets the parameters before the next record is bound.
                st.clearBindings();
            }
            // Only reached when every record executed; skipping it makes endTransaction discard
            // the batch.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            mDatabase.endTransaction();
        }
        return 1;
    }

    /**
     * Returns the newest UpdatedAt, or the oldest one when the newest sorts after the stored
     * server time as text. Returns null for an empty table, and the newest value when no server
     * time is stored.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();

        String serverTime = SettingTable.getServerDateTime(db);
        String latestUpdatedAt = null;
        Cursor cursor = mDatabase.query(DEPARTMENT, new String[]{
                KEY_UPDATED_AT
        }, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");

        // With no rows the value stays null and the fallback step is skipped.
        if (cursor.moveToFirst()) {
            latestUpdatedAt = cursor.getString(0);
            cursor.close();
        }

        // If the newest local date is ahead of the server time, fall back to the oldest one
        if (latestUpdatedAt != null && serverTime != null) {
            // Lexical comparison of the two strings; a positive result triggers the oldest-value
            // fallback.
            if (latestUpdatedAt.compareTo(serverTime) > 0) {
                cursor = mDatabase.query(DEPARTMENT, new String[]{
                        KEY_UPDATED_AT
                }, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");

                if (cursor.moveToFirst()) {
                    latestUpdatedAt = cursor.getString(0);
                    cursor.close();
                }
            }
        }
        return latestUpdatedAt;
    }

    /**
     * Lists active departments with active stock for a user, sorted by SortManager. A user whose
     * id equals the stored admin id sees all of them; anyone else loses departments tied to them
     * by an active UserDepartment row.
     */
    public static ArrayList<UIDepartment> getUIDepartments(DatabaseHandler db, String userId) {
        ArrayList<UIDepartment> uiDepartments = new ArrayList<>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();

        Cursor cursor = null;


        String adminId = SettingTable.getAdminRole(db);
        // With no stored admin id nobody counts as admin. userId is dereferenced only when an
        // admin id exists, so it must be non-null in that case.
        boolean isAdmin = adminId != null && userId.equals(adminId);

        if (isAdmin) {
            // Admin branch: no per-user exclusion, the same query as the no-argument overload.
            cursor = mDatabase.rawQuery("SELECT d." + KEY_ID +
                    ", d." + KEY_TITLE +
                    ", d." + KEY_STOCK_ID +
                    " FROM " + DEPARTMENT + " d JOIN Stock" +
                    " c ON c.Id = d." + KEY_STOCK_ID +
                    " WHERE d." + KEY_IS_ACTIVE + " = 1 " +
                    "AND c.IsActive = 1 ", null);
        } else {
            // Departments the user is not excluded from
            cursor = mDatabase.rawQuery("SELECT d." + KEY_ID +
                    ", d." + KEY_TITLE +
                    ", d." + KEY_STOCK_ID +
                    " FROM " + DEPARTMENT + " d JOIN Stock" +
                    " c ON c.Id = d." + KEY_STOCK_ID +
                    " WHERE d." + KEY_IS_ACTIVE + " = 1 " +
                    "AND c.IsActive = 1 " +
                    "AND NOT EXISTS(SELECT Id FROM UserDepartment" +
                    " WHERE DepartmentId = d."+KEY_ID+
                    " AND UserId = ? AND " +
                    "IsActive = 1) ", new String[]{userId});
        }


        // An empty result leaves the list empty, and SortManager still receives it.
        if (cursor.moveToFirst()) {
            do {
                UIDepartment uiDepartment = new UIDepartment();
                uiDepartment.id = cursor.getString(0);
                uiDepartment.title = cursor.getString(1);
                uiDepartment.stockId = cursor.getString(2);
                uiDepartments.add(uiDepartment);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Sort order comes from SortManager, not from the query, which has no ORDER BY.
        return SortManager.sortDepartments(uiDepartments, 0);
    }

    /**
     * Lists every active department whose stock is active, with no per-user filtering, sorted by
     * SortManager.
     */
    public static ArrayList<UIDepartment> getUIDepartments(DatabaseHandler db) {
        ArrayList<UIDepartment> uiDepartments = new ArrayList<>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();

        Cursor cursor = null;

        cursor = mDatabase.rawQuery("SELECT d." + KEY_ID +
                    ", d." + KEY_TITLE +
                    ", d." + KEY_STOCK_ID +
                    " FROM " + DEPARTMENT + " d JOIN Stock" +
                    " c ON c.Id = d." + KEY_STOCK_ID +
                    " WHERE d." + KEY_IS_ACTIVE + " = 1 " +
                    "AND c.IsActive = 1 ", null);

        // Each row carries only id, title and stockId; other UIDepartment fields keep their
        // defaults.
        if (cursor.moveToFirst()) {
            do {
                UIDepartment uiDepartment = new UIDepartment();
                uiDepartment.id = cursor.getString(0);
                uiDepartment.title = cursor.getString(1);
                uiDepartment.stockId = cursor.getString(2);
                uiDepartments.add(uiDepartment);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return SortManager.sortDepartments(uiDepartments, 0);
    }
}
