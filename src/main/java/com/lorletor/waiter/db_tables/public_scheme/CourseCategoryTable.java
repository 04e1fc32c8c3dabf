/*
 * Stores course categories in a local SQLite table and reads them back as display models. Synced
 * batches are written with INSERT OR REPLACE inside one transaction. getSyncDate picks an
 * UpdatedAt value from the stored rows and checks it against the server time from SettingTable.
 * The three read methods share one flow: start from built-in colors, let non-zero settings colors
 * override them, run a UNION query over CourseCategory and its CourseCategoryCategory links, and
 * replace a zero row color with the resolved default. Each then converts the colors with
 * ConstantColor and returns the list passed through SortManager.sortCategories.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.constants.ConstantColor;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCategory;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;

/**
 * Holds only static members; every method takes the DatabaseHandler and opens its database through
 * getMyWritableDatabase.
 */
public class CourseCategoryTable {

    public static final String COURSE_CATEGORY = "CourseCategory";

    public static final String KEY_ID = "Id";
    //Category ID
    public static final String KEY_IS_ACTIVE = "IsActive";
    //is active. values 0 or 1
    public static final String KEY_TITLE = "Title";
    public static final String KEY_DEPARTMENT_ID = "DepartmentId";
    //department ID
    public static final String KEY_ONLINE_VISIBILITY = "OnlineVisibility";
    //values 0 or 1
    public static final String KEY_BUTTON_COLOR = "ButtonColor";
    public static final String KEY_TEXT_COLOR = "TextColor";
    public static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * Id is the primary key that INSERT OR REPLACE matches on; the flags and both colors are
     * INTEGER columns, so booleans are stored as 1 or 0.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + COURSE_CATEGORY + "(" +
                    KEY_ID + " TEXT PRIMARY KEY, " +
                    KEY_IS_ACTIVE + " INTEGER, " +
                    KEY_TITLE + " TEXT, " +
                    "   " + KEY_DEPARTMENT_ID + " TEXT, " +
                    "   " + KEY_ONLINE_VISIBILITY + " INTEGER, " +
                    KEY_BUTTON_COLOR + " INTEGER, " +
                    KEY_TEXT_COLOR + " INTEGER, " +
                    KEY_UPDATED_AT + " TEXT)" +
                    "    ";

    /**
     * Because Id is the primary key, an incoming row whose Id already exists replaces the stored
     * row whole, so every column takes the new value. The eight placeholders are bound by position
     * in persistInTransaction.
     */
    private static final String UPDATE_OR_INSERT =
            "INSERT OR REPLACE INTO " + COURSE_CATEGORY + "(" +
                    KEY_ID + ", " +
                    KEY_IS_ACTIVE + ", " +
                    KEY_TITLE + ", " +
                    KEY_DEPARTMENT_ID + ", " +
                    KEY_ONLINE_VISIBILITY + ", " +
                    KEY_BUTTON_COLOR + ", " +
                    KEY_TEXT_COLOR + ", " +
                    KEY_UPDATED_AT + ") " +
                    "VALUES (" +
                    "?, " +//KEY_ID = 1
                    "?, " +//KEY_IS_ACTIVE = 2
                    "?, " +//KEY_TITLE = 3
                    "?, " +//KEY_DEPARTMENT_ID = 4
                    "?, " +//KEY_ONLINE_VISIBILITY_ = 5
                    "?, " +//KEY_BUTTON_COLOR_ = 6
                    "?, " +//KEY_TEXT_COLOR_ = 7
                    "?) " +//KEY_UPDATED_AT = 8
                    "";

    /**
     * Writes the list all-or-nothing. If any bind or execute throws, the exception is printed, the
     * transaction is never marked successful, and endTransaction rolls back every row written so
     * far. An empty list commits nothing and still returns 1.
     */
    public static int persistInTransaction(DatabaseHandler databaseHandler, ArrayList<InfoCategory> preferences) {
        // 1 = success, 2 = failure
        int result = 2;
        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();
        try {
            database.beginTransaction();
            // One compiled statement is reused for every row; only its bindings change between
            // iterations.
            SQLiteStatement statement = database.compileStatement(UPDATE_OR_INSERT);

            for (int i = 0; i < preferences.size(); i++) {
                InfoCategory infoCategory = preferences.get(i);
                // bindString throws IllegalArgumentException on null, so a null id, title,
                // departmentId or updatedAt makes the whole batch roll back and return 2.
                statement.bindString(1, infoCategory.id);
                // Booleans become 1 or 0 to match the INTEGER column; OnlineVisibility below
                // follows the same rule.
                statement.bindLong(2, infoCategory.isActive ? 1L : 0L);
                statement.bindString(3, infoCategory.title);
                statement.bindString(4, infoCategory.departmentId);
                statement.bindLong(5, infoCategory.onlineVisibility ? 1L : 0L);
                // Colors are bound as long values exactly as held on the model; a 0 here is later
                // read as unset and replaced by a default.
                statement.bindLong(6, infoCategory.buttonColor);
                statement.bindLong(7, infoCategory.textColor);
                statement.bindString(8, infoCategory.updatedAt);
                statement.execute();
                // Clearing after each execute keeps one row's values from carrying over if a later
                // row binds fewer of them.
                statement.clearBindings();
            }

            // This must run before endTransaction in the finally block; without it the batch is
            // rolled back even when no exception was thrown.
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
     * Returns the newest UpdatedAt in the table, or null when the table is empty. Stored values
     * and the server time are compared as plain strings, so the ordering only holds when both use
     * the same lexically sortable format.
     */
    public static String getSyncDate(DatabaseHandler databaseHandler) {
        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();
        String sd = null;
        String serverDate = SettingTable.getServerDateTime(databaseHandler);

        Cursor cursor;

        // Sorted descending with a limit of 1, so the loop reads at most one row: the newest
        // value.
        cursor = database.query(COURSE_CATEGORY, new String[]{KEY_UPDATED_AT},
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
            // If serverDate is null, the newest value is returned unchanged. Otherwise, when the
            // newest value sorts after serverDate, this query replaces it with the smallest stored
            // UpdatedAt.
            cursor = database.query(COURSE_CATEGORY, new String[]{KEY_UPDATED_AT},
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

    /**
     * Returns the active top-level categories of one department. These are categories in no active
     * link at all, plus categories that are a parent in an active link but not a child in any.
     */
    public static ArrayList<UICategory> getUITopCategories(DatabaseHandler databaseHandler, String departmentId) {
        // Fallback colors, used when the settings row is missing or holds 0 for a color.
        long defaultCategoryTextColor = 4282489599L;
        long defaultCategoryButtonColor = 4278190080L;

        InfoSettings settings = SettingTable.getSetting(databaseHandler);

        if (settings != null) {
            // A zero setting counts as unset, so the built-in value above is kept.
            if (settings.categoryTextColor != 0) {
                defaultCategoryTextColor = settings.categoryTextColor;
            }
            if (settings.categoryButtonColor != 0) {
                defaultCategoryButtonColor = settings.categoryButtonColor;
            }
        }

        ArrayList<UICategory> courseCategoryList = new ArrayList<>();

        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();

        // The first SELECT keeps categories with no active CourseCategoryCategory link as either
        // child or parent. The second keeps categories that are a parent in at least one active
        // link but a child in none. UNION drops duplicate rows, and both parts filter on the
        // department placeholder.
        String query =
                "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        " WHERE c." + KEY_IS_ACTIVE + " = 1 AND " +
                        "(SELECT COUNT(" + KEY_ID + ") " +
                        "FROM CourseCategoryCategory " +
                        " WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1) = 0 " +
                        " AND " +
                        "(SELECT COUNT(" + KEY_ID + ") " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ParentCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1) = 0 " +
                        " AND c." + KEY_DEPARTMENT_ID + " = ? " +
                        " UNION " +
                        "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        " WHERE c." + KEY_IS_ACTIVE + " = 1 AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "LIMIT 1) IS NULL " +
                        " AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ParentCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "LIMIT 1) IS NOT NULL " +
                        " AND c." + KEY_DEPARTMENT_ID + " = ? " +
                        "";
        // One value per placeholder, in query order: the department filter of the first SELECT,
        // then of the second.
        String[] selectionArgs = new String[]{
                departmentId,
                departmentId};

        Cursor cursor = database.rawQuery(query, selectionArgs);

        if (cursor.moveToFirst()) {
            do {
                UICategory uiCategory = new UICategory();
                uiCategory.id = cursor.getString(0);
                uiCategory.title = cursor.getString(1);
                uiCategory.departmentId = cursor.getString(2);
                // A row color of 0 is treated as unset and falls back to the default resolved from
                // settings above.
                long textColor = cursor.getLong(3);
                long buttonColor = cursor.getLong(4);

                if (textColor == 0) {
                    textColor = defaultCategoryTextColor;
                }

                if (buttonColor == 0) {
                    buttonColor = defaultCategoryButtonColor;
                }

                // The colors are converted only after the fallback, so ConstantColor.getColor
                // never receives the 0 that marks an unset color.
                uiCategory.textColor = ConstantColor.getColor(textColor);
                uiCategory.buttonColor = ConstantColor.getColor(buttonColor);

                courseCategoryList.add(uiCategory);

            } while (cursor.moveToNext());

            cursor.close();

        }

        // Sorting runs after every row is built; the caller gets the list SortManager returns, not
        // courseCategoryList itself.
        return SortManager.sortCategories(courseCategoryList, 0);
    }

    /**
     * Lists categories across every active department whose stock is active, leaving out
     * departments where this user has an active UserDepartment row. Three SELECTs are joined by
     * UNION. They select standalone categories, parent-only categories, and categories that are
     * the child in an active link whose parent category row has a non-zero IsActive.
     */
    public static ArrayList<UICategory> getActiveUICategories(DatabaseHandler databaseHandler, String userId) {

        InfoSettings settings = SettingTable.getSetting(databaseHandler);

        long categoryTextColor = 4282489599L;
        long categoryButtonColor = 4278190080L;

        if (settings != null) {
            if (settings.categoryTextColor != 0) {
                categoryTextColor = settings.categoryTextColor;
            }
            if (settings.categoryButtonColor != 0) {
                categoryButtonColor = settings.categoryButtonColor;
            }
        }

        ArrayList<UICategory> courseCategoryList = new ArrayList<>();
        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();
        // The inner joins drop any category whose department or that department's stock is missing
        // or inactive. In the third SELECT, the nested parent IsActive lookup acts as a condition,
        // so a child whose parent has IsActive 0 or NULL is left out.
        String query =
                "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        "JOIN Department d on d.Id = c." + KEY_DEPARTMENT_ID + " " +
                        "AND d.IsActive = 1 " +
                        "JOIN Stock s ON s.Id = d.StockId " +
                        "AND s.IsActive = 1 " +
                        "WHERE c." + KEY_IS_ACTIVE + " = 1 " +
                        "AND " +
                        "(SELECT COUNT(*) " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1) = 0 " +
                        "AND " +
                        "(SELECT COUNT(*) " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ParentCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1) = 0 " +
                        "AND NOT EXISTS " +
                        "(SELECT Id " +
                        "FROM UserDepartment " +
                        "WHERE UserId = ? " +
                        "AND DepartmentId = d.Id " +
                        "AND IsActive = 1) " +
                        "UNION " +
                        "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        "JOIN Department d ON d.Id = c." + KEY_DEPARTMENT_ID + " " +
                        "AND d.IsActive = 1 " +
                        "JOIN Stock s ON s.Id = d.StockId " +
                        "AND s.IsActive = 1 " +
                        "WHERE c." + KEY_IS_ACTIVE + " = 1 " +
                        "AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "LIMIT 1) is null " +
                        "AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ParentCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "LIMIT 1) is not null " +
                        "AND NOT EXISTS " +
                        "(SELECT Id " +
                        "FROM UserDepartment " +
                        "WHERE UserId = ? " +
                        "AND DepartmentId = d.Id " +
                        "AND IsActive = 1) " +
                        "UNION " +
                        "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        "JOIN Department d ON d.Id = c." + KEY_DEPARTMENT_ID + " AND d.IsActive = 1 " +
                        "JOIN Stock s ON s.Id = d.StockId " +
                        "AND s.IsActive = 1 " +
                        "WHERE c." + KEY_IS_ACTIVE + " = 1 " +
                        "AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "AND (SELECT " + KEY_IS_ACTIVE + " FROM " + COURSE_CATEGORY + " " +
                        "WHERE " + KEY_ID + " = ParentCategoryId " +
                        "LIMIT 1) " +
                        "LIMIT 1) is not null " +
                        "AND NOT EXISTS " +
                        "(SELECT Id " +
                        "FROM UserDepartment " +
                        "WHERE UserId = ? " +
                        "AND DepartmentId = d.Id " +
                        "AND IsActive = 1)";

        // The user id is bound three times, once for the NOT EXISTS check in each SELECT, in query
        // order.
        String[] selectionArgs = new String[]{userId, userId, userId};

        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                UICategory uiCategory = new UICategory();
                uiCategory.id = cursor.getString(0);
                uiCategory.title = cursor.getString(1);
                uiCategory.departmentId = cursor.getString(2);

                long textColor = cursor.getLong(3);
                long buttonColor = cursor.getLong(4);

                // Example: with settings.categoryTextColor 0 and a row text color of 0, the text
                // color becomes the built-in 4282489599L before conversion.
                if (textColor == 0) {
                    textColor = categoryTextColor;
                }

                if (buttonColor == 0) {
                    buttonColor = categoryButtonColor;
                }

                uiCategory.textColor = ConstantColor.getColor(textColor);
                uiCategory.buttonColor = ConstantColor.getColor(buttonColor);

                courseCategoryList.add(uiCategory);

            } while (cursor.moveToNext());

            cursor.close();
        }
        // The result is sorted the same way as the department-specific top-level list.
        return SortManager.sortCategories(courseCategoryList, 0);
    }

    /**
     * Runs the same three-part query as the user overload, but without the UserDepartment
     * exclusion. It therefore lists categories of every active department whose stock is active.
     */
    public static ArrayList<UICategory> getActiveUICategories(DatabaseHandler databaseHandler) {

        InfoSettings settings = SettingTable.getSetting(databaseHandler);

        long categoryTextColor = 4282489599L;
        long categoryButtonColor = 4278190080L;

        if (settings != null) {
            if (settings.categoryTextColor != 0) {
                categoryTextColor = settings.categoryTextColor;
            }
            if (settings.categoryButtonColor != 0) {
                categoryButtonColor = settings.categoryButtonColor;
            }
        }

        ArrayList<UICategory> courseCategoryList = new ArrayList<>();
        SQLiteDatabase database = databaseHandler.getMyWritableDatabase();
        String query =
                "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        "JOIN Department d on d.Id = c." + KEY_DEPARTMENT_ID + " " +
                        "AND d.IsActive = 1 " +
                        "JOIN Stock s ON s.Id = d.StockId " +
                        "AND s.IsActive = 1 " +
                        "WHERE c." + KEY_IS_ACTIVE + " = 1 " +
                        "AND " +
                        "(SELECT COUNT(*) " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1) = 0 " +
                        "AND " +
                        "(SELECT COUNT(*) " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ParentCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1) = 0 " +
                        "UNION " +
                        "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        "JOIN Department d ON d.Id = c." + KEY_DEPARTMENT_ID + " " +
                        "AND d.IsActive = 1 " +
                        "JOIN Stock s ON s.Id = d.StockId " +
                        "AND s.IsActive = 1 " +
                        "WHERE c." + KEY_IS_ACTIVE + " = 1 " +
                        "AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "LIMIT 1) is null " +
                        "AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ParentCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "LIMIT 1) is not null " +
                        "UNION " +
                        "SELECT " +
                        "c." + KEY_ID + ", " +//0
                        "c." + KEY_TITLE + ", " +//1
                        "c." + KEY_DEPARTMENT_ID + ", " +//2
                        "c." + KEY_TEXT_COLOR + ", " +//3
                        "c." + KEY_BUTTON_COLOR + " " +//4
                        "FROM " + COURSE_CATEGORY + " AS c " +
                        "JOIN Department d ON d.Id = c." + KEY_DEPARTMENT_ID + " AND d.IsActive = 1 " +
                        "JOIN Stock s ON s.Id = d.StockId " +
                        "AND s.IsActive = 1 " +
                        "WHERE c." + KEY_IS_ACTIVE + " = 1 " +
                        "AND " +
                        "(SELECT " + KEY_ID + " " +
                        "FROM CourseCategoryCategory " +
                        "WHERE ChildCategoryId = c." + KEY_ID + " AND " + KEY_IS_ACTIVE + " = 1 " +
                        "AND (SELECT " + KEY_IS_ACTIVE + " FROM " + COURSE_CATEGORY + " " +
                        "WHERE " + KEY_ID + " = ParentCategoryId " +
                        "LIMIT 1) " +
                        "LIMIT 1) is not null ";

        // This query has no placeholders, so null is passed as the selection arguments.
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                UICategory uiCategory = new UICategory();
                uiCategory.id = cursor.getString(0);
                uiCategory.title = cursor.getString(1);
                uiCategory.departmentId = cursor.getString(2);

                long textColor = cursor.getLong(3);
                long buttonColor = cursor.getLong(4);

                if (textColor == 0) {
                    textColor = categoryTextColor;
                }

                if (buttonColor == 0) {
                    buttonColor = categoryButtonColor;
                }

                // Colors are resolved the same way as in the other read methods: a row value of 0
                // takes the settings or built-in default first.
                uiCategory.textColor = ConstantColor.getColor(textColor);
                uiCategory.buttonColor = ConstantColor.getColor(buttonColor);

                courseCategoryList.add(uiCategory);

            } while (cursor.moveToNext());

            cursor.close();
        }
        // The list is sorted through the same SortManager call as the other two read methods.
        return SortManager.sortCategories(courseCategoryList, 0);
    }

}
