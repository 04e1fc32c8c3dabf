/*
 * Keeps modifiers, each with a title, price and active flag, in a local SQLite table. Batches from
 * InfoModifier lists are written in one transaction. getSyncDate derives a sync point from
 * UpdatedAt and the server time in SettingTable. getUIModifiers returns the active modifiers as
 * UIModifier objects after passing them through SortManager.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoModifier;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;

public class ModifierTable {
    // Table Name
    public static final String MODIFIER = "Modifier";

    // Table Columns Names
    public static final String KEY_ID = "Id";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_PRICE = "Price";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    public static final String CREATE_TABLE =
            "CREATE TABLE " + MODIFIER + "("
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + KEY_IS_ACTIVE + " INTEGER, "
                    + KEY_TITLE + " TEXT,    "
                    + KEY_PRICE + " REAL,    "
                    + KEY_UPDATED_AT + " TEXT)    ";

    /**
     * Returns 1 after committing all rows, or 2 when anything throws; the transaction then ends
     * without being marked successful and none of the batch is kept. Existing Ids are replaced.
     * Id, title and updatedAt must be non-null for bindString.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoModifier> modifiers) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        try {
            String insertSql = "INSERT OR REPLACE INTO " + MODIFIER + "("
                    + KEY_ID + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_TITLE + ", "
                    + KEY_PRICE + ", "
                    + KEY_UPDATED_AT + ") "
                    + "VALUES (?, ?, ?, ?, ?) ";

            mDatabase.beginTransaction();
            SQLiteStatement stmt = mDatabase.compileStatement(insertSql);
            for (int i = 0; i < modifiers.size(); i++) {
                InfoModifier e = modifiers.get(i);
                stmt.bindString(1, e.id);
                stmt.bindLong(2, (e.isActive ? 1 : 0));
                stmt.bindString(3, e.title);
                stmt.bindDouble(4, e.price);
                stmt.bindString(5, e.updatedAt);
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

    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        String timestamp = SettingTable.getServerDateTime(db);
        String syncDate = null;
        Cursor c = mDatabase.query(MODIFIER, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            syncDate = c.getString(0);
            c.close();
        }
        // If the newest UpdatedAt string sorts after the server date-time, the oldest stored value
        // is returned instead. An empty table gives null, and a null server time skips this check.
        if (syncDate != null && timestamp != null && syncDate.compareTo(timestamp) > 0) {
            c = mDatabase.query(MODIFIER, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
            if (c.moveToFirst()) {
                syncDate = c.getString(0);
                c.close();
            }
        }
        return syncDate;
    }

    /**
     * Reads only rows with IsActive 1, ordered by title in SQL, and fills in id, title and the
     * flag; price is not selected. The list is then passed to SortManager.sortModifiers with
     * argument 0, and that result is returned. The final order is therefore whatever that sort
     * produces, not necessarily the SQL order.
     */
    public static ArrayList<UIModifier> getUIModifiers(DatabaseHandler db) {
        ArrayList<UIModifier> modifiers = new ArrayList<UIModifier>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        String query = "SELECT m." + KEY_ID + ", " +
                "m." + KEY_TITLE + ", m." +  KEY_IS_ACTIVE +
                " FROM " + MODIFIER + " m WHERE " +
                "m." + KEY_IS_ACTIVE + " = 1 ORDER BY m." + KEY_TITLE;

        Cursor c = mDatabase.rawQuery(query, null);
        if (c.moveToFirst()) {
            do {
                UIModifier e = new UIModifier();
                e.id = c.getString(0);
                e.title = c.getString(1);
                e.isActive = c.getInt(2) == 1;
                modifiers.add(e);
            } while (c.moveToNext());
            c.close();
        }
        return SortManager.sortModifiers(modifiers, 0);
    }
}
