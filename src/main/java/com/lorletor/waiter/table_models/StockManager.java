/*
 * Synchronises stock records from the server into StockTable. load checks the connection and
 * statement, runs the query chosen by generateQuery, maps each row into InfoStock and calls
 * persist. requestResult 1 follows a successful mapping and 2 any connection, statement or SQL
 * failure. The stored sync date decides between a full load of active stocks and an incremental
 * load of changed rows.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoStock;
import com.lorletor.waiter.db_tables.public_scheme.StockTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class StockManager extends BaseTableManager<ArrayList<InfoStock>> {

	public QueryResult<ArrayList<InfoStock>> load(DatabaseHandler db, Connection conn) {
		ResultSet rs;
		Statement statement = null;
		QueryResult<ArrayList<InfoStock>> queryResult = null;
		try {
			if (conn == null) {
				queryResult = new QueryResult<>();
				queryResult.requestResult = 2;
				return queryResult;
			}
			statement = HelperFunctions.getStatement(conn);
			if (statement == null) {
				queryResult = new QueryResult<>();
				queryResult.requestResult = 2;
				return queryResult;
			}

			LogManager.print("DepartmentManager", generateQuery(db));

			rs = statement.executeQuery(generateQuery(db));
			LogManager.print("DepartmentManager", "query end");
			queryResult = convertResultToObjects(rs);
			persist(db, queryResult);
			HelperFunctions.releaseStatement(statement);
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			HelperFunctions.releaseStatement(statement);
			queryResult = new QueryResult<>();
			queryResult.requestResult = 2;
		}
		return queryResult;
	}

	@Override
	public boolean persist(DatabaseHandler db, QueryResult<ArrayList<InfoStock>> queryResult) {
		// Returned rows are merged without clearing the table, and the result is true only when
		// persistInTransaction returns 1.
		return (StockTable.persistInTransaction(db, queryResult.result) == 1);
	}

	private QueryResult<ArrayList<InfoStock>> convertResultToObjects(ResultSet rs) {
		ArrayList<InfoStock> departments = new ArrayList<>();
		QueryResult<ArrayList<InfoStock>> queryResult = new QueryResult<>();
		queryResult.requestResult = 1;
		try {
			// Each row becomes one InfoStock; an empty result yields an empty list with
			// requestResult 1.
			while (rs.next()) {
				InfoStock inquiry = new InfoStock();
				inquiry.id = rs.getString("Id");
				inquiry.title = rs.getString("Title");
				inquiry.isActive = rs.getBoolean("IsActive");
				inquiry.updatedAt = rs.getString("UpdatedAt");
				departments.add(inquiry);
			}

			queryResult.result = departments;
			queryResult.requestResult = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			queryResult.result = null;
			queryResult.requestResult = 2;
		}
		return queryResult;
	}

	private String generateQuery(DatabaseHandler db) {
		String syncDate = StockTable.getSyncDate(db);
		// Without a stored sync date, only active stocks are fetched, with no ordering.
		if (syncDate == null) {
			String query = "SELECT * FROM \"Stock\" WHERE \"IsActive\" = true";
			return query;
		} else {
			// With a sync date the IsActive filter is dropped, so stocks switched off since then
			// also arrive, with isActive set to false.
			String query = "SELECT s.* FROM \"Stock\" s WHERE s.\"UpdatedAt\" > ";
			query += getDate(syncDate, false);
			query += " ORDER BY s.\"UpdatedAt\" ";
			return query;
		}
	}
}
