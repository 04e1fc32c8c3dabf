/*
 * Downloads client cards from the server and stores them through ClientCardTable. When a sync date
 * is stored, load runs one query for the cards changed since then. When none is stored, it counts
 * the matching cards first and then fetches them in pages of 1000 ordered by UpdatedAt. Each page
 * is persisted before the next one is read. requestResult is 1 on success and 2 when the
 * connection, statement or any query fails. In the paged path the returned value holds only the
 * last page read.
 */
package com.lorletor.waiter.table_models;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.db_models.InfoClientCard;
import com.lorletor.waiter.db_tables.public_scheme.ClientCardTable;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class ClientCardManager extends BaseTableManager<ArrayList<InfoClientCard>> {

    private static final String TAG = "ClientCardManager";
    /**
     * The page size used for offsets. The SQL in generateQuery writes 1000 literally, so the two
     * values must change together.
     */
    private static final int LIMIT = 1000;

    @Override
    public QueryResult<ArrayList<InfoClientCard>> load(DatabaseHandler dbHandler, Connection connection) {
        Statement statement = null;
        try {
            if (connection == null) {
                QueryResult<ArrayList<InfoClientCard>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }

            statement = HelperFunctions.getStatement(connection);
            if (statement == null) {
                QueryResult<ArrayList<InfoClientCard>> dataResult = new QueryResult<>();
                dataResult.requestResult = 2;
                return dataResult;
            }

            // A stored sync date means a single incremental query. Null means a full, paged
            // download.
            String syncDate = ClientCardTable.getSyncDate(dbHandler);
            int totalCount;
            int loopCount;

            QueryResult<ArrayList<InfoClientCard>> dataResult = null;
            if (syncDate != null) {
                String sql = generateQuery(dbHandler, 0, false, syncDate);
                LogManager.print(TAG, sql);
                ResultSet rs = statement.executeQuery(sql);
                LogManager.print(TAG, "query end");
                dataResult = convertResultToObjects(rs);
                // The result of persist is ignored, so the rows are returned even if the local
                // write failed.
                persist(dbHandler, dataResult);
                rs.close();
                HelperFunctions.releaseStatement(statement);
                return dataResult;
            } else {
                ResultSet rs;
                String sql = generateCountQuery(dbHandler);
                LogManager.print(TAG, sql);
                // The count query reads the sync date again and runs only on this branch, where
                // none is stored.
                rs = statement.executeQuery(sql);
                LogManager.print(TAG, "query end");
                // Returns -1 when the count yields no row or fails while being read.
                totalCount = getItemCount(rs);
                LogManager.print(TAG, "totalCount -> " + totalCount);

                // A count at or below LIMIT, including 0 or -1, gives one page. Otherwise the
                // count is divided by LIMIT and rounded up. For example, 2500 gives cnt 2 and
                // addCnt 1, so 3 pages; 3000 gives cnt 3 and addCnt 0, so 3 pages.
                int cnt = totalCount <= LIMIT ? 1 : (totalCount / LIMIT);
                int addCnt = (totalCount <= LIMIT || totalCount % LIMIT == 0 ? 0 : 1);
                loopCount = cnt + addCnt;
                LogManager.print(TAG, "loopCount -> " + loopCount);

                for (int i = 0; i < loopCount; i++) {
                    // Offsets step by LIMIT (0, 1000, 2000 and so on) over the same ORDER BY
                    // UpdatedAt, so the pages follow one ordering.
                    String sql2 = generateQuery(dbHandler, i * LIMIT, true, null);
                    LogManager.print(TAG, sql2);
                    ResultSet rs2 = statement.executeQuery(sql2);
                    LogManager.print(TAG, "query end");
                    dataResult = convertResultToObjects(rs2);
                    // A failed page stops the loop. Earlier pages stay persisted, and the failed
                    // result (requestResult 2, null list) is what gets returned.
                    if (dataResult.requestResult != 1) {
                        rs2.close();
                        break;
                    }
                    // Each page is stored as soon as it is read, so only one page's list is held
                    // at a time.
                    persist(dbHandler, dataResult);
                    rs2.close();
                }
            }

            HelperFunctions.releaseStatement(statement);
            return dataResult;


        } catch (SQLException e) {
            e.printStackTrace();
            // A SQL failure on any query releases the statement and reports requestResult 2. Pages
            // persisted earlier remain stored.
            HelperFunctions.releaseStatement(statement);
            QueryResult<ArrayList<InfoClientCard>> dataResult = new QueryResult<>();
            dataResult.requestResult = 2;
            return dataResult;
        }
    }

    @Override
    public boolean persist(DatabaseHandler dbHandler, QueryResult<ArrayList<InfoClientCard>> data) {
        // True only when ClientCardTable.persistInTransaction returns exactly 1.
        return ClientCardTable.persistInTransaction(dbHandler, data.result) == 1;
    }


    /**
     * With no sync date, selects active cards of clients that have at least one active
     * ClientRestaurant row. With one, selects every card updated after it, whatever its IsActive
     * value. isLimit appends LIMIT 1000 OFFSET startPosition; load passes false on the incremental
     * path, which gives one unpaged query.
     */
    private String generateQuery(DatabaseHandler dbHandler, int startPosition, boolean isLimit, String syncDate) {
        if (syncDate == null) {
            return "SELECT * FROM \"ClientCard\" cc" +
                    " JOIN \"Client\" AS c ON c.\"Id\" = cc.\"ClientId\"" +
                    " WHERE cc.\"IsActive\" = true" +
                    " AND EXISTS(SELECT \"IsActive\" FROM \"ClientRestaurant\" WHERE \"ClientId\" = c.\"Id\" AND \"IsActive\"" +
                    " = true) AND cc.\"UpdatedAt\" > "
                    + getDate(syncDate, false) + " ORDER BY cc.\"UpdatedAt\"" + (isLimit ? " LIMIT " + "1000 OFFSET " + startPosition : "");
        } else {
            return "SELECT * FROM \"ClientCard\"" +
                    " WHERE \"UpdatedAt\" > " + getDate(syncDate, false) + " ORDER BY \"UpdatedAt\"" + (isLimit ? " LIMIT " + "1000 OFFSET " + startPosition : "");
        }
    }

    /**
     * Counts the same rows as the full-load form of generateQuery, so loopCount covers all of
     * them.
     */
    private String generateCountQuery(DatabaseHandler dbHandler) {
        String syncDate = ClientCardTable.getSyncDate(dbHandler);
        if (syncDate == null) {
            return "SELECT COUNT(*) FROM \"ClientCard\" cc" +
                    " JOIN \"Client\" AS c ON c.\"Id\" = cc.\"ClientId\"" +
                    " WHERE cc.\"IsActive\" = true" +
                    " AND EXISTS(SELECT \"IsActive\" FROM \"ClientRestaurant\" WHERE \"ClientId\" = c.\"Id\" AND \"IsActive\"" +
                    " = true) AND cc.\"UpdatedAt\" > "
                    + getDate(syncDate, false);
        } else {
            return "SELECT COUNT(*) FROM \"ClientCard\"" +
                    " WHERE \"UpdatedAt\" > " + getDate(syncDate, false);
        }
    }

    /**
     * In the joined full-load query, SELECT * yields the ClientCard columns before the Client
     * columns. Shared labels such as Id, IsActive and UpdatedAt therefore resolve to the card's
     * values, because JDBC returns the first matching column.
     */
    private QueryResult<ArrayList<InfoClientCard>> convertResultToObjects(ResultSet rs) {
        ArrayList<InfoClientCard> arr = new ArrayList<>();
        QueryResult<ArrayList<InfoClientCard>> result = new QueryResult<>();
        // Stays 1 for an empty result set, which gives an empty list.
        result.requestResult = 1;

        try {
            while (rs.next()) {
                InfoClientCard model = new InfoClientCard();
                model.id = rs.getString("Id");
                model.clientId = rs.getString("ClientId");
                model.restaurantId = rs.getString("RestaurantId");
                model.fromRestaurantId = rs.getString("FromRestaurantId");
                model.cardCode = rs.getString("CardCode");
                model.cardNumber = rs.getString("CardNumber");
                model.discount = rs.getInt("Discount");
                model.accumulationAccount = rs.getInt("AccumulationAccount");
                model.isActive = rs.getBoolean("IsActive");
                model.updatedAt = rs.getString("UpdatedAt");
                model.validTo = rs.getString("ValidTo");
                model.marketingEventId = rs.getString("MarketingEventId");
                arr.add(model);
            }
            result.result = arr;
            result.requestResult = 1;
        } catch (SQLException e) {
            e.printStackTrace();
            result.result = null;
            // A read error drops the partial list. In the paged loop this requestResult 2 is what
            // stops further pages.
            result.requestResult = 2;
        }
        return result;
    }

    /**
     * Keeps the first column of the last row read, and stays -1 on an empty result or a read
     * error. load treats -1 as a single page.
     */
    private int getItemCount(ResultSet rs) {
        int temp = -1;
        try {
            while (rs.next()) {
                temp = rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return temp;
    }
}
