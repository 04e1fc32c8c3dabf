/*
 * Syncs the "Department" table into local storage through DepartmentTable. load validates the
 * connection and statement, builds a query from the stored sync date and runs it. It maps each row
 * to an InfoDepartment, then persists the list. Every error path returns status 2, while a
 * successful read returns status 1 with the list regardless of what persist reports.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoDepartment;
import com.lorletor.waiter.db_tables.public_scheme.DepartmentTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DepartmentManager extends BaseTableManager<ArrayList<InfoDepartment>> {


    @Override
    public QueryResult<ArrayList<InfoDepartment>> load(DatabaseHandler handler, Connection connection) {
        Statement stmt = null;
        try {
            // requestResult: 1 = success, 2 = error
            if (connection == null) {
                final QueryResult<ArrayList<InfoDepartment>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            stmt = HelperFunctions.getStatement(connection);
            if (stmt == null) {
                final QueryResult<ArrayList<InfoDepartment>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            // The query string is built twice, once for logging and once for execution, and each
            // build reads the sync date again.
            LogManager.print("DepartmentManager", generateQuery(handler));
            final ResultSet resultSet = stmt.executeQuery(generateQuery(handler));
            LogManager.print("DepartmentManager", "query end");

            final QueryResult<ArrayList<InfoDepartment>> queryResult = convertResultToObjects(resultSet);
            // persist's return value is discarded, so the caller cannot tell from the result
            // whether the local write worked.
            persist(handler, queryResult);

            HelperFunctions.releaseStatement(stmt);
            resultSet.close();
            return queryResult;
        } catch (SQLException exception) {
            exception.printStackTrace();
            HelperFunctions.releaseStatement(stmt);
            final QueryResult<ArrayList<InfoDepartment>> errorResult = new QueryResult<>();
            errorResult.requestResult = 2;
            return errorResult;
        }
    }

    /**
     * Reports success only when DepartmentTable.persistInTransaction returns 1. A null list from a
     * failed conversion is passed through as is.
     */
    @Override
    public boolean persist(DatabaseHandler handler, QueryResult<ArrayList<InfoDepartment>> result) {
        return DepartmentTable.persistInTransaction(handler, result.result) == 1;
    }

    private String generateQuery(DatabaseHandler handler) {
        // With no sync date, which means nothing stored yet, only active departments whose stock
        // is also active are fetched. After that, every department updated since the sync date is
        // fetched, inactive ones included, so changes to IsActive reach local storage.
        final String syncDate = DepartmentTable.getSyncDate(handler);
        if (syncDate == null)
            return "SELECT d.* FROM \"Department\" as d JOIN \"Stock\" AS s"
                    + " ON d.\"StockId\" = s.\"Id\""
                    + " WHERE d.\"IsActive\" = true AND s.\"IsActive\" = true AND"
                    + " d.\"UpdatedAt\" > " + getDate(syncDate, false) + " ORDER BY d.\"UpdatedAt\" ";

        return "SELECT d.* FROM \"Department\" d WHERE d.\"UpdatedAt\" > "
                + getDate(syncDate, false)
                + " ORDER BY d.\"UpdatedAt\" ";
    }

    /**
     * Maps Id, Title, IsActive, StockId and UpdatedAt for each row. getBoolean yields false when
     * IsActive is SQL NULL.
     */
    private QueryResult<ArrayList<InfoDepartment>> convertResultToObjects(ResultSet resultSet) {
        final ArrayList<InfoDepartment> list = new ArrayList<>();
        final QueryResult<ArrayList<InfoDepartment>> result = new QueryResult<>();
        result.requestResult = 1;
        try {
            while (resultSet.next()) {
                final InfoDepartment infoDepartment = new InfoDepartment();
                infoDepartment.id = resultSet.getString("Id");
                infoDepartment.title = resultSet.getString("Title");
                infoDepartment.isActive = resultSet.getBoolean("IsActive");
                infoDepartment.stockId = resultSet.getString("StockId");
                infoDepartment.updatedAt = resultSet.getString("UpdatedAt");

                list.add(infoDepartment);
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
