/*
 * Stores an ordered list of popular course ids and turns it into UI course models.
 * persistInTransaction appends rows of course id and position, and clearTable deletes them all.
 * getUIPopularCourses joins the list with Course and CourseCount in Position order, computes each
 * sale price, and then keeps only courses whose category is among the active categories that
 * CourseCategoryTable returns for currentTime.
 */
package com.lorletor.waiter.db_tables.internal_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoPopularCourse;
import com.lorletor.waiter.db_tables.public_scheme.CourseCategoryTable;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UICourse;

import java.util.ArrayList;

public class PopularCourseTable {

    // table name
    public static final String POPULAR_COURSE = "PopularCourse";

    private static final String KEY_ID = "Id";
    private static final String KEY_COURSE_ID = "CourseId";
    private static final String KEY_POSITION = "Position";
    private static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * Id is assigned by AUTOINCREMENT and no other column is unique.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + POPULAR_COURSE + "("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_COURSE_ID + " TEXT,    "
            + KEY_POSITION + " INTEGER, "
            + KEY_UPDATED_AT + " TEXT" +
            ")" +
            "    ";

    /**
     * Id is never supplied, so INSERT OR REPLACE finds no conflict and each call appends new rows
     * instead of replacing old ones. UpdatedAt is always stored as NULL. Returns 1 on success; on
     * the first failure it rolls back the whole batch and returns 2.
     */
    public static int persistInTransaction(DatabaseHandler db,
                                           ArrayList<InfoPopularCourse> infoPopularCourses) {
        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            SQLiteStatement statement = sqLiteDatabase
                    .compileStatement("INSERT OR REPLACE INTO " + POPULAR_COURSE +
                            " (" +
                            KEY_COURSE_ID + ", " +
                            KEY_POSITION + ", " +
                            KEY_UPDATED_AT +
                            ") VALUES (?, ?, ?)");

            for (int i = 0; i < infoPopularCourses.size(); i++) {
                final InfoPopularCourse infoPopularCourse = infoPopularCourses.get(i);
                statement.bindString(1, infoPopularCourse.courseId);
                statement.bindLong(2, infoPopularCourse.position);
                statement.bindNull(3);
                statement.execute();
                statement.clearBindings();
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return 1;
    }

    public static int clearTable(DatabaseHandler db) {
        // Deletes every row and returns the number of rows removed.
        return db.getMyWritableDatabase().delete(POPULAR_COURSE, null, null);
    }

    public static String getSyncDate(DatabaseHandler db) {
        return null;
    }

    public static ArrayList<UICourse> getUIPopularCourses(DatabaseHandler db, String currentTime) {
        ArrayList<UICourse> courses = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = db.getMyWritableDatabase();
        // The LEFT JOIN keeps courses that have no CourseCount row, and for them CountLeft is
        // NULL. A course listed more than once in PopularCourse, or with several CourseCount rows,
        // appears once per match.
        final String customQuery = "SELECT c.Id, c.Title, c.Price, c.Tax, c.CourseCategoryId, " +
                "c.IsException, c.IsPiece, cc.CountLeft " +
                "FROM Course c " +
                "LEFT JOIN CourseCount cc ON cc.CourseId = c.Id " +
                "JOIN PopularCourse p ON p.CourseId = c.Id " +
                "WHERE c.IsActive = 1 " +
                "ORDER BY p.Position";
        final Cursor cursor = sqLiteDatabase.rawQuery(customQuery, null);
        if (cursor.moveToFirst()) {
            do {
                final UICourse course = new UICourse();
                course.id = cursor.getString(0);
                course.title = cursor.getString(1);
                course.coursePrice = cursor.getDouble(2);
                course.tax = cursor.getInt(3);
                course.categoryId = cursor.getString(4);
                course.isException = cursor.getInt(5) == 1;
                course.isPiece = cursor.getInt(6) == 1;
                // getFloat returns 0 for a NULL CountLeft, so a course with no count row reads as
                // 0 left.
                course.countLeft = cursor.getFloat(7);

                // The sale price adds tax as a percentage of the price unless the course is an
                // exception: price 100 with tax 15 gives 115.
                course.courseSale = course.isException ? course.coursePrice :
                        course.coursePrice + course.coursePrice * course.tax / 100.0;

                courses.add(course);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Получаем все категори, которые отображаются в меню
        ArrayList<UICategory> uiCategories =
                CourseCategoryTable.getActiveUICategories(db, currentTime);

        // Walks the courses in Position order, so the result keeps that order. A course is dropped
        // when its categoryId is null or matches no active category; the break stops a course from
        // being added twice. The cost is courses multiplied by categories.
        ArrayList<UICourse> resultCourses = new ArrayList<>();
        // Оставляем только блюда из активных категорий
        for (int i = 0; i < courses.size(); i++) {

            for (int j = 0; j < uiCategories.size(); j++) {
                if (uiCategories.get(j).id.equals(courses.get(i).categoryId)) {
                    resultCourses.add(courses.get(i));
                    break;
                }
            }
        }

        return resultCourses;
    }

}
