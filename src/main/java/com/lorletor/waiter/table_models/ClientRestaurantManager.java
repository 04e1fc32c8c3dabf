/*
 * Copies client-restaurant links from a remote SQL database into the local ClientRestaurantTable.
 * load reads the local sync date. When it is null, load counts rows with generateCountQuery and
 * fetches active links in pages of LIMIT, ordered by Id; otherwise it runs one query for links
 * updated after that date. Each page is converted by convertResultToObjects and stored by persist
 * before the next query runs, so a failure midway leaves earlier pages stored. requestResult 2
 * marks failure.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClientRestaurant;
import com.lorletor.waiter.db_tables.public_scheme.ClientRestaurantTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class ClientRestaurantManager extends BaseTableManager<ArrayList<InfoClientRestaurant>> {
    /**
     * Log tag for LogManager.print calls, set once to the simple class name.
     */
    private static final String TAG;

    static {
        TAG = ClientRestaurantManager.class.getSimpleName();
    }

    /**
     * Rows per page; used both in the LIMIT clause and to compute the number of passes.
     */
    private static final int LIMIT = 1000;

    @Override
    public QueryResult<ArrayList<InfoClientRestaurant>> load(DatabaseHandler dbh, Connection connection) {
        Statement st = null;
        QueryResult<ArrayList<InfoClientRestaurant>> result = null;
        ResultSet rs;
        try {
            // Without a connection or statement, load returns requestResult 2 before reading
            // anything.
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

            // A null sync date selects the counted, paged path, and a non-null one selects a
            // single query; isFirst is true in the non-null case.
            String syncDate = ClientRestaurantTable.getSyncDate(dbh);
            boolean isFirst = syncDate != null;
            int totalCount = -1;
            if (!isFirst) {
                String query = generateCountQuery(dbh);
                LogManager.print(TAG, query);
                rs = st.executeQuery(query);
                LogManager.print(TAG, "query end");
                totalCount = getItemCount(rs);
                LogManager.print(TAG, "totalCount -> " + totalCount);
            }
            // Without a sync date the table is loaded page by page, LIMIT rows each
            int loopCount = isFirst ? 1 : (((totalCount <= LIMIT) ? 1 : totalCount / LIMIT) +
                    ((totalCount <= LIMIT || totalCount % LIMIT == 0) ? 0 : 1));
            if (!isFirst) {
                LogManager.print(TAG, "loopCount -> " + loopCount);
            }
            // Offsets step by LIMIT: a count of 1500 gives 1 + 1 = 2 passes at offsets 0 and 1000.
            // Any count up to 1000, or -1 when the count query returns no row, gives one pass.
            for (int i = 0; i < loopCount; i++) {
                String query = generateQuery(dbh, isFirst ? 0 : (LIMIT * i), !isFirst, syncDate);
                LogManager.print(TAG, query);
                rs = st.executeQuery(query);
                LogManager.print(TAG, "query end");
                // Each pass replaces result, so load returns only the last page's list.
                result = convertResultToObjects(rs);
                // A failed conversion closes the ResultSet and ends the loop, and load returns
                // that failure.
                if (result.requestResult != 1) {
                    rs.close();
                    break;
                }
                persist(dbh, result);
                rs.close();
            }
            HelperFunctions.releaseStatement(st);
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(st);
            result = new QueryResult<>();
            result.requestResult = 2;
        }
        return result;
    }

    @Override
    public boolean persist(DatabaseHandler dbh, QueryResult<ArrayList<InfoClientRestaurant>> queryResult) {
        // Stores one page in a transaction; true only when the table reports 1.
        int resultId = ClientRestaurantTable.persistInTransaction(dbh, queryResult.result);
        return resultId == 1;
    }

    /**
     * The paged form keeps only active links. The sync form returns every link changed after the
     * sync date, active or not, ordered by UpdatedAt.
     */
    private String generateQuery(DatabaseHandler dbh, int offset, boolean withOffset, String syncDate) {
        String limitOffset = "";
        // The full load orders by Id, so LIMIT/OFFSET paging sees a stable row order across
        // pages.
        if (syncDate == null) {
            limitOffset = (withOffset ? " LIMIT " + LIMIT + " OFFSET " + offset : "");
            return new StringBuilder()
                    .append("SELECT c.* FROM \"ClientRestaurant\" c WHERE c.\"IsActive\" = true")
                    .append(" ORDER BY c.\"Id\"")
                    .append(limitOffset)
                    .toString();
        } else {
            limitOffset = (withOffset ? " LIMIT " + LIMIT + " OFFSET " + offset : "");
            return new StringBuilder()
                    .append("SELECT c.* FROM \"ClientRestaurant\" c WHERE c.\"UpdatedAt\" > ")
                    .append(getDate(syncDate, false))
                    .append(" ORDER BY c.\"UpdatedAt\"").append(limitOffset)
                    .toString();
        }
    }

    /**
     * Reads the sync date again. When it is null, every ClientRestaurant row is counted; otherwise
     * only rows updated after that date.
     */
    private String generateCountQuery(DatabaseHandler dbh) {
        String syncDate = ClientRestaurantTable.getSyncDate(dbh);
        if (syncDate == null) {
            return "SELECT COUNT(*) FROM \"ClientRestaurant\"";
        } else {
            return "SELECT COUNT(*) FROM \"ClientRestaurant\" WHERE \"UpdatedAt\" > " + getDate(syncDate, false);
        }
    }

    /**
     * Maps each row by column name, with ReferalClientId spelled as in the database. Errors give a
     * null list with requestResult 2.
     */
    private QueryResult<ArrayList<InfoClientRestaurant>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoClientRestaurant> result = new ArrayList<>();
        QueryResult<ArrayList<InfoClientRestaurant>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;
        try {
            while (rs.next()) {
                InfoClientRestaurant restaurant = new InfoClientRestaurant();
                restaurant.id = rs.getString("Id");
                restaurant.clientId = rs.getString("ClientId");
                restaurant.isActive = rs.getBoolean("IsActive");
                restaurant.isIgnored = rs.getBoolean("IsIgnored");
                restaurant.createdAt = rs.getString("CreatedAt");
                restaurant.updatedAt = rs.getString("UpdatedAt");
                restaurant.referalClientId = rs.getString("ReferalClientId");
                result.add(restaurant);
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

    /**
     * Returns column 1 of the last row, or -1 if no row arrives or reading fails first.
     */
    private int getItemCount(ResultSet rs) {
        int count = -1;
        try {
            while (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }
}
