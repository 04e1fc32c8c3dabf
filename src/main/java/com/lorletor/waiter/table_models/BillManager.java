/*
 * Pulls rows of the server's Bill table over a JDBC connection and stores them in the local
 * database through BillTable. load checks the connection and statement, builds SQL from the local
 * sync date and the current waiter when one is set, runs it, maps each row to an InfoBill,
 * persists the list and returns it in a QueryResult. requestResult is 1 when the rows were read
 * and 2 when the connection, statement or query failed. The outcome of the local write never
 * changes that code.
 */
package com.lorletor.waiter.table_models;

import android.database.DatabaseUtils;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoBill;
import com.lorletor.waiter.db_tables.bill_scheme.BillTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class BillManager extends BaseTableManager<ArrayList<InfoBill>> {

    private static final String TAG = "BillManager";

    @Override
    public QueryResult<ArrayList<InfoBill>> load(DatabaseHandler dbHandler, Connection connection) {
        // Declared outside the try so the catch block can still release it after a failed query.
        Statement statement = null;
        try {
            // Without a connection nothing is fetched: the caller gets requestResult 2 with a null
            // result, and no statement is created.
            if (connection == null) {
                QueryResult<ArrayList<InfoBill>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }

            statement = HelperFunctions.getStatement(connection);
            if (statement == null) {
                QueryResult<ArrayList<InfoBill>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }

            String sql = generateQuery(dbHandler);
            LogManager.print(TAG, sql);
            ResultSet rs = statement.executeQuery(sql);
            LogManager.print(TAG, "query end");
            // The sync date is read again after the query ran, separately from generateQuery. It
            // matches the value the query used unless the local table changed in between.
            String syncDate = null;
            boolean isCurrentUserExists = isCurrentUserExists();
            if (isCurrentUserExists) {
                syncDate = BillTable.getSyncDate(dbHandler, getCurrentUser());
            } else {
                syncDate = BillTable.getSyncDate(dbHandler);
            }
            // With a current user every mapped row gets the stored per-waiter sync date in place
            // of the server UpdatedAt. Without one, null is passed and the server value stays. For
            // example, a waiter whose sync date is T gets rows whose updatedAt is T.
            QueryResult<ArrayList<InfoBill>> dataResult = convertResultToObjects(rs, isCurrentUserExists ? syncDate : null);
            // The boolean from persist is ignored, so a failed local write still returns the
            // fetched rows with requestResult 1.
            persist(dbHandler, dataResult);
            HelperFunctions.releaseStatement(statement);
            rs.close();
            return dataResult;
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(statement);
            QueryResult<ArrayList<InfoBill>> dataResult = new QueryResult<>();
            dataResult.requestResult = 2;
            return dataResult;
        }
    }

    @Override
    public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoBill>> data) {
        // True only when BillTable.persistInTransaction returns exactly 1.
        return BillTable.persistInTransaction(dbHandler, data.result) == 1;
    }



    /**
     * Picks one of four SELECTs: per waiter or for all bills, and either a full load when no sync
     * date is stored or an incremental load of rows whose UpdatedAt is after it.
     */
    private String generateQuery(DatabaseHandler dbHandler) {
        if (isCurrentUserExists()) {
            String userId = getCurrentUser();
            String time = BillTable.getSyncDate(dbHandler, userId);
            // The first load takes only active bills of the current work date, as returned by the
            // server-side getWorkDate() function.
            if (time == null) {
                return "SELECT * FROM \"Bill\" WHERE" +
                        " \"WorkDate\" = \"getWorkDate\"() AND" +
                        " \"IsActive\" = true AND" +
                        " \"WaiterId\" = " + DatabaseUtils.sqlEscapeString(userId);
            } else {
                // The incremental load drops the WorkDate and IsActive filters, so bills
                // deactivated or from other work dates are returned too if they changed after the
                // sync date. The waiter id goes through sqlEscapeString, which quotes it as a SQL
                // string literal.
                return "SELECT * FROM \"Bill\" WHERE" +
                        " \"UpdatedAt\" > " + getDate(time, true) +
                        " AND \"WaiterId\" = " + DatabaseUtils.sqlEscapeString(userId);
            }
        } else {
            String time = BillTable.getSyncDate(dbHandler);
            if (time == null) {
                return "SELECT * FROM \"Bill\" WHERE" +
                        " \"WorkDate\" = \"getWorkDate\"() AND" +
                        " \"IsActive\" = true";
            } else {
                return "SELECT * FROM \"Bill\" WHERE \"UpdatedAt\" > " +
                        getDate(time, true);
            }
        }
    }


    /**
     * Reads every row into a new InfoBill by column name. A column missing from the result throws,
     * and that fails the whole batch.
     */
    private QueryResult<ArrayList<InfoBill>> convertResultToObjects(ResultSet rs, String syncDate) {
        ArrayList<InfoBill> arr = new ArrayList<>();
        QueryResult<ArrayList<InfoBill>> result = new QueryResult<>();
        // An empty result set still gives requestResult 1 with an empty list.
        result.requestResult = 1;

        try {
            while (rs.next()) {
                InfoBill model = new InfoBill();
                model.id = rs.getString("Id");
                model.number = rs.getString("Number");
                model.waiterId = rs.getString("WaiterId");
                model.coursesAmount = rs.getDouble("CoursesAmount");
                model.entry = rs.getDouble("Entry");
                model.service = rs.getInt("Service");
                model.discount = rs.getInt("Discount");
                model.peopleCount = rs.getInt("PeopleCount");
                model.isActive = rs.getBoolean("IsActive");
                model.amount = rs.getDouble("Amount");
                model.workDate = rs.getString("WorkDate");
                model.terminalId = rs.getString("TerminalId");
                model.openDate = rs.getString("OpenDate");
                model.closeDate = rs.getString("CloseDate");
                model.billType = rs.getInt("BillType");
                model.discountSum = rs.getDouble("DiscountSum");
                model.cardCode = rs.getString("CardCode");
                model.discountAmount = rs.getDouble("DiscountAmount");
                model.serviceAmount = rs.getDouble("ServiceAmount");
                model.isOnline = rs.getBoolean("IsOnline");
                model.clientId = rs.getString("ClientId");
                model.clientCardId = rs.getString("ClientCardId");
                model.accumulationAccount = rs.getInt("AccumulationAccount");
                model.tableId = rs.getString("TableId");
                model.description = rs.getString("Description");
                model.payDescription = rs.getString("PayDescription");
                model.tableDeposit = rs.getDouble("TableDeposit");
                model.tax = rs.getInt("Tax");
                model.isAccumulation = rs.getBoolean("IsAccumulation");
                model.color = rs.getLong("Color");
                model.information = rs.getString("Information");
                model.updatedAt = rs.getString("UpdatedAt");
                model.taxSum = rs.getDouble("TaxSum");
                model.accumulationSum = rs.getInt("AccumulationSum");
                // getDouble returns 0 for SQL NULL, so the string read is used first to tell a
                // missing deposit from a zero one. A NULL Deposit is stored as -1.
                String deposit = rs.getString("Deposit");
                if (deposit == null) {
                    model.deposit = -1;
                } else {
                    model.deposit = rs.getDouble("Deposit");
                }
                // Applied after UpdatedAt was read, so a given sync date always replaces the
                // server value.
                if (syncDate != null) {
                    model.updatedAt = syncDate;
                }
                model.guestHostessId = rs.getString("GuestHostessId");
                model.tableReserveId = rs.getString("TableReserveId");
                arr.add(model);
            }
            result.result = arr;
            result.requestResult = 1;
        } catch (SQLException e) {
            e.printStackTrace();
            result.result = null;
            result.requestResult = 2;
        }
        return result;
    }
}
