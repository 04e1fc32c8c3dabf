/*
 * Loads MarketingTemp rows from a remote database over the supplied connection in one query and
 * saves them locally via MarketingTempTable. The query is built from the sync date that
 * MarketingTempTable stores and runs once. convertResultToObjects turns the rows into
 * InfoMarketingTemp objects, and persist writes them. Failures before or during the query come
 * back as requestResult 2.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoMarketingTemp;
import com.lorletor.waiter.db_tables.public_scheme.MarketingTempTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class MarketingTempManager extends BaseTableManager<ArrayList<InfoMarketingTemp>> {

    @Override
    public QueryResult<ArrayList<InfoMarketingTemp>> load(DatabaseHandler databaseHandler, Connection connection) {

        // Assigned on every return path, including the early failure returns.
        QueryResult<ArrayList<InfoMarketingTemp>> queryResult = null;

        Statement statement = null;


        try {


            //requestResult: 1 - success, 2 - failed
            if(connection == null){
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }


            statement = HelperFunctions.getStatement(connection);

            if(statement == null) {
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }


            // The query string is generated twice, for the log and for execution, and each call
            // reads the sync date anew.
            LogManager.print("MarketingTempManager", generateQuery(databaseHandler));

            ResultSet result = statement.executeQuery(generateQuery(databaseHandler));

            LogManager.print("MarketingTempManager", "query end");

            queryResult = convertResultToObjects(result);

            // The outcome of persist is ignored, so requestResult reflects the read alone.
            persist(databaseHandler, queryResult);

            HelperFunctions.releaseStatement(statement);

            result.close();

        } catch (SQLException e) {

            e.printStackTrace();

            HelperFunctions.releaseStatement(statement);

            queryResult = new QueryResult<>();
            queryResult.requestResult = 2;

        }


        return queryResult;

    }


    @Override
    public boolean persist(DatabaseHandler databaseHandler, QueryResult<ArrayList<InfoMarketingTemp>> queryResult) {
        // Returns true only when MarketingTempTable.persistInTransaction returns 1.
        return MarketingTempTable.persistInTransaction(databaseHandler, queryResult.result) == 1;
    }


    private String generateQuery(DatabaseHandler databaseHandler){

        String syncDate = MarketingTempTable.getSyncDate(databaseHandler);

        String query = "";

        // Without a sync date only active rows are requested, still bounded by whatever the
        // inherited getDate returns for null.
        if(syncDate == null) {

            query =  "SELECT h.* FROM \"MarketingTemp\" h " +
                    "WHERE h.\"IsActive\" = true AND h.\"UpdatedAt\" > " + getDate(syncDate, false) +
                    " ORDER BY h.\"UpdatedAt\";";

        }else {
            // With a sync date the IsActive filter is dropped, so rows made inactive after that
            // date are also fetched.
            query = "SELECT h.* FROM \"MarketingTemp\" h " +
                    "WHERE  h.\"UpdatedAt\" > " + getDate(syncDate, false) +
                    " ORDER BY h.\"UpdatedAt\";";
        }

        return query;

    }


    /**
     * Builds one InfoMarketingTemp per row by column name. An empty result set gives an empty
     * list; on any SQLException the partial list is dropped and a null list with requestResult 2
     * is returned.
     */
    private QueryResult<ArrayList<InfoMarketingTemp>> convertResultToObjects(ResultSet result){

        ArrayList<InfoMarketingTemp> list = new ArrayList<>();

        QueryResult<ArrayList<InfoMarketingTemp>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;

        while (true){
            try {


                if (!result.next()) break;



                InfoMarketingTemp object = new InfoMarketingTemp();

                object.id = result.getString("Id");
                object.marketingEventId = result.getString("MarketingEventId");
                object.clientId = result.getString("ClientId");
                object.dateTime = result.getString("DateTime");
                // Amount is read as a double; getDouble returns 0 for SQL NULL, just as getBoolean
                // returns false.
                object.amount = result.getDouble("Amount");
                object.isActive = result.getBoolean("IsActive");
                object.billId = result.getString("BillId");
                object.workDate = result.getString("WorkDate");
                object.updatedAt = result.getString("UpdatedAt");
                object.payType = result.getString("PayType");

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


}
