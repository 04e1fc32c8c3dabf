/*
 * Stores restaurant bills in a local SQLite table and turns its rows into the app's bill models. A
 * sync flow reads the newest UpdatedAt through getSyncDate, then writes a received batch with
 * persistInTransaction, which inserts or replaces each row by Id inside one transaction. Read
 * methods join Bill with the Table, Hall, User and Client tables to fill UIBill and
 * UIBillSettings. The list queries also filter by the current work date from SettingTable. Every
 * method gets the writable database from the DatabaseHandler it is given, and the class keeps no
 * state of its own.
 */
package com.lorletor.waiter.db_tables.bill_scheme;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBill;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.db_tables.local_scheme.UserTable;
import com.lorletor.waiter.db_tables.public_scheme.MarketingBonusTable;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;

/**
 * All members are static, so callers pass a DatabaseHandler on every call and nothing is cached
 * between calls.
 */
public class BillTable {

    /**
     * Table name shared by CREATE_TABLE and every query, insert and update below.
     */
    public static final String BILL = "Bill";

    /**
     * Text primary key; INSERT OR REPLACE in persistInTransaction uses it to decide whether an
     * incoming bill overwrites an existing row.
     */
    public static final String KEY_ID = "Id";
    public static final String KEY_NUMBER = "Number";
    public static final String KEY_WAITER_ID = "WaiterId";
    public static final String KEY_TABLE_ID = "TableId";
    public static final String KEY_COURSES_AMOUNT = "CoursesAmount";
    public static final String KEY_ENTRY = "Entry";
    public static final String KEY_SERVICE = "Service";
    public static final String KEY_DISCOUNT = "Discount";
    public static final String KEY_PEOPLE_COUNT = "PeopleCount";
    /**
     * Booleans are stored as INTEGER 0 or 1; the list queries keep only rows where this column
     * equals 1.
     */
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_AMOUNT = "Amount";
    public static final String KEY_WORK_DATE = "WorkDate";
    public static final String KEY_TERMINAL_ID = "TerminalId";
    public static final String KEY_OPEN_DATE = "OpenDate";
    public static final String KEY_CLOSE_DATE = "CloseDate";
    public static final String KEY_BILL_TYPE = "BillType";
    public static final String KEY_DISCOUNT_SUM = "DiscountSum";
    public static final String KEY_CARD_CODE = "CardCode";
    public static final String KEY_DISCOUNT_AMOUNT = "DiscountAmount";
    public static final String KEY_SERVICE_AMOUNT = "ServiceAmount";
    public static final String KEY_IS_ONLINE = "IsOnline";
    public static final String KEY_CLIENT_ID = "ClientId";
    public static final String KEY_CLIENT_CARD_ID = "ClientCardId";
    public static final String KEY_ACCUMULATION_ACCOUNT = "AccumulationAccount";
    public static final String KEY_DEPOSIT = "Deposit";
    public static final String KEY_DESCRIPTION = "Description";
    public static final String KEY_PAY_DESCRIPTION = "PayDescription";
    public static final String KEY_TABLE_DEPOSIT = "TableDeposit";
    public static final String KEY_TAX = "Tax";
    public static final String KEY_IS_ACCUMULATION = "IsAccumulation";
    public static final String KEY_COLOR = "Color";
    public static final String KEY_INFORMATION = "Information";
    /**
     * Stored as text and compared as text, both in ORDER BY and in the Java compareTo in
     * getSyncDate, so values must share one format that sorts in time order.
     */
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_TAX_SUM = "TaxSum";
    public static final String KEY_ACCUMULATION_SUM = "AccumulationSum";
    /**
     * persistInTransaction writes a fixed -1 here for every bill, whatever the incoming data
     * holds.
     */
    public static final String KEY_NOTIFIER_ID = "NotifierId";
    public static final String KEY_DELIVERY_AMOUNT = "DeliveryAmount";
    public static final String KEY_IS_DELIVERY_IN_CASH = "IsDeliveryInCash";
    public static final String KEY_ADVANCED_TEXT = "AdvancedText";
    public static final String KEY_GUEST_HOSTESS_ID = "GuestHostessId";
    public static final String KEY_TABLE_RESERVE_ID = "TableReserveId";

    /**
     * Column order here matches the order of the 41 placeholders in persistInTransaction. Boolean
     * flags use INTEGER, money values use REAL, and ids and timestamps use TEXT. SQLite column
     * affinity converts bound values to these types on insert.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + BILL + "(" +
                    KEY_ID + " TEXT PRIMARY KEY, " +
                    KEY_NUMBER + " TEXT,    " +
                    KEY_WAITER_ID + " TEXT,    " +
                    KEY_TABLE_ID + " TEXT,    " +
                    KEY_COURSES_AMOUNT + " REAL,    " +
                    KEY_ENTRY + " REAL,    " +
                    KEY_SERVICE + " INTEGER, " +
                    KEY_DISCOUNT + " INTEGER, " +
                    KEY_PEOPLE_COUNT + " INTEGER, " +
                    KEY_IS_ACTIVE + " INTEGER, " +
                    KEY_AMOUNT + " REAL,    " +
                    KEY_WORK_DATE + " TEXT,    " +
                    KEY_TERMINAL_ID + " TEXT,    " +
                    KEY_OPEN_DATE + " TEXT,    " +
                    KEY_CLOSE_DATE + " TEXT,    " +
                    KEY_BILL_TYPE + " INTEGER, " +
                    KEY_DISCOUNT_SUM + " REAL,    " +
                    KEY_CARD_CODE + " TEXT,    " +
                    KEY_DISCOUNT_AMOUNT + " REAL,    " +
                    KEY_SERVICE_AMOUNT + " REAL,    " +
                    KEY_IS_ONLINE + " INTEGER, " +
                    KEY_CLIENT_ID + " TEXT,    " +
                    KEY_CLIENT_CARD_ID + " TEXT,    " +
                    KEY_ACCUMULATION_ACCOUNT + " INTEGER, " +
                    KEY_DEPOSIT + " REAL,    " +
                    KEY_DESCRIPTION + " TEXT,    " +
                    KEY_PAY_DESCRIPTION + " TEXT,    " +
                    KEY_TABLE_DEPOSIT + " REAL,    " +
                    KEY_TAX + " INTEGER, " +
                    KEY_IS_ACCUMULATION + " INTEGER, " +
                    KEY_COLOR + " REAL,    " +
                    KEY_INFORMATION + " TEXT,    " +
                    KEY_UPDATED_AT + " TEXT,    " +
                    KEY_TAX_SUM + " REAL,    " +
                    KEY_ACCUMULATION_SUM + " REAL,    " +
                    KEY_NOTIFIER_ID + " TEXT,    " +
                    KEY_DELIVERY_AMOUNT + " REAL,    " +
                    KEY_IS_DELIVERY_IN_CASH + " INTEGER, " +
                    KEY_ADVANCED_TEXT + " TEXT,    " +
                    KEY_GUEST_HOSTESS_ID + " TEXT,    " +
                    KEY_TABLE_RESERVE_ID + " TEXT)" +
                    "    ";

    /**
     * Returns the largest UpdatedAt in the whole table, or null when the table is empty or every
     * value is NULL. If that value sorts after the server time in SettingTable, the smallest
     * UpdatedAt is returned instead. The later sync step decides what to fetch from this value.
     */
    public static String getSyncDate(DatabaseHandler crudDb) {
        String syncDate = null;
        SQLiteDatabase db = crudDb.getMyWritableDatabase();

        // Read before the queries; when it is null the fallback below never runs and the newest
        // value is returned unchecked.
        String serverDateTimeString = SettingTable.getServerDateTime(crudDb);

        // SQLite sorts NULLs last in DESC order, so this picks the largest non-null UpdatedAt
        // whenever one exists.
        Cursor cursor = db.query(BILL,
                new String[]{KEY_UPDATED_AT},
                null, null, null, null, KEY_UPDATED_AT + " DESC", "1");

        // On an empty table moveToFirst fails, so syncDate stays null.
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        // Latest date is ahead of the server time: fall back to the earliest one
        if (syncDate != null && serverDateTimeString != null && syncDate.compareTo(serverDateTimeString) > 0) {
            // In ascending order SQLite puts NULLs first, so a single row with a NULL UpdatedAt
            // makes this fallback return null. Example: stored values "A" and "C" with server time
            // "B": "C" sorts after "B", so "A" is returned.
            cursor = db.query(BILL,
                    new String[]{KEY_UPDATED_AT},
                    null, null, null, null, KEY_UPDATED_AT + " ASC", "1");

            if (cursor.moveToFirst()) {
                syncDate = cursor.getString(0);
                cursor.close();
            }
        }

        return syncDate;
    }

    /**
     * Same choice as the overload above, but it looks only at bills whose WaiterId equals userId.
     * It returns null when that waiter has no bills.
     */
    public static String getSyncDate(DatabaseHandler crudDb, String userId) {
        String syncDate = null;
        SQLiteDatabase db = crudDb.getMyWritableDatabase();

        String serverDateTimeString = SettingTable.getServerDateTime(crudDb);

        // Parameterised so userId is never spliced into the SQL text.
        String sql = "SELECT " + KEY_UPDATED_AT +
                " FROM " + BILL +
                " WHERE " + KEY_WAITER_ID + " = ?" +
                " ORDER BY " + KEY_UPDATED_AT + " DESC" +
                " LIMIT 1";

        // Android throws IllegalArgumentException when a bind argument is null, so userId must be
        // non-null.
        Cursor cursor = db.rawQuery(sql, new String[]{userId});

        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        // Latest date is ahead of the server time: fall back to the earliest one
        if (syncDate != null && serverDateTimeString != null && syncDate.compareTo(serverDateTimeString) > 0) {
            sql = "SELECT " + KEY_UPDATED_AT +
                    " FROM " + BILL +
                    " WHERE " + KEY_WAITER_ID + " = ?" +
                    " ORDER BY " + KEY_UPDATED_AT + " ASC" +
                    " LIMIT 1";

            cursor = db.rawQuery(sql, new String[]{userId});

            if (cursor.moveToFirst()) {
                syncDate = cursor.getString(0);
                cursor.close();
            }
        }

        return syncDate;
    }

    /**
     * Writes the whole batch in one transaction. It returns 1 when every bill was stored and 2
     * when anything threw, in which case no bill from the batch stays written. An empty list
     * commits nothing and still returns 1.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoBill> bills) {

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();
        SQLiteStatement stmt;

        // Always set on both paths: 1 after a commit and 2 after a caught exception.
        int status;

        try {
            // Started before the statement is compiled, so a failure in compileStatement also ends
            // in the catch and the finally below.
            sqLiteDatabase.beginTransaction();

            // Compiled once and reused for every bill. The 41 placeholders follow CREATE_TABLE's
            // column order, so binding index n fills the n-th listed column. INSERT OR REPLACE
            // removes any row with the same Id before inserting, so every column is rewritten.
            stmt = sqLiteDatabase.compileStatement(
                    "INSERT OR REPLACE INTO " + BILL + " (" +
                            KEY_ID + ", " +
                            KEY_NUMBER + ", " +
                            KEY_WAITER_ID + ", " +
                            KEY_TABLE_ID + ", " +
                            KEY_COURSES_AMOUNT + ", " +
                            KEY_ENTRY + ", " +
                            KEY_SERVICE + ", " +
                            KEY_DISCOUNT + ", " +
                            KEY_PEOPLE_COUNT + ", " +
                            KEY_IS_ACTIVE + ", " +
                            KEY_AMOUNT + ", " +
                            KEY_WORK_DATE + ", " +
                            KEY_TERMINAL_ID + ", " +
                            KEY_OPEN_DATE + ", " +
                            KEY_CLOSE_DATE + ", " +
                            KEY_BILL_TYPE + ", " +
                            KEY_DISCOUNT_SUM + ", " +
                            KEY_CARD_CODE + ", " +
                            KEY_DISCOUNT_AMOUNT + ", " +
                            KEY_SERVICE_AMOUNT + ", " +
                            KEY_IS_ONLINE + ", " +
                            KEY_CLIENT_ID + ", " +
                            KEY_CLIENT_CARD_ID + ", " +
                            KEY_ACCUMULATION_ACCOUNT + ", " +
                            KEY_DEPOSIT + ", " +
                            KEY_DESCRIPTION + ", " +
                            KEY_PAY_DESCRIPTION + ", " +
                            KEY_TABLE_DEPOSIT + ", " +
                            KEY_TAX + ", " +
                            KEY_IS_ACCUMULATION + ", " +
                            KEY_COLOR + ", " +
                            KEY_INFORMATION + ", " +
                            KEY_UPDATED_AT + ", " +
                            KEY_TAX_SUM + ", " +
                            KEY_ACCUMULATION_SUM + ", " +
                            KEY_NOTIFIER_ID + ", " +
                            KEY_DELIVERY_AMOUNT + ", " +
                            KEY_IS_DELIVERY_IN_CASH + ", " +
                            KEY_ADVANCED_TEXT + ", " +
                            KEY_GUEST_HOSTESS_ID + ", " +
                            KEY_TABLE_RESERVE_ID + ") " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            InfoBill bill;
            // Each pass binds all 41 indexes before execute, so no value carries over from the
            // previous bill.
            for (int i = 0; i < bills.size(); i++) {
                bill = bills.get(i);

                // Android's bindString throws IllegalArgumentException on null. A bill with a null
                // id, number, workDate, terminalId or openDate therefore fails the whole batch and
                // gives status 2.
                stmt.bindString(1, bill.id);
                stmt.bindString(2, bill.number);

                // Empty and null ids are both stored as NULL here and for the other
                // TextUtils.isEmpty checks, so readers never see an empty-string reference.
                if (TextUtils.isEmpty(bill.waiterId)) stmt.bindNull(3);
                else stmt.bindString(3, bill.waiterId);

                if (TextUtils.isEmpty(bill.tableId)) stmt.bindNull(4);
                else stmt.bindString(4, bill.tableId);

                // Doubles bound into INTEGER columns such as Service, Discount and PeopleCount are
                // stored as integers when they have no fractional part, for example 10.0 becomes
                // 10.
                stmt.bindDouble(5, bill.coursesAmount);
                stmt.bindDouble(6, bill.entry);
                stmt.bindDouble(7, bill.service);
                stmt.bindDouble(8, bill.discount);
                stmt.bindDouble(9, bill.peopleCount);
                // A true flag becomes 1.0, which INTEGER affinity stores as 1, so the IsActive = 1
                // filters in the read queries match it.
                stmt.bindDouble(10, bill.isActive ? 1 : 0);
                stmt.bindDouble(11, bill.amount);
                stmt.bindString(12, bill.workDate);
                stmt.bindString(13, bill.terminalId);
                stmt.bindString(14, bill.openDate);

                if (TextUtils.isEmpty(bill.closeDate)) stmt.bindNull(15);
                else stmt.bindString(15, bill.closeDate);

                // Stored as an integer; the list queries compare it with a string argument, which
                // SQLite converts back to a number because the column has INTEGER affinity.
                stmt.bindLong(16, bill.billType);
                stmt.bindDouble(17, bill.discountSum);

                if (TextUtils.isEmpty(bill.cardCode)) stmt.bindNull(18);
                else stmt.bindString(18, bill.cardCode);

                stmt.bindDouble(19, bill.discountAmount);
                stmt.bindDouble(20, bill.serviceAmount);
                stmt.bindLong(21, bill.isOnline ? 1 : 0);

                if (TextUtils.isEmpty(bill.clientId)) stmt.bindNull(22);
                else stmt.bindString(22, bill.clientId);

                if (TextUtils.isEmpty(bill.clientCardId)) stmt.bindNull(23);
                else stmt.bindString(23, bill.clientCardId);

                stmt.bindLong(24, bill.accumulationAccount);
                stmt.bindDouble(25, bill.deposit);

                // Unlike the ids above, only null maps to NULL here; an empty description is kept
                // as an empty string.
                if (bill.description == null) stmt.bindNull(26);
                else stmt.bindString(26, bill.description);

                if (bill.payDescription == null) stmt.bindNull(27);
                else stmt.bindString(27, bill.payDescription);

                stmt.bindDouble(28, bill.tableDeposit);
                stmt.bindLong(29, bill.tax);
                stmt.bindLong(30, bill.isAccumulation ? 1 : 0);
                // Bound as a long into a REAL column, so SQLite keeps it as a floating-point
                // value. The readers convert it back with getLong.
                stmt.bindLong(31, bill.color);

                if (bill.information == null) stmt.bindNull(32);
                else stmt.bindString(32, bill.information);

                // A NULL here leaves the row out of getSyncDate's newest pick, but makes its
                // ascending fallback return null.
                if (bill.updatedAt == null) stmt.bindNull(33);
                else stmt.bindString(33, bill.updatedAt);

                stmt.bindDouble(34, bill.taxSum);
                stmt.bindDouble(35, bill.accumulationSum);
                // Notifier, delivery and advanced text get fixed defaults
                stmt.bindLong(36, -1);
                stmt.bindDouble(37, 0);
                stmt.bindLong(38, 0);
                stmt.bindNull(39);

                if (bill.guestHostessId == null) stmt.bindNull(40);
                else stmt.bindString(40, bill.guestHostessId);

                if (bill.tableReserveId == null) stmt.bindNull(41);
                else stmt.bindString(41, bill.tableReserveId);

                // Runs the insert-or-replace for this bill; a constraint or I/O error throws and
                // skips straight to the catch.
                stmt.execute();
                // Resets all parameters to NULL before the next bill is bound.
                stmt.clearBindings();
            }
            // Reached only after every bill executed. Without this call endTransaction rolls back
            // all rows written so far.
            sqLiteDatabase.setTransactionSuccessful();
            status = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            status = 2;
        } finally {
            // Runs on both paths: it commits when the transaction was marked successful and rolls
            // back otherwise.
            sqLiteDatabase.endTransaction();

        }
        return status;
    }

    /**
     * Returns the active bills of one billType owned by userId on the current work date, ordered
     * by OpenDate. It returns an empty list when none match. The columns it reads are the same as
     * getUIBill's, minus Deposit.
     */
    public static ArrayList<UIBill> getUIBills(DatabaseHandler crudDb,
                                               int billType,
                                               String userId) {
        ArrayList<UIBill> uiBills = new ArrayList<>();

        SQLiteDatabase db = crudDb.getMyWritableDatabase();

        // The work date comes from SettingTable; if it is null the rawQuery below throws, because
        // Android rejects null bind arguments.
        String workDate = SettingTable.getWorkDate(crudDb);

        // LEFT JOINs keep bills whose table or hall row is missing; their hall id, hall title and
        // table number read back as null. Table is quoted because it is an SQL keyword. The SELECT
        // order fixes the cursor indexes used below.
        Cursor cursor = db.rawQuery(
                "SELECT b." + BillTable.KEY_ID + ", " +
                        "b." + BillTable.KEY_TABLE_ID + ", " +
                        "t.HallId, " +
                        "b." + BillTable.KEY_TERMINAL_ID + ", " +
                        "b." + BillTable.KEY_CLIENT_ID + ", " +
                        "b." + BillTable.KEY_WAITER_ID + ", " +
                        "b." + BillTable.KEY_OPEN_DATE + ", " +
                        "b." + BillTable.KEY_CLOSE_DATE + ", " +
                        "b." + BillTable.KEY_DESCRIPTION + ", " +
                        "b." + BillTable.KEY_NUMBER + ", " +
                        "h.Title, " +
                        "t.Number, " +
                        "b." + BillTable.KEY_DISCOUNT + ", " +
                        "b." + BillTable.KEY_SERVICE + ", " +
                        "b." + BillTable.KEY_COLOR + ", " +
                        "b." + BillTable.KEY_AMOUNT + ", " +
                        "b." + BillTable.KEY_PEOPLE_COUNT + ", " +
                        "b." + BillTable.KEY_ACCUMULATION_ACCOUNT +
                        " FROM " + BillTable.BILL + " b " +
                        "LEFT JOIN " +
                        "'Table' t " +
                        "ON t.Id = " +
                        "b." + BillTable.KEY_TABLE_ID + " " +
                        "LEFT JOIN Hall h " +
                        "ON h.Id = " +
                        "t.HallId" +
                        " WHERE b." + BillTable.KEY_IS_ACTIVE + " = 1" +
                        " AND b." + BillTable.KEY_BILL_TYPE + " = ?" +
                        " AND b." + BillTable.KEY_WAITER_ID + " = ?" +
                        " AND b." + BillTable.KEY_WORK_DATE + " = ?" +
                        " ORDER BY b." + BillTable.KEY_OPEN_DATE,
                new String[]{String.valueOf(billType), userId, workDate});

        // No rows leaves the list empty.
        if (cursor.moveToFirst()) {

            UIBill uiBill;

            Long color;

            do {
                uiBill = new UIBill();
                uiBill.id = cursor.getString(0);
                uiBill.tableId = cursor.getString(1);
                uiBill.hallId = cursor.getString(2);
                uiBill.terminalId = cursor.getString(3);
                uiBill.clientId = cursor.getString(4);
                uiBill.waiterId = cursor.getString(5);
                uiBill.openDate = cursor.getString(6);
                uiBill.closeDate = cursor.getString(7);
                uiBill.description = cursor.getString(8);
                uiBill.billNumber = cursor.getString(9);
                uiBill.hallTitle = cursor.getString(10);
                uiBill.tableNumber = cursor.getString(11);
                // On a NULL column, Android cursors return 0 from getInt, getLong and getDouble,
                // so missing discount, service or amounts read as 0.
                uiBill.discount = cursor.getInt(12);
                uiBill.service = cursor.getInt(13);

                // Read as a long from the REAL Color column, which drops any fractional part.
                color = cursor.getLong(14);

                uiBill.color = color;
                uiBill.sumAmount = cursor.getDouble(15);
                uiBill.peopleCount = cursor.getInt(16);
                // Index 17 here is AccumulationAccount; in getUIBill the same field sits at 18
                // because Deposit is selected before it.
                uiBill.accumulation = cursor.getInt(17);

                uiBills.add(uiBill);
            } while (cursor.moveToNext());
            cursor.close();
        }

        return uiBills;
    }

    /**
     * Loads one bill with waiter name, client name, table pricing and hall, or returns null when
     * no bill has that id. Only for a found bill does it then add the marketing action id and,
     * when set, the guest hostess name through two more lookups.
     */
    public static UIBillSettings getUIBillSettings(DatabaseHandler db,
                                                   String billId) {
        UIBillSettings uiBillSettings = null;

        SQLiteDatabase sqLiteDb = db.getMyWritableDatabase();

        // Each joined table adds one row at most per bill, because the joins match on Id. The
        // column order here sets the cursor indexes read below.
        String sql = "SELECT b." + KEY_ID + ", " +
                "b." + KEY_TERMINAL_ID + ", " +
                "b." + KEY_WAITER_ID + ", " +
                "u.FirstName, " +
                "b." + KEY_CLIENT_ID + ", " +
                "c.FirstName, " +
                "c.Patronymic, " +
                "c.LastName, " +
                "b." + KEY_DEPOSIT + ", " +
                "b." + KEY_TABLE_ID + ", " +
                "t.Number, " +
                "t.Deposit, " +
                "t.TimePrice, " +
                "t.TimeMinimum, " +
                "t.HallId, " +
                "h.Title, " +
                "b." + BillTable.KEY_DISCOUNT + ", " +
                "b." + BillTable.KEY_DISCOUNT_SUM + ", " +
                "b." + BillTable.KEY_SERVICE + ", " +
                "b." + BillTable.KEY_DESCRIPTION + ", " +
                "b." + BillTable.KEY_CLIENT_CARD_ID + ", " +
                "b." + BillTable.KEY_PEOPLE_COUNT + ", " +
                "b." + BillTable.KEY_AMOUNT + ", " +
                "b." + BillTable.KEY_NUMBER + ", " +
                "b." + BillTable.KEY_ACCUMULATION_ACCOUNT + ", " +
                "b." + BillTable.KEY_GUEST_HOSTESS_ID +
                " FROM " + BillTable.BILL + " b " +
                "LEFT JOIN User u " +
                "ON u.Id = b." + BillTable.KEY_WAITER_ID + " " +
                "LEFT JOIN 'Table' t " +
                "ON t.Id = b." + BillTable.KEY_TABLE_ID + " " +
                "LEFT JOIN Hall h " +
                "ON h.Id = t.HallId " +
                "LEFT JOIN Client c " +
                "ON c.Id = b." + BillTable.KEY_CLIENT_ID + " " +
                "LEFT JOIN ClientCard cc " +
                "ON cc.Id = b." + BillTable.KEY_CLIENT_CARD_ID + " " +
                "WHERE b." + BillTable.KEY_ID + " = ? ";

        // billId must be non-null, because a null bind argument throws.
        Cursor cursor = sqLiteDb.rawQuery(sql, new String[]{billId});

        if (cursor.moveToFirst()) {
            uiBillSettings = new UIBillSettings();

            uiBillSettings.billId = cursor.getString(0);
            uiBillSettings.terminalId = cursor.getString(1);
            uiBillSettings.userId = cursor.getString(2);
            uiBillSettings.userName = cursor.getString(3);
            uiBillSettings.clientId = cursor.getString(4);

            String clientFirstName = cursor.getString(5);
            String clientPatronymic = cursor.getString(6);
            String clientLastName = cursor.getString(7);

            // No client id gives a null name. With a client id but no joined Client row, all three
            // parts are null and the name is the empty string. Each part is included only when it
            // is not null.
            if (uiBillSettings.clientId == null) uiBillSettings.clientName = null;
            else {
                uiBillSettings.clientName =
                        (clientLastName == null ? "" : clientLastName + " ") +
                                (clientFirstName == null ? "" : " " + clientFirstName) +
                                (clientPatronymic == null ? "" : " " + clientPatronymic);
            }

            // Taken from the bill's own Deposit column, not from the Client table.
            uiBillSettings.clientDeposit = cursor.getDouble(8);
            uiBillSettings.tableId = cursor.getString(9);
            uiBillSettings.tableName = cursor.getString(10);
            uiBillSettings.tableDeposit = cursor.getDouble(11);
            uiBillSettings.timePrice = cursor.getDouble(12);
            uiBillSettings.minTime = cursor.getInt(13);
            uiBillSettings.hallId = cursor.getString(14);
            uiBillSettings.hallTitle = cursor.getString(15);
            uiBillSettings.discount = cursor.getInt(16);
            uiBillSettings.sumDiscount = cursor.getDouble(17);
            uiBillSettings.service = cursor.getInt(18);
            uiBillSettings.description = cursor.getString(19);
            uiBillSettings.clientCardId = cursor.getString(20);
            uiBillSettings.peopleCount = cursor.getInt(21);
            uiBillSettings.sumAmount = cursor.getDouble(22);
            uiBillSettings.billNumber = cursor.getString(23);
            uiBillSettings.accumulation = cursor.getInt(24);
            // Only an exact -1 counts as not updated; a NULL Deposit reads as 0 and so counts as
            // updated.
            uiBillSettings.isDepositUpdated = uiBillSettings.clientDeposit != -1;
            uiBillSettings.guestHostessId = cursor.getString(25);

            cursor.close();
        }

        // Runs after the cursor work, only when the bill was found.
        if (uiBillSettings != null) {
            uiBillSettings.actionId = MarketingBonusTable.getBillActionId(db, billId);
        }

        // The name stays unset when the hostess id has no matching user.
        if (uiBillSettings != null && uiBillSettings.guestHostessId != null) {
            UIUser guestHostess = UserTable.getUser(db, uiBillSettings.guestHostessId);
            if (guestHostess != null) {
                uiBillSettings.guestHostessName = guestHostess.name;
            }
        }

        return uiBillSettings;
    }

    /**
     * Loads one bill by id with the same joins as getUIBills, but without the active, type, waiter
     * or work-date filters. It returns null when no row matches.
     */
    public static UIBill getUIBill(DatabaseHandler crudDb, String billId) {

        UIBill uiBill = null;

        SQLiteDatabase db = crudDb.getMyWritableDatabase();

        // Deposit is selected at index 17 and AccumulationAccount at 18; the reads below depend on
        // this order.
        Cursor cursor = db.rawQuery(
                "SELECT b." + BillTable.KEY_ID + ", " +
                        "b." + BillTable.KEY_TABLE_ID + ", " +
                        "t.HallId, " +
                        "b." + BillTable.KEY_TERMINAL_ID + ", " +
                        "b." + BillTable.KEY_CLIENT_ID + ", " +
                        "b." + BillTable.KEY_WAITER_ID + ", " +
                        "b." + BillTable.KEY_OPEN_DATE + ", " +
                        "b." + BillTable.KEY_CLOSE_DATE + ", " +
                        "b." + BillTable.KEY_DESCRIPTION + ", " +
                        "b." + BillTable.KEY_NUMBER + ", " +
                        "h.Title, " +
                        "t.Number, " +
                        "b." + BillTable.KEY_DISCOUNT + ", " +
                        "b." + BillTable.KEY_SERVICE + ", " +
                        "b." + BillTable.KEY_COLOR + ", " +
                        "b." + BillTable.KEY_AMOUNT + ", " +
                        "b." + BillTable.KEY_PEOPLE_COUNT + ", " +
                        "b." + BillTable.KEY_DEPOSIT + ", " +
                        "b." + BillTable.KEY_ACCUMULATION_ACCOUNT +
                        " FROM " + BillTable.BILL + " b " +
                        "LEFT JOIN " +
                        "'Table' t " +
                        "ON t.Id = " +
                        "b." + BillTable.KEY_TABLE_ID + " " +
                        "LEFT JOIN Hall h " +
                        "ON h.Id = " +
                        "t.HallId" +
                        " WHERE b." + BillTable.KEY_ID + " = ?",
                new String[]{billId});

        if (cursor.moveToFirst()) {
            uiBill = new UIBill();
            uiBill.id = cursor.getString(0);
            uiBill.tableId = cursor.getString(1);
            uiBill.hallId = cursor.getString(2);
            uiBill.terminalId = cursor.getString(3);
            uiBill.clientId = cursor.getString(4);
            uiBill.waiterId = cursor.getString(5);
            uiBill.openDate = cursor.getString(6);
            uiBill.closeDate = cursor.getString(7);
            uiBill.description = cursor.getString(8);
            uiBill.billNumber = cursor.getString(9);
            uiBill.hallTitle = cursor.getString(10);
            uiBill.tableNumber = cursor.getString(11);
            uiBill.discount = cursor.getInt(12);
            uiBill.service = cursor.getInt(13);
            uiBill.color = cursor.getLong(14);
            uiBill.sumAmount = cursor.getDouble(15);
            uiBill.peopleCount = cursor.getInt(16);
            // Also taken from the bill's own Deposit column.
            uiBill.clientDeposit = cursor.getDouble(17);
            uiBill.accumulation = cursor.getInt(18);
            cursor.close();
        }

        return uiBill;
    }

    /**
     * Returns only the ids that getUIBills would list for the same arguments. It uses the same
     * WHERE clause and the same ORDER BY on OpenDate, without the joins.
     */
    public static ArrayList<String> getUIBillIds(DatabaseHandler crudDb,
                                                 int billType,
                                                 String userId) {
        ArrayList<String> uiBills = new ArrayList<>();

        SQLiteDatabase db = crudDb.getMyWritableDatabase();

        String workDate = SettingTable.getWorkDate(crudDb);

        // No join is needed because only Bill columns are read.
        Cursor cursor = db.rawQuery(
                "SELECT b." + BillTable.KEY_ID +
                        " FROM " + BillTable.BILL + " b " +
                        " WHERE b." + BillTable.KEY_IS_ACTIVE + " = 1" +
                        " AND b." + BillTable.KEY_BILL_TYPE + " = ?" +
                        " AND b." + BillTable.KEY_WAITER_ID + " = ?" +
                        " AND b." + BillTable.KEY_WORK_DATE + " = ?" +
                        " ORDER BY b." + BillTable.KEY_OPEN_DATE,
                new String[]{String.valueOf(billType), userId, workDate});

        if (cursor.moveToFirst()) {
            do {
                uiBills.add(cursor.getString(0));
            } while (cursor.moveToNext());
            cursor.close();
        }

        return uiBills;
    }

    /**
     * Reassigns one bill to another waiter. If no row has billId, nothing changes. UpdatedAt is
     * left untouched, so getSyncDate does not see this change.
     */
    public static void updateWaiterId(DatabaseHandler db, String billId, String userId) {
        SQLiteDatabase sqLiteDb = db.getMyWritableDatabase();

        ContentValues cv = new ContentValues();
        // A null userId is stored as NULL, which takes the bill out of every per-waiter query.
        cv.put(BillTable.KEY_WAITER_ID, userId);

        // The count of updated rows that update returns is discarded.
        sqLiteDb.update(BillTable.BILL, cv, BillTable.KEY_ID + " = ? ", new String[]{billId});
    }
}
