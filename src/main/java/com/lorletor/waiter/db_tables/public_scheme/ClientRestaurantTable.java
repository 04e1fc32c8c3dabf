/*
 * Defines the ClientRestaurant SQLite table, which links clients to restaurants with active and
 * ignored flags. It saves server batches into the table and picks the timestamp from which syncing
 * resumes. persistInTransaction upserts a whole batch in one transaction and reports 1 or 2.
 * getSyncDate reads UpdatedAt back and checks it against the server time kept by SettingTable.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClientRestaurant;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;

import java.util.ArrayList;

public class ClientRestaurantTable {
	
	public final static String CLIENT_RESTAURANT  = "ClientRestaurant";
	
	public final static String KEY_ID             = "Id";
	public final static String KEY_CLIENT_ID      = "ClientId";
	public final static String KEY_IS_ACTIVE      = "IsActive";
	public final static String KEY_IS_IGNORED     = "IsIgnored";
	public final static String KEY_CREATED_AT     = "CreatedAt";
	public final static String KEY_UPDATED_AT     = "UpdatedAt";
	public final static String KEY_REFERRAL_CLIENT_ID = "ReferalClientId";
	
	
	
	/**
	 * Timestamps are stored as TEXT, so ordering and comparing them is string-based. Those results
	 * only follow time order when every value uses the same fixed-width format.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE " + CLIENT_RESTAURANT + "("
			+ KEY_ID 		     + " TEXT PRIMARY KEY, "
			+ KEY_CLIENT_ID      + " TEXT,    "
			+ KEY_IS_ACTIVE      + " INTEGER, "
			+ KEY_IS_IGNORED     + " INTEGER, "
			+ KEY_CREATED_AT 	 + " TEXT,    "
			+ KEY_UPDATED_AT 	 + " TEXT,    "
			+ KEY_REFERRAL_CLIENT_ID + " TEXT"
			+ ")    " ;
	

	
	/**
	 * Upserts every item in a single transaction. It returns 1 when all rows commit and 2 after
	 * any exception, in which case nothing from the batch is kept. An empty list commits nothing
	 * and still returns 1.
	 */
	public static int persistInTransaction(DatabaseHandler handler, ArrayList<InfoClientRestaurant> list) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	int result = 1;
    	
    	try {
    		
    		db.beginTransaction();
    		
    		// The statement is compiled once and reused for each row. INSERT OR REPLACE means a
    		// resent record with an existing Id replaces the stored row instead of failing on the
    		// primary key.
    		SQLiteStatement insert = db.compileStatement(
    				"INSERT OR REPLACE INTO " + CLIENT_RESTAURANT + "("
    						+ KEY_ID + ", "
    						+ KEY_CLIENT_ID + ", "
    						+ KEY_IS_ACTIVE + ", "
    						+ KEY_IS_IGNORED + ", "
    						+ KEY_CREATED_AT + ", "
    						+ KEY_UPDATED_AT + ", "
    						+ KEY_REFERRAL_CLIENT_ID + ") "
    						+ "VALUES (?, ?, ?, ?, ?, ?, ?) ");
    		
    		for(int i=0; i < list.size(); i++) {
    			InfoClientRestaurant restHall = list.get(i);
    			
    			// Id and ClientId are bound without a null check. SQLiteStatement.bindString
    			// throws on null, which sends the batch to the catch block and rolls it back.
    			insert.bindString(1, restHall.id);
    			insert.bindString(2, restHall.clientId);
    			insert.bindLong(3, (restHall.isActive)?1:0);
    			insert.bindLong(4, (restHall.isIgnored)?1:0);
    			
    			// Empty and null strings are both stored as SQL NULL, so readers never see an
    			// empty timestamp or referral id.
    			if(TextUtils.isEmpty(restHall.createdAt))
    				insert.bindNull(5);
    			else
        			insert.bindString(5, restHall.createdAt);
    			
    			if(TextUtils.isEmpty(restHall.updatedAt))
    				insert.bindNull(6);
    			else
        			insert.bindString(6, restHall.updatedAt);
    			
    			if(TextUtils.isEmpty(restHall.referalClientId))
    				insert.bindNull(7);
    			else insert.bindString(7, restHall.referalClientId);
    			
    			insert.execute();
    			// Resets all parameters before the next row reuses the same compiled statement.
    			insert.clearBindings();
    			
    		}
    		
    		db.setTransactionSuccessful();
    		
    	}catch(Exception e) {
    		result = 2;
    		e.printStackTrace();
    	}finally {
    		// If setTransactionSuccessful was not reached, endTransaction rolls back every row
    		// inserted so far.
    		db.endTransaction();
    	}
    	
    	return result;
    }
    
    
    /**
     * Returns the newest UpdatedAt, or null when the table is empty. If that newest value sorts
     * after the server time from SettingTable, the oldest UpdatedAt is returned instead. A null
     * server time skips that check.
     */
    public static String getSyncDate(DatabaseHandler handler) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	String date  = null;
    	String currentTime = SettingTable.getServerDateTime(handler);
    	
    	Cursor cursor = db.query(CLIENT_RESTAURANT, 
    			new String[] {KEY_UPDATED_AT}, null, 
    			null, null, null,
    			KEY_UPDATED_AT + " DESC", "1");
    	
    	if(cursor.moveToFirst()) {
    		date = cursor.getString(0);
    		cursor.close();
    	}

    	// Example: if the newest stamp is "12:30" and the server time is "12:00" in the same
    	// format, "12:30" sorts later and the ascending query replaces it.
    	if(date != null && currentTime != null && date.compareTo(currentTime) > 0) {
    		cursor = db.query(CLIENT_RESTAURANT, 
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
