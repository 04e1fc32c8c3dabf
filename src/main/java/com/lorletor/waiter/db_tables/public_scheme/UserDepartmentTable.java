/*
 * Keeps the local links between users and departments in sync with records from elsewhere.
 * persistInTransaction upserts a batch of InfoUserDepartment rows in one transaction, returning 1
 * when all are written and 2 after an exception rolls the batch back. getSyncDate returns the
 * newest UpdatedAt. If that value is later than the server date-time from SettingTable, it returns
 * the oldest one instead, and it returns null for an empty table.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoUserDepartment;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;

// UserDepartment
public class UserDepartmentTable {

    public static final String USER_DEPARTMENT = "UserDepartment";
    public static final String KEY_ID = "Id";
    public static final String KEY_USER_ID = "UserId";
    public static final String KEY_DEPARTMENT_ID = "DepartmentId";
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    public static final String CREATE_TABLE = "CREATE TABLE "
            + USER_DEPARTMENT + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_USER_ID + " TEXT,    "
            + KEY_DEPARTMENT_ID + " TEXT,    "
            + KEY_IS_ACTIVE + " INTEGER, "
            + KEY_UPDATED_AT + " TEXT"
            + ")    ";

    /**
     * Every text field is bound with bindString, so id, userId, departmentId and updatedAt must
     * all be non-null. Any null throws and cancels the whole batch.
     */
    public static int persistInTransaction(DatabaseHandler dh, ArrayList<InfoUserDepartment> userDepartments) {
        SQLiteDatabase db = dh.getMyWritableDatabase();
        try {
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO "
                    + USER_DEPARTMENT + "("
                    + KEY_ID + ", "
                    + KEY_USER_ID + ", "
                    + KEY_DEPARTMENT_ID + ", "
                    + KEY_IS_ACTIVE + ", "
                    + KEY_UPDATED_AT + ") "
                    + "VALUES (?, ?, ?, ?, ?) ");

            for (int i = 0; i < userDepartments.size(); i++) {
                InfoUserDepartment userDepartment = userDepartments.get(i);

                stmt.bindString(1, userDepartment.id);

                stmt.bindString(2, userDepartment.userId);

                stmt.bindString(3, userDepartment.departmentId);

                stmt.bindLong(4, userDepartment.isActive ? 1 : 0);

                stmt.bindString(5, userDepartment.updatedAt);

                stmt.execute();

                // Resets the bound values between rows of the reused statement.
                stmt.clearBindings();
            }

            // Without this mark, the endTransaction call in finally discards all rows written in
            // the loop.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            db.endTransaction();
        }

        return 1;
    }

    public static String getSyncDate(DatabaseHandler dh) {
        SQLiteDatabase db = dh.getMyWritableDatabase();

        String serverDateTime = SettingTable.getServerDateTime(dh);

        String ans = null;
        Cursor c = db.query(USER_DEPARTMENT,
                new String[]{KEY_UPDATED_AT},
                null, null, null, null,
                KEY_UPDATED_AT + " DESC", "1");
        if (c.moveToFirst()) {
            ans = c.getString(0);
            c.close();
        }

        // String comparison matches time order only when both timestamps share the same
        // fixed-width format.
        if (ans != null && serverDateTime != null && ans.compareTo(serverDateTime) > 0) {
            c = db.query(USER_DEPARTMENT,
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

}
