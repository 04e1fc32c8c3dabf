/*
 * Pulls UserDepartment rows changed since the last local sync from the server connection and
 * writes them into the local store. load checks the connection and statement, builds the query
 * from the stored sync date, maps each row to InfoUserDepartment, and persists the list before
 * returning it. In this code, requestResult 1 marks success and 2 marks failure. The statement is
 * handed back to HelperFunctions on both the success and SQLException paths.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoUserDepartment;
import com.lorletor.waiter.db_tables.public_scheme.UserDepartmentTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class UserDepartmentManager extends BaseTableManager<ArrayList<InfoUserDepartment>> {

	/**
	 * A null connection or a null statement from HelperFunctions ends the load early with code 2
	 * and no list. The outcome of persist does not change the returned result, which carries the
	 * conversion's own code.
	 */
	@Override
	public QueryResult<ArrayList<InfoUserDepartment>> load(DatabaseHandler dbHandler, Connection connection) {
		Statement statement = null;
		try {
			if (connection == null) {
				QueryResult<ArrayList<InfoUserDepartment>> result = new QueryResult<ArrayList<InfoUserDepartment>>();
				result.requestResult = 2;
				return result;
			}
			statement = HelperFunctions.getStatement(connection);
			if (statement == null) {
				QueryResult<ArrayList<InfoUserDepartment>> result = new QueryResult<ArrayList<InfoUserDepartment>>();
				result.requestResult = 2;
				return result;
			}
			String query = generateQuery(dbHandler);
			LogManager.print("BillCourseManager", query);
			ResultSet resultSet = statement.executeQuery(query);
			LogManager.print("BillCourseManager", "query end");
			QueryResult<ArrayList<InfoUserDepartment>> result = convertResultToObjects(resultSet);
			persist(dbHandler, result);
			HelperFunctions.releaseStatement(statement);
			resultSet.close();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			HelperFunctions.releaseStatement(statement);
			QueryResult<ArrayList<InfoUserDepartment>> result = new QueryResult<ArrayList<InfoUserDepartment>>();
			result.requestResult = 2;
			return result;
		}
	}

	@Override
	public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoUserDepartment>> result) {
		return UserDepartmentTable.persistInTransaction(dbHandler, result.result) == 1;
	}

	/**
	 * Example: with no sync date, the first template keeps only rows where IsActive is true; with
	 * a date, rows of either state updated after it are returned, oldest first.
	 */
	private String generateQuery(DatabaseHandler dbHandler) {
		String syncDate = UserDepartmentTable.getSyncDate(dbHandler);
		String query = syncDate == null ? "SELECT t.* FROM \"UserDepartment\" t WHERE t.\"IsActive\" = true AND t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";" 
				: "SELECT t.* FROM \"UserDepartment\" t WHERE  t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";";
		return String.format(query, getDate(syncDate, false));
	}

	/**
	 * Under JDBC, getBoolean yields false for a NULL IsActive. An SQLException mid-loop discards
	 * the partial list and returns code 2.
	 */
	private QueryResult<ArrayList<InfoUserDepartment>> convertResultToObjects(ResultSet resultSet) {
		ArrayList<InfoUserDepartment> result = new ArrayList<>();
		QueryResult<ArrayList<InfoUserDepartment>> queryResult = new QueryResult<ArrayList<InfoUserDepartment>>();
		queryResult.requestResult = 1;
		try {
			while (resultSet.next()) {
				InfoUserDepartment temp = new InfoUserDepartment();
				temp.id = resultSet.getString("Id");
				temp.userId = resultSet.getString("UserId");
				temp.departmentId = resultSet.getString("DepartmentId");
				temp.isActive = resultSet.getBoolean("IsActive");
				temp.updatedAt = resultSet.getString("UpdatedAt");
				result.add(temp);
			}
			queryResult.result = result;
			queryResult.requestResult = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			queryResult.result = null;
			queryResult.requestResult = 2;
		}

		return queryResult;
	}
}
