/*
 * Stores table reservations in a local SQLite table and reads them back for display.
 * persistInTransaction upserts a batch of InfoTableReserved records as one transaction.
 * getSyncDate reports an UpdatedAt value from the stored rows. getReservesForTable and getReserves
 * turn active, upcoming reservations into UIReserve objects, joined with Client and Table rows:
 * the first method covers one table, the second covers a whole hall grouped by table id. Each
 * method gets its database from DatabaseHandler, and the reading methods take the server clock
 * from SettingTable.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoTableReserved;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.UtilDate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TableReserved
 *
 */
public class TableReservedTable {

    public static final String TABLE_RESERVED = "TableReserved";
    public static final String KEY_ID = "Id";
    public static final String KEY_CLIENT_ID = "ClientId";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_TABLE_ID = "TableId";
    public static final String KEY_DATE_TIME = "DateTime";
    public static final String KEY_DESCRIPTION = "Description";
    public static final String KEY_CONTACT_INFORMATION = "ContactInformation";
    public static final String KEY_STATUS = "Status";
    public static final String KEY_PEOPLE_COUNT = "PeopleCount";
    public static final String KEY_FOR_WHOM = "ForWhom";
    public static final String KEY_WORK_DATE = "WorkDate";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * Id is the primary key, so the INSERT OR REPLACE in persistInTransaction overwrites a row
     * whose Id already exists instead of adding a duplicate.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_RESERVED + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_CLIENT_ID + " TEXT,    "
            + KEY_IS_ACTIVE + " INTEGER, "
            + KEY_TABLE_ID + " TEXT,    "
            + KEY_DATE_TIME + " TEXT,    "
            + KEY_DESCRIPTION + " TEXT,    "
            + KEY_CONTACT_INFORMATION + " TEXT,    "
            + KEY_STATUS + " INTEGER, "
            + KEY_PEOPLE_COUNT + " INTEGER, "
            + KEY_FOR_WHOM + " TEXT,    "
            + KEY_UPDATED_AT + " TEXT"
            + ")    ";

    /**
     * Returns 1 when every record is written and 2 when any bind or execute throws. In the failing
     * case the whole batch is rolled back, so no partial batch is stored.
     */
    public static int persistInTransaction(DatabaseHandler dh, ArrayList<InfoTableReserved> reserves) {
        SQLiteDatabase db = dh.getMyWritableDatabase();

        try {
            db.beginTransaction();

            // The statement is compiled once and reused for every record. Its eleven placeholders
            // follow the column order listed here, and the bind indexes below must match that
            // order.
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + TABLE_RESERVED + "("
                    + KEY_ID + ", "
                    + KEY_CLIENT_ID + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_TABLE_ID + ", "
                    + KEY_DATE_TIME + ", "
                    + KEY_DESCRIPTION + ", "
                    + KEY_CONTACT_INFORMATION + ", "
                    + KEY_STATUS + ", "
                    + KEY_PEOPLE_COUNT + ", "
                    + KEY_FOR_WHOM + ", "
                    + KEY_UPDATED_AT + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            for (int i = 0; i < reserves.size(); i++) {
                InfoTableReserved reserve = reserves.get(i);

                // bindString rejects null, so id and updatedAt must be set. A null in either one
                // throws, and the catch rolls back the entire batch.
                stmt.bindString(1, reserve.id);

                // Optional text fields are bound as SQL NULL when absent, because bindString
                // cannot take null.
                if (reserve.clientId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, reserve.clientId);
                }

                // Booleans are stored as 1 or 0, and the read queries filter on IsActive = 1.
                stmt.bindLong(3, reserve.isActive ? 1 : 0);

                if (reserve.tableId == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, reserve.tableId);
                }

                if (reserve.dateTime == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, reserve.dateTime);
                }

                if (reserve.description == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, reserve.description);
                }

                if (reserve.contactInformation == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, reserve.contactInformation);
                }

                stmt.bindLong(8, reserve.status);

                stmt.bindLong(9, reserve.peopleCount);

                if (reserve.forWhom == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, reserve.forWhom);
                }

                stmt.bindString(11, reserve.updatedAt);

                stmt.execute();

                // Clears this record's values so that nothing carries over to the next record.
                stmt.clearBindings();
            }

            // Marks the transaction as successful only after every row has executed.
            // endTransaction in finally then commits; without this mark it rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The return happens before finally runs, so endTransaction still ends the
            // transaction, here without the success mark, which discards every row written.
            return 2;
        } finally {
            db.endTransaction();
        }

        return 1;
    }

    /**
     * Returns the newest UpdatedAt, or null when the table is empty. If that value sorts after the
     * server date-time from SettingTable, it returns the oldest UpdatedAt instead, so a row
     * stamped ahead of the server clock does not set the result.
     */
    public static String getSyncDate(DatabaseHandler dh) {
        SQLiteDatabase db = dh.getMyWritableDatabase();
        String serverDateTime = SettingTable.getServerDateTime(dh);

        String ans = null;
        Cursor c = db.query(TABLE_RESERVED,
                new String[]{KEY_UPDATED_AT},
                null, null, null, null,
                KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            ans = c.getString(0);
            c.close();
        }

        // compareTo compares the strings character by character, so this check follows time order
        // only when both values use the same fixed-width format.
        if (ans != null && serverDateTime != null && ans.compareTo(serverDateTime) > 0) {
            c = db.query(TABLE_RESERVED,
                    new String[]{KEY_UPDATED_AT},
                    null, null, null, null,
                    KEY_UPDATED_AT + " ASC", "1");
            if (c.moveToFirst()) {
                ans = c.getString(0);
                c.close();
            }
        }

        return ans;
    }

    /**
     * Returns an empty list when nothing matches. Rows come ordered by DateTime ascending.
     */
    public static ArrayList<UIReserve> getReservesForTable(DatabaseHandler dh, String tableId) {
        ArrayList<UIReserve> reserves = new ArrayList<>();

        SQLiteDatabase db = dh.getMyWritableDatabase();

        // Falls back to the device time from UtilDate when SettingTable has no server time.
        String serverTime = SettingTable.getServerTime(dh);
        if (serverTime == null) {
            serverTime = UtilDate.getTime();
        }

        // The cut-off drops everything from the last colon onward, so "14:30:15" becomes "14:30".
        // The value must contain a colon, or substring(0, -1) throws. The LEFT JOIN keeps
        // reservations with no client, leaving the name columns null. The inner JOIN drops
        // reservations whose table row is missing.
        Cursor c = db.rawQuery("SELECT c.FirstName, "
                        + "c.LastName, "
                        + "c.Patronymic, "
                        + "tr." + KEY_STATUS + ", "
                        + "tr." + KEY_CONTACT_INFORMATION + ", "
                        + "tr." + KEY_DESCRIPTION + ", "
                        + "tr." + KEY_FOR_WHOM + ", "
                        + "tr." + KEY_DATE_TIME + ", "
                        + "tr." + KEY_PEOPLE_COUNT + ", "
                        + "t." + TableTable.KEY_NUMBER + ", "
                        + "t." + TableTable.KEY_ID + ", "
                        + "tr." + TableTable.KEY_ID
                        + " FROM " + TableReservedTable.TABLE_RESERVED + " tr"
                        + " LEFT JOIN Client c ON c.Id = tr." + KEY_CLIENT_ID
                        + " JOIN " + TableTable.TABLE + " t ON t." + TableTable.KEY_ID + " = tr." + KEY_TABLE_ID
                        + " WHERE tr." + KEY_IS_ACTIVE + " = 1 AND (tr." + KEY_STATUS + " IN (0, 1, 2, 6)"
                        + " AND tr." + KEY_DATE_TIME + " >= ? AND tr." + KEY_TABLE_ID + " = ?)"
                        + " ORDER BY tr." + KEY_DATE_TIME,
                new String[]{serverTime.substring(0, serverTime.lastIndexOf(":")), tableId});
        if (c.moveToFirst()) {
            do {
                UIReserve reserve = new UIReserve();

                String firstName = c.getString(0);
                String lastName = c.getString(1);
                String patronymic = c.getString(2);

                // Builds the name as last, first, then patronymic, skipping null parts. For
                // example, null last name, "Anna" and null patronymic gives "Anna " and trims to
                // "Anna". A reservation with no client gets "".
                String clientName = "";

                if (lastName != null) {
                    clientName += lastName + " ";
                }

                if (firstName != null) {
                    clientName += firstName + " ";
                }

                if (patronymic != null) {
                    clientName += patronymic;
                }

                reserve.clientName = clientName.trim();

                reserve.status = c.getInt(3);

                // The phone number is taken from the ContactInformation column.
                reserve.phoneNumber = c.getString(4);

                reserve.description = c.getString(5);

                reserve.forWhom = c.getString(6);

                reserve.dateTime = c.getString(7);

                reserve.peopleCount = c.getInt(8);

                reserve.tableNumber = c.getString(9);
                reserve.tableId = c.getString(10);
                // Column 11 is tr.Id, because TableTable.KEY_ID is also the string "Id".
                reserve.reserveId = c.getString(11);

                reserves.add(reserve);
            } while (c.moveToNext());

            c.close();
        }

        return reserves;
    }

    /**
     * @param dh     db handler
     * @param hallId in this hall we pull reserves
     * @return active reserves in hall from the current time, grouped by table id
     */
    public static HashMap<String, ArrayList<UIReserve>> getReserves(DatabaseHandler dh, String hallId) {
        // Unlike getReservesForTable, this method also accepts status 10 and filters by the
        // table's HallId. It also shortens dateTime to its time part.
        HashMap<String, ArrayList<UIReserve>> reserves = new HashMap<>();

        SQLiteDatabase db = dh.getMyWritableDatabase();

        String serverTime = SettingTable.getServerTime(dh);
        if (serverTime == null) {
            serverTime = UtilDate.getTime();
        }

        // Uses the same cut-off rule as getReservesForTable: text after the last colon of
        // serverTime is dropped, and the time must contain a colon.
        Cursor c = db.rawQuery("SELECT c.FirstName, "
                        + "c.LastName, "
                        + "c.Patronymic, "
                        + "tr." + KEY_STATUS + ", "
                        + "tr." + KEY_CONTACT_INFORMATION + ", "
                        + "tr." + KEY_DESCRIPTION + ", "
                        + "tr." + KEY_FOR_WHOM + ", "
                        + "tr." + KEY_DATE_TIME + ", "
                        + "tr." + KEY_PEOPLE_COUNT + ", "
                        + "tr." + KEY_TABLE_ID + ", "
                        + "t." + TableTable.KEY_NUMBER + ", "
                        + "tr." + TableTable.KEY_ID
                        + " FROM " + TableReservedTable.TABLE_RESERVED + " tr"
                        + " LEFT JOIN Client c ON c.Id = tr." + KEY_CLIENT_ID
                        + " JOIN " + TableTable.TABLE + " t ON t." + TableTable.KEY_ID + " = tr." + KEY_TABLE_ID
                        + " WHERE t." + TableTable.KEY_HALL_ID + " = ? AND tr." + KEY_IS_ACTIVE + " = 1 AND (tr." + KEY_STATUS + " IN ("
                        + "0, 1, 2, 6, 10"
                        + ")) AND tr." + KEY_DATE_TIME + " >= ?"
                        + " ORDER BY tr." + KEY_DATE_TIME,
                new String[]{hallId, serverTime.substring(0, serverTime.lastIndexOf(":"))});
        if (c.moveToFirst()) {
            do {
                UIReserve reserve = new UIReserve();

                String firstName = c.getString(0);
                String lastName = c.getString(1);
                String patronymic = c.getString(2);

                String clientName = "";

                if (lastName != null) {
                    clientName += lastName + " ";
                }

                if (firstName != null) {
                    clientName += firstName + " ";
                }

                if (patronymic != null) {
                    clientName += patronymic;
                }

                reserve.clientName = clientName.trim();

                reserve.status = c.getInt(3);

                reserve.phoneNumber = c.getString(4);

                reserve.description = c.getString(5);

                reserve.forWhom = c.getString(6);

                reserve.dateTime = c.getString(7);

                reserve.peopleCount = c.getInt(8);

                String tableId = c.getString(9);
                String number = c.getString(10);

                // A null or empty table number becomes "", so the UI never gets null here.
                reserve.tableNumber = TextUtils.isEmpty(number) ? "" : number;

                // Replaces the full stored value with its text after the last space, through
                // convertToTime.
                reserve.dateTime = convertToTime(reserve.dateTime);

                reserve.reserveId = c.getString(11);
                reserve.tableId = tableId;

                LogManager.print("TAG", "tableId " + tableId);
                LogManager.print("TAG", "reserve " + reserve.reserveId);

                // Groups reservations by table id. Each list keeps the cursor order, so
                // reservations within one table stay sorted by DateTime ascending.
                ArrayList<UIReserve> reserveList = reserves.get(tableId);
                if (reserveList == null) {
                    reserveList = new ArrayList<>();
                    reserves.put(tableId, reserveList);
                }

                reserveList.add(reserve);
            } while (c.moveToNext());

            c.close();
        }

        return reserves;
    }

    /**
     * Returns the text after the last space, so "X 18:30" gives "18:30". Null, empty or space-free
     * input gives "".
     */
    private static String convertToTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        int index = value.lastIndexOf(' ');

        // lastIndexOf returns at most length - 1, so a found index always passes and index + 1 is
        // a valid start.
        if (index == -1 || index > value.length()) {
            return "";
        }
        return value.substring(index + 1);
    }
}
