/*
 * Defines the Client SQLite table, saves client batches from the server, and reads clients back as
 * UIClient objects for lookups and paged lists. Writes go through one transaction using INSERT OR
 * REPLACE. getSyncDate applies the same newest-or-oldest UpdatedAt rule against SettingTable's
 * server time. List reads keep only rows with IsSync = 1 that have active ClientRestaurant rows,
 * found by the private getActiveClientIds helper. They build a display name from the last, first
 * and patronymic parts before passing the list to SortManager.
 */
package com.lorletor.waiter.db_tables.public_scheme;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClient;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;
import java.util.List;

public class ClientTable {
	
	public final static String CLIENT              = "Client";
	
	public final static String KEY_ID              = "Id";
	public final static String KEY_FIRST_NAME      = "FirstName";
	public final static String KEY_LAST_NAME       = "LastName";
	public final static String KEY_PATRONYMIC      = "Patronymic";
	public final static String KEY_SEX 			   = "Sex";
	public final static String KEY_BIRTH_DAY       = "Birthday";
	public final static String KEY_PHONE           = "Phone";
	public final static String KEY_IS_ACTIVATED    = "IsActivated";
	public final static String KEY_EMAIL           = "Email";
	public final static String KEY_AVATAR_URL      = "AvatarUrl";
	public final static String KEY_UPDATED_AT      = "UpdatedAt";
	public final static String KEY_IS_SYNC         = "IsSync";
	
	public final static String CREATE_TABLE = "CREATE TABLE " + CLIENT + "("
			+ KEY_ID              + " TEXT PRIMARY KEY, "
			+ KEY_FIRST_NAME      + " TEXT,    "
			+ KEY_LAST_NAME       + " TEXT,    "
			+ KEY_PATRONYMIC      + " REAL,    "
			+ KEY_SEX 			  + " INTEGER, "
			+ KEY_BIRTH_DAY       + " TEXT,    "
			+ KEY_PHONE           + " TEXT,    "
			+ KEY_IS_ACTIVATED    + " INTEGER, "
			+ KEY_AVATAR_URL      + " TEXT,    "
			+ KEY_UPDATED_AT      + " TEXT,    "
	        + KEY_IS_SYNC         + " INTEGER"
			+ ") ";
	
	/**
	 * Page size for the first getUIClients overload: each call returns at most 100 rows, starting
	 * at the caller's offset.
	 */
	private static final int LIMIT = 100;
	
	/**
	 * Returns 1 when the whole batch commits and 2 after any exception, which rolls back every row
	 * of the batch. An empty list returns 1.
	 */
	public static int persistInTransaction(DatabaseHandler handler, ArrayList<InfoClient> list) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	int result = 1;
    	
    	try {
    		
    		db.beginTransaction();
    		
    		SQLiteStatement insert = db.compileStatement(
    				"INSERT OR REPLACE INTO " + CLIENT + "("
    						+ KEY_ID + ", "
    						+ KEY_FIRST_NAME + ", "
    						+ KEY_LAST_NAME + ", "
    						+ KEY_PATRONYMIC + ", "
    						+ KEY_SEX + ", "
    						+ KEY_BIRTH_DAY + ", "
    						+ KEY_PHONE + ", "
    						+ KEY_IS_ACTIVATED + ", "
    						+ KEY_AVATAR_URL + ", "
    						+ KEY_UPDATED_AT + ", "
    						+ KEY_IS_SYNC + ") "
    						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
    		
    		for(int i=0; i < list.size(); i++) {
    			InfoClient client = list.get(i);
    			
    			// Id is bound without a null check, and bindString throws on null, which fails the
    			// batch. The optional text fields below store both empty and null as SQL NULL.
    			insert.bindString(1, client.id);
    			if(TextUtils.isEmpty(client.firstName))
    				insert.bindNull(2);
    			else insert.bindString(2, client.firstName);

    			if(TextUtils.isEmpty(client.lastName))
    				insert.bindNull(3);
    			else insert.bindString(3, client.lastName);
    			
    			if(TextUtils.isEmpty(client.patronymic))
    				insert.bindNull(4);
    			else insert.bindString(4, client.patronymic);
    			
    			// Sex is a boolean stored as 1 or 0.
    			insert.bindLong(5, (client.sex)?1:0);
    			
    			if(TextUtils.isEmpty(client.birthDay))
    				insert.bindNull(6);
    			else insert.bindString(6, client.birthDay);
    			
    			if(TextUtils.isEmpty(client.phone))
    				insert.bindNull(7);
    			else insert.bindString(7, client.phone);
    			
    			insert.bindLong(8, (client.isActivated)?1:0);
    			// The avatar column is always written as NULL, so replacing a row also clears any
    			// avatar value it had.
    			insert.bindNull(9); //avatar
    			
    			// Unlike the other text fields, only null becomes NULL here. An empty UpdatedAt is
    			// stored as an empty string, which sorts before any real timestamp in getSyncDate.
    			if(client.updatedAt == null)
    				insert.bindNull(10);
    			else
        			insert.bindString(10, client.updatedAt);

    			
    			// The list queries filter on IsSync = 1, so clients saved with false never appear
    			// in getUIClients results.
    			insert.bindLong(11, (client.isSync)?1:0);
    			
    			insert.execute();
    			insert.clearBindings();
    		}
    		
    		db.setTransactionSuccessful();
    		
    	}catch(Exception e) {
    		result = 2;
    		e.printStackTrace();
    	}finally {
    		db.endTransaction();
    	}
    	
    	return result;
    }
    
    /**
     * Returns the newest UpdatedAt, or the oldest one when the newest sorts after the server time.
     * Returns null for an empty table.
     */
    public static String getSyncDate(DatabaseHandler handler) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	String date  = null;
    	String currentTime = SettingTable.getServerDateTime(handler);
    	
    	Cursor cursor = db.query(CLIENT, 
    			new String[] {KEY_UPDATED_AT}, null, 
    			null, null, null,
    			KEY_UPDATED_AT + " DESC", "1");

    	if(cursor.moveToFirst()) {
    		date = cursor.getString(0);
    		cursor.close();
    	}
    	
    	if(date != null && currentTime != null && date.compareTo(currentTime) > 0) {
    		cursor = db.query(CLIENT, 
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
    
    /**
     * Finds the client owning a bonus code in ClientRestaurantCode, matching only codes whose
     * IsActivated is 0, and returns null when nothing matches. Only the first match is read.
     * IsActivated is selected but not copied into the result.
     */
    public static UIClient getClientByCode(DatabaseHandler handler, String bonusCode) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	UIClient client = null;
    	
    	String query = "SELECT c.Id, c.FirstName, c.LastName, c.Patronymic, c.Phone, cr.IsActivated FROM " + CLIENT + " c JOIN ClientRestaurantCode cr ON cr.ClientId = c." + KEY_ID + " WHERE cr.Code = ? AND cr.IsActivated = 0 LIMIT 1";
    	
    	// The code is passed as a bound argument, so quotes inside it cannot alter the SQL.
    	Cursor c = db.rawQuery(query, new String[] {bonusCode});
    	if(c.moveToFirst()) {
    		client = new UIClient();
    		client.id = c.getString(0);
    		client.firstName = c.getString(1);
    		client.lastName = c.getString(2);
    		client.patronymic = c.getString(3);
    		client.phone = c.getString(4);
    		// The full name is last, first, then patronymic, with spaces between the parts that
    		// exist. For example, last "L", first "F" and a null patronymic give "L F".
    		client.fullName = (((client.lastName == null)?"" : client.lastName + " ") + ((client.firstName == null) ? "" : client.firstName) + ((client.patronymic == null)? "" : " " + client.patronymic));
    		c.close();
    	}
    		
    	return client;
    }
    
    /**
     * Loads one client by Id together with its IsSync flag, or returns null when the Id is absent.
     * No IsSync or restaurant-link filter applies here.
     */
    public static UIClient getClientById(DatabaseHandler handler, String clientId) {
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	UIClient client = null;
    	
    	String query = "SELECT c.Id, c.FirstName, c.LastName, c.Patronymic, c.Phone, c.IsSync FROM " + CLIENT + " c WHERE c.Id = ? LIMIT 1";
    	
    	Cursor c = db.rawQuery(query, new String[] {clientId});
    	if(c.moveToFirst()) {
    		client = new UIClient();
    		client.id = c.getString(0);
    		client.firstName = c.getString(1);
    		client.lastName = c.getString(2);
    		client.patronymic = c.getString(3);
    		client.phone = c.getString(4);
    		// Any IsSync value other than 1 reads as false.
    		client.isSync = (c.getInt(5) == 1);
    		client.fullName = (((client.lastName == null)?"" : client.lastName + " ") + ((client.firstName == null) ? "" : client.firstName) + ((client.patronymic == null)? "" : " " + client.patronymic));
    		c.close();
    	}
    		
    	return client;
    }
    
    /**
     * Returns one page of synced clients that have at least one active ClientRestaurant row. A
     * search string narrows the page by substring match on first, last or patronymic name. A null
     * or empty search string lists them all.
     */
    public static ArrayList<UIClient> getUIClients(DatabaseHandler handler, String searchString, int offset) {
    	ArrayList<UIClient> list = new ArrayList<>();
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	String query = "";
    	String[] args = null;
    	
    	if(!TextUtils.isEmpty(searchString)) {
    		query = "SELECT c.Id, c.FirstName, c.LastName, c.Patronymic, c.Phone, c.IsSync"
    				+ " FROM Client c WHERE c.IsSync = 1 AND EXISTS (SELECT IsActive FROM ClientRestaurant WHERE ClientId = c.Id AND IsActive = 1)"
    				+ " AND (c.FirstName LIKE ? OR c.LastName LIKE ? OR c.Patronymic LIKE ?)";
    		// search text is bound as a parameter, not spliced into the SQL
    		String pattern = "%" + searchString + "%";
    		// Wrapping the text in % lets LIKE match anywhere in a name, so "an" matches any name
    		// containing it. SQLite LIKE ignores case only for ASCII letters, and a % or _ typed
    		// by the user acts as a wildcard.
    		args = new String[] {pattern, pattern, pattern};
    	}
    	else query = "SELECT c.Id, c.FirstName, c.LastName, c.Patronymic, c.Phone, c.IsSync FROM" +
    				   " Client c WHERE c.IsSync = 1 AND EXISTS (SELECT IsActive FROM ClientRestaurant WHERE ClientId = c.Id AND IsActive = 1)";
    	
    	// Paging happens in SQL before sorting. For example, offset 100 takes rows 101 to 200 in
    	// the query's own order, and SortManager then orders only that page.
    	query = query + " LIMIT " + LIMIT + " OFFSET " + offset;
    	
    	LogManager.print("TAG", query);
    	
    	UIClient client = null;
		StringBuilder builder = new StringBuilder();

    	Cursor c = db.rawQuery(query, args);
    	if(c.moveToFirst()) {
    		do {
    			client = new UIClient();
        		client.id = c.getString(0);
        		client.firstName = c.getString(1);
        		client.lastName = c.getString(2);
        		client.patronymic = c.getString(3);
        		client.phone = c.getString(4);
        		client.isSync = c.getInt(5) == 1;

				// The builder is shared across rows, so it must be emptied first. Each present
				// part gets a trailing space and trim removes the last one, so last "L", a null
				// first name and patronymic "P" give "L P".
				builder.setLength(0);
				
				if(client.lastName != null) {
					builder.append(client.lastName);
					builder.append(" ");
				}
				
				if(client.firstName != null) {
					builder.append(client.firstName);
					builder.append(" ");
				}
				
				if(client.patronymic != null)
					builder.append(client.patronymic);
        		
				client.fullName = builder.toString().trim();
        		list.add(client);
    		}while(c.moveToNext());
    		c.close();
    	}
    	 
    	// The list is sorted with mode 0 of SortManager.sortClients, and the sorted list is what
    	// gets returned.
    	ArrayList<UIClient> sortList = SortManager.sortClients(list, 0);
    	return sortList;
    }
    
    /**
     * Lists synced clients that are among the given Ids and have an active ClientRestaurant row.
     * clientIds must not be null, since isEmpty is called on it.
     */
    public static ArrayList<UIClient> getUIClients(DatabaseHandler handler, List<String> clientIds, int offset) {
    	ArrayList<UIClient> list = new ArrayList<>();
    	// If clientIds is empty and no link is active, no IN filter is added and every synced
    	// client is returned, active or not.
    	List<String> clientRestIds = getActiveClientIds(handler, clientIds);
    	// Returning here keeps an empty active set from dropping the IN filter, which would
    	// otherwise list every synced client when specific Ids were requested.
    	if(!clientIds.isEmpty() && clientRestIds.isEmpty())
    		return list;
    	
    	SQLiteDatabase db = handler.getMyWritableDatabase();
    	
    	String query = "";
    	
    	query = "SELECT c.Id, c.FirstName, c.LastName, c.Patronymic, c.Phone, c.IsSync"
    				+ " FROM Client c WHERE c.IsSync = 1 ";
    	
    	// When clientIds is empty but active links exist, the filter uses every active ClientId,
    	// so the result is all synced clients with an active link.
    	if(!clientRestIds.isEmpty()) {
    		StringBuilder builder = new StringBuilder(" AND c.Id IN(");
    		
        	for(int i=0; i < clientRestIds.size(); i++) {
        		if(i > 0)
        			builder.append(",");
        		
        		// Each Id is quoted and escaped by sqlEscapeString before being spliced in. For
        		// example, Ids a and b become IN('a','b').
        		builder.append(DatabaseUtils.sqlEscapeString(clientRestIds.get(i)));
        	}
        	
        	builder.append(") ");
        	
        	query = "SELECT c.Id, c.FirstName, c.LastName, c.Patronymic, c.Phone, c.IsSync"
    				+ " FROM Client c WHERE c.IsSync = 1 " + builder.toString().trim();
    	}
    	
    	LogManager.print("TAG", "sql -> " + query);
    	
    	UIClient client = null;
		StringBuilder builder = new StringBuilder();

    	// No arguments are bound, because every value is already inlined in the IN list.
    	Cursor c = db.rawQuery(query, null);
    	if(c.moveToFirst()) {
    		do {
    			client = new UIClient();
        		client.id = c.getString(0);
        		client.firstName = c.getString(1);
        		client.lastName = c.getString(2);
        		client.patronymic = c.getString(3);
        		client.phone = c.getString(4);
        		client.isSync = c.getInt(5) == 1;

				builder.setLength(0);
				
				if(client.lastName != null) {
					builder.append(client.lastName);
					builder.append(" ");
				}
				
				if(client.firstName != null) {
					builder.append(client.firstName);
					builder.append(" ");
				}
				
				if(client.patronymic != null)
					builder.append(client.patronymic);
        		
				client.fullName = builder.toString().trim();
        		list.add(client);
    		}while(c.moveToNext());
    		c.close();
    	}
    	
    	ArrayList<UIClient> sortList = SortManager.sortClients(list, 0);
    
    	return sortList;
    }
    
    /**
     * Returns the ClientId of every active ClientRestaurant row, limited to clientIds when that
     * list is non-empty. A client with several active rows appears once per row. These duplicates
     * do not change the caller's IN filter.
     */
    private static List<String> getActiveClientIds(DatabaseHandler handler, List<String> clientIds) {
		List<String> list = new ArrayList<>();
		
		SQLiteDatabase db = handler.getMyWritableDatabase();
		
		String query = "SELECT ClientId FROM ClientRestaurant WHERE IsActive = 1 ";
		
		if(!clientIds.isEmpty()) {
			StringBuilder builder = new StringBuilder(" AND ClientId IN(");
			
			for(int i=0; i < clientIds.size(); i++) {
	    		if(i > 0)
	    			builder.append(",");
	    		
	    		// Ids are escaped and quoted the same way as in the caller, giving for example
	    		// IN('a','b').
	    		builder.append(DatabaseUtils.sqlEscapeString(clientIds.get(i)));
	    	}
			
			builder.append(") ");
			
			query = "SELECT ClientId FROM ClientRestaurant WHERE IsActive = 1 " + builder.toString();
		}
		
		// Returns an empty list when no row matches.
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
			}while(cursor.moveToNext());
			
			cursor.close();
		}
		
		return list;
	}
	
}
