/*
 * Fits table-state rows into the shared load and persist contract of BaseTableManager, but its
 * load never queries the server and reports success with an empty list. persist hands a list to
 * TableStateTable in one transaction. The private helpers hold the same incremental query and
 * row-to-object mapping that the other managers in this package use.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoTableState;
import com.lorletor.waiter.db_tables.public_scheme.TableStateTable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class TableStateManager extends BaseTableManager<ArrayList<InfoTableState>> {

	@Override
	public QueryResult<ArrayList<InfoTableState>> load(DatabaseHandler dbHandler, Connection connection) {
		// Table states are not fetched from the server; an empty successful result is returned
		QueryResult<ArrayList<InfoTableState>> result = new QueryResult<ArrayList<InfoTableState>>();
		result.result = new ArrayList<InfoTableState>();
		result.requestResult = 1;
		return result;
	}

	/**
	 * Returns true only when TableStateTable.persistInTransaction reports 1; any other code
	 * becomes false.
	 */
	@Override
	public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoTableState>> result) {
		return TableStateTable.persistInTransaction(dbHandler, result.result) == 1;
	}

	/**
	 * With no stored sync date, only active rows are requested; once a date exists, inactive rows
	 * are also taken, so deactivations newer than that date are included. The getDate output is
	 * inserted into the SQL text by String.format.
	 */
	private String generateQuery(DatabaseHandler dbHandler) {
		String syncDate = TableStateTable.getSyncDate(dbHandler);
		String query = syncDate == null ? "SELECT t.* FROM \"TableState\" t WHERE t.\"IsActive\" = true AND t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";" 
				: "SELECT t.* FROM \"TableState\" t WHERE  t.\"UpdatedAt\" > %s ORDER BY t.\"UpdatedAt\";";
		return String.format(query, getDate(syncDate, false));
	}

	/**
	 * Copies rows in cursor order; an SQLException drops any rows read so far and yields a null
	 * list with code 2.
	 */
	private QueryResult<ArrayList<InfoTableState>> convertResultToObjects(ResultSet resultSet) {
		ArrayList<InfoTableState> result = new ArrayList<>();
		QueryResult<ArrayList<InfoTableState>> queryResult = new QueryResult<ArrayList<InfoTableState>>();
		queryResult.requestResult = 1;
		try {
			while (resultSet.next()) {
				InfoTableState temp = new InfoTableState();
				temp.id = resultSet.getString("Id");
				temp.tableId = resultSet.getString("TableId");
				temp.workDate = resultSet.getString("WorkDate");
				temp.status = resultSet.getInt("Status");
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
