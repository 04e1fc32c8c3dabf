/*
 * Synchronises table reservations from the server into TableReservedTable. load checks the
 * connection and statement, runs the query built by generateQuery, maps each row into
 * InfoTableReserved and calls persist. It returns requestResult 2 on a null connection, a null
 * statement or an SQLException. A load without a stored sync date takes only active reservations
 * for the current work date; a load with one takes every reservation changed since that date.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoTableReserved;
import com.lorletor.waiter.db_tables.public_scheme.TableReservedTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class TableReservedManager extends BaseTableManager<ArrayList<InfoTableReserved>> {

	public QueryResult<ArrayList<InfoTableReserved>> load(DatabaseHandler db, Connection conn) {
		ResultSet rs;
		Statement statement = null;
		QueryResult<ArrayList<InfoTableReserved>> queryResult = null;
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

			// generateQuery runs twice per load, once for this log line and once for execution, so
			// the sync date is read from the local table twice.
			LogManager.print(TableReservedManager.class.getSimpleName(), generateQuery(db));

			rs = statement.executeQuery(generateQuery(db));
			LogManager.print(TableReservedManager.class.getSimpleName(), "query end");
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
	public boolean persist(DatabaseHandler db, QueryResult<ArrayList<InfoTableReserved>> queryResult) {
		// Rows are merged without clearing the table, and the result is true only when
		// persistInTransaction returns 1.
		return (TableReservedTable.persistInTransaction(db, queryResult.result) == 1);
	}

	private String generateQuery(DatabaseHandler db) {
		String syncDate = TableReservedTable.getSyncDate(db);
		// Without a sync date, only active reservations whose DateTime falls on the date returned
		// by the server function getWorkDate are fetched.
		if (syncDate == null) {
			// Columns are listed explicitly so that DateTime can be cast to timestamp. PostgreSQL
			// keeps the column name DateTime on the cast, and that is the name
			// convertResultToObjects reads.
			String query =
					"SELECT t.\"Id\", t.\"ClientId\", t.\"IsActive\", t.\"TableId\", t.\"DateTime\"::timestamp , t.\"Description\", t.\"ContactInformation\", t.\"Status\", t.\"WorkDate\", t.\"PeopleCount\", t.\"ForWhom\", t.\"UpdatedAt\" " +
							"FROM \"TableReserved\" t "
							+ "WHERE t.\"IsActive\" = true "
							+ "AND t.\"DateTime\"::date = \"getWorkDate\"()";
			return query;
		} else {
			// With a sync date, neither the active flag nor the work date filters rows, so
			// inactive reservations and those on other dates also arrive if they changed since
			// then.
			String query =
					"SELECT t.\"Id\", t.\"ClientId\", t.\"IsActive\", t.\"TableId\", t.\"DateTime\"::timestamp , t.\"Description\", t.\"ContactInformation\", t.\"Status\", t.\"WorkDate\", t.\"PeopleCount\", t.\"ForWhom\", t.\"UpdatedAt\" " +
							"FROM \"TableReserved\" t "
							+ "WHERE t.\"UpdatedAt\" > ";
			query += getDate(syncDate, false);
			return query;
		}
	}

	private QueryResult<ArrayList<InfoTableReserved>> convertResultToObjects(ResultSet rs) {
		ArrayList<InfoTableReserved> tables = new ArrayList<>();
		QueryResult<ArrayList<InfoTableReserved>> queryResult = new QueryResult<>();
		queryResult.requestResult = 1;
		try {
			// An empty result gives an empty list with requestResult 1, while an SQLException in
			// the middle of the loop discards any rows already mapped.
			while (rs.next()) {
				InfoTableReserved table = new InfoTableReserved();
				table.id = rs.getString("Id");
				table.clientId = rs.getString("ClientId");
				table.isActive = rs.getBoolean("IsActive");
				table.tableId = rs.getString("TableId");
				// DateTime is read as a string taken from the timestamp cast in the query.
				table.dateTime = rs.getString("DateTime");
				table.description = rs.getString("Description");
				table.contactInformation = rs.getString("ContactInformation");
				table.status = rs.getInt("Status");
				table.workDate = rs.getString("WorkDate");
				table.peopleCount = rs.getInt("PeopleCount");
				table.forWhom = rs.getString("ForWhom");
				table.updatedAt = rs.getString("UpdatedAt");
				tables.add(table);
			}
			queryResult.result = tables;
			queryResult.requestResult = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			queryResult.result = null;
			queryResult.requestResult = 2;
		}
		return queryResult;
	}

}
