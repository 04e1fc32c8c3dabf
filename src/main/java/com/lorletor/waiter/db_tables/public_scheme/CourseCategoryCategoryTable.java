/*
 * Defines the CourseCategoryCategory table, where each row links a parent category Id to a child
 * category Id with an active flag. It saves server batches into the table and picks the UpdatedAt
 * stamp from which syncing resumes. persistInTransaction upserts a batch in one transaction.
 * getSyncDate compares the newest stamp with the server time held by SettingTable.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCourseCategoryCategory;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;

public class CourseCategoryCategoryTable {

	public final static String COURSE_CATEGORY_CATEGORY     = "CourseCategoryCategory";
	
	public final static String KEY_ID                       = "Id";
	public final static String KEY_PARENT_CATEGORY_ID       = "ParentCategoryId";
	public final static String KEY_CHILD_CATEGORY_ID        = "ChildCategoryId";
	public final static String KEY_IS_ACTIVE 			   	= "IsActive";
	public final static String KEY_UPDATED_AT               = "UpdatedAt";
	
	public final static String CREATE_TABLE = "CREATE TABLE " + COURSE_CATEGORY_CATEGORY + "("
			+ KEY_ID                    + " TEXT PRIMARY KEY, "
			+ KEY_PARENT_CATEGORY_ID    + " TEXT,    "
			+ KEY_CHILD_CATEGORY_ID     + " TEXT,    "
			+ KEY_IS_ACTIVE 		    + " INTEGER, "
		    + KEY_UPDATED_AT            + " TEXT"
			+ ")    ";
	
	
	/**
	 * Returns 1 when every row commits and 2 after any exception, with the whole batch rolled
	 * back. An empty list returns 1.
	 */
	public static int persistInTransaction(DatabaseHandler handler, ArrayList<InfoCourseCategoryCategory> list) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	int result = 1;
    	
    	try {
    		
    		db.beginTransaction();
    		
    		// INSERT OR REPLACE lets a resent link with an existing Id overwrite the stored row.
    		SQLiteStatement insert = db.compileStatement(
    				"INSERT OR REPLACE INTO " + COURSE_CATEGORY_CATEGORY + "("
    						+ KEY_ID + ", "
    						+ KEY_PARENT_CATEGORY_ID + ", "
    						+ KEY_CHILD_CATEGORY_ID + ", "
    						+ KEY_IS_ACTIVE + ", "
    						+ KEY_UPDATED_AT + ") "
    						+ "VALUES (?, ?, ?, ?, ?) ");
    		
    		for(int i=0; i < list.size(); i++) {
    			InfoCourseCategoryCategory category = list.get(i);
    			
    			// All four text fields are bound without null checks, and bindString throws on
    			// null. One record missing a parent, child or UpdatedAt therefore fails the whole
    			// batch.
    			insert.bindString(1, category.id);
    			insert.bindString(2, category.parentCategoryId);
    			insert.bindString(3, category.childCategoryId);
    			// The flag is bound as 1.0 or 0.0, and the INTEGER column affinity stores these as
    			// the integers 1 and 0.
    			insert.bindDouble(4, category.isActive?1:0);
    			insert.bindString(5, category.updatedAt);
    			
    			insert.execute();
    			insert.clearBindings();
    		}
    		
    		db.setTransactionSuccessful();
    		
    	}catch(Exception e) {
    		result = 2;
    		e.printStackTrace();
    	}finally {
    		// If setTransactionSuccessful did not run, this rolls back every row inserted in the
    		// call.
    		db.endTransaction();
    	}
    	
    	return result;
    }
    
    /**
     * Returns the newest UpdatedAt, or null for an empty table. If that value sorts after the
     * server time, the oldest UpdatedAt is returned instead.
     */
    public static String getSyncDate(DatabaseHandler handler) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	String date  = null;
    	String currentTime = SettingTable.getServerDateTime(handler);
    	
    	Cursor cursor = db.query(COURSE_CATEGORY_CATEGORY, 
    			new String[] {KEY_UPDATED_AT}, null, 
    			null, null, null,
    			KEY_UPDATED_AT + " DESC", "1");
    	
    	if(cursor.moveToFirst()) {
    		date = cursor.getString(0);
    		cursor.close();
    	}

    	// This is a string comparison. The fallback runs only when both values are non-null and
    	// the stored stamp sorts later than the server time.
    	if(date != null && currentTime != null && date.compareTo(currentTime) > 0) {
    		cursor = db.query(COURSE_CATEGORY_CATEGORY,
        			new String[] {KEY_UPDATED_AT}, null, 
        			null, null, null,
        			KEY_UPDATED_AT + " ASC", "1");
        	if(cursor.moveToFirst()) {
        		date = cursor.getString(0);
        		cursor.close();
        	}
    	}
    	
    	return date;
    }
}
