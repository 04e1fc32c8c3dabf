/*
 * Application class that sets Roboto Regular as the default font through Calligraphy and caches
 * shared services. It lazily creates the database handler, the notification helper and two
 * independent JDBC connections, one for model queries and one for sync. Each connection is reused
 * while it stays open and passes HelperFunctions.checkConnection, and otherwise reopened. User and
 * terminal ids are read from the "SETTINGS" shared preferences.
 */
package com.lorletor.waiter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.utils.NotificationUtils;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.sql.Connection;
import java.sql.SQLException;

public class WaiterApp extends MultiDexApplication {
	
	private DatabaseHandler mDatabaseHandler;
	
	private Connection mModelConnection;
	private Connection mSyncConnection;
	
	private boolean mIsServiceStopped;
	
	private NotificationUtils mNotificationUtils;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The interceptor only affects views inflated through a context wrapped by
		// attachBaseContext below.
		ViewPump.init(ViewPump.builder()
				.addInterceptor(new CalligraphyInterceptor(
						new CalligraphyConfig.Builder()
						.setDefaultFontPath("fonts/Roboto-Regular.ttf")
						.setFontAttrId(R.attr.fontPath)
						.build()))
				.build());

	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		
	}
	
	public DatabaseHandler getDatabaseHandler() {
		if (mDatabaseHandler == null) { 
			mDatabaseHandler = DatabaseHandler.getInstance(this);
        }
		
		return mDatabaseHandler;
	}

	public Connection getModelConnection() {
		try {
			// A null or closed connection is replaced straight away; an open one is checked
			// against the current URL first.
			if (mModelConnection == null || mModelConnection.isClosed()) {
				mModelConnection = HelperFunctions.getConnection(this);
			} else {
				String url = HelperFunctions.getUrl(this);
				boolean checkResult = HelperFunctions.checkConnection(mModelConnection, url);
				// When the check fails, a new connection is opened only if the current one is
				// closed; checkConnection closes a connection that fails it.
				if (!checkResult) {
					if (mModelConnection == null || mModelConnection.isClosed()) {
						mModelConnection = HelperFunctions.getConnection(this);
					}
				}
			}
		} catch (SQLException e) { 
			e.printStackTrace();
			
			// Any SQLException leaves the field null, so callers must handle a null return.
			mModelConnection = null;
		}
		
		return mModelConnection;
	}
	
	public void closeModelConnection() {
		try {
			if (mModelConnection != null && !mModelConnection.isClosed()) {
				mModelConnection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same reuse and recheck rules as getModelConnection, but caches its own
	 * connection separately from the model one.
	 */
	public Connection getSyncConnection() {
		try {
			if (mSyncConnection == null || mSyncConnection.isClosed()) {
				mSyncConnection = HelperFunctions.getConnection(this);
			} else {
				String url = HelperFunctions.getUrl(this);
				boolean checkResult = HelperFunctions.checkConnection(mSyncConnection, url);
				if (!checkResult) {
					if (mSyncConnection == null || mSyncConnection.isClosed()) {
						mSyncConnection = HelperFunctions.getConnection(this);
					}
				}
			}
		} catch (SQLException e) { 
			e.printStackTrace();
			
			mSyncConnection = null;
		}
		
		return mSyncConnection;
	}

	public void closeSyncConnection() {
		try {
			if (mSyncConnection != null && !mSyncConnection.isClosed()) {
				mSyncConnection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only drops the references without closing them; close the connections first if they must be
	 * closed.
	 */
	public void releaseResources() {
		mModelConnection = null;
		mSyncConnection = null;
	}
	
	public String getCurrentUserId() { 
        SharedPreferences preferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return preferences.getString("USER_ID", null);
	}
	
	/**
	 * Returns the syncKey of the stored settings row, or null when there is no settings row.
	 */
	public String getCurrentRestaurantId() { 
		InfoSettings setting = SettingTable.getSetting(getDatabaseHandler());
		if (setting != null) {
			return setting.syncKey;
		}
		
        return null;
	}

	private String getTerminalId() { 
        SharedPreferences preferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return preferences.getString("TERMINAL_ID", null);
	}

	/**
	 * Sets the flag to true; nothing shown here ever resets it to false.
	 */
	public void serviceStoppedCorrectly() {
		mIsServiceStopped = true;
	}
	
	public boolean isServiceStoppedCorrectly() {
		return mIsServiceStopped;
	}
	
	public NotificationUtils getNotificationUtils() {
		if (mNotificationUtils == null) {
			mNotificationUtils = new NotificationUtils();
		}
		
		return mNotificationUtils;
	}
	
}
