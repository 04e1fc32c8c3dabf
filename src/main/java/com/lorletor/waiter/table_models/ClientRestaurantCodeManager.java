/*
 * Copies client restaurant codes from a remote SQL database into the local
 * ClientRestaurantCodeTable. load runs a single query built from the local sync date, maps the
 * rows with convertResultToObjects and hands them to persist, with no paging. A null connection, a
 * null statement or an SQLException gives a QueryResult with requestResult 2.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClientRestaurantCode;
import com.lorletor.waiter.db_tables.public_scheme.ClientRestaurantCodeTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class ClientRestaurantCodeManager extends BaseTableManager<ArrayList<InfoClientRestaurantCode>> {
    @Override
    public QueryResult<ArrayList<InfoClientRestaurantCode>> load(DatabaseHandler dbh, Connection connection) {
        Statement st = null;
        QueryResult<ArrayList<InfoClientRestaurantCode>> result = null;
        try {
            if (connection == null) {
                result = new QueryResult<>();
                result.requestResult = 2;
                return result;
            }
            st = HelperFunctions.getStatement(connection);
            if (st == null) {
                result = new QueryResult<>();
                result.requestResult = 2;
                return result;
            }
            // generateQuery runs twice, once for the log line and once for execution, and each
            // call reads the sync date again.
            LogManager.print("ClientRestaurantCodeManager", generateQuery(dbh));
            ResultSet rs = st.executeQuery(generateQuery(dbh));
            LogManager.print("ClientRestaurantCodeManager", "query end");
            // All matching rows arrive in one ResultSet and are stored with one persist call.
            result = convertResultToObjects(rs);
            persist(dbh, result);
            HelperFunctions.releaseStatement(st);
            rs.close();
        } catch (SQLException e) {
            // The statement is released and a new failure result replaces any list already built.
            e.printStackTrace();
            HelperFunctions.releaseStatement(st);
            result = new QueryResult<>();
            result.requestResult = 2;
        }
        return result;
    }

    @Override
    public boolean persist(DatabaseHandler dbh, QueryResult<ArrayList<InfoClientRestaurantCode>> queryResult) {
        // Stores the whole list in one transaction; true only when the table reports 1.
        int resultId = ClientRestaurantCodeTable.persistInTransaction(dbh, queryResult.result);
        return resultId == 1;
    }

    /**
     * With no local sync date, only codes not yet activated are fetched. Once a sync date exists,
     * every code updated after it is fetched, activated or not.
     */
    private String generateQuery(DatabaseHandler dbh) {
        String syncDate = ClientRestaurantCodeTable.getSyncDate(dbh);
        if (syncDate == null) {
            return "SELECT * FROM \"ClientRestaurantCode\" WHERE \"IsActivated\""
                    + " = false AND \"UpdatedAt\" > " + getDate(syncDate, false);
        } else {
            return "SELECT * FROM \"ClientRestaurantCode\" WHERE \"UpdatedAt\" > " + getDate(syncDate, false);
        }
    }

    /**
     * Maps Id, ClientId, Code, IsActivated and UpdatedAt by column name. An empty ResultSet gives
     * an empty list with requestResult 1, and an SQLException gives a null list with requestResult
     * 2.
     */
    private QueryResult<ArrayList<InfoClientRestaurantCode>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoClientRestaurantCode> result = new ArrayList<>();
        QueryResult<ArrayList<InfoClientRestaurantCode>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;
        try {
            while (rs.next()) {
                InfoClientRestaurantCode restaurantCode = new InfoClientRestaurantCode();
                restaurantCode.id = rs.getString("Id");
                restaurantCode.clientId = rs.getString("ClientId");
                restaurantCode.code = rs.getInt("Code");
                restaurantCode.isActivated = rs.getBoolean("IsActivated");
                restaurantCode.updatedAt = rs.getString("UpdatedAt");
                result.add(restaurantCode);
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
