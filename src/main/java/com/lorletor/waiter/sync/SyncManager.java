/*
 * Copies tables from a remote JDBC connection into the local database by running an ordered list
 * of BaseTableManager instances one after another. executeResult and loadData walk the full list
 * of 29 managers and report through SyncCallback or ProgressCallback, while updateBillData walks a
 * separate list of 9 bill-related managers tagged with the current user. All three write the
 * shared mIsRunning, mHandler and mDBConnection fields, so overlapping calls on one instance
 * replace each other's handler and connection. Each run stops at the first manager whose result
 * has no data, and stopAllTasks closes the connection stored last.
 */
package com.lorletor.waiter.sync;

import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.table_models.BaseTableManager;
import com.lorletor.waiter.table_models.BillCourseManager;
import com.lorletor.waiter.table_models.BillCourseModifierManager;
import com.lorletor.waiter.table_models.BillManager;
import com.lorletor.waiter.table_models.BillTableManager;
import com.lorletor.waiter.table_models.CategoryManager;
import com.lorletor.waiter.table_models.ClientCardManager;
import com.lorletor.waiter.table_models.ClientManager;
import com.lorletor.waiter.table_models.ClientRestaurantManager;
import com.lorletor.waiter.table_models.CourseCategoryCategoryManager;
import com.lorletor.waiter.table_models.CourseCountManager;
import com.lorletor.waiter.table_models.CourseManager;
import com.lorletor.waiter.table_models.DefaultPermissionManager;
import com.lorletor.waiter.table_models.DepartmentManager;
import com.lorletor.waiter.table_models.HallManager;
import com.lorletor.waiter.table_models.HallPlanManager;
import com.lorletor.waiter.table_models.MarketingBonusManager;
import com.lorletor.waiter.table_models.MarketingEventManager;
import com.lorletor.waiter.table_models.ModifierManager;
import com.lorletor.waiter.table_models.PermissionManager;
import com.lorletor.waiter.table_models.PositionManager;
import com.lorletor.waiter.table_models.RestaurantTableManager;
import com.lorletor.waiter.table_models.SettingManager;
import com.lorletor.waiter.table_models.StockManager;
import com.lorletor.waiter.table_models.TableManager;
import com.lorletor.waiter.table_models.TableReservedManager;
import com.lorletor.waiter.table_models.TableStateManager;
import com.lorletor.waiter.table_models.UserDepartmentManager;
import com.lorletor.waiter.table_models.UserManager;
import com.lorletor.waiter.table_models.UserPermissionManager;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class SyncManager
{
	private Connection mDBConnection;

	private DatabaseHandler mHandler;

	private WaiterApp mAppController;

	private ArrayList<BaseTableManager> mTables;

	private ArrayList<BaseTableManager> mBillTables;

	/**
	 * Written by the sync methods and read through isRunning; volatile so a reader on another
	 * thread sees the latest value. The loops in executeResult and loadData check it after each
	 * table and stop once it is false.
	 */
	private volatile boolean mIsRunning = true;

	public SyncManager(WaiterApp appController)
	{
		mAppController = appController;

		// Managers run in this list order, so settings load first and BillManager runs before
		// BillCourseManager and BillCourseModifierManager. These instances never get a current
		// user here, so their queries are not filtered by waiter.
		mTables = new ArrayList<>();
		mTables.add(new SettingManager());
		mTables.add(new BillManager());
		mTables.add(new BillCourseManager());
		mTables.add(new BillTableManager());
		mTables.add(new BillCourseModifierManager());
		mTables.add(new StockManager());
		mTables.add(new DepartmentManager());
		mTables.add(new CategoryManager());
		mTables.add(new CourseCategoryCategoryManager());
		mTables.add(new CourseManager());
		mTables.add(new CourseCountManager());
		mTables.add(new ModifierManager());
		mTables.add(new ClientManager());
		mTables.add(new ClientCardManager());
		mTables.add(new ClientRestaurantManager());
		mTables.add(new UserManager());
		mTables.add(new DefaultPermissionManager());
		mTables.add(new UserPermissionManager());
		mTables.add(new PermissionManager());
		mTables.add(new PositionManager());
		mTables.add(new MarketingBonusManager());
		mTables.add(new MarketingEventManager());
		mTables.add(new TableManager());
		mTables.add(new TableStateManager());
		mTables.add(new TableReservedManager());
		mTables.add(new HallManager());
		mTables.add(new HallPlanManager());
		mTables.add(new UserDepartmentManager());
		mTables.add(new RestaurantTableManager());

		// A second, independent set of manager instances used only by updateBillData. Each one
		// keeps its own current user, separate from the instances in mTables.
		mBillTables = new ArrayList<>();
		mBillTables.add(new SettingManager());
		mBillTables.add(new BillManager());
		mBillTables.add(new BillCourseManager());
		mBillTables.add(new BillTableManager());
		mBillTables.add(new BillCourseModifierManager());
		mBillTables.add(new ModifierManager());
		mBillTables.add(new MarketingBonusManager());
		mBillTables.add(new TableStateManager());
		mBillTables.add(new CourseCountManager());
	}

	public void executeResult(SyncCallback callback)
	{
		// Set before the connection is fetched, so isRunning already reports true during that
		// step.
		mIsRunning = true;
		mHandler = mAppController.getDatabaseHandler();
		mDBConnection = mAppController.getSyncConnection();
		// syncStart is sent even when the connection turns out to be null. Callers therefore get
		// start, then exactly one of error, interrupt or finish.
		callback.syncStart(true);
		if (mDBConnection == null)
		{
			// 2 is the same code the table managers put in requestResult when they fail.
			callback.syncError(2);
			mIsRunning = false;
			return;
		}
		for (BaseTableManager manager : mTables)
		{
			QueryResult qr = manager.load(mHandler, mDBConnection);
			if (!isDataOk(qr))
			{
				// Passes on the manager's own requestResult, or 2 when the manager returned null.
				callback.syncError(getErrorCode(qr));
				mIsRunning = false;
				return;
			}
			if (!mIsRunning)
			{
				callback.syncInterrupt();
				return;
			}
		}
		// Finish carries no result, because each manager's load has already persisted its own
		// rows.
		callback.syncFinish(null);
		mIsRunning = false;
	}

	public boolean loadData(ProgressCallback callback)
	{
		long start = System.currentTimeMillis();
		mIsRunning = true;
		mHandler = mAppController.getDatabaseHandler();
		// Uses the model connection, whereas executeResult uses the sync connection.
		mDBConnection = mAppController.getModelConnection();

		if (mDBConnection == null)
		{
			mIsRunning = false;
			return false;
		}

		// Integer division: with 29 tables the step is 100 / 29 = 3, so progress climbs 3, 6, …
		// 87. The final call then jumps to 100. With more than 100 tables the step is 0.
		int progressStep = 100 / mTables.size();
		int currentProgress = 0;
		for (BaseTableManager table : mTables)
		{
			QueryResult qr = table.load(mHandler, mDBConnection);
			if (!isDataOk(qr))
			{
				mIsRunning = false;
				return false;
			}
			if (!mIsRunning)
			{
				// Returns without reporting further progress; mIsRunning is already false at this
				// point.
				return false;
			}
			currentProgress += progressStep;
			callback.onProgress(currentProgress);
		}

		// Always reports 100 at the end. currentProgress reaches exactly 100 only when the table
		// count divides 100 evenly.
		callback.onProgress(currentProgress == 100 ? currentProgress : 100);

		mIsRunning = false;

		// Logs elapsed milliseconds, but only on the successful path.
		LogManager.print("TAG", "total sync time => " + (System.currentTimeMillis() - start));
		return true;
	}

	public void stopAllTasks()
	{
		// Closes whichever connection a sync method stored last and leaves mIsRunning unchanged. A
		// close error is only printed.
		if (mDBConnection != null)
		{
			try
			{
				mDBConnection.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean isRunning()
	{
		return mIsRunning;
	}

	public int updateBillData()
	{
		mIsRunning = true;
		mHandler = mAppController.getDatabaseHandler();
		mDBConnection = mAppController.getModelConnection();
		// Pushed into each bill manager so its query filters by this waiter. A null or empty id
		// means no filtering, per isCurrentUserExists.
		String waiter = mAppController.getCurrentUserId();
		if (mDBConnection == null)
		{
			mIsRunning = false;
			// Failure code; a successful run returns QueryStatus.SUCCESS instead.
			return QueryStatus.FAILURE;
		}
		// Unlike the other two loops there is no interrupt check; only a failed load ends the loop
		// early.
		for (BaseTableManager table : mBillTables)
		{
			table.setCurrentUser(waiter);
			QueryResult qr = table.load(mHandler, mDBConnection);
			if (!isDataOk(qr))
			{
				mIsRunning = false;
				return QueryStatus.FAILURE;
			}
		}
		mIsRunning = false;
		return QueryStatus.SUCCESS;
	}

	private boolean isDataOk(QueryResult result)
	{
		// Managers signal failure by leaving result null. A successful query that returns no rows
		// still yields an empty list and counts as OK.
		return result != null && result.result != null;
	}

	private int getErrorCode(QueryResult result)
	{
		// Falls back to 2, the managers' failure code, when no result object came back.
		return result != null ? result.requestResult : 2;
	}
}
