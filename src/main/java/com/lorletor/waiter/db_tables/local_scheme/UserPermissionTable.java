/*
 * Stores per-user permission grants (UserId, PermissionId, IsActive) in the local SQLite table
 * UserPermission, and answers permission questions about users. The checks join this table with
 * PermissionTable by permission name. A user id equal to SettingTable's admin role is always
 * granted. The password checks build a candidate list with getUsersWithPermission, which always
 * places the admin user in it, and then compare encrypted input against each user's stored
 * password and card code.
 */
package com.lorletor.waiter.db_tables.local_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoUserPermission;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.CipherUtils;

import java.util.ArrayList;

public class UserPermissionTable
{
    /**
     * key
     */
    public static final String USER_PERMISSION = "UserPermission";

    private static final String KEY_ID            = "Id";
    private static final String KEY_USER_ID       = "UserId";
    private static final String KEY_PERMISSION_ID = "PermissionId";
    private static final String KEY_IS_ACTIVE     = "IsActive";
    private static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * sql script
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + USER_PERMISSION +
            "(" +
            KEY_ID + " TEXT PRIMARY KEY, " +
            KEY_USER_ID + " TEXT," +
            "    " + KEY_PERMISSION_ID + " TEXT," +
            "    " + KEY_IS_ACTIVE + " INTEGER, " +
            KEY_UPDATED_AT + " TEXT" +
            ")" +
            "    ";

    /**
     * Upserts the grants in one transaction keyed by Id. Returns 1 on commit, including for an
     * empty list, and 2 when any row throws. A failure rolls back every row of this batch.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoUserPermission> userPermissionArrayList)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        try
        {
            database.beginTransaction();
            String rawSql = "INSERT OR REPLACE INTO " + USER_PERMISSION + "(" + KEY_ID + ", " + KEY_USER_ID + ", " + KEY_PERMISSION_ID + ", " + KEY_IS_ACTIVE + ", " + KEY_UPDATED_AT + ") VALUES (?, ?, ?, ?, ?) ";
            SQLiteStatement statement = database.compileStatement(rawSql);

            for (int i = 0; i < userPermissionArrayList.size(); i++)
            {
                InfoUserPermission userPermission = userPermissionArrayList.get(i);
                statement.bindString(1, userPermission.id);
                statement.bindString(2, userPermission.userId);
                statement.bindString(3, userPermission.permissionId);
                // The active flag is written as 1 or 0; the permission queries below match only
                // IsActive = 1.
                statement.bindLong(4, userPermission.isActive ? 1 : 0);
                statement.bindString(5, userPermission.updatedAt);
                statement.execute();
                statement.clearBindings();
            }
            database.setTransactionSuccessful();
        } catch (Exception e)
        {
            e.printStackTrace();
            return 2;
        } finally
        {
            database.endTransaction();
        }
        return 1;
    }

    /**
     * Returns the newest UpdatedAt, falling back to the oldest when the newest sorts after the
     * server time stored in SettingTable. Returns null when there are no grants.
     */
    public static String getSyncDate(DatabaseHandler db)
    {
        SQLiteDatabase database = db.getMyWritableDatabase();
        String serverTime = SettingTable.getServerDateTime(db);
        String syncDate = null;
        Cursor cursor = database.query(USER_PERMISSION, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst())
        {
            syncDate = cursor.getString(0);
            cursor.close();
        }

        if (syncDate != null && serverTime != null)
        {
            if (syncDate.compareTo(serverTime) > 0)
            {
                cursor = database.query(USER_PERMISSION, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
                if (cursor.moveToFirst())
                {
                    syncDate = cursor.getString(0);
                    cursor.close();
                }
            }
        }

        return syncDate;
    }

    /**
     * Grants at once, without touching UserPermission, when userId equals the stored admin role.
     * Otherwise the result is true only if at least one active grant links this user to a
     * permission of that name.
     */
    public static boolean hasPermission(DatabaseHandler db, String userId, String permissionName)
    {
        boolean result = false;
        if (userId.equals(SettingTable.getAdminRole(db)))
        {
            result = true;
        } else
        {
            SQLiteDatabase database = db.getMyWritableDatabase();
            String name = null;
            // The user and active conditions sit in the JOIN clause and the name in WHERE. With an
            // inner join both filter identically, so a row comes back only for an active grant of
            // the named permission.
            Cursor cursor = database.rawQuery("SELECT pr.Name FROM " + PermissionTable.PERMISSION + " pr JOIN " + USER_PERMISSION + " up ON up." + KEY_PERMISSION_ID + " = pr." + PermissionTable.KEY_ID + " AND up." + KEY_USER_ID + " = ? AND up." + KEY_IS_ACTIVE + " = 1 " +
                    "WHERE pr." + PermissionTable.KEY_NAME + " = ? ", new String[]{userId, permissionName});
            if (cursor.moveToFirst())
            {
                name = cursor.getString(0);
                cursor.close();
            }
            if (name == null)
            {
                result = false;
            } else
            {
                result = true;
            }
        }

        return result;
    }
    /**
     * Lists active users who hold an active grant of the named permission, sorted by first name,
     * each with their position name. The admin user is then put first if the query did not return
     * them. Example: the query returns B and C, and admin A is not among them; the result is A, B,
     * C.
     */
    public static ArrayList<UIUser> getUsersWithPermission(DatabaseHandler db, String permissionName)
    {
        ArrayList<UIUser> userArrayList = new ArrayList<>();
        SQLiteDatabase database = db.getMyWritableDatabase();
        UIUser adminUser = UserTable.getUser(db, SettingTable.getAdminRole(db));
        // Inner joins drop a user with no matching Position row and a permission with no
        // PermissionDefault row. DISTINCT collapses duplicates that the PermissionDefault join
        // creates when one permission has several default rows.
        String rawSql = "SELECT DISTINCT us.Id, us.Password, us.CardCode, us.FirstName, p.Name FROM " + USER_PERMISSION + " upr " +
                "JOIN " + PermissionTable.PERMISSION + " pr ON pr.Id = upr.PermissionId " +
                "JOIN " + PermissionDefaultTable.PERMISSION_DEFAULT + " prd ON prd.PermissionId = pr.Id " +
                "JOIN User us ON us.Id = upr.UserId " +
                "JOIN " + PositionTable.POSITION + " p ON p.Id = us.PositionId " +
                "WHERE upr.IsActive = 1 AND pr.Name = ? AND us.IsActive = 1 ORDER BY us.FirstName";

        Cursor cursor = database.rawQuery(rawSql, new String[]{permissionName});

        if (cursor.moveToFirst())
        {
            do {
                UIUser user = new UIUser();
                user.id = cursor.getString(0);
                user.password = cursor.getString(1);
                user.cardCode = cursor.getString(2);
                user.name = cursor.getString(3);
                user.position = cursor.getString(4);
                userArrayList.add(user);
            }while (cursor.moveToNext());

            cursor.close();
        }

        boolean isVisible = false;
        // The admin is looked for by id, so an admin who already matched the query keeps their
        // sorted place instead of being added twice.
        for (UIUser user : userArrayList)
        {
            if (user.id.equals(adminUser.id))
            {
                isVisible = true;
                break;
            }
        }
        if (!isVisible)
        {
            userArrayList.add(0, adminUser);
        }

        return userArrayList;
    }

    /**
     * Encrypts the input once with CipherUtils and compares it to each candidate's stored password
     * and card code. Those values are therefore compared in that same encrypted form. Because &&
     * binds tighter than ||, a match on either field is enough. Returns true on the first match.
     */
    public static boolean hasPermissionWithPassword(DatabaseHandler db, String input, String permissionName)
    {
        boolean isValid = false;
        String password = CipherUtils.encrypt(input);
        for (UIUser user : getUsersWithPermission(db, permissionName))
        {
            if (user.password != null && user.password.equals(password) || user.cardCode != null && user.cardCode.equals(password))
            {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    /**
     * Runs the same match as hasPermissionWithPassword but returns the id of the first matching
     * user in list order, or null. When the admin was prepended, the admin is checked first.
     */
    public static String getUserWithPasswordId(DatabaseHandler db, String input, String permissionName)
    {
        String userId = null;
        String password = CipherUtils.encrypt(input);
        for (UIUser user : getUsersWithPermission(db, permissionName))
        {
            if (user.password != null && user.password.equals(password) || user.cardCode != null && user.cardCode.equals(password))
            {
                userId = user.id;
                break;
            }
        }

        return userId;
    }
}
