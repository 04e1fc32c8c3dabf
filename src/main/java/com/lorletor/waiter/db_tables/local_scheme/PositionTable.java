/*
 * Holds staff positions (Id, Name, UpdatedAt) in the local SQLite table Position. getSyncDate
 * picks an UpdatedAt stamp by comparing the newest one with SettingTable's stored server time.
 * persistInTransaction upserts a batch atomically. UserPermissionTable joins this table to attach
 * a position name to each user.
 */
package com.lorletor.waiter.db_tables.local_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoPosition;

import java.util.ArrayList;

public class PositionTable
{
    /**
     * key
     */
    public static final String POSITION = "Position";

    public static final String KEY_ID = "Id";
    public static final String KEY_NAME = "Name";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * sql script
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + POSITION +
            "(" +
            KEY_ID + " TEXT PRIMARY KEY, " +
            KEY_NAME + " TEXT," +
            "    " + KEY_UPDATED_AT + " TEXT" +
            ")" +
            "    ";

    /**
     * Returns the latest UpdatedAt, or null if there are no positions. When that latest stamp
     * compares greater than the stored server time, it is replaced by the earliest stamp. If the
     * server time is null, the latest stamp is returned without comparison.
     */
    public static String getSyncDate(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String serverTime = SettingTable.getServerDateTime(db);
        String syncDate = null;
        Cursor cursor = database.query(POSITION, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst())
        {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        if (syncDate != null && serverTime != null)
        {
            if (syncDate.compareTo(serverTime) > 0)
            {
                // Ascending order with limit "1" yields the earliest stamp, used only when the
                // latest one runs ahead of server time.
                cursor = database.query(POSITION, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
                if (cursor.moveToFirst())
                {
                    syncDate = cursor.getString(0);
                    cursor.close();
                }
            }
        }

        return syncDate;
    }

    /**
     * Upserts all positions in one transaction and returns 1 on commit or 2 on any exception. With
     * an exception the transaction ends unmarked, so none of this batch's rows stay. An empty list
     * still returns 1.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoPosition> positionArrayList)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        try
        {
            database.beginTransaction();
            // INSERT OR REPLACE keyed on the Id primary key overwrites a position that was sent
            // again, instead of failing on the duplicate key.
            String rawSql = "INSERT OR REPLACE INTO " + POSITION + "(" + KEY_ID + ", " + KEY_NAME + ", " + KEY_UPDATED_AT + ") VALUES (?, ?, ?) ";
            SQLiteStatement statement = database.compileStatement(rawSql);

            for (int i = 0; i < positionArrayList.size(); i++)
            {
                InfoPosition position = positionArrayList.get(i);
                statement.bindString(1, position.id);
                statement.bindString(2, position.name);
                statement.bindString(3, position.updatedAt);
                statement.execute();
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
}
