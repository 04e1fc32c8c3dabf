/*
 * Copies course count rows from a remote SQL database into the local CourseCountTable. load runs
 * the fixed query from generateQuery, maps the rows with convertResultToObjects and stores them
 * through persist, all in one pass. A null connection, a null statement or an SQLException gives a
 * QueryResult with requestResult 2.
 */
package com.lorletor.waiter.table_models;

import android.text.TextUtils;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.db_tables.public_scheme.CourseCountTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class CourseCountManager extends BaseTableManager<ArrayList<InfoCourseCount>> {
    @Override
    public QueryResult<ArrayList<InfoCourseCount>> load(DatabaseHandler dbh, Connection connection) {
        Statement st = null;
        QueryResult<ArrayList<InfoCourseCount>> result = null;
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

            // The query has no sync-date filter, so every load reads the whole table.
            LogManager.print("CourseCountManager", generateQuery(dbh));
            rs = st.executeQuery(generateQuery(dbh));
            LogManager.print("CourseCountManager", "query end");
            result = convertResultToObjects(rs);
            // The converted list is passed straight to persist.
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
    public boolean persist(DatabaseHandler dbh, QueryResult<ArrayList<InfoCourseCount>> queryResult) {
        // One transaction for the whole list; true only when the table reports 1.
        int resultId = CourseCountTable.persistInTransaction(dbh, queryResult.result);
        return resultId == 1;
    }

    private QueryResult<ArrayList<InfoCourseCount>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoCourseCount> result = new ArrayList<>();
        QueryResult<ArrayList<InfoCourseCount>> queryResult = new QueryResult<>();
        queryResult.requestResult = 1;
        try {
            while (rs.next()) {
                InfoCourseCount count = new InfoCourseCount();
                // CountLeft is read as text so that TextUtils.isEmpty catches both SQL NULL and an
                // empty string. For example, NULL becomes -1 and "2.5" becomes 2.5f through
                // Float.valueOf.
                String countLeft = rs.getString("CountLeft");
                count.id = rs.getString("Id");
                count.courseId = rs.getString("CourseId");
                // An empty count is stored as -1
                count.countLeft = TextUtils.isEmpty(countLeft) ? -1 : Float.valueOf(countLeft);
                count.updatedAt = rs.getString("UpdatedAt");
                result.add(count);
            }
            queryResult.result = result;
            queryResult.requestResult = 1;
        } catch (SQLException e) {
            e.printStackTrace();
            queryResult.result = null;
            queryResult.requestResult = 2;
        }
        return queryResult;
    }

    /**
     * The query takes no arguments and never reads a sync date, unlike the other managers.
     */
    private String generateQuery(DatabaseHandler dbh) {
        return "SELECT * FROM \"CourseCount\"";
    }
}
