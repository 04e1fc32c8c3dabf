/*
 * Downloads every restaurant row on each call and writes them to RestaurantTable, with no
 * sync-date filtering. load checks the connection and statement, runs the fixed query, maps Id and
 * Title into InfoRestaurant objects and passes them to persist. requestResult is 2 for a null
 * connection, a null statement or an SQLException, and the persist outcome does not change what is
 * returned.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoRestaurant;
import com.lorletor.waiter.db_tables.public_scheme.RestaurantTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class RestaurantTableManager extends BaseTableManager<ArrayList<InfoRestaurant>> {

	/**
	 * If rs.close throws, the rows have already been persisted, yet the caller receives a fresh
	 * result with requestResult 2 and no rows.
	 */
	public QueryResult<ArrayList<InfoRestaurant>> load(DatabaseHandler db, Connection conn) {
		ResultSet rs;
		Statement statement = null;
		QueryResult<ArrayList<InfoRestaurant>> queryResult = null;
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

			LogManager.print(RestaurantTableManager.class.getSimpleName(), generateQuery(db));

			rs = statement.executeQuery(generateQuery(db));
			LogManager.print(RestaurantTableManager.class.getSimpleName(), "query end");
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
	public boolean persist(DatabaseHandler db, QueryResult<ArrayList<InfoRestaurant>> queryResult) {
		// The whole list is written in one transaction, and the result is true only when
		// persistInTransaction returns 1.
		return (RestaurantTable.persistInTransaction(db, queryResult.result) == 1);
	}

	private QueryResult<ArrayList<InfoRestaurant>> convertResultToObjects(ResultSet rs) {
		ArrayList<InfoRestaurant> restaurants = new ArrayList<>();
		QueryResult<ArrayList<InfoRestaurant>> queryResult = new QueryResult<>();
		queryResult.requestResult = 1;
		try {
			// Only Id and Title are copied; the other columns returned by SELECT * are ignored.
			while (rs.next()) {
				InfoRestaurant restaurant = new InfoRestaurant();
				restaurant.id = rs.getString("Id");
				restaurant.title = rs.getString("Title");
				restaurants.add(restaurant);
			}
			queryResult.result = restaurants;
			queryResult.requestResult = 1;
		} catch (SQLException e) {
			e.printStackTrace();
			queryResult.result = null;
			queryResult.requestResult = 2;
		}
		return queryResult;
	}

	private String generateQuery(DatabaseHandler db) {
		// Selects every column and row of Restaurant, since the query has no WHERE clause.
		String query = "SELECT * FROM \"Restaurant\"";
		return query;
	}
}
