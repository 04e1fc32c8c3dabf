/*
 * Stores default permission rows that link a permission id to a position id with a 0/1 permit
 * flag, in the local SQLite table PermissionDefault keyed by Id. persistInTransaction writes a
 * whole batch inside one transaction. getSyncDate returns one UpdatedAt stamp, chosen by checking
 * the newest stamp against the server time that SettingTable holds.
 */
package com.lorletor.waiter.db_tables.local_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoDefaultPermission;

import java.util.ArrayList;

public class PermissionDefaultTable
{
    /**
     * key
     */
    public static final String PERMISSION_DEFAULT = "PermissionDefault";

    public static final String KEY_ID            = "Id";
    public static final String KEY_PERMISSION_ID = "PermissionId";
    public static final String KEY_POSITION_ID   = "PositionId";
    public static final String KEY_IS_PERMIT     = "IsPermit";
    public static final String KEY_UPDATED_AT    = "UpdatedAt";

    /**
     * sql script
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + PERMISSION_DEFAULT +
            "(" +
            KEY_ID + " TEXT PRIMARY KEY, " +
            KEY_PERMISSION_ID + " TEXT," +
            "    " + KEY_POSITION_ID + " TEXT," +
            "    " + KEY_IS_PERMIT + " INTEGER, " +
            KEY_UPDATED_AT + " TEXT" +
            ")" +
            "    ";

    /**
     * Upserts each list item in one transaction. Returns 1 when the batch commits and 2 when any
     * bind or execute throws. On failure the finally block ends the transaction without it being
     * marked successful, so rows already written in this batch are rolled back. An empty list
     * commits nothing and still returns 1.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoDefaultPermission> defaultPermissionArrayList)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        try
        {
            database.beginTransaction();
            // INSERT OR REPLACE lets the Id primary key decide the outcome: an incoming Id that
            // already exists replaces the stored row whole, and a new Id adds a row.
            String rawSql = "INSERT OR REPLACE INTO " + PERMISSION_DEFAULT + " (" + KEY_ID + ", " + KEY_PERMISSION_ID + ", " + KEY_POSITION_ID + ", " + KEY_IS_PERMIT + ", " + KEY_UPDATED_AT + ") VALUES (?, ?, ?, ?, ?) ";
            SQLiteStatement statement = database.compileStatement(rawSql);

            for (int i = 0; i < defaultPermissionArrayList.size(); i++)
            {
                InfoDefaultPermission defaultPermission = defaultPermissionArrayList.get(i);
                statement.bindString(1, defaultPermission.id);
                statement.bindString(2, defaultPermission.permissionId);
                statement.bindString(3, defaultPermission.positionId);
                // The boolean is written as 1 or 0 to fit the INTEGER column.
                statement.bindLong(4, defaultPermission.isPermit ? 1 : 0);
                statement.bindString(5, defaultPermission.updatedAt);
                statement.execute();
                // Clearing the bindings before the next item lets one compiled statement serve the
                // whole list.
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
     * Returns the newest UpdatedAt, or null when the table is empty. Stamps and server time are
     * compared as strings, so order follows character order. If the newest stamp sorts after the
     * stored server time, the oldest stamp is returned instead.
     */
    public static String getSyncDate(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String serverTime = SettingTable.getServerDateTime(db);
        String syncDate = null;
        // Descending order with limit "1" yields only the newest stamp.
        Cursor cursor = database.query(PERMISSION_DEFAULT, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst())
        {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        // With no rows, or no stored server time, the newest stamp is returned without the check.
        if (syncDate != null && serverTime != null)
        {
            if (syncDate.compareTo(serverTime) > 0)
            {
                cursor = database.query(PERMISSION_DEFAULT, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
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
