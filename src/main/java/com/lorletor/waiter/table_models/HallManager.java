/*
 * Syncs the "Hall" table into local storage through HallTable. A hall is fetched only when it has
 * a "HallPlan" that is both active and default. load checks the connection and statement, runs the
 * query from generateQuery, converts the rows to InfoHall objects and persists them, returning
 * status 2 on any failure.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoHall;
import com.lorletor.waiter.db_tables.public_scheme.HallTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class HallManager extends BaseTableManager<ArrayList<InfoHall>> {

    @Override
    public QueryResult<ArrayList<InfoHall>> load(DatabaseHandler handler, Connection connection) {
        Statement stmt = null;
        try {
            // requestResult: 1 = success, 2 = error
            if (connection == null) {
                final QueryResult<ArrayList<InfoHall>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            stmt = HelperFunctions.getStatement(connection);
            if (stmt == null) {
                final QueryResult<ArrayList<InfoHall>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            // generateQuery is called separately for the log line and for execution, so
            // HallTable.getSyncDate is read twice.
            LogManager.print("HallManager", generateQuery(handler));
            final ResultSet resultSet = stmt.executeQuery(generateQuery(handler));
            LogManager.print("HallManager", "query end");

            final QueryResult<ArrayList<InfoHall>> queryResult = convertResultToObjects(resultSet);
            // The boolean from persist is ignored; status 1 is returned even when storing fails.
            persist(handler, queryResult);

            HelperFunctions.releaseStatement(stmt);
            resultSet.close();
            return queryResult;
        } catch (SQLException exception) {
            exception.printStackTrace();
            HelperFunctions.releaseStatement(stmt);
            final QueryResult<ArrayList<InfoHall>> errorResult = new QueryResult<>();
            errorResult.requestResult = 2;
            return errorResult;
        }
    }

    /**
     * True only when HallTable.persistInTransaction returns 1.
     */
    @Override
    public boolean persist(DatabaseHandler handler, QueryResult<ArrayList<InfoHall>> result) {
        return HallTable.persistInTransaction(handler, result.result) == 1;
    }

    private String generateQuery(DatabaseHandler handler) {
        // A null sync date marks the first load, which also requires the hall itself to be active.
        // Later loads drop that check, so halls deactivated after the sync date are still fetched,
        // as long as they keep an active default plan.
        final String syncDate = HallTable.getSyncDate(handler);
        if (syncDate == null)
            return "SELECT h.* FROM \"Hall\" h WHERE " +
                    "h.\"IsActive\" = true AND " +
                    "EXISTS(SELECT hp.\"Id\" FROM \"HallPlan\" hp WHERE hp.\"HallId\" = h.\"Id\" AND hp.\"IsActive\" = true AND hp.\"IsDefault\" = true) AND " +
                    "h.\"UpdatedAt\" > " + getDate(syncDate, false) + " ORDER BY h.\"UpdatedAt\";";

        // The EXISTS subquery ties each hall to at least one active default HallPlan; a hall with
        // none is not fetched even if it was updated.
        return "SELECT h.* FROM \"Hall\" h WHERE " +
                " EXISTS(SELECT hp.\"Id\" FROM \"HallPlan\" hp WHERE hp.\"HallId\" = h.\"Id\" AND hp.\"IsActive\" = true AND hp.\"IsDefault\" = true) AND "
                + "h.\"UpdatedAt\" > " + getDate(syncDate, false)
                + " ORDER BY h.\"UpdatedAt\";";
    }

    /**
     * Maps each row's five columns by exact-case name. WorkDate is kept as the driver's string
     * form.
     */
    private QueryResult<ArrayList<InfoHall>> convertResultToObjects(ResultSet resultSet) {
        final ArrayList<InfoHall> list = new ArrayList<>();
        final QueryResult<ArrayList<InfoHall>> result = new QueryResult<>();
        result.requestResult = 1;
        try {
            while (resultSet.next()) {
                final InfoHall infoHall = new InfoHall();
                infoHall.id = resultSet.getString("Id");
                infoHall.title = resultSet.getString("Title");
                infoHall.workDate = resultSet.getString("WorkDate");
                infoHall.isActive = resultSet.getBoolean("IsActive");
                infoHall.updatedAt = resultSet.getString("UpdatedAt");

                list.add(infoHall);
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
