/*
 * Fetches bill course rows for the current work date from the remote database, turns them into
 * InfoBillCourse objects and stores them through BillCourseTable. generateQuery picks one of four
 * SQL texts: filtered by waiter or not, and full or incremental depending on whether a local sync
 * date exists. load runs that query, hands the converted rows to persist and returns them. Any
 * failure comes back as requestResult 2 with a null result.
 */
package com.lorletor.waiter.table_models;

import android.database.DatabaseUtils;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBillCourse;
import com.lorletor.waiter.db_tables.bill_scheme.BillCourseTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class BillCourseManager extends BaseTableManager<ArrayList<InfoBillCourse>>
{

	@Override
	public QueryResult<ArrayList<InfoBillCourse>> load(DatabaseHandler handler, Connection db)
	{
		Statement statement = null;
		try
		{
			// A failure result has requestResult 2 and a null result, which SyncManager.isDataOk
			// treats as a failed table.
			if (db == null)
			{
				QueryResult<ArrayList<InfoBillCourse>> result = new QueryResult<>();
				result.requestResult = 2;
				return result;
			}
			statement = HelperFunctions.getStatement(db);

			if (statement == null)
			{
				QueryResult<ArrayList<InfoBillCourse>> result = new QueryResult<>();
				result.requestResult = 2;
				return result;
			}

			String query = generateQuery(handler);
			LogManager.print("BillCourseManager", query);

			ResultSet rs = statement.executeQuery(query);
			LogManager.print("BillCourseManager", "query end");

			// The sync date is read again after the query has run. Only the waiter path uses it;
			// the other path fetches it but passes null on.
			boolean isWaiter = isCurrentUserExists();
			String updatedAt = null;
			if (isWaiter)
			{
				updatedAt = BillCourseTable.getSyncDate(handler, getCurrentUser());
			}
			else
			{
				updatedAt = BillCourseTable.getSyncDate(handler);
			}
			// Example: with a waiter set and a stored sync date, every returned row gets that
			// stored date as updatedAt instead of the server's UpdatedAt.
			QueryResult<ArrayList<InfoBillCourse>> qr = convertResultToObjects(rs, isWaiter ? updatedAt : null);
			// The boolean from persist is not checked, so the returned qr reflects what was read,
			// not whether the local write succeeded.
			persist(handler, qr);
			HelperFunctions.releaseStatement(statement);
			rs.close();
			return qr;
		}
		catch (SQLException e)
		{
			// Any SQL error from running the query or releasing the statement lands here and
			// yields code 2 with no rows.
			e.printStackTrace();
			HelperFunctions.releaseStatement(statement);
			QueryResult<ArrayList<InfoBillCourse>> result = new QueryResult<>();
			result.requestResult = 2;
			return result;
		}
	}

	@Override
	public boolean persist(DatabaseHandler handler, QueryResult<ArrayList<InfoBillCourse>> value)
	{
		return BillCourseTable.persistInTransaction(handler, value.result) == 1;
	}

	private String generateQuery(DatabaseHandler handler)
	{
		String waiter = getCurrentUser();
		boolean isWaiter = isCurrentUserExists();
		String updatedAt = null;
		String query = null;
		if (isWaiter)
		{
			updatedAt = BillCourseTable.getSyncDate(handler, waiter);
			// No stored sync date means a first load, which takes only active courses of active
			// bills for this waiter.
			if (updatedAt == null)
			{
				query = "SELECT " + "bc.* " + "FROM " + "\"BillCourse\" AS bc " + "JOIN "
						+ "\"Bill\" AS b ON b.\"Id\" = bc.\"BillId\" " + "WHERE " + "b.\"WorkDate\" = \"getWorkDate\"() "
						+ "AND b.\"IsActive\" = true " + "AND bc.\"IsActive\" = true "
						+ "AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1) " + "AND b.\"WaiterId\" = "
						+ DatabaseUtils.sqlEscapeString(waiter) + " ORDER BY bc.\"TimeAdd\"";
			}
			else
			{
				// The incremental form drops the bc.IsActive filter. Courses deactivated since the
				// last sync are therefore included as well.
				query = "SELECT " + "bc.* " + "FROM " + "\"BillCourse\" AS bc " + "JOIN "
						+ "\"Bill\" AS b ON b.\"Id\" = bc.\"BillId\" " + "WHERE " + "b.\"WorkDate\" = \"getWorkDate\"() "
						+ "AND b.\"IsActive\" = true " + "AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1) "
						+ "AND b.\"WaiterId\" = " + DatabaseUtils.sqlEscapeString(waiter)
						+ " AND bc.\"UpdatedAt\" > " + getDate(updatedAt, true) + " ORDER BY bc.\"TimeAdd\"";

			}
		}
		else
		{
			updatedAt = BillCourseTable.getSyncDate(handler);
			if (updatedAt == null)
			{
				// Same first-load query as the waiter branch, without the WaiterId filter.
				query = "SELECT " + "bc.* " + "FROM " + "\"BillCourse\" AS bc " + "JOIN "
						+ "\"Bill\" AS b ON b.\"Id\" = bc.\"BillId\" " + "WHERE " + "b.\"WorkDate\" = \"getWorkDate\"() "
						+ "AND b.\"IsActive\" = true " + "AND bc.\"IsActive\" = true "
						+ "AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1) ORDER BY bc.\"TimeAdd\"";
			}
			else
			{
				// Same incremental query as the waiter branch, without the WaiterId filter;
				// updatedAt is non-null here, so getDate returns it quoted.
				query = "SELECT " + "bc.* " + "FROM " + "\"BillCourse\" AS bc " + "JOIN "
						+ "\"Bill\" AS b ON b.\"Id\" = bc.\"BillId\" " + "WHERE " + "b.\"WorkDate\" = \"getWorkDate\"() "
						+ "AND b.\"IsActive\" = true " + "AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1) "
						+ "AND bc.\"UpdatedAt\" > " + getDate(updatedAt, true) + " ORDER BY bc.\"TimeAdd\"";
			}
		}
		return query;
	}

	private QueryResult<ArrayList<InfoBillCourse>> convertResultToObjects(ResultSet rs, String lastUpdate)
	{
		ArrayList<InfoBillCourse> info = new ArrayList<>();
		QueryResult<ArrayList<InfoBillCourse>> result = new QueryResult<>();
		// Starts as success (1). If reading any row throws, the result becomes 2 with a null list,
		// and rows read before the error are dropped.
		result.requestResult = 1;
		// Extract data from result set
		try
		{
			while (rs.next())
			{
				InfoBillCourse ibc = new InfoBillCourse();
				ibc.id = rs.getString("Id");
				ibc.billId = rs.getString("BillId");
				ibc.courseId = rs.getString("CourseId");
				// JDBC getFloat, getDouble and getInt return 0 for SQL NULL, so missing numbers
				// arrive as zero.
				ibc.courseCount = rs.getFloat("CourseCount");
				ibc.coursePrice = rs.getDouble("CoursePrice");
				ibc.departmentId = rs.getString("DepartmentId");
				ibc.isActive = rs.getBoolean("IsActive");
				ibc.timeAdd = rs.getString("TimeAdd");
				ibc.isException = rs.getBoolean("IsException");
				ibc.tax = rs.getInt("Tax");
				ibc.courseAmount = rs.getDouble("CourseAmount");
				ibc.updatedAt = rs.getString("UpdatedAt");
				ibc.courseSale = rs.getDouble("CourseSale");
				ibc.discount = rs.getInt("Discount");
				ibc.marketingEventId = rs.getString("MarketingEventId");
				ibc.resignMinCount = rs.getFloat("ResignMinCount");
				// lastUpdate is non-null only on the waiter path with a stored sync date; it then
				// overrides the server UpdatedAt.
				if (lastUpdate != null)
				{
					ibc.updatedAt = lastUpdate;
				}
				info.add(ibc);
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
