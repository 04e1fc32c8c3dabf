/*
 * Maps the Course table: it holds the schema text, writes batches of course records in one
 * transaction, picks the UpdatedAt value to use for the next sync, and reads courses into UICourse
 * lists. The readers share one pattern. First they resolve fallback text and button colors from
 * the settings record. Then they query Course left-joined to CourseCount and turn each row into a
 * UICourse with a tax-inclusive sale price. Finally they filter and sort the result through
 * SortManager. getUICoursesAndInnerCategories also reads the child categories of a parent category
 * and places them ahead of that category's own courses.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.constants.ConstantColor;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCourse;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;

/**
 * Only static members and constants; no instance state is kept, so every call works directly on
 * the database handed in.
 */
public class CourseTable {

    /**
     * Table name used in the schema text and in every query and insert built in this class.
     */
    public static final String COURSE = "Course";

    ///////////
    // KEYS ///
    ///////////

    public static final String KEY_ID = "Id";
    /**
     * Category a course belongs to; getUICoursesAndInnerCategories matches it against the parent
     * category id, and the getUICourses overloads match it against active category ids.
     */
    public static final String KEY_CATEGORY_ID = "CourseCategoryId";
    /**
     * Stored as 1 or 0; the readers only return rows where this equals 1.
     */
    public static final String KEY_IS_ACTIVE = "IsActive";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_PRICE = "Price";
    /**
     * Stored as 1 or 0; every reader except the course-id overload also requires this to equal 1.
     */
    public static final String KEY_IS_VISIBLE = "IsVisible";
    public static final String KEY_IS_PIECE = "IsPiece";
    public static final String KEY_IS_NEW = "IsNew";
    /**
     * Stored as NULL rather than an empty string when the incoming value is empty.
     */
    public static final String KEY_PREPARE_TIME = "PrepareTime";
    public static final String KEY_IS_EXCEPTION = "IsException";
    public static final String KEY_PRICE_FOR_ONLINE_ORDER = "PriceForOnlineOrder";
    public static final String KEY_ONLINE_ORDER = "OnlineOrder";
    public static final String KEY_ONLINE_VISIBILITY = "OnlineVisibility";
    /**
     * Whole-number percent that the readers add on top of Price, unless IsException is 1.
     */
    public static final String KEY_TAX = "Tax";
    public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_PARENT_ID = "ParentId";
    public static final String KEY_PARENT_COURSE_ID = "ParentCourseId";
    /**
     * A stored 0 means "no own color": the readers then substitute a settings or built-in
     * fallback.
     */
    public static final String KEY_TEXT_COLOR = "TextColor";
    public static final String KEY_BUTTON_COLOR = "ButtonColor";

    ////////////
    // Tables //
    ////////////

    public static final String CREATE_TABLE =
            "CREATE TABLE " + COURSE    + "(" +
                KEY_ID            + " TEXT PRIMARY KEY, " +
                KEY_CATEGORY_ID   + " TEXT, " +
                KEY_IS_ACTIVE     + " INTEGER, " +
                KEY_TITLE         + " TEXT, " +
                KEY_PRICE         + " REAL, " +
                KEY_IS_VISIBLE    + " INTEGER, " +
                KEY_IS_PIECE      + " INTEGER, " +
                KEY_IS_NEW        + " INTEGER, " +
                KEY_PREPARE_TIME  + " TEXT, " +
                KEY_IS_EXCEPTION  + " INTEGER, " +
                KEY_PRICE_FOR_ONLINE_ORDER   + " REAL, " +
                KEY_ONLINE_ORDER             + " INTEGER, " +
                KEY_ONLINE_VISIBILITY        + " INTEGER, " +
                KEY_TAX                      + " INTEGER, " +
                KEY_UPDATED_AT               + " TEXT, " +
                KEY_PARENT_ID                + " TEXT, " +
                KEY_PARENT_COURSE_ID         + " TEXT, " +
                KEY_TEXT_COLOR               + " INTEGER, " +
                KEY_BUTTON_COLOR             + " INTEGER) ";

    /**
     * Upserts every record of the list inside one transaction and returns 1 when all rows were
     * written or 2 when any step threw. In the failure case none of the batch is kept.
     */
    public static int persistInTransaction(DatabaseHandler db, ArrayList<InfoCourse> inCourses) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();

        try {
            mDatabase.beginTransaction();
            // INSERT OR REPLACE overwrites the whole row whose Id already exists. The statement is
            // compiled once and reused for every record, and the nineteen placeholders follow the
            // column order listed.
            SQLiteStatement st = mDatabase.compileStatement("INSERT OR REPLACE INTO " + COURSE + "(" +
                    KEY_ID +  ", " +
                    KEY_CATEGORY_ID  + ", " +
                    KEY_IS_ACTIVE    + ", " +
                    KEY_TITLE        + ", " +
                    KEY_PRICE        + ", " +
                    KEY_IS_VISIBLE   + ", " +
                    KEY_IS_PIECE     + ", " +
                    KEY_IS_NEW       + ", " +
                    KEY_PREPARE_TIME + ", " +
                    KEY_IS_EXCEPTION + ", " +
                    KEY_PRICE_FOR_ONLINE_ORDER  + ", " +
                    KEY_ONLINE_ORDER            + ", " +
                    KEY_ONLINE_VISIBILITY       + ", " +
                    KEY_TAX                     + ", " +
                    KEY_UPDATED_AT              + ", " +
                    KEY_PARENT_ID               + ", " +
                    KEY_PARENT_COURSE_ID        + ", " +
                    KEY_TEXT_COLOR              + ", " +
                    KEY_BUTTON_COLOR            +
                    ") VALUES (" +
                    "?, ?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " +
                    "?, " + "?, " + "?, " + "?, " + "?, " + "?, " + "?, " +
                    "?, " + "?, " + "?, " + "?) ");
            // An empty list still commits an empty transaction and returns 1.
            for (int i = 0; i < inCourses.size(); i++) {
                InfoCourse inCourse = inCourses.get(i);

                // SQLiteStatement.bindString throws on a null value, so a record with a null id,
                // category id, title or updatedAt aborts the whole batch through the catch below.
                st.bindString(1, inCourse.id);
                st.bindString(2, inCourse.courseCategoryId);
                // Booleans become 1 or 0 to match the INTEGER flag columns the readers compare
                // with 1.
                st.bindLong(3, inCourse.isActive ? 1 : 0);
                st.bindString(4, inCourse.title);
                st.bindDouble(5, inCourse.price);
                st.bindLong(6, inCourse.isVisible ? 1 : 0);
                st.bindLong(7, inCourse.isPiece ? 1 : 0);
                st.bindLong(8, inCourse.isNew ? 1 : 0);
                // TextUtils.isEmpty is true for both null and "", so either case is written as SQL
                // NULL instead of throwing.
                if (TextUtils.isEmpty(inCourse.prepareTime)) {
                    st.bindNull(9);
                } else {
                    st.bindString(9, inCourse.prepareTime);
                }
                st.bindLong(10, inCourse.isException ? 1 : 0);
                st.bindDouble(11, inCourse.priceForOnlineOrder);
                st.bindLong(12, inCourse.onlineOrder ? 1 : 0);
                st.bindLong(13, inCourse.onlineVisibility ? 1 : 0);
                st.bindLong(14, inCourse.tax);
                st.bindString(15, inCourse.updatedAt);

                // Same NULL rule for the optional parent ids, which keeps a missing parent
                // distinct from any real id string.
                if (TextUtils.isEmpty(inCourse.parentId)) {
                    st.bindNull(16);
                } else {
                    st.bindString(16, inCourse.parentId);
                }
                if (TextUtils.isEmpty(inCourse.parentCourseId)) {
                    st.bindNull(17);
                } else {
                    st.bindString(17, inCourse.parentCourseId);
                }
                // Colors are stored as given; a 0 here later makes the readers fall back to the
                // default colors.
                st.bindLong(18,inCourse.textColor);
                st.bindLong(19,inCourse.buttonColor);

                st.execute();
                // Resets the bound values so the next record starts from empty parameters.
                st.clearBindings();
            }
            // Reached only when every record executed. Otherwise endTransaction in the finally
            // block rolls back the whole batch.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this return, so the transaction is always ended.
            return 2;
        } finally {
            mDatabase.endTransaction();
        }
        return 1;
    }

    /**
     * Returns the UpdatedAt value to sync from: normally the newest stored value, but the oldest
     * one when the newest sorts after the server time kept in settings. Returns null when the
     * table is empty. When no server time is stored, the newest value is returned unchanged.
     */
    public static String getSyncDate(DatabaseHandler db) {
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        String serverTime = SettingTable.getServerDateTime(db);
        String latestUpdatedAt = null;

        // ORDER BY DESC with LIMIT 1 yields the single largest UpdatedAt, using SQLite's text
        // ordering since the column is TEXT.
        Cursor cursor = mDatabase.query(COURSE, new String[] {
                KEY_UPDATED_AT
        }, null, null, null, null, KEY_UPDATED_AT + " DESC", "1");

        // With no rows latestUpdatedAt stays null, and the server-time check below is skipped.
        if (cursor.moveToFirst()) {
            latestUpdatedAt = cursor.getString(0);
            cursor.close();
        }

        // If the newest local date is ahead of the server time, fall back to the oldest one
        if (latestUpdatedAt != null && serverTime != null) {
            // String compareTo is lexical, so "ahead of the server time" means the stored text
            // sorts after the server text.
            if (latestUpdatedAt.compareTo(serverTime) > 0) {
                // Same query in ascending order, which returns the smallest stored UpdatedAt.
                cursor = mDatabase.query(COURSE, new String[]{
                        KEY_UPDATED_AT
                }, null, null, null, null, KEY_UPDATED_AT + " ASC", "1");
                if (cursor.moveToFirst()) {
                    latestUpdatedAt = cursor.getString(0);
                    cursor.close();
                }
            }
        }
        return latestUpdatedAt;
    }

    /**
     * Builds the list shown for one category: its active child categories first, each sorted, then
     * its active visible courses, each sorted. Categories get category colors and courses get
     * course colors. In each case the row's own nonzero color comes first, then a nonzero settings
     * color, then a built-in value.
     */
    public static ArrayList<UICourse> getUICoursesAndInnerCategories(DatabaseHandler db, String fatherCategoryId) {
        // Built-in fallbacks for category text, category button, course text and course button, in
        // that order; settings values replace them below only when nonzero.
        long color = 0xFF419AFFL;
        long colorButton = 0xFF000000L;
        long colorCourse = 0xFFFFFFFFL;
        long colorButtonCourse = 0xFF3BC118L;

        // A null settings record or a zero field leaves the built-in fallback in place.
        InfoSettings infoSettings = SettingTable.getSetting(db);
        if (infoSettings != null) {
            if (infoSettings.categoryTextColor != 0) {
                color = infoSettings.categoryTextColor;
            }
            if (infoSettings.categoryButtonColor != 0) {
                colorButton = infoSettings.categoryButtonColor;
            }

            if (infoSettings.courseTextColor != 0) {
                colorCourse = infoSettings.courseTextColor;
            }

            if (infoSettings.courseButtonColor != 0) {
                colorButtonCourse = infoSettings.courseButtonColor;
            }
        }

        ArrayList<UICourse> coursesAndCategories = new ArrayList<>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        // Selects categories linked under fatherCategoryId through CourseCategoryCategory. The
        // conditions on cc in WHERE drop rows without an active link, so only categories with an
        // active link and an active own flag come back.
        Cursor cursor = mDatabase.rawQuery("SELECT c.Id" +
                ", c.Title" +
                ", c.DepartmentId" +
                ", c.TextColor" +
                ", c.ButtonColor" +
                " FROM CourseCategory as c " +
                "LEFT JOIN CourseCategoryCategory as cc " +
                "ON c.Id = cc.ChildCategoryId" +
                " WHERE cc.IsActive = 1" +
                " AND c.IsActive = 1" +
                " AND cc.ParentCategoryId = ? ",
                new String[] { fatherCategoryId });

        // moveToFirst is false for an empty result, so nothing is added and the list stays empty.
        if (cursor.moveToFirst()) {
            do {
                UICourse uiCourse = new UICourse();
                uiCourse.id = cursor.getString(0);
                uiCourse.title = cursor.getString(1);
                uiCourse.departmentId = cursor.getString(2);
                // Marks the entry as a category so callers can tell it from the course entries
                // appended later in the same list.
                uiCourse.isCategory = true;
                long textColor = cursor.getLong(3);
                long buttonColor = cursor.getLong(4);
                // A zero stored color falls back to the category colors resolved above.
                if (textColor == 0) {
                    textColor = color;
                }
                if (buttonColor == 0) {
                    buttonColor = colorButton;
                }
                // Colors are converted through ConstantColor.getColor before being stored on the
                // UI object.
                uiCourse.textColor = ConstantColor.getColor(textColor);
                uiCourse.buttonColor = ConstantColor.getColor(buttonColor);
                coursesAndCategories.add(uiCourse);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Categories are sorted on their own so that, after the append below, all categories
        // precede all courses.
        ArrayList<UICourse> sortedCategories = SortManager.sortCourses(coursesAndCategories, 0);

        ArrayList<UICourse> courses = new ArrayList<>();
        // Courses whose own category is fatherCategoryId and that are active and visible. The LEFT
        // JOIN keeps courses that have no CourseCount row.
        cursor = mDatabase.rawQuery("SELECT c." + KEY_ID +
                ", c." + KEY_TITLE       +
                ", c." + KEY_PRICE       +
                ", c." + KEY_TAX         +
                ", c." + KEY_CATEGORY_ID +
                ", c." + KEY_IS_EXCEPTION +
                ", c." + KEY_IS_PIECE +
                ", cc.CountLeft" +
                ", c." + KEY_TEXT_COLOR +
                ", c." + KEY_BUTTON_COLOR +
                " FROM " + COURSE  +
                " c LEFT JOIN CourseCount cc ON " +
                "cc.CourseId = c." + KEY_ID +
                " WHERE c." + CourseTable.KEY_IS_ACTIVE + " = 1"     +
                " AND c." + CourseTable.KEY_IS_VISIBLE + " = 1"      +
                " AND c." + CourseTable.KEY_CATEGORY_ID + " = ? ",
                new String[] { fatherCategoryId });

        if (cursor.moveToFirst()) {
            do {
                UICourse uiCourse = new UICourse();
                uiCourse.id = cursor.getString(0);
                uiCourse.title = cursor.getString(1);
                uiCourse.coursePrice = cursor.getDouble(2);
                uiCourse.tax = cursor.getInt(3);
                uiCourse.categoryId = cursor.getString(4);
                uiCourse.isException = cursor.getInt(5) == 1;
                uiCourse.isPiece = cursor.getInt(6) == 1;
                // The stock count is read straight as a float here.
                uiCourse.countLeft = cursor.getFloat(7);
                // Sale price is the price plus tax percent, or the bare price for exception
                // courses. Example: price 10.0 and tax 20 give 10.0 + 10.0 * 20 / 100.0 = 12.0,
                // while with IsException set it stays 10.0.
                uiCourse.courseSale = uiCourse.isException ? uiCourse.coursePrice :
                        uiCourse.coursePrice +
                                uiCourse.coursePrice * uiCourse.tax / 100.0;
                long textColor = cursor.getLong(8);
                long buttonColor = cursor.getLong(9);
                // A zero stored color falls back to the course colors resolved above.
                if (textColor == 0) {
                    textColor = colorCourse;
                }
                if (buttonColor == 0) {
                    buttonColor = colorButtonCourse;
                }
                uiCourse.textColor = ConstantColor.getColor(textColor);
                uiCourse.buttonColor = ConstantColor.getColor(buttonColor);
                courses.add(uiCourse);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Sorted courses are appended after the sorted categories, so the returned list is
        // categories then courses.
        sortedCategories.addAll(SortManager.sortCourses(courses, 0));
        return sortedCategories;
    }

    /**
     * Returns active visible courses whose category is among the active categories that
     * CourseCategoryTable gives for depId, sorted by SortManager. Course colors fall back first to
     * nonzero settings values, then to built-in values.
     */
    public static ArrayList<UICourse> getUICourses(DatabaseHandler db, String depId) {
        long color = 0xFFFFFFFFL;
        long colorButton = 0xFF3BC118L;

        InfoSettings infoSettings = SettingTable.getSetting(db);
        if (infoSettings != null) {
            if (infoSettings.courseTextColor!= 0) {
                color = infoSettings.courseTextColor;
            }
            if (infoSettings.courseButtonColor != 0) {
                colorButton = infoSettings.courseButtonColor;
            }
        }
        ArrayList<UICourse> courses = new ArrayList<>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        // No category or department condition is in the SQL; all active visible courses are read
        // and the category filter is applied in Java afterwards.
        Cursor cursor = mDatabase.rawQuery("SELECT c." + KEY_ID +
                ", c." + KEY_TITLE       +
                ", c." + KEY_PRICE       +
                ", c." + KEY_TAX         +
                ", c." + KEY_CATEGORY_ID +
                ", c." + KEY_IS_EXCEPTION +
                ", c." + KEY_IS_PIECE +
                ", cc.CountLeft" +
                ", c." + KEY_TEXT_COLOR +
                ", c." + KEY_BUTTON_COLOR +
                " FROM " + COURSE  +
                " c LEFT JOIN CourseCount cc ON " +
                "cc.CourseId = c." + KEY_ID +
                " WHERE c." + CourseTable.KEY_IS_ACTIVE + " = 1"     +
                " AND c." + CourseTable.KEY_IS_VISIBLE + " = 1" , null);
        if (cursor.moveToFirst()) {
            do {
                UICourse uiCourse = new UICourse();
                uiCourse.id = cursor.getString(0);
                uiCourse.title = cursor.getString(1);
                uiCourse.coursePrice = cursor.getDouble(2);
                uiCourse.tax = cursor.getInt(3);
                uiCourse.categoryId = cursor.getString(4);
                uiCourse.isException = cursor.getInt(5) == 1;
                uiCourse.isPiece = cursor.getInt(6) == 1;
                // -1 marks a course without a stock count
                String countLeft = cursor.getString(7);
                // TextUtils.isEmpty covers both a missing CourseCount row (NULL) and an empty
                // string. A value such as "2.5" parses to 2.5f, while non-numeric text would throw
                // NumberFormatException out of this method.
                uiCourse.countLeft = TextUtils.isEmpty(countLeft) ? -1.0f : Float.parseFloat(countLeft);
                // Same sale-price rule as above: price plus tax percent unless IsException is 1.
                uiCourse.courseSale = uiCourse.isException ? uiCourse.coursePrice :
                        uiCourse.coursePrice +
                                uiCourse.coursePrice * uiCourse.tax / 100.0;
                long textColor = cursor.getLong(8);
                long buttonColor = cursor.getLong(9);
                if (textColor == 0) {
                    textColor = color;
                }
                if (buttonColor == 0) {
                    buttonColor = colorButton;
                }
                uiCourse.textColor = ConstantColor.getColor(textColor);
                uiCourse.buttonColor = ConstantColor.getColor(buttonColor);
                courses.add(uiCourse);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Active categories for the department; only courses in one of these survive.
        ArrayList<UICategory> uiCategories = CourseCategoryTable.getActiveUICategories(db, depId);
        ArrayList<UICourse> uiCourses = new ArrayList<>();
        // For each course, the inner loop stops at the first matching category, so a course is
        // added at most once. A course with a null categoryId never matches and is dropped.
        for (int i = 0; i < courses.size(); i++) {
            for (int k = 0; k < uiCategories.size(); k++) {
                if (uiCategories.get(k).id.equals(courses.get(i).categoryId)) {
                    uiCourses.add(courses.get(i));
                    break;
                }
            }
        }

        // Sorting happens after filtering, so the query order does not affect the result.
        return SortManager.sortCourses(uiCourses, 0);
    }

    /**
     * Same as the depId overload, except the category filter uses every active category from
     * CourseCategoryTable, with no department. CountLeft is read directly as a float, without the
     * -1 marker.
     */
    public static ArrayList<UICourse> getUICourses(DatabaseHandler db) {
        long color = 0xFFFFFFFFL;
        long colorButton = 0xFF3BC118L;

        InfoSettings infoSettings = SettingTable.getSetting(db);
        if (infoSettings != null) {
            if (infoSettings.courseTextColor!= 0) {
                color = infoSettings.courseTextColor;
            }
            if (infoSettings.courseButtonColor != 0) {
                colorButton = infoSettings.courseButtonColor;
            }
        }
        ArrayList<UICourse> courses = new ArrayList<>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();
        Cursor cursor = mDatabase.rawQuery("SELECT c." + KEY_ID +
                ", c." + KEY_TITLE       +
                ", c." + KEY_PRICE       +
                ", c." + KEY_TAX         +
                ", c." + KEY_CATEGORY_ID +
                ", c." + KEY_IS_EXCEPTION +
                ", c." + KEY_IS_PIECE +
                ", cc.CountLeft" +
                ", c." + KEY_TEXT_COLOR +
                ", c." + KEY_BUTTON_COLOR +
                " FROM " + COURSE  +
                " c LEFT JOIN CourseCount cc ON " +
                "cc.CourseId = c." + KEY_ID +
                " WHERE c." + CourseTable.KEY_IS_ACTIVE + " = 1"     +
                " AND c." + CourseTable.KEY_IS_VISIBLE + " = 1" , null);
        if (cursor.moveToFirst()) {
            do {
                UICourse uiCourse = new UICourse();
                uiCourse.id = cursor.getString(0);
                uiCourse.title = cursor.getString(1);
                uiCourse.coursePrice = cursor.getDouble(2);
                uiCourse.tax = cursor.getInt(3);
                uiCourse.categoryId = cursor.getString(4);
                uiCourse.isException = cursor.getInt(5) == 1;
                uiCourse.isPiece = cursor.getInt(6) == 1;
                // NULL from the LEFT JOIN is read through getFloat rather than mapped to -1.
                uiCourse.countLeft = cursor.getFloat(7);
                uiCourse.courseSale = uiCourse.isException ? uiCourse.coursePrice :
                        uiCourse.coursePrice +
                                uiCourse.coursePrice * uiCourse.tax / 100.0;
                long textColor = cursor.getLong(8);
                long buttonColor = cursor.getLong(9);
                if (textColor == 0) {
                    textColor = color;
                }
                if (buttonColor == 0) {
                    buttonColor = colorButton;
                }
                uiCourse.textColor = ConstantColor.getColor(textColor);
                uiCourse.buttonColor = ConstantColor.getColor(buttonColor);
                courses.add(uiCourse);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Category list without a department argument; the matching loop below is the same as in
        // the depId overload.
        ArrayList<UICategory> uiCategories = CourseCategoryTable.getActiveUICategories(db);
        ArrayList<UICourse> uiCourses = new ArrayList<>();
        for (int i = 0; i < courses.size(); i++) {
            for (int k = 0; k < uiCategories.size(); k++) {
                if (uiCategories.get(k).id.equals(courses.get(i).categoryId)) {
                    uiCourses.add(courses.get(i));
                    break;
                }
            }
        }

        return SortManager.sortCourses(uiCourses, 0);
    }

    /**
     * Returns the active courses whose ids are in courseIds, sorted by SortManager. Unlike the
     * other readers there is no visibility or category filter. Ids with no active row are simply
     * absent from the result, and the order of courseIds is not kept.
     */
    public static ArrayList<UICourse> getUICourses(DatabaseHandler db, ArrayList<String> courseIds) {
        long color = 0xFFFFFFFFL;
        long colorButton = 0xFF3BC118L;

        InfoSettings infoSettings = SettingTable.getSetting(db);
        if (infoSettings != null) {
            if (infoSettings.courseTextColor!= 0) {
                color = infoSettings.courseTextColor;
            }
            if (infoSettings.courseButtonColor != 0) {
                colorButton = infoSettings.courseButtonColor;
            }
        }
        ArrayList<UICourse> courses = new ArrayList<>();
        SQLiteDatabase mDatabase = db.getMyWritableDatabase();

        // Builds the comma-separated IN list with each id quoted by DatabaseUtils.sqlEscapeString.
        // For example, ids a and b give 'a','b' followed by the closing parenthesis.
        String splittedIds = "";
        for (int i = 0; i < courseIds.size(); i++) {
            if (i != courseIds.size() - 1) {
                splittedIds += DatabaseUtils.sqlEscapeString(courseIds.get(i)) + ",";
            } else {
                splittedIds += DatabaseUtils.sqlEscapeString(courseIds.get(i));
            }
        }
        // Closes the parenthesis that the query opens with "IN ( ", so the list text must end with
        // it.
        splittedIds += ")";

        Cursor cursor = mDatabase.rawQuery("SELECT c." + KEY_ID +
                ", c." + KEY_TITLE       +
                ", c." + KEY_PRICE       +
                ", c." + KEY_TAX         +
                ", c." + KEY_CATEGORY_ID +
                ", c." + KEY_IS_EXCEPTION +
                ", c." + KEY_IS_PIECE +
                ", cc.CountLeft" +
                ", c." + KEY_TEXT_COLOR +
                ", c." + KEY_BUTTON_COLOR +
                " FROM " + COURSE  +
                " c LEFT JOIN CourseCount cc ON " +
                "cc.CourseId = c." + KEY_ID +
                " WHERE c." + CourseTable.KEY_IS_ACTIVE + " = 1" +
                " AND " + "c." + KEY_ID + " IN ( " + splittedIds , null);
        // The per-row mapping matches the other overloads, including the tax-inclusive sale price
        // and the color fallbacks.
        if (cursor.moveToFirst()) {
            do {
                UICourse uiCourse = new UICourse();
                uiCourse.id = cursor.getString(0);
                uiCourse.title = cursor.getString(1);
                uiCourse.coursePrice = cursor.getDouble(2);
                uiCourse.tax = cursor.getInt(3);
                uiCourse.categoryId = cursor.getString(4);
                uiCourse.isException = cursor.getInt(5) == 1;
                uiCourse.isPiece = cursor.getInt(6) == 1;
                uiCourse.countLeft = cursor.getFloat(7);
                uiCourse.courseSale = uiCourse.isException ? uiCourse.coursePrice :
                        uiCourse.coursePrice +
                                uiCourse.coursePrice * uiCourse.tax / 100.0;
                long textColor = cursor.getLong(8);
                long buttonColor = cursor.getLong(9);
                if (textColor == 0) {
                    textColor = color;
                }
                if (buttonColor == 0) {
                    buttonColor = colorButton;
                }
                uiCourse.textColor = ConstantColor.getColor(textColor);
                uiCourse.buttonColor = ConstantColor.getColor(buttonColor);
                courses.add(uiCourse);
            } while (cursor.moveToNext());
            cursor.close();
        }

        // Returned order comes only from SortManager, not from the order of courseIds.
        return SortManager.sortCourses(courses, 0);
    }
}
