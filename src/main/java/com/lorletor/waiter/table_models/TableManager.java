/*
 * Synchronises restaurant tables from the server into TableTable, in pages on the first load and
 * in one query afterwards. Without a stored sync date, load counts the active rows and works out
 * how many pages of LIMIT rows that needs. It then fetches, maps and persists each page in turn.
 * With a sync date it fetches all rows updated since then in one query. Every query runs on one
 * Statement that load obtains and releases, and requestResult 2 marks a null connection, a null
 * statement or an SQLException.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoTable;
import com.lorletor.waiter.db_tables.public_scheme.TableTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class TableManager extends BaseTableManager<ArrayList<InfoTable>> {
    private static final String TAG = TableManager.class.getSimpleName();
    /**
     * Page size for the first full load, and also the divisor in the page-count calculation.
     */
    private static final int LIMIT = 1000;


    /**
     * The returned result holds only the rows of the last query run, either the last page or the
     * page that failed, because each page overwrites queryResult after it is persisted.
     */
    public QueryResult<ArrayList<InfoTable>> load(DatabaseHandler db, Connection conn){
        ResultSet rs;
        Statement statement = null;
        QueryResult<ArrayList<InfoTable>> queryResult = null;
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

            String syncDate = TableTable.getSyncDate(db);
            if (syncDate == null) {
                String countQuery = generateCountQuery(db);
                LogManager.print(TAG, countQuery);
                // The count query counts the same rows as the paged query, so every page is
                // fetched.
                rs = statement.executeQuery(countQuery);
                LogManager.print(TAG, "query end");
                // The count ResultSet is left to the Statement: under JDBC rules, the next
                // executeQuery on the same Statement closes the previous ResultSet.
                int totalCount = getItemCount(rs);
                LogManager.print(TAG, "totalCount -> " + totalCount);

                // Gives ceil(totalCount / LIMIT), with a minimum of one page: 2500 needs 3 pages,
                // 2000 needs 2, and 0 still needs 1 page. With -1 it also gives 1 page.
                int loopCount = totalCount <= LIMIT ? 1 : (totalCount / LIMIT + (totalCount % LIMIT == 0 ? 0 : 1));
                LogManager.print(TAG, "loopCount -> " + loopCount);

                // Page i starts at offset i * LIMIT, so the third pass (i = 2) asks for up to 1000
                // rows starting at offset 2000.
                for (int i = 0; i < loopCount; ++i) {
                    String query = generateQuery(db, i * LIMIT, true, null);
                    LogManager.print(TAG, query);
                    rs = statement.executeQuery(query);
                    LogManager.print(TAG, "query end");
                    queryResult = convertResultToObjects(rs);
                    // A page whose mapping failed stops the loop before persist, and pages that
                    // were already persisted stay in TableTable.
                    if (queryResult.requestResult != 1) {
                        rs.close();
                        break;
                    }
                    persist(db, queryResult);
                    rs.close();
                }
            } else {
                // In the incremental case there is no LIMIT, so all rows changed since the sync
                // date arrive in one result set, however many there are.
                String query = generateQuery(db, 0, false, syncDate);
                LogManager.print(TAG, query);
                rs = statement.executeQuery(query);
                LogManager.print(TAG, "query end");
                queryResult = convertResultToObjects(rs);
                persist(db, queryResult);
                rs.close();
            }
            HelperFunctions.releaseStatement(statement);
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(statement);
            queryResult = new QueryResult<>();
            queryResult.requestResult = 2;
        }
        return queryResult;
    }

    @Override
    public boolean persist(DatabaseHandler db, QueryResult<ArrayList<InfoTable>> queryResult) {
        return (TableTable.persistInTransaction(db, queryResult.result) == 1);
    }

    /**
     * checkCount decides whether LIMIT and OFFSET are appended; load sets it to true only in the
     * paged first-load path.
     */
    private String generateQuery(DatabaseHandler db, int offset, boolean checkCount, String syncDate) {
        if (syncDate == null) {
            String query = "SELECT t.* "
                    + "FROM \"Table\" t "
                    + "WHERE t.\"IsActive\" = true "
                    + "ORDER BY t.\"UpdatedAt\"";
            // The pages step through rows in UpdatedAt order. For example, offset 1000 appends "
            // LIMIT 1000 OFFSET 1000".
            query += checkCount ? (" LIMIT " + LIMIT + " OFFSET " + offset) : "";
            return query;
        } else {
            String query = "SELECT t.* "
                    + "FROM \"Table\" t "
                    + "WHERE  t.\"UpdatedAt\" > "
                    + getDate(syncDate, false)
                    + " ORDER BY t.\"UpdatedAt\"";
            query += checkCount ? (" LIMIT " + LIMIT + " OFFSET " + offset) : "";
            return query;
        }
    }

    private String generateCountQuery(DatabaseHandler db) {
        // The filter in each branch mirrors the one in generateQuery, so the count matches the
        // rows that the pages walk through.
        String syncDate = TableTable.getSyncDate(db);
        if (syncDate == null) {
            String query = "SELECT COUNT(t.*) "
                    + "FROM \"Table\" t "
                    + "WHERE t.\"IsActive\" = true";
            return query;
        } else {
            return "SELECT COUNT(*) FROM \"Table\" WHERE \"UpdatedAt\" > " + getDate(syncDate, false);
        }
    }

    private QueryResult<ArrayList<InfoTable>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoTable> tables = new ArrayList<>();
        QueryResult<ArrayList<InfoTable>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;
        try {
            while (rs.next()) {
                InfoTable table = new InfoTable();
                table.id = rs.getString("Id");
                table.number = rs.getString("Number");
                table.hallId = rs.getString("HallId");
                table.isActive = rs.getBoolean("IsActive");
                table.servicePercent = rs.getInt("ServicePercent");
                // coordinate is set to null for every table.
                table.coordinate = null;
                table.hallPlanId = rs.getString("HallPlanId");
                table.deposit = rs.getDouble("Deposit");
                table.timePrice = rs.getDouble("TimePrice");
                table.timeMinimum = rs.getInt("TimeMinimum");
                table.updatedAt = rs.getString("UpdatedAt");
                table.isTimeDiscount = rs.getBoolean("IsTimeDiscount");
                table.isTimeService = rs.getBoolean("IsTimeService");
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

    private int getItemCount(ResultSet rs) {
        // -1 remains when no row is read, whether the set is empty or reading fails first.
        // Otherwise the method returns the first column of the last row read.
        int itemCount = -1;
        try {
            while (rs.next()) {
                itemCount = rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return itemCount;
    }

}
