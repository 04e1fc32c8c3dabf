/*
 * Stores marketing events in a local SQLite table and reads them back as UI actions. Lists of
 * InfoMarketingEvent are written in one batch transaction. getSyncDate derives a sync resume point
 * from the UpdatedAt column and the server time held in SettingTable. The two readers map rows to
 * UIAction by column position. Those positional reads depend on the column order fixed in
 * CREATE_TABLE, so the schema, the insert column list and the readers must change together.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoMarketingEvent;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.utils.UtilDate;

import java.util.ArrayList;

public class MarketingEventTable {
    // Table Name
    public static final String MARKETING_EVENT = "MarketingEvent";

    // Table Columns Names
    public static final String KEY_ID = "Id";
    public static final String KEY_EVENT_TYPE = "EventType";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_VALIDITY = "Validity";
    public static final String KEY_DATE_FROM = "DateFrom";
    public static final String KEY_DATE_TO = "DateTo";
    public static final String KEY_DAYS = "Days";
    public static final String KEY_TIME_START = "TimeStart";
    public static final String KEY_TIME_END = "TimeEnd";
    public static final String KEY_STATUS = "Status";
    public static final String KEY_CONDITIONS = "Conditions";
    public static final String KEY_IS_ORDER = "IsOrder";
    public static final String KEY_IS_CLIENT_ONLY = "IsClientOnly";
    public static final String KEY_IS_INVENTORY = "IsInventory";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_TOTAL_PRIZES_COUNT = "TotalPrizesCount";
    public static final String KEY_WINNED_PRIZES_COUNT = "WinnedPrizesCount";
    public static final String KEY_PARENT_ID = "ParentId";

    /**
     * This column order is the order that SELECT * and a null column list return. getAction and
     * getAllActiveActions read columns by index 0 to 17, so inserting a column before ParentId
     * shifts every index. Flags are kept as INTEGER 1 or 0.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + MARKETING_EVENT + "("
                    + KEY_ID + " TEXT PRIMARY KEY, "
                    + KEY_EVENT_TYPE + " TEXT,    "
                    + KEY_TITLE + " TEXT,    "
                    + KEY_VALIDITY + " TEXT,    "
                    + KEY_DATE_FROM + " TEXT,    "
                    + KEY_DATE_TO + " TEXT,    "
                    + KEY_DAYS + " INTEGER, "
                    + KEY_TIME_START + " TEXT,    "
                    + KEY_TIME_END + " TEXT,    "
                    + KEY_STATUS + " INTEGER, "
                    + KEY_CONDITIONS + " TEXT,    "
                    + KEY_IS_ORDER + " INTEGER, "
                    + KEY_IS_CLIENT_ONLY + " INTEGER, "
                    + KEY_IS_INVENTORY + " INTEGER, "
                    + KEY_IS_ACTIVE + " INTEGER, "
                    + KEY_UPDATED_AT + " TEXT,    "
                    + KEY_TOTAL_PRIZES_COUNT + " INTEGER, "
                    + KEY_WINNED_PRIZES_COUNT + " INTEGER, "
                    + KEY_PARENT_ID + " TEXT)    ";

    /**
     * Writes every event in one transaction and returns 1 on commit or 2 if anything throws. On
     * failure nothing from the batch is kept, because setTransactionSuccessful is never reached
     * before endTransaction. INSERT OR REPLACE keys on Id, so an event already stored is
     * overwritten whole instead of duplicated. An empty list commits nothing and still returns 1.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoMarketingEvent> marketingEvents) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        try {
            String insertSql = "INSERT OR REPLACE INTO " + MARKETING_EVENT + "("
                    + KEY_ID + ", "
                    + KEY_EVENT_TYPE + ", "
                    + KEY_TITLE + ", "
                    + KEY_VALIDITY + ", "
                    + KEY_DATE_FROM + ", "
                    + KEY_DATE_TO + ", "
                    + KEY_DAYS + ", "
                    + KEY_TIME_START + ", "
                    + KEY_TIME_END + ", "
                    + KEY_STATUS + ", "
                    + KEY_CONDITIONS + ", "
                    + KEY_IS_ORDER + ", "
                    + KEY_IS_CLIENT_ONLY + ", "
                    + KEY_IS_INVENTORY + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_UPDATED_AT + ", "
                    + KEY_TOTAL_PRIZES_COUNT + ", "
                    + KEY_WINNED_PRIZES_COUNT + ", "
                    + KEY_PARENT_ID + ") "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            mDatabase.beginTransaction();
            // One compiled statement is reused for all rows. Calling clearBindings after each
            // execute keeps a value from one event from carrying over into the next.
            SQLiteStatement stmt = mDatabase.compileStatement(insertSql);
            for (int i = 0; i < marketingEvents.size(); i++) {
                InfoMarketingEvent e = marketingEvents.get(i);
                // Id, title and updatedAt go through bindString, which throws on null, so a null
                // in any of them rolls back the whole batch.
                stmt.bindString(1, e.id);
                stmt.bindLong(2, e.eventType);
                stmt.bindString(3, e.title);
                // TextUtils.isEmpty is true for both null and an empty string, so optional text
                // fields are stored as SQL NULL in either case, never as an empty string.
                if (TextUtils.isEmpty(e.validity)) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, e.validity);
                }
                if (TextUtils.isEmpty(e.dateFrom)) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, e.dateFrom);
                }
                if (TextUtils.isEmpty(e.dateTo)) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, e.dateTo);
                }
                stmt.bindLong(7, e.days);
                if (TextUtils.isEmpty(e.timeStart)) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, e.timeStart);
                }
                if (TextUtils.isEmpty(e.timeEnd)) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, e.timeEnd);
                }
                stmt.bindDouble(10, e.status);
                if (TextUtils.isEmpty(e.conditions)) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, e.conditions);
                }
                // Flags are stored as 1 or 0, and the readers treat only 1 as true.
                stmt.bindLong(12, (e.isOrder ? 1 : 0));
                stmt.bindLong(13, (e.isClientOnly ? 1 : 0));
                stmt.bindLong(14, (e.isInventory ? 1 : 0));
                stmt.bindLong(15, (e.isActive ? 1 : 0));
                stmt.bindString(16, e.updatedAt);
                stmt.bindLong(17, e.totalPrizesCount);
                stmt.bindLong(18, e.winnedPrizesCount);
                if (TextUtils.isEmpty(e.parentId)) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, e.parentId);
                }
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

    /**
     * Returns the newest UpdatedAt, or null when the table is empty. If that value sorts after the
     * server date-time from SettingTable, it returns the oldest UpdatedAt instead. Both checks are
     * plain string comparisons, so they hold only when both values use the same sortable format. A
     * null server time skips the fallback.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        String timestamp = SettingTable.getServerDateTime(db);
        String syncDate = null;
        Cursor c = mDatabase.query(MARKETING_EVENT, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            syncDate = c.getString(0);
            c.close();
        }
        // Example: rows updated at A < B < C and a server time between B and C make the newest
        // value C later than the server, so the query below replaces it with A.
        if (syncDate != null && timestamp != null && syncDate.compareTo(timestamp) > 0) {
            c = mDatabase.query(MARKETING_EVENT, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
            if (c.moveToFirst()) {
                syncDate = c.getString(0);
                c.close();
            }
        }
        return syncDate;
    }

    /**
     * Looks up one event by Id and returns null when none matches. All columns are fetched in
     * table order, so each index below is the position of that column in CREATE_TABLE.
     */
    public static UIAction getAction(DatabaseHandler db, String id) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        UIAction action = null;
        Cursor c = mDatabase.query(MARKETING_EVENT, null, KEY_ID + " =? ", new String[]{id},
                null, null, null, "1");
        if (c.moveToFirst()) {
            action = new UIAction();
            action.id = c.getString(0);
            action.eventType = c.getInt(1);
            action.title = c.getString(2);
            action.validity = c.getString(3);
            action.dateFrom = c.getString(4);
            action.dateTo = c.getString(5);
            action.days = c.getInt(6);
            action.timeStart = c.getString(7);
            action.timeEnd = c.getString(8);
            action.status = c.getInt(9);
            action.conditions = c.getString(10);
            action.isOrder = c.getInt(11) == 1;
            action.isClientOnly = c.getInt(12) == 1;
            action.isInventory = c.getInt(13) == 1;
            action.isActive = c.getInt(14) == 1;
            action.updatedAt = c.getString(15);
            action.totalPrizesCount = c.getInt(16);
            action.winnedPrizesCount = c.getInt(17);
            c.close();
        }
        return action;
    }

    /**
     * Returns the events in effect now. The SQL keeps rows that are active, have Status 1, have
     * IsOrder 0, have a date range that includes today and have a type other than 4, 6 or 7. The
     * loop then drops rows not scheduled for today's weekday or with no prizes left. Date bounds
     * are compared as strings against UtilDate.getDate(). A row with a NULL DateFrom or DateTo
     * never matches, because a comparison with NULL is not true in SQL.
     */
    public static ArrayList<UIAction> getAllActiveActions(DatabaseHandler db) {
        ArrayList<UIAction> actions = new ArrayList<UIAction>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        String currentDate = UtilDate.getDate();
        String query = "SELECT * FROM " + MARKETING_EVENT +
                " WHERE " + KEY_IS_ACTIVE + " = 1 AND " + KEY_STATUS + " = 1 AND " +
                KEY_IS_ORDER + " = 0 AND " + KEY_DATE_FROM + " <= ? AND " +
                KEY_DATE_TO + " >= ? AND " + KEY_EVENT_TYPE + " != 4 AND " +
                KEY_EVENT_TYPE + " != 6 AND " + KEY_EVENT_TYPE + " != 7";
        Cursor c = mDatabase.rawQuery(query, new String[]{currentDate, currentDate});
        // Computed once before the loop, so every row is checked against the same weekday.
        int currentDayCode = UtilDate.getDayCode();
        if (c.moveToFirst()) {
            do {
                UIAction action = new UIAction();
                action.id = c.getString(0);
                action.eventType = c.getInt(1);
                action.title = c.getString(2);
                action.validity = c.getString(3);
                action.dateFrom = c.getString(4);
                action.dateTo = c.getString(5);
                action.days = c.getInt(6);
                action.timeStart = c.getString(7);
                action.timeEnd = c.getString(8);
                action.status = c.getInt(9);
                action.conditions = c.getString(10);
                action.isOrder = c.getInt(11) == 1;
                action.isClientOnly = c.getInt(12) == 1;
                action.isInventory = c.getInt(13) == 1;
                action.isActive = c.getInt(14) == 1;
                action.updatedAt = c.getString(15);
                action.totalPrizesCount = c.getInt(16);
                action.winnedPrizesCount = c.getInt(17);
                // The day code minus one is the position in getWeekDays(), and the event is kept
                // only when that slot holds 1.
                if (action.getWeekDays().get(currentDayCode - 1) == 1) {
                    // A TotalPrizesCount of 0 sets no prize limit, so the event is kept. Otherwise
                    // some prizes must remain: total 10 with 3 won leaves 7 and is kept, while
                    // total 10 with 10 won leaves 0 and is dropped.
                    if (action.totalPrizesCount != 0) {
                        if (action.totalPrizesCount - action.winnedPrizesCount > 0) {
                            actions.add(action);
                        }
                    } else {
                        actions.add(action);
                    }
                }
            } while (c.moveToNext());
            c.close();
        }
        return actions;
    }
}
