/*
 * Fetches BillTable rows, each tied to a Bill through BillId, from the server and stores them
 * through BillTableTable. load checks the connection and statement, builds a query from the stored
 * sync date and the current waiter, maps the rows to InfoBillTable, persists them and returns
 * them. Rows are limited to active bills of the current work date whose BillType is 0 or 1, and
 * they come back ordered by UpdatedAt. requestResult is 1 on a successful read and 2 on any
 * connection or SQL failure.
 */
package com.lorletor.waiter.table_models;

import android.database.DatabaseUtils;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBillTable;
import com.lorletor.waiter.db_tables.bill_scheme.BillTableTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class BillTableManager extends BaseTableManager<ArrayList<InfoBillTable>> {

    private static final String TAG = "BillTableManager";

    @Override
    public QueryResult<ArrayList<InfoBillTable>> load(DatabaseHandler dbHandler, Connection connection) {

        // Declared before the try so the catch path can release it.
        Statement statement = null;
        try {
            // A missing connection, or a statement that cannot be obtained, gives requestResult 2
            // with a null result.
            if (connection == null) {
                QueryResult<ArrayList<InfoBillTable>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }

            statement = HelperFunctions.getStatement(connection);
            if (statement == null) {
                QueryResult<ArrayList<InfoBillTable>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }

            String sql = generateQuery(dbHandler);
            LogManager.print(TAG, sql);
            ResultSet rs = statement.executeQuery(sql);
            LogManager.print(TAG, "query end");
            // The sync date is looked up here on its own, apart from the lookup inside
            // generateQuery.
            String syncDate = null;
            boolean isCurrentUserExists = isCurrentUserExists();
            if (isCurrentUserExists) {
                syncDate = BillTableTable.getSyncDate(dbHandler, getCurrentUser());
            } else {
                syncDate = BillTableTable.getSyncDate(dbHandler);
            }
            // For a current user each row's updatedAt is replaced by the stored per-waiter sync
            // date. Otherwise null is passed and the server value is kept.
            QueryResult<ArrayList<InfoBillTable>> dataResult = convertResultToObjects(rs, isCurrentUserExists ? syncDate : null);
            // The result of persist is not checked, so a failed write still returns requestResult
            // 1.
            persist(dbHandler, dataResult);
            HelperFunctions.releaseStatement(statement);
            rs.close();
            return dataResult;
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(statement);
            QueryResult<ArrayList<InfoBillTable>> dataResult = new QueryResult<>();
            dataResult.requestResult = 2;
            return dataResult;
        }
    }

    @Override
    public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoBillTable>> data) {
        // Succeeds only when BillTableTable.persistInTransaction returns exactly 1.
        return BillTableTable.persistInTransaction(dbHandler, data.result) == 1;
    }



    /**
     * All four variants join Bill on b.Id = bt.BillId. They keep only rows whose bill is active,
     * belongs to getWorkDate() and has BillType 0 or 1. They differ in the waiter filter and in
     * full versus incremental load.
     */
    private String generateQuery(DatabaseHandler dbHandler) {
        // Read before the check but used only in the per-waiter branch.
        String wId = getCurrentUser();
        if (isCurrentUserExists()) {
            String time = BillTableTable.getSyncDate(dbHandler, wId);
            // The first load also requires bt.IsActive, so only live rows are fetched. The waiter
            // id is quoted by sqlEscapeString.
            if (time == null) {
                return "SELECT bt.* FROM \"BillTable\" as bt JOIN \"Bill\" AS b" +
                        " ON b.\"Id\" = bt.\"BillId\"" +
                        " WHERE b.\"IsActive\" = true" +
                        " AND b.\"WorkDate\" = \"getWorkDate\"()" +
                        " AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1)" +
                        " AND bt.\"IsActive\" = true" +
                        " AND b.\"WaiterId\" = " + DatabaseUtils.sqlEscapeString(wId) +
                        " ORDER BY bt.\"UpdatedAt\" ";
            } else {
                // The incremental load has no bt.IsActive filter. Rows deactivated after the sync
                // date are returned too, as long as their bill is still active and belongs to
                // today's work date.
                return "SELECT bt.* FROM \"BillTable\" as bt JOIN \"Bill\" AS b" +
                        " ON b.\"Id\" = bt.\"BillId\"" +
                        " WHERE b.\"IsActive\" = true" +
                        " AND b.\"WorkDate\" = \"getWorkDate\"()" +
                        " AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1)" +
                        " AND b.\"WaiterId\" = " + DatabaseUtils.sqlEscapeString(wId) +
                        " AND bt.\"UpdatedAt\" > " +
                        getDate(time, true) +
                        " ORDER BY bt.\"UpdatedAt\" ";
            }


        } else {
            // Without a current user, the same two query shapes run across all waiters, keyed on
            // the global sync date.
            String time = BillTableTable.getSyncDate(dbHandler);
            if (time == null) {
                return "SELECT bt.* FROM \"BillTable\" as bt JOIN \"Bill\" AS b" +
                        " ON b.\"Id\" = bt.\"BillId\"" +
                        " WHERE b.\"IsActive\" = true" +
                        " AND b.\"WorkDate\" = \"getWorkDate\"()" +
                        " AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1)" +
                        " AND bt.\"IsActive\" = true " +
                        " ORDER BY bt.\"UpdatedAt\" ";
            } else {
                return "SELECT bt.* FROM \"BillTable\" as bt JOIN \"Bill\" AS b" +
                        " ON b.\"Id\" = bt.\"BillId\"" +
                        " WHERE b.\"IsActive\" = true" +
                        " AND b.\"WorkDate\" = \"getWorkDate\"()" +
                        " AND (b.\"BillType\" = 0 OR b.\"BillType\" = 1)" +
                        " AND bt.\"UpdatedAt\" > " +
                        getDate(time, true) +
                        " ORDER BY bt.\"UpdatedAt\" ";
            }
        }
    }


    /**
     * Maps each row by column name. Any SQLException, including one for an unknown column,
     * discards the batch.
     */
    private QueryResult<ArrayList<InfoBillTable>> convertResultToObjects(ResultSet rs, String syncDate) {
        ArrayList<InfoBillTable> arr = new ArrayList<>();
        QueryResult<ArrayList<InfoBillTable>> result = new QueryResult<>();
        // Stays 1 for an empty result set, which gives an empty list.
        result.requestResult = 1;
        try {
            while (rs.next()) {
                InfoBillTable model = new InfoBillTable();
                model.id = rs.getString("Id");
                model.billId = rs.getString("BillId");
                model.tableId = rs.getString("TableId");
                model.timePrice = rs.getDouble("TimePrice");
                model.timeMinimum = rs.getInt("TimeMinimum");
                model.timeStart = rs.getString("TimeStart");
                model.timeEnd = rs.getString("TimeEnd");
                model.timeAmount = rs.getInt("TimeAmount");
                model.amount = rs.getDouble("Amount");
                model.dateTime = rs.getString("DateTime");
                model.isActive = rs.getBoolean("IsActive");
                model.updatedAt = rs.getString("UpdatedAt");
                model.isTimeDiscount = rs.getBoolean("IsTimeDiscount");
                model.isTimeService = rs.getBoolean("IsTimeService");
                // Replaces the UpdatedAt value read just above.
                if (syncDate != null) {
                    model.updatedAt = syncDate;
                }
                arr.add(model);
            }
            result.result = arr;
            result.requestResult = 1;
        } catch (SQLException e) {
            e.printStackTrace();
            // The partly filled list is discarded along with the error.
            result.result = null;
            result.requestResult = 2;
        }
        return result;
    }
}
