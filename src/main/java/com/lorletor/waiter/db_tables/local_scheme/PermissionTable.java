/*
 * Keeps the permission catalogue (Id, Name, optional Section) in the local SQLite table
 * Permission. persistInTransaction upserts a batch atomically. getSyncDate reports an UpdatedAt
 * stamp checked against the server time from SettingTable. UserPermissionTable joins this table to
 * resolve permission names to ids.
 */
package com.lorletor.waiter.db_tables.local_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoPermission;

import java.util.ArrayList;

public class PermissionTable
{
    /**
     * key
     */
    public static final String PERMISSION = "Permission";

    public static final String KEY_ID         = "Id";
    public static final String KEY_NAME       = "Name";
    public static final String KEY_SECTION    = "Section";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * sql script
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + PERMISSION +
            "(" +
            KEY_ID + " TEXT PRIMARY KEY, " +
            KEY_NAME + " TEXT," +
            "    " + KEY_SECTION + " TEXT," +
            "    " + KEY_UPDATED_AT + " TEXT" +
            ")" +
            "    ";

    /**
     * Writes every permission in one transaction with INSERT OR REPLACE, so a repeated Id
     * overwrites its row. Returns 1 on commit, including for an empty list, and 2 if any row
     * throws. In that case endTransaction without a success mark undoes the rows written earlier
     * in the batch.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoPermission> permissionArrayList)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        try
        {
            database.beginTransaction();
            String rawSql = "INSERT OR REPLACE INTO " + PERMISSION + "(" + KEY_ID + ", " + KEY_NAME + ", " + KEY_SECTION + ", " + KEY_UPDATED_AT + ") VALUES (?, ?, ?, ?) ";
            SQLiteStatement statement = database.compileStatement(rawSql);

            for (int i = 0; i < permissionArrayList.size(); i++)
            {
                InfoPermission permission = permissionArrayList.get(i);
                statement.bindString(1, permission.id);
                statement.bindString(2, permission.name);
                // A null or empty section is stored as SQL NULL rather than as an empty string, so
                // both inputs read back the same way.
                if (TextUtils.isEmpty(permission.section))
                {
                    statement.bindNull(3);
                } else
                {
                    statement.bindString(3, permission.section);
                }
                statement.bindString(4, permission.updatedAt);
                statement.execute();
                // Bindings are reset so that no value from this item carries into the next
                // execution of the reused statement.
                statement.clearBindings();
            }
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
     * Takes the newest UpdatedAt and returns it, unless it sorts after the server time stored in
     * SettingTable. In that case the oldest UpdatedAt is returned. Returns null for an empty
     * table. The comparison is plain string order, which matches time order only when both values
     * share one fixed-width format.
     */
    public static String getSyncDate(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String serverTime = SettingTable.getServerDateTime(db);
        String syncDate = null;
        Cursor cursor = database.query(PERMISSION, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst())
        {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        if (syncDate != null && serverTime != null)
        {
            // compareTo above zero means the newest stamp lies past the stored server time, so the
            // oldest stamp replaces it.
            if (syncDate.compareTo(serverTime) > 0)
            {
                cursor = database.query(PERMISSION, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
                if (cursor.moveToFirst())
                {
                    syncDate = cursor.getString(0);
                    cursor.close();
                }
            }
        }

        return syncDate;
    }
}
