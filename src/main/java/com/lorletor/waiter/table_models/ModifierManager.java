/*
 * Loads modifier rows from a remote database over the given connection and stores them locally
 * through ModifierTable. With no stored sync date, load counts the rows of a UNION of active
 * modifiers and modifiers used on active bills of the current work date, then fetches that UNION
 * in pages of LIMIT rows. With a sync date it fetches only the rows updated after it, in one
 * query. Each batch is converted by convertResultToObjects and written by persist before the next
 * query, and one Statement serves every query of a call.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoModifier;
import com.lorletor.waiter.db_tables.public_scheme.ModifierTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

//Without a sync date all data is loaded in pages of LIMIT rows, otherwise only rows updated since the last sync
public class ModifierManager extends BaseTableManager<ArrayList<InfoModifier>> {

    /**
     * Tag for LogManager output, taken from the simple class name.
     */
    private static final String TAG = ModifierManager.class.getSimpleName();

    /**
     * Page size shared by the page arithmetic and the LIMIT clause, so changing it changes both
     * together.
     */
    private static final int LIMIT = 1000;

    @Override
    public QueryResult<ArrayList<InfoModifier>> load(DatabaseHandler databaseHandler, Connection connection) {

        // Set on every return path; the paged loop always runs at least once, so even the full
        // load leaves it non-null.
        QueryResult<ArrayList<InfoModifier>> queryResult = null;

        Statement statement = null;


        try {


            //requestResult: 1 - success, 2 - failed
            if(connection == null){
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }


            // Created after the null-connection check; a null statement fails the call before any
            // query runs.
            statement = HelperFunctions.getStatement(connection);

            if(statement == null) {
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }

            // Read once here to choose the path; generateCountQuery reads it again on its own.
            String date = ModifierTable.getSyncDate(databaseHandler);

            boolean isPaged;

            if(date != null) {

                isPaged = false;
                // isPaged is false, so offset 0 adds nothing and every changed row comes back in
                // one result.
                String query = generateQuery(databaseHandler, 0, isPaged, date);

                LogManager.print(TAG, query);

                ResultSet result = statement.executeQuery(query);

                LogManager.print(TAG, "query end");

                queryResult = convertResultToObjects(result);

                // The persist outcome is not checked, so requestResult reports only the read.
                persist(databaseHandler, queryResult);

                result.close();

                // The incremental path ends here with the statement released.
                HelperFunctions.releaseStatement(statement);

            }else {

                isPaged = true;

                // The count wraps the same UNION as the page query in a subquery, so rows that
                // UNION merges are not counted twice and the page count matches the rows paging
                // can return.
                String queryCount = generateCountQuery(databaseHandler);

                LogManager.print(TAG, queryCount);

                ResultSet resultCount = statement.executeQuery(queryCount);

                LogManager.print(TAG, "query end");

                // A missing count row or a read error gives -1, which is <= LIMIT and so still
                // yields one page.
                int totalCount = getItemCount(resultCount);

                LogManager.print(TAG, "totalCount -> " + totalCount);

                // For 2500 rows this gives 2 pages, then the next statement adds 1 for the
                // remaining 500, making 3. For exactly 2000 rows it gives 2 pages.
                int loopCount = (totalCount <= LIMIT ? 1 : (totalCount / LIMIT));

                // At 2001 rows, 2001 / 1000 = 2 with remainder 1, so one more page is added,
                // making 3.
                loopCount += (totalCount <= LIMIT || totalCount % LIMIT == 0 ? 0 : 1);

                LogManager.print(TAG, "loopCount -> " + loopCount);


                for (int i = 0; i < loopCount; i++) {

                    // The offset grows by LIMIT on each pass: 0, 1000 and 2000 for three pages.
                    String query = generateQuery(databaseHandler, i * LIMIT, isPaged, null);

                    LogManager.print(TAG, query);

                    ResultSet result = statement.executeQuery(query);

                    LogManager.print(TAG, "query end");

                    // Each page replaces queryResult. Only the last page's result is returned,
                    // although every page is persisted. A page that fails to read ends the load.
                    queryResult = convertResultToObjects(result);

                    if (queryResult.requestResult != 1) {
                        result.close();
                        break;
                    }

                    persist(databaseHandler, queryResult);

                    result.close();
                }

                // Released once after the loop, since all pages share this statement.
                HelperFunctions.releaseStatement(statement);

            }

        } catch (SQLException e) {

            e.printStackTrace();

            HelperFunctions.releaseStatement(statement);

            // A SQLException from any query or close replaces the held result with a new failed
            // one.
            queryResult = new QueryResult<>();
            queryResult.requestResult = 2;

        }


        return queryResult;

    }


    @Override
    public boolean persist(DatabaseHandler databaseHandler, QueryResult<ArrayList<InfoModifier>> queryResult) {
        // Saves the list through ModifierTable in a single transaction and returns true only when
        // that call returns 1.
        return ModifierTable.persistInTransaction(databaseHandler, queryResult.result) == 1;
    }


    /**
     * The full query is a UNION of active modifiers and modifiers used on active bills of the
     * current work date. UNION removes rows that appear in both parts. When paged, this branch is
     * ordered by "Id" before LIMIT/OFFSET.
     */
    private String generateQuery(DatabaseHandler databaseHandler, int offset, boolean isPaged, String updatedAt){

        String query = "";

        if(updatedAt == null) {

            // The first SELECT's IsActive refers to Modifier, the only table in that part. Without
            // paging no ORDER BY is added, so row order is left to the database.
            query = "SELECT m.* FROM \"Modifier\" m WHERE \"IsActive\" = true " +
                    "UNION " +
                    "SELECT m.* FROM \"Modifier\" m " +
                    "JOIN \"BillCourseModifier\" bcm ON bcm.\"ModifierId\" = m.\"Id\" " +
                    "JOIN \"BillCourse\" bc ON bc.\"Id\" = bcm.\"BillCourseId\" " +
                    "JOIN \"Bill\" b ON b.\"Id\" = bc.\"BillId\" " +
                    "WHERE b.\"WorkDate\" = \"getWorkDate\"() AND b.\"IsActive\" = true " +

                    (isPaged ?
                    " ORDER BY \"Id\" LIMIT " + LIMIT + " OFFSET " + offset
                    : "");

        }else {

            // Incremental branch: every modifier updated after the sync date, active or not,
            // ordered by UpdatedAt. LIMIT/OFFSET are added only if isPaged is set, which load
            // never does on this branch.
            query = "SELECT h.* FROM \"Modifier\" h " +
                    "WHERE  h.\"UpdatedAt\" > " + getDate(updatedAt, false) +
                    " ORDER BY h.\"UpdatedAt\"" + (isPaged ?
                    " LIMIT " + LIMIT + " OFFSET " + offset
                    : "");

        }

        return query;
    }


    /**
     * Must keep the same filters as the matching branch of generateQuery, or loopCount will not
     * match the rows the pages return.
     */
    private String generateCountQuery(DatabaseHandler databaseHandler){

        String updatedAt = ModifierTable.getSyncDate(databaseHandler);

        String query ;

        if(updatedAt == null) {
            query = "SELECT COUNT(*) FROM (SELECT m.* FROM \"Modifier\" m WHERE \"IsActive\" = true " +
                    "UNION " +
                    "SELECT m.* FROM \"Modifier\" m " +
                    "JOIN \"BillCourseModifier\" bcm ON bcm.\"ModifierId\" = m.\"Id\" " +
                    "JOIN \"BillCourse\" bc ON bc.\"Id\" = bcm.\"BillCourseId\" " +
                    "JOIN \"Bill\" b ON b.\"Id\" = bc.\"BillId\" " +
                    "WHERE b.\"WorkDate\" = \"getWorkDate\"() AND b.\"IsActive\" = true ) AS result";

        }else {

            // Counts the incremental branch's rows; load does not reach this branch while the sync
            // date stays null.
            query = "SELECT COUNT(*) FROM \"Modifier\" " +
                    "WHERE \"UpdatedAt\" > " + getDate(updatedAt, false);
        }

        return query;
    }


    /**
     * Builds one InfoModifier per row by column name. Empty input gives an empty list with
     * requestResult 1; any SQLException discards the partial list and returns null with
     * requestResult 2.
     */
    private QueryResult<ArrayList<InfoModifier>> convertResultToObjects(ResultSet result){

        ArrayList<InfoModifier> list = new ArrayList<>();

        QueryResult<ArrayList<InfoModifier>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;

        while (true){
            try {


                if (!result.next()) break;


                InfoModifier modifier = new InfoModifier();


                modifier.id = result.getString("Id");
                modifier.title = result.getString("Title");
                modifier.isActive = result.getBoolean("IsActive");
                // getDouble returns 0 for a SQL NULL price, so a missing price reads as 0.
                modifier.price = result.getDouble("Price");
                modifier.updatedAt = result.getString("UpdatedAt");


                list.add(modifier);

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
     * Returns the first column of the last row read, or -1 if no row exists or the first read
     * fails.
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
