/*
 * Maps the ClientDeposit table, which ties a client, a restaurant and a bill to a deposit amount,
 * and writes synced deposit records in bulk. getSyncDate always returns null, so this table gives
 * no start date for syncing.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClientDeposit;

import java.util.ArrayList;

public class ClientDepositTable {

    public static final String CLIENT_DEPOSIT = "ClientDeposit";

    private static final String KEY_ID = "Id";
    private static final String KEY_CLIENT_ID = "ClientId";
    private static final String KEY_RESTAURANT_ID = "RestaurantId";

    private static final String KEY_DEPOSIT = "Deposit";

    private static final String KEY_BILL_ID = "BillId";

    /**
     * Deposit is REAL, so fractional amounts are kept; the table has no UpdatedAt column.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + CLIENT_DEPOSIT + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_CLIENT_ID + " TEXT,    "
            + KEY_RESTAURANT_ID + " TEXT,    "
            + KEY_DEPOSIT + " REAL,    "
            + KEY_BILL_ID + " TEXT)"
            + "    ";

    /**
     * Upserts every record keyed on Id in one transaction and returns 1 on commit, or 2 after any
     * exception, when the rollback in finally leaves the table unchanged. All four text fields go
     * through bindString, so a null id, client id, restaurant id or bill id fails the whole batch.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoClientDeposit> ds) {

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        String sql = "INSERT OR REPLACE INTO " + CLIENT_DEPOSIT
                + "(" + KEY_ID + ", " + KEY_CLIENT_ID + ", " + KEY_RESTAURANT_ID
                + ", " + KEY_DEPOSIT + ", " + KEY_BILL_ID + ") "
                + "VALUES (?, ?, ?, ?, ?) ";

        try {
            sqLiteDatabase.beginTransaction();

            SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(sql);

            for (int i = 0, length = ds.size(); i < length; i++) {

                InfoClientDeposit infoClientDeposit = ds.get(i);

                insertStatement.bindString(1 , infoClientDeposit.id);
                insertStatement.bindString(2 , infoClientDeposit.clientId);
                insertStatement.bindString(3 , infoClientDeposit.restaurantId);

                insertStatement.bindDouble(4 , infoClientDeposit.deposit);

                insertStatement.bindString(5 , infoClientDeposit.billId);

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
     * Ignores db and always returns null, whatever the table holds.
     */
    public static String getSyncDate(DatabaseHandler db) {
        String dateUpdatedAt = null;

        return dateUpdatedAt;
    }

}
