/*
 * Fetches UserPermission rows updated after the local sync date over the given connection,
 * converts them to InfoUserPermission objects, and stores them through UserPermissionTable before
 * returning them. A null connection, a null statement or an SQLException from the query returns
 * code 2 without a list. The statement is released on both the query path and the exception path.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoUserPermission;
import com.lorletor.waiter.db_tables.local_scheme.UserPermissionTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class UserPermissionManager extends BaseTableManager<ArrayList<InfoUserPermission>> {

	@Override
	public QueryResult<ArrayList<InfoUserPermission>> load(DatabaseHandler dbHandler, Connection connection) {
		Statement statement = null;
		try {
			if (connection == null) {
				QueryResult<ArrayList<InfoUserPermission>> result = new QueryResult<ArrayList<InfoUserPermission>>();
				result.requestResult = 2;
				return result;
			}
			statement = HelperFunctions.getStatement(connection);
			if (statement == null) {
				QueryResult<ArrayList<InfoUserPermission>> result = new QueryResult<ArrayList<InfoUserPermission>>();
				result.requestResult = 2;
				return result;
			}
			// generateQuery runs twice here, once for logging and once for execution, and each
			// call reads the sync date from UserPermissionTable again.
			LogManager.print("ClientManager", generateQuery(dbHandler));
			ResultSet resultSet = statement.executeQuery(generateQuery(dbHandler));
			LogManager.print("ClientManager", "query end");
			QueryResult<ArrayList<InfoUserPermission>> result = convertResultToObjects(resultSet);
			// The list is persisted before it is returned, and the boolean from persist is not
			// consulted.
			persist(dbHandler, result);
			HelperFunctions.releaseStatement(statement);
			resultSet.close();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			HelperFunctions.releaseStatement(statement);
			QueryResult<ArrayList<InfoUserPermission>> result = new QueryResult<ArrayList<InfoUserPermission>>();
			result.requestResult = 2;
			return result;
		}
	}

	@Override
	public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoUserPermission>> result) {
		return UserPermissionTable.persistInTransaction(dbHandler, result.result) == 1;
	}

	/**
	 * Example: a null sync date selects the template with IsActive = true, so a first load skips
	 * inactive permissions; with a date, both active and inactive rows newer than it are selected,
	 * ascending by UpdatedAt.
	 */
	private String generateQuery(DatabaseHandler dbHandler) {
		String syncDate = UserPermissionTable.getSyncDate(dbHandler);
		String query = syncDate == null ? "SELECT t.* FROM \"UserPermission\" t WHERE t.\"IsActive\" = true AND t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";" 
				: "SELECT t.* FROM \"UserPermission\" t WHERE t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";";
		return String.format(query, getDate(syncDate, false));
	}

	/**
	 * Rows are mapped in cursor order; an SQLException stops the loop, discards the partial rows,
	 * and sets the result to null with code 2.
	 */
	private QueryResult<ArrayList<InfoUserPermission>> convertResultToObjects(ResultSet resultSet) {
		ArrayList<InfoUserPermission> result = new ArrayList<>();
		QueryResult<ArrayList<InfoUserPermission>> queryResult = new QueryResult<ArrayList<InfoUserPermission>>();
		queryResult.requestResult = 1;
		try {
			while (resultSet.next()) {
				InfoUserPermission temp = new InfoUserPermission();
				temp.id = resultSet.getString("Id");
				temp.userId = resultSet.getString("UserId");
				temp.permissionId = resultSet.getString("PermissionId");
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
