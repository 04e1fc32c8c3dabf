/*
 * Copies marketing bonus rows from a remote database over the given JDBC connection into local
 * storage through MarketingBonusTable. load reads the stored sync date and takes one of two paths:
 * a single query for rows changed since that date, or a count query followed by page queries of
 * LIMIT rows each. convertResultToObjects turns each page or single result into InfoMarketingBonus
 * objects, and persist writes them before the next query runs. One Statement serves every query of
 * a call and is released at the end of either path and in the SQLException handler.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoMarketingBonus;
import com.lorletor.waiter.db_tables.public_scheme.MarketingBonusTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

//Without a sync date all data is loaded in pages of LIMIT rows, otherwise only rows updated since the last sync
public class MarketingBonusManager extends BaseTableManager<ArrayList<InfoMarketingBonus>> {

    /**
     * Log tag, the simple class name, passed to every LogManager.print in this class.
     */
    private static final String TAG = MarketingBonusManager.class.getSimpleName();

    /**
     * Page size for both the LIMIT clause and the page arithmetic in load, so the two agree only
     * while both read this constant.
     */
    private static final int LIMIT = 1000;

    @Override
    public QueryResult<ArrayList<InfoMarketingBonus>> load(DatabaseHandler databaseHandler, Connection connection) {

        // Stays null until a path assigns it, and every return path sets it, so callers always get
        // a non-null QueryResult.
        QueryResult<ArrayList<InfoMarketingBonus>> queryResult = null;

        Statement statement = null;


        try {


            //requestResult: 1 - success, 2 - failed
            if(connection == null){
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }

            // Obtained only after the connection check; a null from the helper is reported as
            // failure without running any query.
            statement = HelperFunctions.getStatement(connection);

            if(statement == null) {
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }

            // A null sync date selects the paged full load below; a non-null one selects a single
            // incremental query for rows updated after it.
            String date = MarketingBonusTable.getSyncDate(databaseHandler);

            boolean isPaged;

            if(date != null) {

                isPaged = false;
                // Offset 0 has no effect because isPaged is false, so the query has no LIMIT and
                // returns every matching row at once.
                String query = generateQuery(databaseHandler, 0, isPaged, date);

                LogManager.print(TAG, query);

                ResultSet result = statement.executeQuery(query);

                LogManager.print(TAG, "query end");

                queryResult = convertResultToObjects(result);

                // The boolean returned by persist is not used, so requestResult reflects only the
                // read, not the local write.
                persist(databaseHandler, queryResult);

                result.close();

                HelperFunctions.releaseStatement(statement);

            }else {

                isPaged = true;

                // generateCountQuery reads the sync date again itself; while it is still null the
                // count uses the same Bill join and work-date filter as the page query, so the
                // page count covers the rows the pages return.
                String queryCount = generateCountQuery(databaseHandler);

                LogManager.print(TAG, queryCount);

                ResultSet resultCount = statement.executeQuery(queryCount);

                LogManager.print(TAG, "query end");

                // totalCount is -1 when the count query returns no row or its first read fails;
                // both -1 and 0 fall under totalCount <= LIMIT, so one page is still queried.
                int totalCount = getItemCount(resultCount);

                LogManager.print(TAG, "totalCount -> " + totalCount);

                // For 2500 rows this gives 2 whole pages, then the next statement adds 1 for the
                // remaining 500, making 3 pages. For exactly 1000 rows it gives 1 page.
                int loopCount = (totalCount <= LIMIT ? 1 : (totalCount / LIMIT));

                // For 3000 rows the division gives 3 and the remainder is 0, so no extra page is
                // added.
                loopCount += (totalCount <= LIMIT || totalCount % LIMIT == 0 ? 0 : 1);

                LogManager.print(TAG, "loopCount -> " + loopCount);


                for (int i = 0; i < loopCount; i++) {

                    // Page i starts at row i * LIMIT, so the third page (i = 2) uses OFFSET 2000.
                    String query = generateQuery(databaseHandler, i * LIMIT, isPaged, null);

                    LogManager.print(TAG, query);

                    ResultSet result = statement.executeQuery(query);

                    LogManager.print(TAG, "query end");

                    // Each page overwrites queryResult, so load returns only the final page's
                    // objects, while earlier pages have already been persisted.
                    queryResult = convertResultToObjects(result);

                    // A page that fails to read stops the loop; pages before it stay persisted,
                    // and the failed result with requestResult 2 is returned.
                    if (queryResult.requestResult != 1) {
                        result.close();
                        break;
                    }

                    persist(databaseHandler, queryResult);

                    result.close();
                }

                // Released once after all pages, since every page query reused this one statement.
                HelperFunctions.releaseStatement(statement);

            }

        } catch (SQLException e) {

            e.printStackTrace();

            HelperFunctions.releaseStatement(statement);

            // Any SQLException from a query or a close yields a fresh failed result, discarding
            // whatever page result was held.
            queryResult = new QueryResult<>();
            queryResult.requestResult = 2;

        }


        return queryResult;

    }


    @Override
    public boolean persist(DatabaseHandler databaseHandler, QueryResult<ArrayList<InfoMarketingBonus>> queryResult) {
        // Hands the list to MarketingBonusTable in one transaction and reports true only when that
        // call returns 1.
        return MarketingBonusTable.persistInTransaction(databaseHandler, queryResult.result) == 1;
    }


    /**
     * Builds the page or incremental SELECT; updatedAt chooses between the two WHERE clauses, and
     * LIMIT and OFFSET are appended only when isPaged is true.
     */
    private String generateQuery(DatabaseHandler databaseHandler, int offset, boolean isPaged, String updatedAt){

        String query = "";

        if(updatedAt == null) {

            // Full load: only active bonuses whose originating bill (FromBillId) has the work date
            // returned by the database function getWorkDate. Ordering by UpdatedAt gives
            // LIMIT/OFFSET a fixed sequence to step through.
            query = "SELECT m.* FROM \"MarketingBonus\" m " +
                    "JOIN \"Bill\" b ON b.\"Id\" = m.\"FromBillId\" " +
                    "WHERE m.\"IsActive\" = true AND b.\"WorkDate\" = \"getWorkDate\"() " +
                    "ORDER BY m.\"UpdatedAt\"" + (isPaged ?
                    " LIMIT " + LIMIT + " OFFSET " + offset
                    : "");

        }else {

            // Incremental load: there is no IsActive or work-date filter, so inactive rows changed
            // after the sync date are fetched as well; the date text comes from the inherited
            // getDate.
            query = "SELECT h.* FROM \"MarketingBonus\" h " +
                    "WHERE  h.\"UpdatedAt\" > " + getDate(updatedAt, false) +
                    " ORDER BY h.\"UpdatedAt\"" + (isPaged ?
                    " LIMIT " + LIMIT + " OFFSET " + offset
                    : "");

        }

        return query;
    }


    /**
     * Returns the row count that load divides by LIMIT; each branch must keep the same filters as
     * the matching branch of generateQuery.
     */
    private String generateCountQuery(DatabaseHandler databaseHandler){

        String updatedAt = MarketingBonusTable.getSyncDate(databaseHandler);

        String query ;

        if(updatedAt == null) {
            query = "SELECT COUNT(m.*) FROM \"MarketingBonus\" m " +
                    "JOIN \"Bill\" b ON b.\"Id\" = m.\"FromBillId\" " +
                    "WHERE m.\"IsActive\" = true AND b.\"WorkDate\" = \"getWorkDate\"()";

        }else {

            query = "SELECT COUNT(*) FROM \"MarketingBonus\" " +
                    "WHERE \"UpdatedAt\" > " + getDate(updatedAt, false);
        }

        return query;
    }


    /**
     * Maps each row to an InfoMarketingBonus by column name. An empty result set gives an empty
     * list with requestResult 1; any SQLException drops the rows read so far and returns a null
     * list with requestResult 2.
     */
    private QueryResult<ArrayList<InfoMarketingBonus>> convertResultToObjects(ResultSet result){

        ArrayList<InfoMarketingBonus> list = new ArrayList<>();

        QueryResult<ArrayList<InfoMarketingBonus>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;

        while (true){
            try {


                if (!result.next()) break;



                InfoMarketingBonus object = new InfoMarketingBonus();

                object.id = result.getString("Id");
                object.marketingEventId = result.getString("MarketingEventId");
                object.fromBillId = result.getString("FromBillId");
                object.receivedDateTime = result.getString("ReceivedDateTime");
                object.type = result.getString("Type");
                object.courseId = result.getString("CourseId");
                // Under JDBC, getFloat, getInt and getBoolean yield 0 or false for SQL NULL while
                // getString yields null, so a NULL number cannot be told from zero here.
                object.quantity = result.getFloat("Quantity");
                object.value = result.getFloat("Value");
                object.amount = result.getFloat("Amount");
                object.validity = result.getString("Validity");
                object.toBillId = result.getString("ToBillId");
                object.billCourseId = result.getString("BillCourseId");
                object.clientCardId = result.getString("ClientCardId");
                object.tookDateTime = result.getString("TookDateTime");
                object.status = result.getInt("Status");
                object.isActive = result.getBoolean("IsActive");
                object.updatedAt = result.getString("UpdatedAt");
                object.isActivity = result.getBoolean("IsActivity");
                object.validInterval = result.getInt("ValidInterval");
                object.fromClientId = result.getString("FromClientId");
                object.level = result.getInt("Level");

                list.add(object);

            } catch (SQLException e) {

                e.printStackTrace();

                queryResult.result = null;
                queryResult.requestResult = 2;

                return queryResult;

            }


        }

        queryResult.result = list;
        queryResult.requestResult = 1;

        return queryResult;

    }


    /**
     * Returns the first column of the last row read, or -1 when there is no row or the first read
     * throws; a COUNT query gives a single row.
     */
    private int getItemCount(ResultSet result){

        int count = -1;

        while (true){
            try {


                if (!result.next()) break;


                count = result.getInt(1);

            } catch (SQLException e) {

                e.printStackTrace();

                break;
            }
        }

        return count;

    }
}
