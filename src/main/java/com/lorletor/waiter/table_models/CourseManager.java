/*
 * Pulls changed rows of the "Course" table over JDBC, turns each row into an InfoCourse and stores
 * the batch locally through CourseTable. load first checks the connection and the statement, then
 * builds the query from the stored sync date in generateQuery. It runs the query, maps the rows in
 * convertResultToObjects and passes the result to persist before returning it. Each failure along
 * the way yields a QueryResult with requestResult 2 and no list assigned.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCourse;
import com.lorletor.waiter.db_tables.public_scheme.CourseTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Binds the base manager's type parameter to a list of InfoCourse, so load and persist pass whole
 * batches rather than single rows.
 */
public class CourseManager extends BaseTableManager<ArrayList<InfoCourse>> {

    /**
     * Returns early with status 2 when the connection, or the statement obtained from
     * HelperFunctions, is null; those paths never reach the query or persist.
     */
    @Override
    public QueryResult<ArrayList<InfoCourse>> load(DatabaseHandler handler, Connection connection) {
        Statement stmt = null;
        try {
            // requestResult: 1 = success, 2 = error
            if (connection == null) {
                final QueryResult<ArrayList<InfoCourse>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            stmt = HelperFunctions.getStatement(connection);
            if (stmt == null) {
                final QueryResult<ArrayList<InfoCourse>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            String query = generateQuery(handler);
            LogManager.print("CourseManager", query);
            final ResultSet resultSet = stmt.executeQuery(query);
            LogManager.print("CourseManager", "query end");

            final QueryResult<ArrayList<InfoCourse>> queryResult = convertResultToObjects(resultSet);
            // The boolean from persist is not checked, so the returned status describes the query
            // and conversion, not whether local storage succeeded.
            persist(handler, queryResult);

            HelperFunctions.releaseStatement(stmt);
            resultSet.close();
            return queryResult;
        } catch (SQLException exception) {
            exception.printStackTrace();
            HelperFunctions.releaseStatement(stmt);
            final QueryResult<ArrayList<InfoCourse>> errorResult = new QueryResult<>();
            errorResult.requestResult = 2;
            return errorResult;
        }
    }

    @Override
    public boolean persist(DatabaseHandler handler, QueryResult<ArrayList<InfoCourse>> result) {
        // True only when persistInTransaction reports 1. result.result is passed as is, so a null
        // list from a failed conversion reaches CourseTable unchanged.
        return CourseTable.persistInTransaction(handler, result.result) == 1;
    }

    private String generateQuery(DatabaseHandler handler) {
        // A null sync date means nothing has been stored yet. In that case the first load keeps
        // only visible, active courses whose category, department and stock are also active. Once
        // a sync date exists, every course updated after it is fetched, hidden or inactive ones
        // included, so later changes to those flags also arrive.
        final String syncDate = CourseTable.getSyncDate(handler);

        if (syncDate == null) {
            return "SELECT c.* FROM \"Course\" AS c" +
                    " JOIN \"CourseCategory\" as cc ON cc.\"Id\" = c.\"CourseCategoryId\"" +
                    " JOIN \"Department\" AS d ON d.\"Id\" = cc.\"DepartmentId\"" +
                    " JOIN \"Stock\" as st ON st.\"Id\" = d.\"StockId\"" +
                    " WHERE c.\"IsActive\" = true AND cc.\"IsActive\" = true AND c.\"IsVisible\" = true AND " +
                    "d.\"IsActive\" = true AND st.\"IsActive\" = true AND " +
                    "c.\"UpdatedAt\" > " + getDate(syncDate, false) + " ORDER BY c.\"UpdatedAt\"";
        }

        return "SELECT c.* FROM \"Course\" AS c WHERE c.\"UpdatedAt\" > "
                + getDate(syncDate, false) + " ORDER BY c.\"UpdatedAt\"";
    }

    /**
     * Walks every row. Column names must match the table's exact-case identifiers. JDBC's numeric
     * and boolean getters return 0 or false for SQL NULL, so a missing Price becomes 0.0 and a
     * missing Tax becomes 0.
     */
    private QueryResult<ArrayList<InfoCourse>> convertResultToObjects(ResultSet resultSet) {
        final ArrayList<InfoCourse> list = new ArrayList<>();
        final QueryResult<ArrayList<InfoCourse>> result = new QueryResult<>();
        result.requestResult = 1;
        try {
            while (resultSet.next()) {
                final InfoCourse infoCourse = new InfoCourse();
                infoCourse.id = resultSet.getString("Id");
                infoCourse.courseCategoryId = resultSet.getString("CourseCategoryId");
                infoCourse.isActive = resultSet.getBoolean("IsActive");
                infoCourse.title = resultSet.getString("Title");
                infoCourse.price = resultSet.getDouble("Price");
                infoCourse.isVisible = resultSet.getBoolean("IsVisible");
                infoCourse.isPiece = resultSet.getBoolean("IsPiece");
                infoCourse.isNew = resultSet.getBoolean("IsNew");
                infoCourse.prepareTime = resultSet.getString("PrepareTime");
                infoCourse.isException = resultSet.getBoolean("IsException");
                infoCourse.priceForOnlineOrder = resultSet.getDouble("PriceForOnlineOrder");
                infoCourse.onlineOrder = resultSet.getBoolean("OnlineOrder");
                infoCourse.onlineVisibility = resultSet.getBoolean("OnlineVisibility");
                infoCourse.tax = resultSet.getInt("Tax");
                infoCourse.updatedAt = resultSet.getString("UpdatedAt");
                infoCourse.parentId = resultSet.getString("ParentId");
                infoCourse.parentCourseId = resultSet.getString("ParentCourseId");
                infoCourse.buttonColor = resultSet.getLong("ButtonColor");
                infoCourse.textColor = resultSet.getLong("TextColor");

                list.add(infoCourse);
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
