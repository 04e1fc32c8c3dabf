/*
 * Maps the ClientRestaurantCode table of per-client codes with an activation flag: the CREATE
 * statement, a bulk upsert of synced codes, the sync start date, and an update that sets the flag
 * for one code. persistInTransaction writes IsActivated as it arrives in the records, while
 * deactivateCode changes it locally by matching on the Code column.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClientRestaurantCode;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;

public class ClientRestaurantCodeTable {

    public static final String CLIENT_RESTAURANT_CODE = "ClientRestaurantCode";

    public static final String KEY_ID = "Id";
    public static final String KEY_CLIENT_ID = "ClientId";

    public static final String KEY_CODE = "Code";

    public static final String KEY_IS_ACTIVATED = "IsActivated";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * Code is declared TEXT but written as a number. SQLite's TEXT affinity stores that number as
     * its text form, which is what lets deactivateCode match it with a string argument.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + CLIENT_RESTAURANT_CODE + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_CLIENT_ID + " TEXT,    "
            + KEY_CODE + " TEXT,    "
            + KEY_IS_ACTIVATED + " INTEGER, "
            + KEY_UPDATED_AT + " TEXT)"
            + "    ";

    /**
     * Upserts each code keyed on Id in one transaction and returns 1 on commit, or 2 when an
     * exception leads the finally block to roll back the batch.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoClientRestaurantCode> ds) {

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        String sql = "INSERT OR REPLACE INTO " + CLIENT_RESTAURANT_CODE
                + "(" + KEY_ID + ", " + KEY_CLIENT_ID + ", " + KEY_CODE
                + ", " + KEY_IS_ACTIVATED + ", " + KEY_UPDATED_AT + ") "
                + "VALUES (?, ?, ?, ?, ?) ";

        try {
            sqLiteDatabase.beginTransaction();

            SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(sql);

            for (int i = 0, length = ds.size(); i < length; i++) {

                InfoClientRestaurantCode infoCode = ds.get(i);

                insertStatement.bindString(1 , infoCode.id);
                insertStatement.bindString(2 , infoCode.clientId);
                // Bound with bindLong, so code is numeric in the record; the column affinity turns
                // it into text when it is stored.
                insertStatement.bindLong(3 , infoCode.code);
                insertStatement.bindLong(4 , infoCode.isActivated ? 1 : 0);
                insertStatement.bindString(5 , infoCode.updatedAt);

                insertStatement.execute();
                insertStatement.clearBindings();
            }

            sqLiteDatabase.setTransactionSuccessful();

            return 1;

        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Returns the newest UpdatedAt, or the oldest when the newest sorts after SettingTable's
     * server time. An empty table gives null.
     */
    public static String getSyncDate(DatabaseHandler db) {

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        String serverDateTime = SettingTable.getServerDateTime(db);
        String dateUpdatedAt = null;
        Cursor cursor = sqLiteDatabase.query(CLIENT_RESTAURANT_CODE, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            dateUpdatedAt = cursor.getString(0);
            cursor.close();
        }

        // newest local date is ahead of the server time: fall back to the oldest one
        if (dateUpdatedAt != null && serverDateTime != null && ((dateUpdatedAt.compareTo(serverDateTime)) > 0)) {


            cursor = sqLiteDatabase.query(CLIENT_RESTAURANT_CODE, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
            if (cursor.moveToFirst()) {
                dateUpdatedAt = cursor.getString(0);
                cursor.close();
            }


        }

        return dateUpdatedAt;
    }

    /**
     * Sets IsActivated to 1 on every row whose Code equals codeStr, with no transaction and no
     * result returned. A code with no row changes nothing.
     */
    public static void deactivateCode(DatabaseHandler db, String codeStr) {
        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_IS_ACTIVATED, 1);
        sqLiteDatabase.update(CLIENT_RESTAURANT_CODE, values, KEY_CODE + " = ? ", new String[]{codeStr});
    }
}
