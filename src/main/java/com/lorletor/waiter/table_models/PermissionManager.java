/*
 * Fetches Permission rows from a remote database over the given connection in one unpaged query
 * and saves them through PermissionTable from the local scheme package. load builds the query from
 * PermissionTable's stored sync date, converts the rows into InfoPermission objects and passes
 * them to persist. Failures come back as requestResult 2.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoPermission;
import com.lorletor.waiter.db_tables.local_scheme.PermissionTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class PermissionManager extends BaseTableManager<ArrayList<InfoPermission>> {

    @Override
    public QueryResult<ArrayList<InfoPermission>> load(DatabaseHandler databaseHandler, Connection connection) {

        // Every return path assigns this, so the caller always gets a QueryResult object.
        QueryResult<ArrayList<InfoPermission>> queryResult = null;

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


            // The query is built twice, for logging and for execution, and each build reads the
            // sync date again.
            LogManager.print("PermissionManager", generateQuery(databaseHandler));

            ResultSet result = statement.executeQuery(generateQuery(databaseHandler));

            LogManager.print("PermissionManager", "query end");

            queryResult = convertResultToObjects(result);

            // Whether the write succeeds is not recorded in queryResult.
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
    public boolean persist(DatabaseHandler databaseHandler, QueryResult<ArrayList<InfoPermission>> queryResult) {
        // Returns true only when PermissionTable.persistInTransaction returns 1.
        return PermissionTable.persistInTransaction(databaseHandler, queryResult.result) == 1;
    }


    /**
     * Unlike the other managers here, there is no sync-date branch: the same query is used whether
     * or not a sync date exists, so a null date goes straight to the inherited getDate.
     */
    private String generateQuery(DatabaseHandler databaseHandler){

        String syncDate = PermissionTable.getSyncDate(databaseHandler);

        String query = "";

        // There is no IsActive filter, so every permission updated after the bound is fetched,
        // ordered by UpdatedAt.
        query = "SELECT t.* FROM \"Permission\" t " +
                "WHERE  t.\"UpdatedAt\" > " + getDate(syncDate, false) +
                " ORDER BY t.\"UpdatedAt\";";

        return query;

    }


    /**
     * Maps the four columns of each row into an InfoPermission. An empty result gives an empty
     * list; any SQLException drops the partial list and returns null with requestResult 2.
     */
    private QueryResult<ArrayList<InfoPermission>> convertResultToObjects(ResultSet result){

        ArrayList<InfoPermission> list = new ArrayList<>();

        QueryResult<ArrayList<InfoPermission>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;

        while (true){
            try {


                if (!result.next()) break;


                InfoPermission object = new InfoPermission();


                object.id = result.getString("Id");
                object.name = result.getString("Name");
                object.section = result.getString("Section");
                object.updatedAt = result.getString("UpdatedAt");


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
