/*
 * Stores and reads the courses ordered on bills in the BillCourse table. getSyncDate, in a
 * whole-table form and a per-waiter form, returns the UpdatedAt timestamp to sync from and uses
 * the server time from SettingTable. persistInTransaction upserts a batch of InfoBillCourse rows
 * in a single transaction. getUIBillCourses reads the active courses of one bill together with
 * their Course title, and folds tax and discount into the sale price shown in the UI. No state is
 * kept apart from the database taken from the handler.
 */
package com.lorletor.waiter.db_tables.bill_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBillCourse;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIBillCourse;

import java.util.ArrayList;

public class BillCourseTable {
	public static final String BILL_COURSE = "BillCourse";

	public static final String KEY_ID = "Id";
	public static final String KEY_BILL_ID = "BillId";
	public static final String KEY_COURSE_ID = "CourseId";
	public static final String KEY_COURSE_COUNT = "CourseCount";
	public static final String KEY_COURSE_PRICE = "CoursePrice";
	public static final String KEY_DEPARTMENT_ID = "DepartmentId";
    public static final String KEY_IS_ACTIVE = "IsActive";
	public static final String KEY_TIME_ADD = "TimeAdd";
	public static final String KEY_IS_EXCEPTION = "IsException";
	public static final String KEY_TAX = "Tax";
    public static final String KEY_COURSE_AMOUNT = "CourseAmount";
	public static final String KEY_UPDATED_AT = "UpdatedAt";
    public static final String KEY_COURSE_SALE = "CourseSale";
	public static final String KEY_DISCOUNT = "Discount";
	public static final String KEY_MARKETING_EVENT_ID = "MarketingEventId";
	public static final String KEY_RESIGN_MIN_COUNT = "ResignMinCount";

    /**
     * Booleans are stored as INTEGER 0 or 1, and Tax and Discount as whole percentages, which is
     * how getUIBillCourses reads them back.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + BILL_COURSE + "("
        + KEY_ID + " TEXT PRIMARY KEY, "
        + KEY_BILL_ID + " TEXT,    "
        + KEY_COURSE_ID + " TEXT,    "
        + KEY_COURSE_COUNT + " REAL,    "
        + KEY_COURSE_PRICE + " REAL,    "
        + KEY_DEPARTMENT_ID + " TEXT,    "
        + KEY_IS_ACTIVE + " INTEGER, "
        + KEY_TIME_ADD + " TEXT,    "
        + KEY_IS_EXCEPTION + " INTEGER, "
        + KEY_TAX + " INTEGER, "
        + KEY_COURSE_AMOUNT + " REAL,    "
        + KEY_UPDATED_AT + " TEXT,    "
        + KEY_COURSE_SALE + " REAL,    "
		+ KEY_DISCOUNT + " INTEGER, "
		+ KEY_MARKETING_EVENT_ID + " TEXT,    "
		+ KEY_RESIGN_MIN_COUNT + " REAL"
        + ")    ";

	/**
	 * Returns the newest UpdatedAt, or null when the table is empty, or the oldest UpdatedAt when
	 * the newest sorts after the server time; the check is a plain string comparison and is
	 * skipped when either value is null.
	 */
	public static String getSyncDate(DatabaseHandler handler) {
		SQLiteDatabase db = handler.getMyWritableDatabase();
		String localDate = SettingTable.getServerDateTime(handler); // datum van de server
		String updatedAt = null; // sync date voor deze table

		// get added updatedDate
		Cursor c = db.query(BILL_COURSE,
				new String[] { KEY_UPDATED_AT }, null, null, null, null,
				KEY_UPDATED_AT + " DESC", "1");
		if (c.moveToFirst()) {
			updatedAt = c.getString(0);
		}
		c.close();

		// ligt de laatste datum na de serverdatum, neem dan de oudste
		if (updatedAt != null && localDate != null && updatedAt.compareTo(localDate) > 0) {
			Cursor oldest = db.query(BILL_COURSE,
					new String[] { KEY_UPDATED_AT }, null, null, null, null,
					KEY_UPDATED_AT + " ASC", "1");
			if (oldest.moveToFirst()) {
				updatedAt = oldest.getString(0);
			}
			oldest.close();
		}

		return updatedAt;
	}

	/**
	 * Same rule, but only bill courses whose Bill has the given WaiterId count; a course without a
	 * matching Bill row is left out by the join.
	 */
	public static String getSyncDate(DatabaseHandler handler, String waiterId) {
		SQLiteDatabase db = handler.getMyWritableDatabase();
		String localDate = SettingTable.getServerDateTime(handler); // datum van de server
		String updatedAt = null; // sync date voor deze table

		// get added updatedDate
		Cursor c = db.rawQuery("SELECT bc." + KEY_UPDATED_AT + " FROM " + BILL_COURSE + " bc "
				+ "JOIN Bill b ON b.Id = bc." + KEY_BILL_ID + " "
				+ "WHERE b.WaiterId = ? "
				+ "ORDER BY bc." + KEY_UPDATED_AT + " DESC "
				+ "LIMIT 1", new String[]{waiterId});
		if (c.moveToFirst()) {
			updatedAt = c.getString(0);
		}
		c.close();

		// ligt de laatste datum na de serverdatum, neem dan de oudste
		if (updatedAt != null && localDate != null && updatedAt.compareTo(localDate) > 0) {
			Cursor oldest = db.rawQuery("SELECT bc." + KEY_UPDATED_AT + " FROM " + BILL_COURSE + " bc "
					+ "JOIN Bill b ON b.Id = bc." + KEY_BILL_ID + " "
					+ "WHERE b.WaiterId = ? "
					+ "ORDER BY bc." + KEY_UPDATED_AT + " ASC "
					+ "LIMIT 1", new String[]{waiterId});
			if (oldest.moveToFirst()) {
				updatedAt = oldest.getString(0);
			}
			oldest.close();
		}

		return updatedAt;
	}

	/**
	 * Returns 1 on success and 2 if any item fails; endTransaction then runs without
	 * setTransactionSuccessful, so the whole batch is rolled back.
	 */
	public static int persistInTransaction(DatabaseHandler handler, ArrayList<InfoBillCourse> items) {
		SQLiteDatabase db = handler.getMyWritableDatabase();

		// update
		try {
			db.beginTransaction();

            // The column order here must match bind indexes 1 to 16 below; INSERT OR REPLACE
            // replaces any existing row with the same Id.
            String sql = "INSERT OR REPLACE INTO " + BILL_COURSE + " (" + KEY_ID + ", " + KEY_BILL_ID + ", " + KEY_COURSE_ID + ", " + KEY_COURSE_COUNT + ", " + KEY_COURSE_PRICE + ", " + KEY_DEPARTMENT_ID + ", " + KEY_IS_ACTIVE + ", " + KEY_TIME_ADD + ", " + KEY_IS_EXCEPTION + ", " + KEY_TAX + ", " + KEY_COURSE_AMOUNT + ", " + KEY_UPDATED_AT + ", " + KEY_COURSE_SALE + ", " + KEY_DISCOUNT + ", " + KEY_MARKETING_EVENT_ID + ", " + KEY_RESIGN_MIN_COUNT+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement statement = db.compileStatement(sql);
			for (int i = 0; i < items.size(); i++) {
				InfoBillCourse item = items.get(i);

                statement.bindString(1, item.id);
                statement.bindString(2, item.billId);
                statement.bindString(3, item.courseId);
                statement.bindDouble(4, item.courseCount);
                statement.bindDouble(5, item.coursePrice);
                statement.bindString(6, item.departmentId);
                statement.bindLong(7, item.isActive ? 1 : 0);
				// An empty or null timeAdd is stored as NULL, and SQLite sorts NULLs first in
				// ascending order, so such rows come first in getUIBillCourses.
				if (TextUtils.isEmpty(item.timeAdd)) statement.bindNull(8);
				else statement.bindString(8, item.timeAdd);
                statement.bindLong(9, item.isException ? 1 : 0);
                statement.bindLong(10, item.tax);
                statement.bindDouble(11, item.courseAmount);
                statement.bindString(12, item.updatedAt);
                statement.bindDouble(13, item.courseSale);
                statement.bindLong(14, item.discount);
				// marketingEventId gets the same empty-to-NULL handling; the other string fields
				// use bindString, which throws on null and so rolls back the batch.
				if (TextUtils.isEmpty(item.marketingEventId)) statement.bindNull(15);
				else statement.bindString(15, item.marketingEventId);
                statement.bindDouble(16, item.resignMinCount);

				statement.execute();
				statement.clearBindings();
			}

			db.setTransactionSuccessful();

		}
		catch(Exception ex) {
			ex.printStackTrace();
			return 2; // fout
		}
		finally {
			db.endTransaction();
		}

		return 1; // alles goed
	}

	/**
	 * Returns the active courses of one active bill whose Course is also active, ordered by
	 * TimeAdd; an unknown or inactive bill gives an empty list.
	 */
	public static ArrayList<UIBillCourse> getUIBillCourses(DatabaseHandler handler, String billId) {
		ArrayList<UIBillCourse> items = new ArrayList<UIBillCourse>();
		SQLiteDatabase db = handler.getMyWritableDatabase();

		// select
		Cursor c = db.rawQuery("SELECT bc." + KEY_ID + ", bc." + KEY_BILL_ID + ", bc." + KEY_COURSE_ID + ", c.Title, bc." + KEY_MARKETING_EVENT_ID + ", "
				+ "bc." + KEY_TAX + ", bc." + KEY_DISCOUNT + ", bc." + KEY_COURSE_SALE + ", bc." + KEY_COURSE_PRICE + ", bc." + KEY_COURSE_COUNT + ", "
				+ "bc." + KEY_TIME_ADD + ", bc." + KEY_IS_EXCEPTION + ", bc." + KEY_RESIGN_MIN_COUNT + " FROM " + BILL_COURSE + " bc "
				+ "JOIN Course c ON c.Id = bc." + KEY_COURSE_ID + " "
				+ "JOIN Bill b ON b.Id = bc." + KEY_BILL_ID + " "
				+ "WHERE bc." + KEY_IS_ACTIVE + " = 1 "
				+ "AND c.IsActive = 1 "
				+ "AND b.IsActive = 1 "
				+ "AND b.Id = ? "
				+ "ORDER BY bc." + KEY_TIME_ADD, new String[]{billId});

		if (c.moveToFirst()) {
			do {
				UIBillCourse item = new UIBillCourse();
				item.id = c.getString(0);
				item.billId = c.getString(1);
				item.courseId = c.getString(2);
				item.title = c.getString(3);
				item.marketingEventId = c.getString(4);
				item.tax = c.getInt(5);
				item.discount = c.getInt(6);
				item.courseSale = c.getDouble(7);
				item.coursePrice = c.getDouble(8);
				item.courseCount = c.getFloat(9);
				item.timeAdd = c.getString(10);
				// Only a stored 1 marks an exception; any other value reads as false.
				item.isException = c.getInt(11) == 1;
				item.resignMinCount = c.getFloat(12);

				// verwijder in ui alvast discount/tax door prijs aan te passen
				double disAmount = item.courseSale * item.discount/100.;
				double taxAmount = item.courseSale * item.tax/100.;
				if (item.isException) item.courseSale -= disAmount;
				else item.courseSale = item.courseSale + taxAmount - disAmount;

				items.add(item);
			} while (c.moveToNext());
		}
		c.close();

		return items;
	}
}
