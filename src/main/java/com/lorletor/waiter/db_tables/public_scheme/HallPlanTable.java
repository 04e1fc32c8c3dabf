/*
 * Keeps the SQLite schema and queries for the HallPlan table. Downloaded plans are written in one
 * batch through a single compiled INSERT OR REPLACE keyed by the text Id, so a plan sent again
 * replaces its stored row. The UpdatedAt column is read back and checked against the server time
 * kept by SettingTable to choose a sync timestamp. To build the plan shown for a hall, the table
 * is joined with HallTable's Hall table to add the hall title, and the work date also comes from
 * SettingTable. Every method gets its connection from DatabaseHandler.getMyWritableDatabase.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoHallPlan;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIHallPlan;

import java.util.ArrayList;

public class HallPlanTable {

    public static final String HALL_PLAN = "HallPlan";
    /**
     * The KEY_ constants are qualified with the class name because they are declared further down;
     * as compile-time constants their text is already fixed when this string is built.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + HALL_PLAN +
            "(" +
            HallPlanTable.KEY_ID + " TEXT PRIMARY KEY, " +
            HallPlanTable.KEY_HALL_ID + " TEXT,    " +
            HallPlanTable.KEY_IS_ACTIVE + " INTEGER, " +
            HallPlanTable.KEY_WORK_DATE + " TEXT,    " +
            HallPlanTable.KEY_PLAN + " TEXT,    " +
            HallPlanTable.KEY_IS_DEFAULT + " INTEGER, " +
            HallPlanTable.KEY_UPDATED_AT + " TEXT" +
            ")    ";
    public static final String KEY_ID = "Id";
    public static final String KEY_HALL_ID = "HallId";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_WORK_DATE = "WorkDate";
    public static final String KEY_PLAN = "Plan";
    public static final String KEY_IS_DEFAULT = "IsDefault";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * Parameter positions 1 to 7 follow this column list, and persistInTransaction binds them in
     * the same order. An Id that already exists makes SQLite replace that row instead of failing.
     */
    private static final String INSERT_QUERY = "INSERT OR REPLACE INTO " + HALL_PLAN +
            "(" +
            KEY_ID + ", " +
            KEY_HALL_ID + ", " +
            KEY_IS_ACTIVE + ", " +
            KEY_WORK_DATE + ", " +
            KEY_PLAN + ", " +
            KEY_IS_DEFAULT + ", " +
            KEY_UPDATED_AT + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Returns 1 after all plans are written and committed, or 2 if any bind or execute threw. In
     * that case setTransactionSuccessful is never reached, so endTransaction rolls back every row
     * of this call. An empty list commits nothing and still returns 1.
     */
    public static int persistInTransaction(DatabaseHandler dbHandler, ArrayList<InfoHallPlan> plans) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        try {
            db.beginTransaction();
            SQLiteStatement insertStatement = db.compileStatement(INSERT_QUERY);

            InfoHallPlan plan;
            for (int i = 0; i < plans.size(); i++) {
                plan = plans.get(i);
                insertStatement.bindString(1, plan.id);
                insertStatement.bindString(2, plan.hallId);
                insertStatement.bindLong(3, plan.isActive ? 1 : 0);
                insertStatement.bindString(4, plan.workDate);
                // Only Plan is optional here: an empty or null plan text is stored as SQL NULL, so
                // both read back as null.
                if (TextUtils.isEmpty(plan.plan)) {
                    insertStatement.bindNull(5);
                } else {
                    insertStatement.bindString(5, plan.plan);
                }
                insertStatement.bindLong(6, plan.isDefault ? 1 : 0);
                insertStatement.bindString(7, plan.updatedAt);

                insertStatement.execute();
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
     * Returns the newest UpdatedAt, or the oldest when the newest sorts after the server time;
     * null when the table is empty. ORDER BY and compareTo both compare the stored text character
     * by character, so the choice holds only when UpdatedAt and the server time share one
     * fixed-width format. With stored "B" and "D" and server time "C", the newest "D" is later, so
     * "B" is returned.
     */
    public static String getSyncDate(DatabaseHandler dbHandler) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        String serverDateTime = SettingTable.getServerDateTime(dbHandler);
        String syncDate = null;

        Cursor cursor = db.query(HALL_PLAN, new String[]{KEY_UPDATED_AT},
                null, null, null, null, "UpdatedAt DESC", "1");
        if (cursor.moveToFirst()) {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        // If the newest record is ahead of the server time, fall back to the oldest one
        if (syncDate != null && serverDateTime != null) {
            if (syncDate.compareTo(serverDateTime) > 0) {
                cursor = db.query(HALL_PLAN, new String[]{KEY_UPDATED_AT},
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
     * First looks for an active non-default plan for this hall dated on the current work date. If
     * there is none, it takes any active default plan for the hall, whatever its date; null when
     * neither exists. The inner JOIN drops plans whose HallId has no Hall row. With LIMIT 1 and no
     * ORDER BY, SQLite decides which of several matching rows comes back.
     */
    public static UIHallPlan getUIHallPlan(DatabaseHandler dbHandler, String hallId) {
        SQLiteDatabase db = dbHandler.getMyWritableDatabase();

        UIHallPlan uiHallPlan = null;

        String query;
        Cursor cursor;

        query = "SELECT hp." + KEY_ID + ", " +
                "hp." + KEY_HALL_ID + ", " +
                "h." + HallTable.KEY_TITLE + ", " +
                "hp." + KEY_PLAN + " " +
                "FROM " + HALL_PLAN + " hp " +
                "JOIN " + HallTable.HALL + " h " +
                "ON h." + HallTable.KEY_ID + " = hp." + KEY_HALL_ID + " " +
                "WHERE hp." + KEY_HALL_ID + " = ? " +
                "AND hp." + KEY_WORK_DATE + " = ? " +
                "AND hp." + KEY_IS_ACTIVE + " = 1 " +
                "AND hp." + KEY_IS_DEFAULT + " = 0 " +
                "LIMIT 1";
        String workDate = SettingTable.getWorkDate(dbHandler);
        cursor = db.rawQuery(query, new String[]{hallId, workDate});
        if (cursor.moveToFirst()) {
            uiHallPlan = new UIHallPlan();
            uiHallPlan.id = cursor.getString(0);
            uiHallPlan.hallId = cursor.getString(1);
            uiHallPlan.hallName = cursor.getString(2);
            uiHallPlan.hallPlan = cursor.getString(3);
            cursor.close();
        }

        if (uiHallPlan == null) {
            query = "SELECT hp." + KEY_ID + ", " +
                    "hp." + KEY_HALL_ID + ", " +
                    "h." + HallTable.KEY_TITLE + ", " +
                    "hp." + KEY_PLAN + " " +
                    "FROM " + HALL_PLAN + " hp " +
                    "JOIN " + HallTable.HALL + " h " +
                    "ON h." + HallTable.KEY_ID + " = hp." + KEY_HALL_ID + " " +
                    "WHERE hp." + KEY_HALL_ID + " = ? " +
                    "AND hp." + KEY_IS_ACTIVE + " = 1 " +
                    "AND hp." + KEY_IS_DEFAULT + " = 1 " +
                    "LIMIT 1";
            cursor = db.rawQuery(query, new String[]{hallId});
            if (cursor.moveToFirst()) {
                uiHallPlan = new UIHallPlan();
                uiHallPlan.id = cursor.getString(0);
                uiHallPlan.hallId = cursor.getString(1);
                uiHallPlan.hallName = cursor.getString(2);
                uiHallPlan.hallPlan = cursor.getString(3);
                cursor.close();
            }
        }

        return uiHallPlan;
    }

}
