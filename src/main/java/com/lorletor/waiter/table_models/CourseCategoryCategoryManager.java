/*
 * Copies links between course categories, each with a parent and a child category Id, from a
 * remote SQL database into the local CourseCategoryCategoryTable. load builds one query from the
 * local sync date, maps every row with convertResultToObjects and stores the list through persist
 * in a single pass. Missing connections, missing statements and SQLExceptions give a QueryResult
 * with requestResult 2.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCourseCategoryCategory;
import com.lorletor.waiter.db_tables.public_scheme.CourseCategoryCategoryTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class CourseCategoryCategoryManager extends BaseTableManager<ArrayList<InfoCourseCategoryCategory>> {

    @Override
    public QueryResult<ArrayList<InfoCourseCategoryCategory>> load(DatabaseHandler dbh, Connection connection) {
        Statement st = null;
        QueryResult<ArrayList<InfoCourseCategoryCategory>> result = null;
        ResultSet rs;
        try {
            if (connection == null) {
                result = new QueryResult<>();
                result.requestResult = 2;
                return result;
            }
            st = HelperFunctions.getStatement(connection);
            if (st == null) {
                result = new QueryResult<>();
                result.requestResult = 2;
                return result;
            }

            // generateQuery is built twice here, and each call rereads the sync date from the
            // local table.
            LogManager.print("CourseCategoryCategoryManager", generateQuery(dbh));
            rs = st.executeQuery(generateQuery(dbh));
            LogManager.print("CourseCategoryCategoryManager", "query end");
            result = convertResultToObjects(rs);
            // The whole result is stored in one persist call; there is no paging.
            persist(dbh, result);
            HelperFunctions.releaseStatement(st);
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(st);
            result = new QueryResult<>();
            result.requestResult = 2;
        }
        return result;
    }

    @Override
    public boolean persist(DatabaseHandler dbh, QueryResult<ArrayList<InfoCourseCategoryCategory>> queryResult) {
        // One transaction for the whole list; true only when the table reports 1.
        int resultId = CourseCategoryCategoryTable.persistInTransaction(dbh, queryResult.result);
        return resultId == 1;
    }

    /**
     * Without a sync date, only active links are fetched. With one, every link updated after it is
     * fetched, inactive ones included, so links switched off since the last sync are also stored.
     * Both forms order by UpdatedAt.
     */
    private String generateQuery(DatabaseHandler dbh) {
        String syncDate = CourseCategoryCategoryTable.getSyncDate(dbh);
        if (syncDate == null) {
            return "SELECT t.* FROM \"CourseCategoryCategory\" t WHERE t.\"IsActive\" = true AND t.\"UpdatedAt\" > " + getDate(syncDate, false) + " ORDER BY t.\"UpdatedAt\";";
        } else {
            return "SELECT t.* FROM \"CourseCategoryCategory\" t WHERE  t.\"UpdatedAt\" > " + getDate(syncDate, false) + " ORDER BY t.\"UpdatedAt\";";
        }
    }

    /**
     * An empty ResultSet gives an empty list with requestResult 1; an SQLException gives a null
     * list and requestResult 2.
     */
    private QueryResult<ArrayList<InfoCourseCategoryCategory>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoCourseCategoryCategory> courseList = new ArrayList<>();
        QueryResult<ArrayList<InfoCourseCategoryCategory>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;
        try {
            while (rs.next()) {
                InfoCourseCategoryCategory category = new InfoCourseCategoryCategory();
                category.id = rs.getString("Id");
                category.parentCategoryId = rs.getString("ParentCategoryId");
                category.childCategoryId = rs.getString("ChildCategoryId");
                category.isActive = rs.getBoolean("IsActive");
                category.updatedAt = rs.getString("UpdatedAt");
                courseList.add(category);
            }
            queryResult.result = courseList;
            queryResult.requestResult = 1;
        } catch (SQLException e) {
            e.printStackTrace();
            queryResult.result = null;
            queryResult.requestResult = 2;
        }
        return queryResult;
    }
}
