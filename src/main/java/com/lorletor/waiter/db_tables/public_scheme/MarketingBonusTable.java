/*
 * Keeps the SQLite schema and queries for the MarketingBonus table. Each row stores a marketing
 * event id next to bill, client, course and card ids, with quantity, value, amount, status and
 * validity fields. Downloaded InfoMarketingBonus objects are upserted in one transaction through a
 * compiled 22-parameter statement keyed by the text Id, so a bonus sent again overwrites its row.
 * The UpdatedAt column and the server time in SettingTable give the sync timestamp. Active rows
 * are searched by FromBillId to find the event tied to a bill.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoMarketingBonus;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;

public class MarketingBonusTable {

    public static final String MARKETING_BONUS = "MarketingBonus";
    /**
     * Quantity, Value and Amount are REAL; Status, ValidInterval, Level and the two flags are
     * INTEGER; every other column is TEXT. The class-qualified KEY_ names allow use of constants
     * declared below.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + MARKETING_BONUS +
            "(" +
            MarketingBonusTable.KEY_ID + " TEXT PRIMARY KEY, " +
            MarketingBonusTable.KEY_MARKETING_EVENT_ID + " TEXT,    " +
            MarketingBonusTable.KEY_FROM_BILL_ID + " TEXT,    " +
            MarketingBonusTable.KEY_CLIENT_ID + " TEXT,    " +
            MarketingBonusTable.KEY_RECEIVED_DATE_TIME + " TEXT,    " +
            MarketingBonusTable.KEY_TYPE + " TEXT,    " +
            MarketingBonusTable.KEY_COURSE_ID + " TEXT,    " +
            MarketingBonusTable.KEY_QUANTITY + " REAL,    " +
            MarketingBonusTable.KEY_VALUE + " REAL,    " +
            MarketingBonusTable.KEY_AMOUNT + " REAL,    " +
            MarketingBonusTable.KEY_VALIDITY + " TEXT,    " +
            MarketingBonusTable.KEY_TO_BILL_ID + " TEXT,    " +
            MarketingBonusTable.KEY_BILL_COURSE_ID + " TEXT,    " +
            MarketingBonusTable.KEY_CLIENT_CARD_ID + " TEXT,    " +
            MarketingBonusTable.KEY_TOOK_DATE_TIME + " TEXT,    " +
            MarketingBonusTable.KEY_STATUS + " INTEGER, " +
            MarketingBonusTable.KEY_IS_ACTIVE + " INTEGER, " +
            MarketingBonusTable.KEY_UPDATED_AT + " TEXT,    " +
            MarketingBonusTable.KEY_IS_ACTIVITY + " INTEGER, " +
            MarketingBonusTable.KEY_VALID_INTERVAL + " INTEGER, " +
            MarketingBonusTable.KEY_FROM_CLIENT_ID + " TEXT,    " +
            MarketingBonusTable.KEY_LEVEL + " INTEGER" +
            ") ";
    public static final String KEY_ID = "Id";
    public static final String KEY_MARKETING_EVENT_ID = "MarketingEventId";
    public static final String KEY_FROM_BILL_ID = "FromBillId";
    public static final String KEY_CLIENT_ID = "ClientId";
    public static final String KEY_RECEIVED_DATE_TIME = "ReceivedDateTime";
    public static final String KEY_TYPE = "Type";
    public static final String KEY_COURSE_ID = "CourseId";
    public static final String KEY_QUANTITY = "Quantity";
    public static final String KEY_VALUE = "Value";
    public static final String KEY_AMOUNT = "Amount";
    public static final String KEY_VALIDITY = "Validity";
    public static final String KEY_TO_BILL_ID = "ToBillId";
    public static final String KEY_BILL_COURSE_ID = "BillCourseId";
    public static final String KEY_CLIENT_CARD_ID = "ClientCardId";
    public static final String KEY_TOOK_DATE_TIME = "TookDateTime";
    public static final String KEY_STATUS = "Status";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_IS_ACTIVITY = "IsActivity";
    public static final String KEY_VALID_INTERVAL = "ValidInterval";
    public static final String KEY_FROM_CLIENT_ID = "FromClientId";
    public static final String KEY_LEVEL = "Level";

    /**
     * The column list, the 22 placeholders and the bind indexes in persistInTransaction must stay
     * in step. A new column must be added to CREATE_TABLE, here and to the binds at its new
     * position, or compileStatement fails or values land in the wrong columns.
     */
    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO " + MARKETING_BONUS +
            "(" +
            KEY_ID + ", " +
            KEY_MARKETING_EVENT_ID + ", " +
            KEY_FROM_BILL_ID + ", " +
            KEY_CLIENT_ID + ", " +
            KEY_RECEIVED_DATE_TIME + ", " +
            KEY_TYPE + ", " +
            KEY_COURSE_ID + ", " +
            KEY_QUANTITY + ", " +
            KEY_VALUE + ", " +
            KEY_AMOUNT + ", " +
            KEY_VALIDITY + ", " +
            KEY_TO_BILL_ID + ", " +
            KEY_BILL_COURSE_ID + ", " +
            KEY_CLIENT_CARD_ID + ", " +
            KEY_TOOK_DATE_TIME + ", " +
            KEY_STATUS + ", " +
            KEY_IS_ACTIVE + ", " +
            KEY_UPDATED_AT + ", " +
            KEY_IS_ACTIVITY + ", " +
            KEY_VALID_INTERVAL + ", " +
            KEY_FROM_CLIENT_ID + ", " +
            KEY_LEVEL + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Returns 1 when every bonus was written and committed, or 2 if any bind or execute threw.
     * endTransaction then rolls back all rows of this call, so the table never keeps part of a
     * batch. id, marketingEventId and updatedAt go through bindString, which rejects null, so each
     * bonus must carry them.
     */
    public static int persistInTransaction(DatabaseHandler dbHandler, ArrayList<InfoMarketingBonus> bonusItems) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        try {
            db.beginTransaction();
            SQLiteStatement insertStatement = db.compileStatement(INSERT_QUERY);

            InfoMarketingBonus bonusItem;
            for (int i = 0; i < bonusItems.size(); i++) {
                bonusItem = bonusItems.get(i);
                insertStatement.bindString(1, bonusItem.id);
                insertStatement.bindString(2, bonusItem.marketingEventId);
                // Each optional text field follows this pattern, with empty or null becoming SQL
                // NULL. The eleven such fields are FromBillId, ClientId, ReceivedDateTime, Type,
                // CourseId, Validity, ToBillId, BillCourseId, ClientCardId, TookDateTime and
                // FromClientId.
                if (TextUtils.isEmpty(bonusItem.fromBillId)) {
                    insertStatement.bindNull(3);
                } else {
                    insertStatement.bindString(3, bonusItem.fromBillId);
                }
                if (TextUtils.isEmpty(bonusItem.clientId)) {
                    insertStatement.bindNull(4);
                } else {
                    insertStatement.bindString(4, bonusItem.clientId);
                }
                if (TextUtils.isEmpty(bonusItem.receivedDateTime)) {
                    insertStatement.bindNull(5);
                } else {
                    insertStatement.bindString(5, bonusItem.receivedDateTime);
                }
                if (TextUtils.isEmpty(bonusItem.type)) {
                    insertStatement.bindNull(6);
                } else {
                    insertStatement.bindString(6, bonusItem.type);
                }
                if (TextUtils.isEmpty(bonusItem.courseId)) {
                    insertStatement.bindNull(7);
                } else {
                    insertStatement.bindString(7, bonusItem.courseId);
                }
                insertStatement.bindDouble(8, bonusItem.quantity);
                insertStatement.bindDouble(9, bonusItem.value);
                insertStatement.bindDouble(10, bonusItem.amount);
                if (TextUtils.isEmpty(bonusItem.validity)) {
                    insertStatement.bindNull(11);
                } else {
                    insertStatement.bindString(11, bonusItem.validity);
                }
                if (TextUtils.isEmpty(bonusItem.toBillId)) {
                    insertStatement.bindNull(12);
                } else {
                    insertStatement.bindString(12, bonusItem.toBillId);
                }
                if (TextUtils.isEmpty(bonusItem.billCourseId)) {
                    insertStatement.bindNull(13);
                } else {
                    insertStatement.bindString(13, bonusItem.billCourseId);
                }
                if (TextUtils.isEmpty(bonusItem.clientCardId)) {
                    insertStatement.bindNull(14);
                } else {
                    insertStatement.bindString(14, bonusItem.clientCardId);
                }
                if (TextUtils.isEmpty(bonusItem.tookDateTime)) {
                    insertStatement.bindNull(15);
                } else {
                    insertStatement.bindString(15, bonusItem.tookDateTime);
                }
                // status, validInterval and level are bound as whole numbers. The two booleans
                // become 1 or 0, the value the IsActive = 1 filter in getBillActionId matches.
                insertStatement.bindLong(16, bonusItem.status);
                insertStatement.bindLong(17, bonusItem.isActive ? 1 : 0);
                insertStatement.bindString(18, bonusItem.updatedAt);
                insertStatement.bindLong(19, bonusItem.isActivity ? 1 : 0);
                insertStatement.bindLong(20, bonusItem.validInterval);
                if (TextUtils.isEmpty(bonusItem.fromClientId)) {
                    insertStatement.bindNull(21);
                } else {
                    insertStatement.bindString(21, bonusItem.fromClientId);
                }
                insertStatement.bindLong(22, bonusItem.level);

                insertStatement.execute();
                // Resets all 22 parameters between rows, so each bonus starts from an unbound
                // statement.
                insertStatement.clearBindings();
            }

            db.setTransactionSuccessful();

            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies the same rule as the other tables' getSyncDate to MarketingBonus rows. It returns
     * the newest UpdatedAt unless that sorts after the server time, and then the oldest; null when
     * empty. The text comparison holds only for one shared fixed-width format. With stored "B" and
     * "D" and server time "C", the result is "B".
     */
    public static String getSyncDate(DatabaseHandler dbHandler) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        String serverDateTime = SettingTable.getServerDateTime(dbHandler);
        String syncDate = null;

        Cursor cursor = db.query(MARKETING_BONUS, new String[]{KEY_UPDATED_AT},
                null, null, null, null, "UpdatedAt DESC", "1");
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        // If the newest record is ahead of the server time, fall back to the oldest one
        if (syncDate != null && serverDateTime != null) {
            if (syncDate.compareTo(serverDateTime) > 0) {
                cursor = db.query(MARKETING_BONUS, new String[]{KEY_UPDATED_AT},
                        null, null, null, null, "UpdatedAt ASC", "1");
                if (cursor.moveToFirst()) {
                    syncDate = cursor.getString(0);
                    cursor.close();
                }
            }
        }

        return syncDate;
    }

    /**
     * Returns the MarketingEventId of an active bonus whose FromBillId equals billId, or null when
     * none matches. Bonuses saved with an empty fromBillId hold NULL there and never match. With
     * LIMIT 1 and no ORDER BY, SQLite decides which of several matching rows is read.
     */
    public static String getBillActionId(DatabaseHandler dbHandler, String billId) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        String billActionId = null;

        String query = "SELECT " + KEY_MARKETING_EVENT_ID + " " +
                "FROM " + MARKETING_BONUS + " " +
                "WHERE " + KEY_IS_ACTIVE + " = 1 " +
                "AND " + KEY_FROM_BILL_ID + " = ? " +
                "LIMIT 1";

        Cursor cursor = db.rawQuery(query, new String[]{billId});
        if (cursor.moveToFirst()) {
            billActionId = cursor.getString(0);
            cursor.close();
        }


        return billActionId;
    }

}
