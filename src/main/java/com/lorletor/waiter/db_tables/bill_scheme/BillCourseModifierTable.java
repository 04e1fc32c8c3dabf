/*
 * Stores and reads the modifiers attached to bill courses in the BillCourseModifier table. The two
 * getSyncDate methods pick an UpdatedAt timestamp to sync from, either across the whole table or
 * only for one waiter's bills, and check it against the server time from SettingTable.
 * persistInTransaction writes a batch of InfoBillCourseModifier rows in one transaction.
 * getUIBillCourseModifiers joins back through BillCourse, Bill and Modifier to group display rows
 * per bill course.
 */
package com.lorletor.waiter.db_tables.bill_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBillCourseModifier;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Modifier: bijlagen toegevoegd op een billCourse
 */
public class BillCourseModifierTable {
	public static final String BILL_COURSE_MODIFIER = "BillCourseModifier";

	public static final String KEY_ID = "Id";
	public static final String KEY_MODIFIER_ID = "ModifierId";

	public static final String KEY_IS_ACTIVE = "IsActive";
	public static final String KEY_BILL_COURSE_ID = "BillCourseId";

	public static final String KEY_UPDATED_AT = "UpdatedAt";

    /**
     * All columns are TEXT, so the ordering and comparisons of UpdatedAt below are lexicographic.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + BILL_COURSE_MODIFIER + "("
            + KEY_ID + " TEXT PRIMARY KEY, "
            + KEY_MODIFIER_ID + " TEXT,    "
            + KEY_IS_ACTIVE + " TEXT,    "
            + KEY_BILL_COURSE_ID + " TEXT,    "
            + KEY_UPDATED_AT + " TEXT"
            + ")    ";

	/**
	 * Returns the newest UpdatedAt, or null when the table is empty; if that value sorts after the
	 * server time, the oldest UpdatedAt is returned instead.
	 */
	public static String getSyncDate(DatabaseHandler handler) {
		SQLiteDatabase db = handler.getMyWritableDatabase();
		String localDate = SettingTable.getServerDateTime(handler); // datum van de server
		String updatedAt = null; // sync date voor deze table

		// get added updatedDate
		Cursor c = db.query(BILL_COURSE_MODIFIER,
				new String[] { KEY_UPDATED_AT }, null, null, null, null,
				KEY_UPDATED_AT + " DESC", "1");
		if (c.moveToFirst()) {
			updatedAt = c.getString(0);
		}
		c.close();

		// ligt de laatste datum na de serverdatum, neem dan de oudste
		if (updatedAt != null && localDate != null && updatedAt.compareTo(localDate) > 0) {
			Cursor oldest = db.query(BILL_COURSE_MODIFIER,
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
	 * Same rule as above, counting only modifiers whose bill course belongs to a Bill with the
	 * given WaiterId; rows without a matching BillCourse or Bill drop out of the inner joins.
	 */
	public static String getSyncDate(DatabaseHandler handler, String waiterId) {
		SQLiteDatabase db = handler.getMyWritableDatabase();
		String localDate = SettingTable.getServerDateTime(handler); // datum van de server
		String updatedAt = null; // sync date voor deze table

		// get added updatedDate
		Cursor c = db.rawQuery("SELECT bcm." + KEY_UPDATED_AT + " FROM " + BILL_COURSE_MODIFIER + " bcm "
				+ "JOIN " + BillCourseTable.BILL_COURSE + " bc ON bc." + BillCourseTable.KEY_ID + " = bcm." + KEY_BILL_COURSE_ID + " "
				+ "JOIN Bill b ON b.Id = bc." + BillCourseTable.KEY_BILL_ID + " "
				+ "WHERE b.WaiterId = ? "
				+ "ORDER BY bcm." + KEY_UPDATED_AT + " DESC "
				+ "LIMIT 1", new String[]{waiterId});
		if (c.moveToFirst()) {
			updatedAt = c.getString(0);
		}
		c.close();

		// ligt de laatste datum na de serverdatum, neem dan de oudste
		if (updatedAt != null && localDate != null && updatedAt.compareTo(localDate) > 0) {
			Cursor oldest = db.rawQuery("SELECT bcm." + KEY_UPDATED_AT + " FROM " + BILL_COURSE_MODIFIER + " bcm "
					+ "JOIN " + BillCourseTable.BILL_COURSE + " bc ON bc." + BillCourseTable.KEY_ID + " = bcm." + KEY_BILL_COURSE_ID + " "
					+ "JOIN Bill b ON b.Id = bc." + BillCourseTable.KEY_BILL_ID + " "
					+ "WHERE b.WaiterId = ? "
					+ "ORDER BY bcm." + KEY_UPDATED_AT + " ASC "
					+ "LIMIT 1", new String[]{waiterId});
			if (oldest.moveToFirst()) {
				updatedAt = oldest.getString(0);
			}
			oldest.close();
		}

		return updatedAt;
	}

	/**
	 * Returns 1 when every item was written and 2 on any exception; in that case finally ends the
	 * transaction without it being marked successful, so nothing from the batch is kept.
	 */
	public static int persistInTransaction(DatabaseHandler handler, ArrayList<InfoBillCourseModifier> items) {
		SQLiteDatabase db = handler.getMyWritableDatabase();

		// update
		try {
			db.beginTransaction();

            // INSERT OR REPLACE overwrites a row with the same Id, so re-sending an item updates
            // it instead of failing on the primary key.
            String sql = "INSERT OR REPLACE INTO " + BILL_COURSE_MODIFIER + " (" + KEY_ID + ", " + KEY_MODIFIER_ID + ", " + KEY_IS_ACTIVE + ", " + KEY_BILL_COURSE_ID + ", " + KEY_UPDATED_AT + ") VALUES (?, ?, ?, ?, ?)";
            SQLiteStatement statement = db.compileStatement(sql);
			for (int i = 0; i < items.size(); i++) {
				InfoBillCourseModifier item = items.get(i);

                // bindString throws on null, so a null string field aborts and rolls back the
                // whole batch.
                statement.bindString(1, item.id);
                statement.bindString(2, item.modifierId);
                statement.bindLong(3, item.isActive ? 1 : 0);
                statement.bindString(4, item.billCourseId);
                statement.bindString(5, item.updatedAt);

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
	 * Maps each billCourseId to its modifiers, only for the given bill when both bill and bill
	 * course are active; an unknown bill gives an empty map.
	 */
	public static HashMap<String,ArrayList<UIBillCourseModifier>> getUIBillCourseModifiers(DatabaseHandler handler, String billId) {
		HashMap<String,ArrayList<UIBillCourseModifier>> items = new HashMap<>();
		SQLiteDatabase db = handler.getMyWritableDatabase();

		// select
		Cursor c = db.rawQuery("SELECT bcm." + KEY_ID + ", bcm." + KEY_BILL_COURSE_ID + ", "
				+ "m.Title, m.Id FROM " + BILL_COURSE_MODIFIER + " bcm "
				+ "JOIN " + BillCourseTable.BILL_COURSE + " bc ON bc." + BillCourseTable.KEY_ID + " = bcm." + KEY_BILL_COURSE_ID + " "
				+ "JOIN Bill b ON b.Id = bc." + BillCourseTable.KEY_BILL_ID + " "
				+ "JOIN Modifier m ON m.Id = bcm." + KEY_MODIFIER_ID + " "
				+ "WHERE b.IsActive = 1 "
				+ "AND bc." + BillCourseTable.KEY_IS_ACTIVE + " = 1 "
				+ "AND b.Id = ? "
				+ "ORDER BY m.Title", new String[]{billId});

		if (c.moveToFirst()) {
			do {
				UIBillCourseModifier item = new UIBillCourseModifier();

				item.id = c.getString(0);
                item.billCourseId = c.getString(1);
                item.title = c.getString(2);
                item.modifierId = c.getString(3);

				// Rows arrive in Modifier title order, so appending keeps each list sorted; the
				// put is what stores a newly created list.
				ArrayList<UIBillCourseModifier> billCourseModifiers = items.get(item.billCourseId);
				if (billCourseModifiers == null) billCourseModifiers = new ArrayList<>();

				billCourseModifiers.add(item);
				items.put(item.billCourseId, billCourseModifiers);

			} while (c.moveToNext());
		}
		c.close();

		return items;
	}
}
