/*
 * Downloads course categories from the server and stores them through CourseCategoryTable. load
 * checks the connection and statement, runs the query chosen by generateQuery, maps the rows to
 * InfoCategory, persists them and returns them. It returns requestResult 1 on success and 2 on any
 * failure. The first load filters on an active department, an active stock and the category
 * hierarchy. Later loads fetch every category changed since the stored sync date.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCategory;
import com.lorletor.waiter.db_tables.public_scheme.CourseCategoryTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class CategoryManager extends BaseTableManager<ArrayList<InfoCategory>> {

    private static final String TAG = "CategoryManager";

    @Override
    public QueryResult<ArrayList<InfoCategory>> load(DatabaseHandler dbHandler, Connection connection) {
        // Declared outside the try so the catch block can release it.
        Statement statement = null;
        try {
            // A null connection or statement returns requestResult 2 with a null result, and
            // nothing is queried.
            if (connection == null) {
                QueryResult<ArrayList<InfoCategory>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }

            statement = HelperFunctions.getStatement(connection);
            if (statement == null) {
                QueryResult<ArrayList<InfoCategory>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }
            // generateQuery runs twice, once for the log and once for execution, and each call
            // reads the sync date again. The logged text and the executed text agree only while
            // that date is unchanged.
            LogManager.print(TAG, generateQuery(dbHandler));
            ResultSet rs = statement.executeQuery(generateQuery(dbHandler));
            LogManager.print(TAG, "query end");
            QueryResult<ArrayList<InfoCategory>> dataResult = convertResultToObjects(rs);
            // The boolean from persist is ignored, so the fetched list is returned either way.
            persist(dbHandler, dataResult);
            HelperFunctions.releaseStatement(statement);
            rs.close();
            return dataResult;
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(statement);
            QueryResult<ArrayList<InfoCategory>> dataResult = new QueryResult<>();
            dataResult.requestResult = 2;
            return dataResult;
        }
    }

    @Override
    public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoCategory>> data) {
        // True only when CourseCategoryTable.persistInTransaction returns exactly 1.
        return CourseCategoryTable.persistInTransaction(dbHandler, data.result) == 1;
    }


    /**
     * With no stored sync date, builds a union of three filtered selects. With one, builds a
     * single unfiltered select of recently changed rows.
     */
    private String generateQuery(DatabaseHandler dbHandler) {
        String time = CourseCategoryTable.getSyncDate(dbHandler);
        if (time == null) {
            // Every part requires an active category whose Department and that department's Stock
            // are active. Part one takes categories with no active CourseCategoryCategory link as
            // either child or parent. Part two takes categories that are an active parent but
            // never an active child. Part three takes categories that are an active child, subject
            // to a check on the IsActive value of the CourseCategory row matched to
            // ParentCategoryId. UNION drops duplicate rows.
            return "SELECT c.* FROM \"CourseCategory\" AS c" +
                    " JOIN \"Department\" d on d.\"Id\" = c.\"DepartmentId\" AND d.\"IsActive\" = true" +
                    " JOIN \"Stock\" s ON s.\"Id\" = d.\"StockId\" AND s.\"IsActive\" = true" +
                    " WHERE c.\"IsActive\" = true AND (" +
                    "SELECT COUNT(*) FROM \"CourseCategoryCategory\" WHERE \"ChildCategoryId\" = c.\"Id\" AND \"IsActive\" = true" +
                    ") = 0 AND (" +
                    "SELECT COUNT(*) FROM \"CourseCategoryCategory\" WHERE \"ParentCategoryId\" = c.\"Id\" AND \"IsActive\" = true" +
                    ") = 0" +
                    " AND c.\"UpdatedAt\" > "
                    + getDate(time, false) +
                    " UNION SELECT c.* FROM \"CourseCategory\" AS c" +
                    " JOIN \"Department\" d ON d.\"Id\" = c.\"DepartmentId\" AND d.\"IsActive\" = true" +
                    " JOIN \"Stock\" s ON s.\"Id\" = d.\"StockId\" AND s.\"IsActive\" = true" +
                    " WHERE c.\"IsActive\" = true AND (" +
                    "SELECT \"Id\" FROM \"CourseCategoryCategory\" WHERE \"ChildCategoryId\" = c.\"Id\" AND \"IsActive\" = true" +
                    " LIMIT 1) is null AND (" +
                    "SELECT \"Id\" FROM \"CourseCategoryCategory\" WHERE \"ParentCategoryId\" = c.\"Id\" AND \"IsActive\" = true" +
                    " LIMIT 1) is not null" +
                    " AND c.\"UpdatedAt\" > "
                    + getDate(time, false) +
                    " UNION SELECT c.* FROM \"CourseCategory\" AS c" +
                    " JOIN \"Department\" d ON d.\"Id\" = c.\"DepartmentId\" AND d.\"IsActive\" = true" +
                    " JOIN \"Stock\" s ON s.\"Id\" = d.\"StockId\" AND s.\"IsActive\" = true" +
                    " WHERE c.\"IsActive\" = true AND (" +
                    "SELECT \"Id\" FROM \"CourseCategoryCategory\" WHERE \"ChildCategoryId\" = c.\"Id\" AND \"IsActive\" = true" +
                    " AND (SELECT \"IsActive\" FROM \"CourseCategory\" WHERE \"Id\" = \"ParentCategoryId\" LIMIT 1)" +
                    " LIMIT 1) is not null" +
                    " AND c.\"UpdatedAt\" > "
                    + getDate(time, false);

        } else {
            // The incremental query has no IsActive, department or hierarchy filter, so
            // deactivated categories changed after the sync date are returned too.
            return "SELECT c.* FROM \"CourseCategory\" c WHERE \"UpdatedAt\" > " + getDate(time, false);
        }
    }

    /**
     * Maps each row by column name. A read error discards the whole batch.
     */
    private QueryResult<ArrayList<InfoCategory>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoCategory> arr = new ArrayList<>();
        QueryResult<ArrayList<InfoCategory>> result = new QueryResult<>();
        // Stays 1 for an empty result set, which gives an empty list.
        result.requestResult = 1;

        try {
            while (rs.next()) {
                InfoCategory model = new InfoCategory();
                model.id = rs.getString("Id");
                model.isActive = rs.getBoolean("IsActive");
                model.title = rs.getString("Title");
                model.departmentId = rs.getString("DepartmentId");
                model.onlineVisibility = rs.getBoolean("OnlineVisibility");
                // Both colours are read as long values.
                model.textColor = rs.getLong("TextColor");
                model.buttonColor = rs.getLong("ButtonColor");
                model.updatedAt = rs.getString("UpdatedAt");
                arr.add(model);
            }
            result.result = arr;
            result.requestResult = 1;
        } catch (SQLException e) {
            e.printStackTrace();
            // The partial list is dropped and requestResult becomes 2.
            result.result = null;
            result.requestResult = 2;
        }
        return result;
    }
}
