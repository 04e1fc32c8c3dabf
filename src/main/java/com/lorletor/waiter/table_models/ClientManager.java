/*
 * Loads client rows from a remote SQL database over a JDBC Connection, maps them to InfoClient
 * objects and stores them locally through ClientTable and ClientVirtualTable. load reads the local
 * sync date first. When it is null, load counts the rows with generateCountQuery and then fetches
 * them in pages of LIMIT. Otherwise it runs one query for rows updated after that date. Each page
 * goes through convertResultToObjects and then persist before the next page is requested, and
 * requestResult 2 marks a failed load.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClient;
import com.lorletor.waiter.db_tables.fts.ClientVirtualTable;
import com.lorletor.waiter.db_tables.public_scheme.ClientTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class ClientManager extends BaseTableManager<ArrayList<InfoClient>> {
    /**
     * Log tag for every LogManager.print call in this class, set once to the simple class name.
     */
    private static final String TAG;

    static {
        TAG = ClientManager.class.getSimpleName();
    }

    /**
     * Page size: at most this many rows per paged query, and the divisor load uses to turn the row
     * count into a number of passes.
     */
    private static final int LIMIT = 1000;

    @Override
    public QueryResult<ArrayList<InfoClient>> load(DatabaseHandler dbh, Connection connection) {
        Statement st = null;
        QueryResult<ArrayList<InfoClient>> result = null;
        ResultSet rs;
        try {
            // A null connection or statement ends load at once with requestResult 2 and no list,
            // before anything is read or stored.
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
            // The sync date from the local ClientTable picks the mode: null means a counted, paged
            // full load, and any value means one query for rows changed after it.
            String syncDate = ClientTable.getSyncDate(dbh);
            boolean firstQuery = syncDate != null;
            int totalCount = -1;
            if (!firstQuery) {
                String query = generateCountQuery(dbh);
                LogManager.print(TAG, query);
                rs = st.executeQuery(query);
                LogManager.print(TAG, "query end");
                // If the count query returns no row, totalCount stays -1, which gives a loopCount
                // of 1.
                totalCount = getItemCount(rs);
                LogManager.print(TAG, "totalCount -> " + totalCount);
            }
            // Without a sync date the table is loaded page by page, LIMIT rows each
            int loopCount = firstQuery ? 1 : ((totalCount <= LIMIT ? 1 : totalCount / LIMIT) +
                    ((totalCount <= LIMIT || totalCount % LIMIT == 0) ? 0 : 1));
            if (!firstQuery) {
                LogManager.print(TAG, "loopCount -> " + loopCount);
            }
            // Example: totalCount 2500 gives 2500/1000 = 2 passes, plus 1 for the remaining 500,
            // so 3 passes at offsets 0, 1000 and 2000. A count of 3000 gives exactly 3, and any
            // count up to 1000, including 0 or -1, gives one pass. With a sync date there is one
            // pass and no LIMIT/OFFSET.
            for (int i = 0; i < loopCount; i++) {
                int offset = i * LIMIT;
                String query = generateQuery(dbh, (firstQuery ? 0 : offset), !firstQuery, syncDate);
                LogManager.print(TAG, query);
                rs = st.executeQuery(query);
                LogManager.print(TAG, "query end");
                // result is replaced on each pass, so load returns only the last page's list;
                // earlier pages are already stored by persist.
                result = convertResultToObjects(rs);
                // A failed conversion stops the loop. Pages persisted before it stay stored, and
                // the failed QueryResult is what load returns.
                if (result.requestResult != 1) {
                    rs.close();
                    break;
                }
                if (!firstQuery) {
                    LogManager.print(TAG, "OFFSET -> " + offset);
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
    public boolean persist(DatabaseHandler dbh, QueryResult<ArrayList<InfoClient>> queryResult) {
        int resultId = ClientTable.persistInTransaction(dbh, queryResult.result);
        ClientVirtualTable.insert(dbh, queryResult.result, false);
        return resultId == 1;
    }

    /**
     * With no sync date, the query UNIONs clients that have an active ClientRestaurant link with
     * unsynced clients on active bills dated at the database's getWorkDate(), ordered by Id; UNION
     * drops duplicates between the two. With a sync date, it takes every client updated after that
     * date, ordered by UpdatedAt.
     */
    private String generateQuery(DatabaseHandler dbh, int offset, boolean withOffset, String syncDate) {
        String limitOffset = "";
        if (syncDate == null) {
            limitOffset = (withOffset ? " LIMIT " + LIMIT + " OFFSET " + offset : "");
            return new StringBuilder()
                    .append("SELECT c.* FROM \"Client\" c WHERE EXISTS (SELECT \"IsActive\" FROM \"ClientRestaurant\"")
                    .append(" WHERE \"ClientId\" = c.\"Id\" AND \"IsActive\" = true) AND c.\"UpdatedAt\" > ")
                    .append(getDate(syncDate, false))
                    .append(" UNION SELECT c.* FROM \"Client\" c JOIN \"Bill\" b ON b.\"ClientId\" = c.\"Id\"")
                    .append(" AND c.\"IsSync\" = false WHERE b.\"IsActive\" = true")
                    .append(" AND b.\"WorkDate\" = \"getWorkDate\"()").append(" ORDER BY \"Id\"").append(limitOffset)
                    .toString();
        } else {
            limitOffset = (withOffset ? " LIMIT " + LIMIT + " OFFSET " + offset : "");
            return new StringBuilder()
                    .append("SELECT * FROM \"Client\" WHERE \"UpdatedAt\" > ").append(getDate(syncDate, false))
                    .append(" ORDER BY \"UpdatedAt\"").append(limitOffset)
                    .toString();
        }
    }

    /**
     * Counts Ids from the same union as the full load, without the UpdatedAt filter; the union is
     * wrapped in a subquery so COUNT(*) sees the combined rows.
     */
    private String generateCountQuery(DatabaseHandler dbh) {
        return new StringBuilder()
                .append("SELECT COUNT(*) FROM (").append("select c.\"Id\" from \"Client\" c WHERE EXISTS (SELECT \"IsActive\"")
                .append(" FROM \"ClientRestaurant\" WHERE \"ClientId\" = c.\"Id\" AND \"IsActive\" = true)")
                .append(" UNION SELECT c.\"Id\" FROM \"Client\" c JOIN \"Bill\" b ON b.\"ClientId\" = c.\"Id\"")
                .append("AND c.\"IsSync\" = false WHERE b.\"IsActive\" = true AND b.\"WorkDate\" = \"getWorkDate\"())")
                .append(" as totalCount")
                .toString();
    }

    /**
     * Maps each row by column name. An empty ResultSet gives an empty list with requestResult 1,
     * and an SQLException gives a null list with requestResult 2.
     */
    private QueryResult<ArrayList<InfoClient>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoClient> result = new ArrayList<>();
        QueryResult<ArrayList<InfoClient>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;
        try {
            while (rs.next()) {
                InfoClient client = new InfoClient();
                client.id = rs.getString("Id");
                client.firstName = rs.getString("FirstName");
                client.lastName = rs.getString("LastName");
                client.patronymic = rs.getString("Patronymic");
                client.sex = rs.getBoolean("Sex");
                client.birthDay = rs.getString("Birthday");
                client.phone = rs.getString("Phone");
                client.isActivated = rs.getBoolean("IsActivated");
                client.email = rs.getString("Email");
                client.updatedAt = rs.getString("UpdatedAt");
                client.isSync = rs.getBoolean("IsSync");
                result.add(client);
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
     * Keeps column 1 of the last row read. COUNT(*) yields one row, and -1 remains if no row is
     * read.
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
