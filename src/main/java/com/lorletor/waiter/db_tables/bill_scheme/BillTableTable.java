/*
 * Keeps the rows that link bills to tables in one SQLite table and reads them back in three ways.
 * persistInTransaction upserts a batch of InfoBillTable models. The two getSyncDate overloads pick
 * the UpdatedAt timestamp to use for the next sync: one over all rows, one over rows of a single
 * waiter's bills. getUIBillTables joins the rows of one bill with the Table and Bill tables to
 * build UIBillTable models. Every method opens the database through
 * DatabaseHandler.getMyWritableDatabase, and both sync lookups check their result against the
 * server time that SettingTable stores.
 */
package com.lorletor.waiter.db_tables.bill_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBillTable;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIBillTable;

import java.util.ArrayList;

public class BillTableTable {

    // table name
    public static final String BILL_TABLE = "BillTable";

    /**
     * Column names used by CREATE_TABLE, the upsert and the query() calls; the raw SQL in the
     * getSyncDate overload and in getUIBillTables spells the same names literally, so renaming a
     * constant needs matching edits there.
     */
    public static final String KEY_ID = "Id";
    public static final String KEY_BILL_ID = "BillId";
    public static final String KEY_TABLE_ID = "TableId";
    public static final String KEY_TIME_PRICE = "TimePrice";
    public static final String KEY_TIME_MINIMUM = "TimeMinimum";
    public static final String KEY_TIME_START = "TimeStart";
    public static final String KEY_TIME_END = "TimeEnd";
    public static final String KEY_TIME_AMOUNT = "TimeAmount";
    public static final String KEY_AMOUNT = "Amount";
    public static final String KEY_DATE_TIME = "DateTime";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_IS_TIME_DISCOUNT = "IsTimeDiscount";
    public static final String KEY_IS_TIME_SERVICE = "IsTimeService";

    /**
     * Id is the only unique column, so INSERT OR REPLACE in persistInTransaction overwrites the
     * whole row with the same Id and leaves rows with other Ids alone.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + BILL_TABLE + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_BILL_ID + " TEXT,    "
            + KEY_TABLE_ID + " TEXT,    "
            + KEY_TIME_PRICE + " REAL,    "
            + KEY_TIME_MINIMUM + " INTEGER, "
            + KEY_TIME_START + " TEXT,    "
            + KEY_TIME_END + " TEXT,    "
            + KEY_TIME_AMOUNT + " REAL,    "
            + KEY_AMOUNT + " REAL,    "
            + KEY_DATE_TIME + " TEXT,    "
            + KEY_IS_ACTIVE + " INTEGER, "
            + KEY_UPDATED_AT + " TEXT,    "
            + KEY_IS_TIME_DISCOUNT + " INTEGER, "
            + KEY_IS_TIME_SERVICE + " INTEGER"
            + ") ";

    /**
     * Основную запись в базу данных производим в транзакции с запросом InsertOrReplace
     *
     * @return 1 при успехе, 2 при ошибке
     */
    public static int persistInTransaction(DatabaseHandler db,
                                           ArrayList<InfoBillTable> listBillTables) {
        // Returns 1 on success and 2 on failure. Either the whole list is committed or none of it:
        // when any bind or execute throws, setTransactionSuccessful is skipped, the finally
        // block's endTransaction rolls back, and 2 is returned. An empty list commits nothing and
        // returns 1.
        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            // Compiled once and reused for each row; clearBindings after execute resets all 14
            // parameters before the next row is bound.
            SQLiteStatement statement = sqLiteDatabase.compileStatement(
                    "INSERT OR REPLACE INTO " + BILL_TABLE + " (" +
                            KEY_ID + ", " +
                            KEY_BILL_ID + ", " +
                            KEY_TABLE_ID + ", " +
                            KEY_TIME_PRICE + ", " +
                            KEY_TIME_MINIMUM + ", " +
                            KEY_TIME_START + ", " +
                            KEY_TIME_END + ", " +
                            KEY_TIME_AMOUNT + ", " +
                            KEY_AMOUNT + ", " +
                            KEY_DATE_TIME + ", " +
                            KEY_IS_ACTIVE + ", " +
                            KEY_UPDATED_AT + ", " +
                            KEY_IS_TIME_DISCOUNT + ", " +
                            KEY_IS_TIME_SERVICE +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            );
            for (int i = 0; i < listBillTables.size(); i++) {
                final InfoBillTable billTable = listBillTables.get(i);
                // bindString rejects null with IllegalArgumentException, so a null id, billId,
                // tableId, dateTime or updatedAt fails the whole batch.
                statement.bindString(1, billTable.id);
                statement.bindString(2, billTable.billId);
                statement.bindString(3, billTable.tableId);
                statement.bindDouble(4, billTable.timePrice);
                statement.bindLong(5, billTable.timeMinimum);
                // Both a null and an empty timeStart or timeEnd are stored as SQL NULL rather than
                // as an empty string.
                if (TextUtils.isEmpty(billTable.timeStart)) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, billTable.timeStart);
                }
                if (TextUtils.isEmpty(billTable.timeEnd)) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, billTable.timeEnd);
                }
                statement.bindLong(8, billTable.timeAmount);
                statement.bindDouble(9, billTable.amount);
                statement.bindString(10, billTable.dateTime);
                // Booleans are stored as 1 or 0.
                statement.bindLong(11, billTable.isActive ? 1 : 0);
                statement.bindString(12, billTable.updatedAt);
                statement.bindDouble(13, billTable.isTimeDiscount ? 1 : 0);
                statement.bindDouble(14, billTable.isTimeService ? 1 : 0);
                statement.execute();

                statement.clearBindings();
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return 1;
    }

    /**
     * Запрашиваем последнюю дату обновления счета.
     */
    public static String getSyncDate(DatabaseHandler db) {
        // Returns null when the table is empty or when no row has an UpdatedAt.
        String syncDate = null;
        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        // Определяем текущее время сервера
        final String serverCurrentDate = SettingTable.getServerDateTime(db);

        // Newest UpdatedAt. SQLite sorts NULL first in ascending order and last in descending
        // order, so this returns NULL only if every row has a NULL UpdatedAt.
        final Cursor dateCursor = sqLiteDatabase.query(BILL_TABLE,
                new String[]{KEY_UPDATED_AT},
                null,
                null,
                null,
                null,
                KEY_UPDATED_AT + " DESC",
                "1");
        if (dateCursor.moveToFirst()) {
            syncDate = dateCursor.getString(0);
        }
        dateCursor.close();

        // Если в базе дата больше, чем текущая дата сервера, то получаем минимальную дату в базе
        if (syncDate != null &&
                serverCurrentDate != null &&
                syncDate.compareTo(serverCurrentDate) > 0) {
            // Получить первую дату, и в ней уже делать запросы
            final Cursor minDateCursor = sqLiteDatabase.query(BILL_TABLE,
                    new String[]{KEY_UPDATED_AT},
                    null,
                    null,
                    null,
                    null,
                    KEY_UPDATED_AT + " ASC",
                    "1");
            if (minDateCursor.moveToFirst()) {
                syncDate = minDateCursor.getString(0);
            }
            minDateCursor.close();
        }

        return syncDate;
    }

    /**
     * Возвращает последнюю дату изменения таблиц счетов, которые связаны со счетами конкретного официанта.
     *
     * @param waiterId - id официанта
     */
    public static String getSyncDate(DatabaseHandler db, String waiterId) {
        // Same steps as the overload without a waiter, but limited through the join to rows whose
        // bill has the given WaiterId. Rows whose BillId matches no Bill row are never counted,
        // and a waiter with no rows gives null.
        String syncDate = null;
        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        // Определяем текущее время сервера
        final String serverCurrentDate = SettingTable.getServerDateTime(db);

        final String syncDateRawQuery = "SELECT bt.UpdatedAt " +
                "FROM BillTable bt " +
                "JOIN Bill b ON b.Id = bt.BillId " +
                "WHERE b.WaiterId = ? " +
                "ORDER BY bt.UpdatedAt DESC LIMIT 1";
        final Cursor dateCursor = sqLiteDatabase.rawQuery(syncDateRawQuery,
                new String[]{waiterId});
        if (dateCursor.moveToFirst()) {
            syncDate = dateCursor.getString(0);
        }
        dateCursor.close();

        // Если в базе дата больше, чем текущая дата сервера, то получаем минимальную дату в базе
        if (syncDate != null &&
                serverCurrentDate != null &&
                syncDate.compareTo(serverCurrentDate) > 0) {
            // Получить первую дату, и в ней уже делать запросы
            final String minDateRawQuery = "SELECT bt.UpdatedAt " +
                    "FROM BillTable bt " +
                    "JOIN Bill b ON b.Id = bt.BillId " +
                    "WHERE b.WaiterId = ? " +
                    "ORDER BY bt.UpdatedAt ASC LIMIT 1";
            final Cursor minDateCursor = sqLiteDatabase.rawQuery(minDateRawQuery,
                    new String[]{waiterId});
            if (minDateCursor.moveToFirst()) {
                syncDate = minDateCursor.getString(0);
            }
            minDateCursor.close();
        }

        return syncDate;
    }

    /**
     * Возвращает ui-модели столов, которые связаны с конкретным счетом, отсортированные
     * по дате и номеру стола
     */
    public static ArrayList<UIBillTable> getUIBillTables(DatabaseHandler db, String billId) {
        // Stays empty when the bill has no row that passes all three IsActive filters.
        final ArrayList<UIBillTable> billTables = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        // Получаем из базы даннных столы счета
        final String queryForGettingTables = "SELECT bt.Id, bt.BillId, bt.TableId, t.Number, " +
                "bt.TimePrice, bt.TimeMinimum, bt.TimeStart, bt.TimeEnd, " +
                "bt.TimeAmount, bt.Amount, bt.DateTime, bt.IsTimeDiscount, bt.IsTimeService " +
                "FROM BillTable bt " +
                "JOIN 'Table' t ON t.Id = bt.TableId " +
                "JOIN Bill b ON b.Id = bt.BillId " +
                "WHERE bt.IsActive = 1 AND t.IsActive = 1 AND b.IsActive = 1 " +
                "AND b.Id = ? " +
                "ORDER BY bt.DateTime, t.Number";
        final Cursor tablesCursor = sqLiteDatabase.rawQuery(queryForGettingTables,
                new String[]{billId});
        if (tablesCursor.moveToFirst()) {
            do {
                final UIBillTable billTable = new UIBillTable();
                // Cursor indexes follow the SELECT column order, so adding or moving a column in
                // the query needs the indexes shifted to match.
                billTable.id = tablesCursor.getString(0);
                billTable.billId = tablesCursor.getString(1);
                billTable.tableId = tablesCursor.getString(2);
                billTable.tableNumber = tablesCursor.getString(3);
                billTable.timePrice = tablesCursor.getDouble(4);
                billTable.timeMinimum = tablesCursor.getInt(5);
                billTable.timeStart = tablesCursor.getString(6);
                billTable.timeEnd = tablesCursor.getString(7);
                billTable.timeAmount = tablesCursor.getInt(8);
                billTable.amount = tablesCursor.getDouble(9);
                billTable.dateTime = tablesCursor.getString(10);
                billTables.add(billTable);
            } while (tablesCursor.moveToNext());
        }
        tablesCursor.close();

        return billTables;
    }

}
