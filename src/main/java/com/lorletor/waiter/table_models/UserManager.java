/*
 * Synchronises User rows from the server into the local-scheme UserTable. load validates the
 * connection and statement, queries rows newer than the stored sync date, maps each into InfoUser,
 * persists the list, and then returns it. Success is code 1; a missing connection, a missing
 * statement or an SQLException gives code 2 with no list.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoUser;
import com.lorletor.waiter.db_tables.local_scheme.UserTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class UserManager extends BaseTableManager<ArrayList<InfoUser>> {

	/**
	 * If executeQuery or the close calls throw, the catch releases the statement and returns a
	 * fresh failure result without a list.
	 */
	@Override
	public QueryResult<ArrayList<InfoUser>> load(DatabaseHandler dbHandler, Connection connection) {
		Statement statement = null;
		try {
			if (connection == null) {
				QueryResult<ArrayList<InfoUser>> result = new QueryResult<ArrayList<InfoUser>>();
				result.requestResult = 2;
				return result;
			}
			statement = HelperFunctions.getStatement(connection);
			if (statement == null) {
				QueryResult<ArrayList<InfoUser>> result = new QueryResult<ArrayList<InfoUser>>();
				result.requestResult = 2;
				return result;
			}
			String query = generateQuery(dbHandler);
			LogManager.print("UserDepartmentManager", query);
			ResultSet resultSet = statement.executeQuery(query);
			LogManager.print("UserDepartmentManager", "query end");
			QueryResult<ArrayList<InfoUser>> result = convertResultToObjects(resultSet);
			persist(dbHandler, result);
			HelperFunctions.releaseStatement(statement);
			resultSet.close();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
			HelperFunctions.releaseStatement(statement);
			QueryResult<ArrayList<InfoUser>> result = new QueryResult<ArrayList<InfoUser>>();
			result.requestResult = 2;
			return result;
		}
	}

	/**
	 * Returns true only for persistInTransaction code 1; load calls it but returns its own result
	 * either way.
	 */
	@Override
	public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoUser>> result) {
		return UserTable.persistInTransaction(dbHandler, result.result) == 1;
	}

	/**
	 * A first sync, with no stored date, loads only active users; later syncs also fetch users
	 * deactivated after the stored date, so those changes reach UserTable.
	 */
	private String generateQuery(DatabaseHandler dbHandler) {
		String syncDate = UserTable.getSyncDate(dbHandler);
		String query = syncDate == null ? "SELECT t.* FROM \"User\" t WHERE t.\"IsActive\" = true AND t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";" 
				: "SELECT t.* FROM \"User\" t WHERE  t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";";
		return String.format(query, getDate(syncDate, false));
	}

	/**
	 * Every column is read as text except UserType (getInt, 0 when NULL) and IsActive and
	 * IsConvert (getBoolean, false when NULL). An SQLException during iteration leaves the result
	 * null with code 2.
	 */
	private QueryResult<ArrayList<InfoUser>> convertResultToObjects(ResultSet resultSet) {
		ArrayList<InfoUser> result = new ArrayList<>();
		QueryResult<ArrayList<InfoUser>> queryResult = new QueryResult<ArrayList<InfoUser>>();
		queryResult.requestResult = 1;
		try {
			while (resultSet.next()) {
				InfoUser temp = new InfoUser();
				temp.id = resultSet.getString("Id");
				temp.firstName = resultSet.getString("FirstName");
				temp.lastName = resultSet.getString("LastName");
				temp.patronymic = resultSet.getString("Patronymic");
				temp.isActive = resultSet.getBoolean("IsActive");
				temp.deleteDate = resultSet.getString("DeleteDate");
				temp.deleteReason = resultSet.getString("DeleteReason");
				temp.positionId = resultSet.getString("PositionId");
				temp.cardCode = resultSet.getString("CardCode");
				temp.password = resultSet.getString("Password");
				temp.deviceToken = resultSet.getString("DeviceToken");
				temp.deviceType = resultSet.getString("DeviceType");
				temp.updatedAt = resultSet.getString("UpdatedAt");
				temp.userType = resultSet.getInt("UserType");
				temp.isConvert = resultSet.getBoolean("IsConvert");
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
