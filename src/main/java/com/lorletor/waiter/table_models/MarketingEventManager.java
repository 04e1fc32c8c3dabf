/*
 * Fetches marketing event rows from a remote database over the given connection with a single
 * query and stores them locally through MarketingEventTable. load builds the query, reads every
 * row into InfoMarketingEvent objects with convertResultToObjects, then hands the list to persist.
 * The filter depends on the sync date that MarketingEventTable keeps, and there is no paging, so
 * all matching rows are read in one pass.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoMarketingEvent;
import com.lorletor.waiter.db_tables.public_scheme.MarketingEventTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class MarketingEventManager extends BaseTableManager<ArrayList<InfoMarketingEvent>> {

    @Override
    public QueryResult<ArrayList<InfoMarketingEvent>> load(DatabaseHandler databaseHandler, Connection connection) {

        // Every return path assigns this before leaving, so a non-null QueryResult is returned
        // unless an unchecked exception escapes.
        QueryResult<ArrayList<InfoMarketingEvent>> queryResult = null;

        Statement statement = null;


        try {


            //requestResult: 1 - success, 2 - failed
            if(connection == null){
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }


            // If no statement can be obtained, the method returns requestResult 2 before any query
            // is built.
            statement = HelperFunctions.getStatement(connection);

            if(statement == null) {
                queryResult = new QueryResult<>();
                queryResult.requestResult = 2;
                return queryResult;
            }


            // generateQuery is called twice, once for the log and once for execution, and each
            // call reads the sync date again from MarketingEventTable.
            LogManager.print("MarketingEventManager", generateQuery(databaseHandler));

            ResultSet result = statement.executeQuery(generateQuery(databaseHandler));

            LogManager.print("MarketingEventManager", "query end");

            queryResult = convertResultToObjects(result);

            // The boolean from persist is not kept, so requestResult describes only the read.
            persist(databaseHandler, queryResult);

            HelperFunctions.releaseStatement(statement);

            result.close();

        } catch (SQLException e) {

            e.printStackTrace();

            HelperFunctions.releaseStatement(statement);

            // Any SQLException gives a new failed result that carries no list.
            queryResult = new QueryResult<>();
            queryResult.requestResult = 2;

        }


        return queryResult;

    }


    @Override
    public boolean persist(DatabaseHandler databaseHandler, QueryResult<ArrayList<InfoMarketingEvent>> queryResult) {
        // Writes the list through MarketingEventTable in one transaction and returns true only
        // when that call returns 1.
        return MarketingEventTable.persistInTransaction(databaseHandler, queryResult.result) == 1;
    }


    private String generateQuery(DatabaseHandler databaseHandler){

        String syncDate = MarketingEventTable.getSyncDate(databaseHandler);

        String query = "";

        // With no sync date only active events are selected, and the null date is still passed to
        // the inherited getDate, so the lower bound here is whatever getDate makes of null.
        if(syncDate == null) {

            query =  "SELECT h.* FROM \"MarketingEvent\" h " +
                    "WHERE h.\"IsActive\" = true AND h.\"UpdatedAt\" > " + getDate(syncDate, false)+
                    " ORDER BY h.\"UpdatedAt\";";

        }else {
            // With a sync date the IsActive filter is dropped, so changes to inactive events after
            // that date also arrive.
            query = "SELECT h.* FROM \"MarketingEvent\" h " +
                    "WHERE  h.\"UpdatedAt\" > " + getDate(syncDate, false)+
                    " ORDER BY h.\"UpdatedAt\";";
        }

        return query;

    }


    /**
     * Maps each row by column name. An empty result gives an empty list with requestResult 1; any
     * SQLException discards the rows read so far and returns a null list with requestResult 2.
     */
    private QueryResult<ArrayList<InfoMarketingEvent>> convertResultToObjects(ResultSet result){

        ArrayList<InfoMarketingEvent> list = new ArrayList<>();

        QueryResult<ArrayList<InfoMarketingEvent>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;

        while (true){
            try {


                if (!result.next()) break;



                InfoMarketingEvent object = new InfoMarketingEvent();


                object.id = result.getString("Id");
                // For SQL NULL, JDBC getInt returns 0 and getBoolean returns false, so missing
                // counts, Days and flags read as zero or false.
                object.eventType = result.getInt("EventType");
                object.title = result.getString("Title");
                object.validity = result.getString("Validity");
                object.dateFrom = result.getString("DateFrom");
                object.dateTo = result.getString("DateTo");
                object.days = result.getInt("Days");
                object.timeStart = result.getString("TimeStart");
                object.timeEnd = result.getString("TimeEnd");
                object.status = result.getInt("Status");
                object.conditions = result.getString("Conditions");
                object.isOrder = result.getBoolean("IsOrder");
                object.isClientOnly = result.getBoolean("IsClientOnly");
                object.isInventory = result.getBoolean("IsInventory");
                object.isActive = result.getBoolean("IsActive");
                object.updatedAt = result.getString("UpdatedAt");
                object.totalPrizesCount = result.getInt("TotalPrizesCount");
                object.winnedPrizesCount = result.getInt("WinnedPrizesCount");
                object.parentId = result.getString("ParentId");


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
