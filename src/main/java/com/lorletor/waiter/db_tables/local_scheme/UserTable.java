/*
 * Maps the local User table: its column names, its CREATE statement, a bulk upsert of synced user
 * records, and lookups that join users to their Position row to build UI user objects, position
 * names and manager checks. Card codes and passwords are encrypted through CipherUtils before they
 * are stored. The lookups that take a password encrypt it the same way, so matching is done on
 * encrypted strings. getSyncDate reads back the UpdatedAt values that persistInTransaction wrote
 * and checks them against the server time held by SettingTable. Every method is static and opens
 * the database through DatabaseHandler.getMyWritableDatabase, so the class keeps no state of its
 * own.
 */
package com.lorletor.waiter.db_tables.local_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoUser;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.CipherUtils;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;

public class UserTable {

    public static final String USER = "User";

    private static final String KEY_ID = "Id";
    private static final String KEY_FIRST_NAME = "FirstName";
    private static final String KEY_LAST_NAME = "LastName";
    private static final String KEY_PATRONYMIC = "Patronymic";
    private static final String KEY_IS_ACTIVE = "IsActive";

    private static final String KEY_DELETE_DATE = "DeleteDate";

    private static final String KEY_DELETE_REASON = "DeleteReason";

    private static final String KEY_POSITION_ID = "PositionId";

    /**
     * Stored encrypted; getUserByPassword compares an encrypted input against both this column and
     * Password.
     */
    private static final String KEY_CARD_CODE = "CardCode";

    private static final String KEY_PASSWORD = "Password";

    private static final String KEY_DEVICE_TOKEN = "DeviceToken";

    private static final String KEY_DEVICE_TYPE = "DeviceType";

    /**
     * Stored as text, and getSyncDate orders on it as plain text, so all values must share one
     * format for the newest to sort last.
     */
    private static final String KEY_UPDATED_AT = "UpdatedAt";
    private static final String KEY_USER_TYPE = "UserType";

    private static final String KEY_IS_CONVERT = "IsConvert";

    /**
     * IsActive and IsConvert hold booleans as 0 or 1, and UserType holds a number. Id is the
     * primary key, so under INSERT OR REPLACE a second row with the same Id replaces the first.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + USER + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_FIRST_NAME + " TEXT,    "
            + KEY_LAST_NAME + " TEXT,    "
            + KEY_PATRONYMIC + " TEXT,    "
            + KEY_IS_ACTIVE + " INTEGER, "
            + KEY_DELETE_DATE + " TEXT,    "
            + KEY_DELETE_REASON + " TEXT,    "
            + KEY_POSITION_ID + " TEXT,    "
            + KEY_CARD_CODE + " TEXT,    "
            + KEY_PASSWORD + " TEXT,    "
            + KEY_DEVICE_TOKEN + " TEXT,    "
            + KEY_DEVICE_TYPE + " TEXT,    "
            + KEY_UPDATED_AT + " TEXT,    "
            + KEY_USER_TYPE + " INTEGER, "
            + KEY_IS_CONVERT + " INTEGER) ";

    /**
     * Writes every record in ds in one transaction and returns 1 if all were written, or 2 if any
     * step threw. On 2 nothing is kept, because endTransaction without setTransactionSuccessful
     * rolls the whole batch back. An empty list commits an empty transaction and returns 1.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoUser> ds) {

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        // INSERT OR REPLACE makes this an upsert keyed on Id, so resyncing a known user overwrites
        // its row instead of failing on the primary key.
        String sql = "INSERT OR REPLACE INTO " + USER
                + "(" + KEY_ID + ", " + KEY_FIRST_NAME + ", " + KEY_LAST_NAME + ", " + KEY_PATRONYMIC
                + ", " + KEY_IS_ACTIVE + "," + KEY_DELETE_DATE + ", " + KEY_DELETE_REASON + ", " + KEY_POSITION_ID
                + ", " + KEY_CARD_CODE + ", " + KEY_PASSWORD
                + ", " + KEY_DEVICE_TOKEN + ", " + KEY_DEVICE_TYPE
                + ", " + KEY_UPDATED_AT + ", " + KEY_USER_TYPE + ", " + KEY_IS_CONVERT + ") "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        try {
            sqLiteDatabase.beginTransaction();

            // Compiled once and reused for every row; the placeholder indexes below follow the
            // column order in the SQL, from 1 for Id to 15 for IsConvert.
            SQLiteStatement insertStatement = sqLiteDatabase.compileStatement(sql);

            for (int i = 0, length = ds.size(); i < length; i++) {

                InfoUser infoUser = ds.get(i);

                // Id, FirstName, PositionId and UpdatedAt go straight to bindString, which throws
                // IllegalArgumentException on null. The catch then returns 2 and the batch is
                // rolled back.
                insertStatement.bindString(1 , infoUser.id);
                insertStatement.bindString(2 , infoUser.firstName);

                // Optional text fields store NULL for both null and empty strings, since
                // TextUtils.isEmpty treats them alike; an empty last name therefore reads back as
                // null.
                if(TextUtils.isEmpty(infoUser.lastName)){
                    insertStatement.bindNull(3);
                }else {
                    insertStatement.bindString(3 , infoUser.lastName);
                }
                if(TextUtils.isEmpty(infoUser.patronymic)){
                    insertStatement.bindNull(4);
                }else {
                    insertStatement.bindString(4 , infoUser.patronymic);
                }
                insertStatement.bindLong(5 , (infoUser.isActive) ? 1: 0);

                if(TextUtils.isEmpty(infoUser.deleteDate)){
                    insertStatement.bindNull(6);
                }else {
                    insertStatement.bindString(6 , infoUser.deleteDate);
                }

                if(TextUtils.isEmpty(infoUser.deleteReason)){
                    insertStatement.bindNull(7);
                }else {
                    insertStatement.bindString(7 , infoUser.deleteReason);
                }

                insertStatement.bindString(8 , infoUser.positionId);

                // Encrypted only when present, so an empty card code stays NULL instead of
                // becoming the cipher of an empty string.
                if(TextUtils.isEmpty(infoUser.cardCode)){
                    insertStatement.bindNull(9);
                }else {
                    insertStatement.bindString(9 , CipherUtils.encrypt(infoUser.cardCode));
                }

                if(TextUtils.isEmpty(infoUser.password)){
                    insertStatement.bindNull(10);
                }else {
                    insertStatement.bindString(10, CipherUtils.encrypt(infoUser.password));
                }

                if(TextUtils.isEmpty(infoUser.deviceToken)){
                    insertStatement.bindNull(11);
                }else {
                    insertStatement.bindString(11 , infoUser.deviceToken);
                }

                if(TextUtils.isEmpty(infoUser.deviceType)){
                    insertStatement.bindNull(12);
                }else {
                    insertStatement.bindString(12 , infoUser.deviceType);
                }

                insertStatement.bindString(13 , infoUser.updatedAt);
                insertStatement.bindLong(14 , infoUser.userType);
                insertStatement.bindLong(15 , (infoUser.isConvert) ? 1 : 0);

                insertStatement.execute();
                // Drops this row's values so nothing carries over into the next record.
                insertStatement.clearBindings();
            }

            // Reached only after every row has executed; without it, endTransaction in finally
            // discards the inserts.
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
     * Returns the UpdatedAt to sync from: the newest stored value, or the oldest when the newest
     * sorts after the server time. An empty table gives null. String.compareTo decides the case,
     * for example newest "C", oldest "A" and server "B": "C" sorts after "B", so "A" is returned,
     * while with server "D" the value "C" is kept.
     */
    public static String getSyncDate(DatabaseHandler db) {

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();

        String serverDateTime = SettingTable.getServerDateTime(db);
        String dateUpdatedAt = null;
        // Descending order with limit 1 yields the single largest UpdatedAt.
        Cursor cursor = sqLiteDatabase.query(USER, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");
        if (cursor.moveToFirst()) {
            dateUpdatedAt = cursor.getString(0);
            cursor.close();
        }

        // newest local date is ahead of the server time: fall back to the oldest one
        if (dateUpdatedAt != null && serverDateTime != null && ((dateUpdatedAt.compareTo(serverDateTime)) > 0)) {


            // Ascending order with limit 1 picks the smallest value; the table has rows here,
            // since the first query found one.
            cursor = sqLiteDatabase.query(USER, new String[]{KEY_UPDATED_AT}, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
            if (cursor.moveToFirst()) {
                dateUpdatedAt = cursor.getString(0);
                cursor.close();
            }


        }

        return dateUpdatedAt;
    }


    /**
     * Lists active users with their position name. Users whose PositionId has no Position row are
     * dropped by the inner join. Password and CardCode come back as stored, still encrypted, and
     * the final order is the one SortManager.sortUsers returns.
     */
    public static ArrayList<UIUser> getUIUsers(DatabaseHandler db) {
        ArrayList<UIUser> ds = new ArrayList<>();

        String sql = "SELECT u.Id, u.FirstName, u.Password, u.CardCode, p.Name FROM " + USER + " u JOIN Position p ON p.Id = u.PositionId WHERE u.IsActive = 1 ORDER BY p.Name";

        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                UIUser uiUser = new UIUser();

                uiUser.id = cursor.getString(0);
                uiUser.name = cursor.getString(1);
                uiUser.password = cursor.getString(2);
                uiUser.cardCode = cursor.getString(3);
                uiUser.position = cursor.getString(4);

                ds.add(uiUser);

            } while (cursor.moveToNext());
            cursor.close();
        }

        return SortManager.sortUsers(ds, 0);
    }

    /**
     * Same mapping as getUIUsers, limited to active users whose position name equals "manager";
     * SQLite's default = comparison makes that match case-sensitive.
     */
    public static ArrayList<UIUser> getManagers(DatabaseHandler db) {
        ArrayList<UIUser> ds = new ArrayList<>();

        String sql = "SELECT u.Id, u.FirstName, u.Password, u.CardCode, p.Name FROM " + USER + " u JOIN Position p ON p.Id = u.PositionId WHERE u.IsActive = 1 AND p.Name = ? ORDER BY p.Name";

        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, new String[]{"manager"});
        if (cursor.moveToFirst()) {
            do {
                UIUser uiUser = new UIUser();

                uiUser.id = cursor.getString(0);
                uiUser.name = cursor.getString(1);
                uiUser.password = cursor.getString(2);
                uiUser.cardCode = cursor.getString(3);
                uiUser.position = cursor.getString(4);

                ds.add(uiUser);

            } while (cursor.moveToNext());
            cursor.close();
        }

        return SortManager.sortUsers(ds, 0);
    }


    /**
     * Gives the user's position name, or "waiter" when no row with that Id joins to a Position.
     * IsActive is not checked.
     */
    public static String getUserPosition(DatabaseHandler db, String userId) {
        String position = "waiter";
        String sql = "SELECT p.Name FROM Position p JOIN User u ON u.PositionId = p.Id WHERE u.Id = ? ";

        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, new String[]{userId});
        if (cursor.moveToFirst()) {
            position = cursor.getString(0);
            cursor.close();
        }

        return position;
    }


    /**
     * Returns null when no row matches. The id in the result is the caller's argument, not a value
     * read back. Inactive users are found too.
     */
    public static UIUser getUser(DatabaseHandler db, String id) {
        String sql = "SELECT u.FirstName, u.Password, u.CardCode, p.Name FROM Position p JOIN User u ON u.PositionId = p.Id WHERE u.Id = ? ";
        UIUser uiUser = null;
        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, new String[]{id});
        if (cursor.moveToFirst()) {
            uiUser = new UIUser();

            uiUser.id = id;
            uiUser.name = cursor.getString(0);
            uiUser.password = cursor.getString(1);
            uiUser.cardCode = cursor.getString(2);
            uiUser.position = cursor.getString(3);

            cursor.close();
        }

        return uiUser;
    }

    /**
     * True only when the user exists and its position name equals "manager" exactly.
     */
    public static boolean isManager(DatabaseHandler db, String userId) {
        UIUser uiUser = UserTable.getUser(db, userId);
        return (uiUser != null && uiUser.position.equals("manager"));
    }

    /**
     * Reports whether any user in a "manager" position has a stored password equal to the
     * encrypted input. Unlike getUserByPassword, IsActive is not checked here. The row is read
     * into a UIUser only to test that one exists.
     */
    public static boolean isManagersPassword(DatabaseHandler db, String password) {
        boolean res = false;
        // Matching compares encrypted strings, so it relies on CipherUtils.encrypt giving the same
        // output for the same input.
        String encryptPassword = CipherUtils.encrypt(password);

        String sql = "SELECT u.Id, u.FirstName, u.Password, p.Name FROM Position p JOIN User u ON u.PositionId = p.Id WHERE u.Password = ? AND p.Name = ? LIMIT 1";
        UIUser uiUser = null;
        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, new String[]{encryptPassword, "manager"});
        if (cursor.moveToFirst()) {
            uiUser = new UIUser();
            uiUser.id = cursor.getString(0);
            uiUser.name = cursor.getString(1);
            uiUser.password = cursor.getString(2);
            uiUser.position = cursor.getString(3);
            cursor.close();
        }

        if (uiUser != null) {
            res = true;
        }

        return res;
    }

    /**
     * Finds an active user whose password or card code matches the input once encrypted, so one
     * entry can accept either. With several matches, the first row SQLite returns is used; no
     * match gives null. CardCode is not copied into the result.
     */
    public static UIUser getUserByPassword(DatabaseHandler db, String password) {

        String encryptPassword = CipherUtils.encrypt(password);

        String sql = "SELECT u.Id, u.FirstName, u.Password, p.Name FROM Position p JOIN User u ON u.PositionId = p.Id WHERE u.IsActive = 1 AND (u.Password = ? OR u.CardCode = ?) ";
        UIUser uiUser = null;
        Cursor cursor = db.getMyWritableDatabase().rawQuery(sql, new String[]{encryptPassword, encryptPassword});
        if (cursor.moveToFirst()) {
            uiUser = new UIUser();
            uiUser.id = cursor.getString(0);
            uiUser.name = cursor.getString(1);
            uiUser.password = cursor.getString(2);
            uiUser.position = cursor.getString(3);
            cursor.close();
        }

        return uiUser;
    }
}
