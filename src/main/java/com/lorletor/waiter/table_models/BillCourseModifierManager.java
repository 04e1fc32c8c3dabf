/*
 * Loads bill course modifiers for active courses of active bills on the current work date and
 * stores them through BillCourseModifierTable. The load and persist flow is the same as
 * BillCourseManager's, with failures returned as requestResult 2 and a null result. The query is
 * always incremental on UpdatedAt and is optionally filtered by waiter.
 */
package com.lorletor.waiter.table_models;

import android.database.DatabaseUtils;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBillCourseModifier;
import com.lorletor.waiter.db_tables.bill_scheme.BillCourseModifierTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class BillCourseModifierManager extends BaseTableManager<ArrayList<InfoBillCourseModifier>>
{

	@Override
	public QueryResult<ArrayList<InfoBillCourseModifier>> load(DatabaseHandler handler, Connection db)
	{
		Statement statement = null;
		try
		{
			// A failure result has requestResult 2 and a null result, which SyncManager.isDataOk
			// treats as a failed table.
			if (db == null)
			{
				QueryResult<ArrayList<InfoBillCourseModifier>> result = new QueryResult<>();
				result.requestResult = 2;
				return result;
			}
			statement = HelperFunctions.getStatement(db);

			if (statement == null)
			{
				QueryResult<ArrayList<InfoBillCourseModifier>> result = new QueryResult<>();
				result.requestResult = 2;
				return result;
			}

			String query = generateQuery(handler);
			LogManager.print("BillCourseModifierManager", query);

			ResultSet rs = statement.executeQuery(query);
			LogManager.print("BillCourseModifierManager", "query end");

			// The sync date is read again after the query has run. Only the waiter path uses it;
			// the other path passes null to the converter.
			boolean isWaiter = isCurrentUserExists();
			String updatedAt = null;
			if (isWaiter)
			{
				updatedAt = BillCourseModifierTable.getSyncDate(handler, getCurrentUser());
			}
			else
			{
				updatedAt = BillCourseModifierTable.getSyncDate(handler);
			}
			QueryResult<ArrayList<InfoBillCourseModifier>> qr = convertResultToObjects(rs, isWaiter ? updatedAt : null);
			// The return value of persist is not checked; qr is returned as read.
			persist(handler, qr);
			HelperFunctions.releaseStatement(statement);
			rs.close();
			return qr;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			HelperFunctions.releaseStatement(statement);
			QueryResult<ArrayList<InfoBillCourseModifier>> result = new QueryResult<>();
			result.requestResult = 2;
			return result;
		}
	}

	@Override
	public boolean persist(DatabaseHandler handler, QueryResult<ArrayList<InfoBillCourseModifier>> value)
	{
		return BillCourseModifierTable.persistInTransaction(handler, value.result) == 1;
	}

	private String generateQuery(DatabaseHandler handler)
	{
		String waiter = getCurrentUser();
		boolean isWaiter = isCurrentUserExists();

		String query = null;
		// There is no separate first-load query. A null sync date makes getDate emit the cast of
		// getWorkDate(), so only modifiers updated after the work date's start are fetched.
		if (isWaiter)
		{
			String updatedAt = BillCourseModifierTable.getSyncDate(handler, waiter);
			// bc.IsActive is required, but bcm.IsActive is not filtered, so deactivated modifiers
			// of active courses still arrive. Rows are ordered by UpdatedAt rather than TimeAdd.
			query = "SELECT " + "bcm.* " + "FROM \"BillCourseModifier\" as bcm " + "JOIN \"BillCourse\" AS bc "
					+ "ON bc.\"Id\" = bcm.\"BillCourseId\" " + "JOIN \"Bill\" AS b " + "ON b.\"Id\" = bc.\"BillId\" "
					+ "WHERE b.\"IsActive\" = true " + "AND b.\"WorkDate\" = \"getWorkDate\"() "
					+ "AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1) " + "AND bc.\"IsActive\" = true "
					+ "AND b.\"WaiterId\" = " + DatabaseUtils.sqlEscapeString(waiter) + " AND bcm.\"UpdatedAt\" > "
					+ getDate(updatedAt, true) + " ORDER BY bcm.\"UpdatedAt\" ";
		}
		else
		{
			String updatedAt = BillCourseModifierTable.getSyncDate(handler);
			query = "SELECT " + "bcm.* " + "FROM \"BillCourseModifier\" as bcm " + "JOIN \"BillCourse\" AS bc "
					+ "ON bc.\"Id\" = bcm.\"BillCourseId\" " + "JOIN \"Bill\" AS b " + "ON b.\"Id\" = bc.\"BillId\" "
					+ "WHERE b.\"IsActive\" = true " + "AND b.\"WorkDate\" = \"getWorkDate\"() "
					+ "AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1) " + "AND bc.\"IsActive\" = true "
					+ "AND bcm.\"UpdatedAt\" > " + getDate(updatedAt, true) + " ORDER BY bcm.\"UpdatedAt\" ";
		}
		return query;
	}

	private QueryResult<ArrayList<InfoBillCourseModifier>> convertResultToObjects(ResultSet rs, String lastUpdate)
	{
		ArrayList<InfoBillCourseModifier> info = new ArrayList<>();
		QueryResult<ArrayList<InfoBillCourseModifier>> result = new QueryResult<>();
		// Starts as success (1). If reading any row throws, the result becomes 2 with a null list.
		result.requestResult = 1;
		// Extract data from result set
		try
		{
			while (rs.next())
			{
				InfoBillCourseModifier ibcm = new InfoBillCourseModifier();
				ibcm.id = rs.getString("Id");
				ibcm.billCourseId = rs.getString("BillCourseId");
				ibcm.modifierId = rs.getString("ModifierId");
				ibcm.isActive = rs.getBoolean("IsActive");
				ibcm.updatedAt = rs.getString("UpdatedAt");
				// When set, lastUpdate replaces the server UpdatedAt on every row, as in
				// BillCourseManager.
				if (lastUpdate != null)
				{
					ibcm.updatedAt = lastUpdate;
				}
				info.add(ibcm);
			}
			result.result = info;
			result.requestResult = 1;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			result.result = null;
			result.requestResult = 2;
		}
		return result;
	}
}
