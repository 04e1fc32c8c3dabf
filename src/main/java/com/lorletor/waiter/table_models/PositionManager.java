/*
 * Fetches positions changed on the server since the last local sync and merges them into
 * PositionTable. load checks the connection and statement, runs the query from generateQuery, maps
 * rows with convertResultToObjects and hands them to persist. requestResult is 1 after a
 * successful mapping and 2 on any connection, statement or SQL failure.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoPosition;
import com.lorletor.waiter.db_tables.local_scheme.PositionTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class PositionManager extends BaseTableManager<ArrayList<InfoPosition>> {
	/**
	 * The statement is released on both the success path and the SQLException path; the early
	 * returns happen before any statement exists.
	 */
	public QueryResult<ArrayList<InfoPosition>> load(DatabaseHandler db, Connection conn) {
		ResultSet rs;
		Statement statement = null;
		QueryResult<ArrayList<InfoPosition>> queryResult = null;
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

			LogManager.print(PositionManager.class.getSimpleName(), generateQuery(db));

			rs = statement.executeQuery(generateQuery(db));
			LogManager.print(PositionManager.class.getSimpleName(), "query end");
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
	public boolean persist(DatabaseHandler db, QueryResult<ArrayList<InfoPosition>> queryResult) {
		// The table is not cleared here, so only rows returned by the incremental query are
		// written or updated. The result is true only when persistInTransaction returns 1.
		return (PositionTable.persistInTransaction(db, queryResult.result) == 1);
	}

	private String generateQuery(DatabaseHandler db) {
		// Ascending UpdatedAt order puts the most recently changed position last in the list.
		String query = "SELECT t.* FROM \"Position\" t WHERE t.\"UpdatedAt\" > ";
		String syncDate = PositionTable.getSyncDate(db);
		// getDate supplies the text compared against UpdatedAt, built from the stored sync date.
		query += getDate(syncDate, false);
		query += " ORDER BY t.\"UpdatedAt\";";
		return query;
	}

	private QueryResult<ArrayList<InfoPosition>> convertResultToObjects(ResultSet rs) {
		ArrayList<InfoPosition> positions = new ArrayList<>();
		QueryResult<ArrayList<InfoPosition>> queryResult = new QueryResult<>();
		queryResult.requestResult = 1;
		try {
			// An empty result set yields an empty list with requestResult 1, so a sync with no
			// changes still counts as a success.
			while (rs.next()) {
				InfoPosition position = new InfoPosition();
				position.id = rs.getString("Id");
				position.name = rs.getString("Name");
				position.updatedAt = rs.getString("UpdatedAt");
				positions.add(position);
			}
			queryResult.result = positions;
			queryResult.requestResult = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			queryResult.result = null;
			queryResult.requestResult = 2;
		}
		return queryResult;
	}
}
