/*
 * Syncs the "HallPlan" table into local storage through HallPlanTable. On the first load, when no
 * sync date is stored, it counts the matching rows and fetches them in pages of LIMIT, persisting
 * each page. Later loads fetch everything updated since the sync date in one query. The statement
 * is shared by the count query and every page query, and each page's result set is closed before
 * the next query runs.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoHallPlan;
import com.lorletor.waiter.db_tables.public_scheme.HallPlanTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class HallPlanManager extends BaseTableManager<ArrayList<InfoHallPlan>> {
    private static final String TAG = HallPlanManager.class.getSimpleName();
    /**
     * Page size for the first load: it sets the LIMIT clause, the offset step and the page count.
     */
    private static final int LIMIT = 1000;

    @Override
    public QueryResult<ArrayList<InfoHallPlan>> load(DatabaseHandler handler, Connection connection) {
        Statement stmt = null;
        try {
            // requestResult: 1 = success, 2 = error
            if (connection == null) {
                final QueryResult<ArrayList<InfoHallPlan>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            stmt = HelperFunctions.getStatement(connection);
            if (stmt == null) {
                final QueryResult<ArrayList<InfoHallPlan>> errorResult = new QueryResult<>();
                errorResult.requestResult = 2;
                return errorResult;
            }

            // The sync date is read once here and decides between the paged first load and the
            // single incremental query.
            final String syncDate = HallPlanTable.getSyncDate(handler);

            //First case -> Not Synced -> load using paging
            if (syncDate == null) {
                String query = generateCountQuery(handler);
                LogManager.print(TAG, query);
                ResultSet resultSet = stmt.executeQuery(query);
                LogManager.print(TAG, "query end");

                // getItemCount returns -1 when the count query yields no row. Both -1 and 0 fall
                // into the single-page case below.
                int totalCount = getItemCount(resultSet);
                LogManager.print(TAG, "totalCount -> " + totalCount);
                // Ceiling division. For example, 2500 rows give 2500/1000 = 2, then the remainder
                // of 500 adds one page, so there are 3 pages at offsets 0, 1000 and 2000. Exactly
                // 2000 rows give 2 pages, and 1000 or fewer give 1.
                int loopCount = (totalCount <= LIMIT) ? 1 : (totalCount / LIMIT);
                if (totalCount > LIMIT && totalCount % LIMIT != 0)
                    ++loopCount;
                LogManager.print(TAG, "loopCount -> " + loopCount);

                // Holds only the most recent page, so on success the returned result carries the
                // last page's rows, not the whole table. The earlier pages have already been
                // persisted.
                QueryResult<ArrayList<InfoHallPlan>> queryResult = null;
                for (int i = 0; i < loopCount; ++i) {
                    query = generateQuery(handler, i * LIMIT, true, null);
                    LogManager.print(TAG, query);
                    resultSet = stmt.executeQuery(query);
                    LogManager.print(TAG, "query end");

                    queryResult = convertResultToObjects(resultSet);
                    // A conversion error stops paging and returns that page's status 2. Pages
                    // persisted before it stay stored.
                    if (queryResult.requestResult != 1) {
                        resultSet.close();
                        break;
                    }
                    // Each page is persisted as soon as it is converted, so pages are written in
                    // UpdatedAt order.
                    persist(handler, queryResult);

                    resultSet.close();
                }
                HelperFunctions.releaseStatement(stmt);
                return queryResult;
            }

            //Second case -> Synced Before -> Load using sync date
            String query = generateQuery(handler, 0, false, syncDate);
            LogManager.print(TAG, query);
            ResultSet resultSet = stmt.executeQuery(query);
            LogManager.print(TAG, "query end");

            // Incremental path: one unpaged query, whose rows are converted and persisted as a
            // single batch.
            final QueryResult<ArrayList<InfoHallPlan>> queryResult = convertResultToObjects(resultSet);
            persist(handler, queryResult);
            resultSet.close();

            HelperFunctions.releaseStatement(stmt);
            return queryResult;
        } catch (SQLException exception) {
            exception.printStackTrace();
            HelperFunctions.releaseStatement(stmt);
            final QueryResult<ArrayList<InfoHallPlan>> errorResult = new QueryResult<>();
            errorResult.requestResult = 2;
            return errorResult;
        }
    }

    /**
     * True only when HallPlanTable.persistInTransaction returns 1.
     */
    @Override
    public boolean persist(DatabaseHandler handler, QueryResult<ArrayList<InfoHallPlan>> result) {
        return HallPlanTable.persistInTransaction(handler, result.result) == 1;
    }


    /**
     * In SQL, AND binds tighter than OR. So the first-load filter reads (IsActive AND IsDefault)
     * OR WorkDate >= "getWorkDate"(), and dated plans match whatever their flags. With paging,
     * LIMIT and OFFSET over ORDER BY UpdatedAt split the rows into consecutive pages.
     */
    private String generateQuery(DatabaseHandler handler, int offset, boolean paging, String syncDate) {
        if (syncDate == null)
            return "SELECT m.* FROM \"HallPlan\" m WHERE " +
                    "m.\"IsActive\" = true AND " +
                    "m.\"IsDefault\" = true OR \"WorkDate\" >= \"getWorkDate\"() ORDER BY m.\"UpdatedAt\"" +
                    (paging ? (" LIMIT " + LIMIT + " OFFSET " + offset) : "");

        return "SELECT h.* FROM \"HallPlan\" h WHERE " +
                " h.\"UpdatedAt\" > " + getDate(syncDate, false) + " ORDER BY h.\"UpdatedAt\"" +
                (paging ? (" LIMIT " + LIMIT + " OFFSET " + offset) : "");
    }

    /**
     * Must match the WHERE clause of generateQuery for the same sync-date case, or the page count
     * computed from it will not cover the paged rows. It reads the sync date again by itself.
     */
    private String generateCountQuery(DatabaseHandler handler) {
        String syncDate = HallPlanTable.getSyncDate(handler);

        if (syncDate == null) {
            return "SELECT COUNT(m.*) FROM \"HallPlan\" m WHERE " +
                    "m.\"IsActive\" = true AND " +
                    "m.\"IsDefault\" = true OR \"WorkDate\" >= \"getWorkDate\"()";
        }

        return "SELECT COUNT(*) FROM \"HallPlan\" h WHERE " +
                " h.\"UpdatedAt\" > " + getDate(syncDate, false);
    }

    private QueryResult<ArrayList<InfoHallPlan>> convertResultToObjects(ResultSet resultSet) {
        final ArrayList<InfoHallPlan> list = new ArrayList<>();
        final QueryResult<ArrayList<InfoHallPlan>> result = new QueryResult<>();
        result.requestResult = 1;
        try {
            while (resultSet.next()) {
                final InfoHallPlan infoHallPlan = new InfoHallPlan();
                infoHallPlan.id = resultSet.getString("Id");
                infoHallPlan.hallId = resultSet.getString("HallId");
                infoHallPlan.isActive = resultSet.getBoolean("IsActive");
                infoHallPlan.workDate = resultSet.getString("WorkDate");
                infoHallPlan.plan = resultSet.getString("Plan");
                infoHallPlan.isDefault = resultSet.getBoolean("IsDefault");
                infoHallPlan.updatedAt = resultSet.getString("UpdatedAt");

                list.add(infoHallPlan);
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

    /**
     * Keeps the first column of the last row read. An empty result or an SQLException leaves -1,
     * which load treats as a single page.
     */
    private int getItemCount(ResultSet resultSet) {
        int totalCount = -1;

        try {
            while (resultSet.next()) {
                totalCount = resultSet.getInt(1);
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }

        return totalCount;
    }
}
