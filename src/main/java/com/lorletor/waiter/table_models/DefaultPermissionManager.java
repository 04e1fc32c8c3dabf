/*
 * Fetches "PermissionDefault" rows changed since the last stored sync date and maps each row to an
 * InfoDefaultPermission. It stores them through the local-scheme PermissionDefaultTable. load
 * guards against a missing connection or statement, runs the query, converts the rows and persists
 * them, returning status 1 on success and 2 on any failure.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoDefaultPermission;
import com.lorletor.waiter.db_tables.local_scheme.PermissionDefaultTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DefaultPermissionManager extends BaseTableManager<ArrayList<InfoDefaultPermission>> {

    @Override
    public QueryResult<ArrayList<InfoDefaultPermission>> load(DatabaseHandler handler, Connection connection) {
        Statement stmt = null;
        try {
            // requestResult: 1 = success, 2 = error
            if (connection == null) {
                final QueryResult<ArrayList<InfoDefaultPermission>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            stmt = HelperFunctions.getStatement(connection);
            if (stmt == null) {
                final QueryResult<ArrayList<InfoDefaultPermission>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            // generateQuery runs twice, once for the log and once for execution, so the sync date
            // is read from PermissionDefaultTable twice.
            LogManager.print("DefaultPermissionManager", generateQuery(handler));
            final ResultSet resultSet = stmt.executeQuery(generateQuery(handler));
            LogManager.print("DefaultPermissionManager", "query end");

            final QueryResult<ArrayList<InfoDefaultPermission>> queryResult = convertResultToObjects(resultSet);
            // The outcome of persist is ignored; a failed local write still returns the query
            // result with status 1.
            persist(handler, queryResult);

            HelperFunctions.releaseStatement(stmt);
            resultSet.close();
            return queryResult;
        } catch (SQLException exception) {
            exception.printStackTrace();
            HelperFunctions.releaseStatement(stmt);
            final QueryResult<ArrayList<InfoDefaultPermission>> errorResult = new QueryResult<>();
            errorResult.requestResult = 2;
            return errorResult;
        }
    }

    /**
     * Succeeds only when persistInTransaction returns exactly 1; any other code counts as false.
     */
    @Override
    public boolean persist(DatabaseHandler handler, QueryResult<ArrayList<InfoDefaultPermission>> result) {
        return PermissionDefaultTable.persistInTransaction(handler, result.result) == 1;
    }

    /**
     * Unlike the other managers, there is no separate first-sync query: the only filter is
     * UpdatedAt after the stored sync date, and rows come oldest change first.
     */
    private String generateQuery(DatabaseHandler handler) {
        return "SELECT t.* FROM \"PermissionDefault\" t WHERE t.\"UpdatedAt\" > "
                + getDate(PermissionDefaultTable.getSyncDate(handler), false)
                + " ORDER BY t.\"UpdatedAt\";";
    }

    /**
     * Maps each row's five columns by exact-case name. getBoolean gives false when IsPermit is SQL
     * NULL.
     */
    private QueryResult<ArrayList<InfoDefaultPermission>> convertResultToObjects(ResultSet resultSet) {
        final ArrayList<InfoDefaultPermission> list = new ArrayList<>();
        final QueryResult<ArrayList<InfoDefaultPermission>> result = new QueryResult<>();
        result.requestResult = 1;
        try {
            while (resultSet.next()) {
                final InfoDefaultPermission model = new InfoDefaultPermission();
                model.id = resultSet.getString("Id");
                model.permissionId = resultSet.getString("PermissionId");
                model.positionId = resultSet.getString("PositionId");
                model.isPermit = resultSet.getBoolean("IsPermit");
                model.updatedAt = resultSet.getString("UpdatedAt");

                list.add(model);
            }
            result.result = list;
            result.requestResult = 1;
        } catch (SQLException exception) {
            exception.printStackTrace();
            result.result = null;
            result.requestResult = 2;
        }

        return result;
    }
}
