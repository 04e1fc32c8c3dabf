/*
 * Keeps a local SQLite table of remaining quantities per course, keyed by its own Id rather than
 * by course. persistInTransaction writes a synced batch with INSERT OR REPLACE in one transaction,
 * and getCourseCounts reads every row back. getSyncDate picks an UpdatedAt value against the
 * server time from SettingTable, following the same rule as the category table.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;
import java.util.List;

public class CourseCountTable {

    public static final String COURSE_COUNT = "CourseCount";

    public static final String KEY_ID = "Id";
    //id (String)
    public static final String KEY_COURSE_ID = "CourseId";
    //course ID (String)
    public static final String KEY_COUNT_LEFT = "CountLeft";
    //count left (Real)
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    //updated at

    public static final String CREATE_TABLE =
            "CREATE TABLE " + COURSE_COUNT + "(" +
                    KEY_ID + " TEXT PRIMARY KEY, " +
                    KEY_COURSE_ID + " TEXT, " +
                    "   " + KEY_COUNT_LEFT + " REAL, " +
                    "   " + KEY_UPDATED_AT + " TEXT)" +
                    "    ";


    /**
     * Replacement matches on the Id primary key, not on CourseId, so two rows with different Ids
     * can both hold counts for the same course.
     */
    private static final String UPDATE_OR_INSERT =
            "INSERT OR REPLACE INTO " + COURSE_COUNT + "(" +
                    KEY_ID + ", " +
                    KEY_COURSE_ID + ", " +
                    KEY_COUNT_LEFT + ", " +
                    KEY_UPDATED_AT + ") " +
                    "VALUES (" +
                    "?, " +//KEY_ID = 1
                    "?, " +//KEY_COURSE_ID = 2
                    "?, " +//KEY_COUNT_LEFT = 3
                    "?) " +//KEY_UPDATED_AT = 4
                    "";

    /**
     * All-or-nothing. Any exception, including bindString's IllegalArgumentException on a null id,
     * courseId or updatedAt, is printed and rolls back the whole batch, giving 2. An empty list
     * returns 1.
     */
    public static int persistInTransaction(DatabaseHandler databaseHandler, ArrayList<InfoCourseCount> preferences) {
        // 1 = success, 2 = failure
        int result = 2;
        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();
        try {
            database.beginTransaction();
            SQLiteStatement statement = database.compileStatement(UPDATE_OR_INSERT);

            for (int i = 0; i < preferences.size(); i++) {
                InfoCourseCount infoCourseCount = preferences.get(i);

                statement.bindString(1, infoCourseCount.id);
                statement.bindString(2, infoCourseCount.courseId);
                // The count is bound as a double into the REAL column.
                statement.bindDouble(3, infoCourseCount.countLeft);
                statement.bindString(4, infoCourseCount.updatedAt);
                statement.execute();
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
            result = 1;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Returns an empty list when the table has no rows.
     */
    public static List<InfoCourseCount> getCourseCounts(DatabaseHandler databaseHandler) {
        List<InfoCourseCount> courseCounts = new ArrayList<>();
        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();
        String query = "SELECT * FROM " + COURSE_COUNT;

        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                InfoCourseCount infoCourseCount = new InfoCourseCount();
                // Columns are read by position from SELECT *, so this relies on the CREATE_TABLE
                // order: Id, CourseId, CountLeft, UpdatedAt.
                infoCourseCount.id = cursor.getString(0);
                infoCourseCount.courseId = cursor.getString(1);
                // getFloat reads the stored REAL back at float precision.
                infoCourseCount.countLeft = cursor.getFloat(2);
                infoCourseCount.updatedAt = cursor.getString(3);
                courseCounts.add(infoCourseCount);

            } while (cursor.moveToNext());

            cursor.close();
        }

        return courseCounts;
    }

    /**
     * Returns the newest UpdatedAt, or null for an empty table. If that value sorts after the
     * server time as a string, the oldest UpdatedAt is returned instead.
     */
    public static String getSyncDate(DatabaseHandler databaseHandler) {
        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();
        String sd = null;
        String serverDate = SettingTable.getServerDateTime(databaseHandler);

        Cursor cursor;

        // Descending order with a limit of 1 means the loop reads a single row.
        cursor = database.query(COURSE_COUNT, new String[]{KEY_UPDATED_AT},
                null, null, null, null,
                KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            do {
                sd = cursor.getString(0);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // the newest date is ahead of the server time, so fall back to the oldest one
        if (sd != null && serverDate != null && sd.compareTo(serverDate) > 0) {
            cursor = database.query(COURSE_COUNT, new String[]{KEY_UPDATED_AT},
                    null, null, null, null,
                    KEY_UPDATED_AT + " ASC", "1");
            if (cursor.moveToFirst()) {
                do {
                    sd = cursor.getString(0);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        return sd;
    }
}
