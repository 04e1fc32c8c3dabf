package com.lorletor.waiter.repository;

import android.database.DatabaseUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.lorletor.waiter.HelperFunctions;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.db_models.InfoPrinter;
import com.lorletor.waiter.db_models.InfoPrinterSettings;
import com.lorletor.waiter.marketing.condition.InfoActionCondition1;
import com.lorletor.waiter.model.TerminalStatusData;
import com.lorletor.waiter.table_models.UIClientDepositInfo;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

    private final static String TAG = "ApiManager";

    private final WaiterApp mAppController;

    ApiManager(WaiterApp app) {
        mAppController = app;
    }

    public Connection getConnection() {
        return mAppController.getModelConnection();
    }

    /**
     * This returns null when there is no connection or createStatement fails. Every caller checks
     * for null before use.
     */
    private Statement getStatement(final Connection conn) {
        Statement statement = null;
        if (conn != null) {
            try {
                statement = conn.createStatement();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return statement;
    }

    private void releaseStatement(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public String createBill(final String billId, final String terminalId, final String waiterId, final String clientId, final String cardId,
                             final String tableId, final int guestCount, final int discount, final double deposit, final int priority, final String note, final String tag,
                             final double tip, final int billType, final String courseHallId, final String branchId) {
        final Connection conn = getConnection();
        String billIdResult = billId;
        if (conn != null) {
            final Statement statement = getStatement(conn);

            if (statement != null) {
                String resultQuery = generateSetBillQuery(billId, terminalId, waiterId, clientId, cardId, tableId, guestCount,
                        discount, deposit, priority, note, tag, tip, billType, courseHallId, branchId);
                try {
                    ResultSet result = statement.executeQuery(resultQuery);
                    while (result.next()) {
                        String res = result.getString(1);
                        int openBracket = res.indexOf(',');
                        // The function returns its row as composite text in parentheses. The id is
                        // read from just after the opening parenthesis up to the first comma, so
                        // "(abc,12)" gives "abc". A row with no comma makes indexOf return -1, and
                        // substring then throws an unchecked exception that the SQLException catch
                        // does not handle. With several rows, the last one wins.
                        billIdResult = res.substring(1, openBracket);
                    }
                    result.close();
                    releaseStatement(statement);
                    return billIdResult;
                } catch (SQLException e) {
                    releaseStatement(statement);
                    e.printStackTrace();

                    return null;
                }
            }
        }

        return null;
    }

    public String closeBill(final String billId, final String dataChangerId) {
        final Connection conn = getConnection();

        if (conn != null) {
            final Statement statement = getStatement(conn);

            if (statement != null) {
                String resultQuery = generateCloseBillQuery(billId, dataChangerId);
                try {
                    // The result set is closed straight away because only the function's side
                    // effect is needed.
                    statement.executeQuery(resultQuery).close();
                } catch (SQLException e) {
                    releaseStatement(statement);
                    e.printStackTrace();

                    return null;
                }

                // This runs on the same statement once the first result set is closed, and returns
                // the close date as text. It stays null if no row matches.
                String closeDateQuery = "select \"CloseDate\" from \"Bill\" where \"Id\" = (" + DatabaseUtils.sqlEscapeString(billId) + ")";
                String closeDate = null;

                try {
                    ResultSet result = statement.executeQuery(closeDateQuery);
                    while (result.next()) {
                        closeDate = result.getString(1);
                    }
                } catch (SQLException e) {
                    releaseStatement(statement);
                    e.printStackTrace();

                    return null;
                }
                releaseStatement(statement);
                return closeDate;
            }
        }
        return null;
    }

    public String updateBill(final String billId, final String terminalId, final String waiterId, final String clientId, final String cardId,
                             final String tableId, final int guestCount, final int discount, final double deposit, final int priority, final String note, final String tag,
                             final double tip, final int billType, final String courseHallId, final String branchId) {
        final Connection conn = getConnection();

        if (conn != null) {
            final Statement statement = getStatement(conn);

            if (statement != null) {
                String resultQuery = generateBillUpdateQuery(billId, terminalId, waiterId, clientId, cardId,
                        guestCount, discount, deposit, priority, note, tip, billType, courseHallId, branchId);
                try {
                    statement.executeQuery(resultQuery).close();
                } catch (SQLException e) {
                    e.printStackTrace();
                    releaseStatement(statement);
                    return null;
                }
                releaseStatement(statement);
                return billId;
            }
        }
        return null;
    }

    private int checkIfBillClosed(Connection conn, final String billId) {
        if (conn == null) {
            return QueryStatus.CONNECTION_ERROR;
        }
        Statement st = HelperFunctions.getStatement(conn);
        if (st == null) {
            return QueryStatus.CONNECTION_ERROR;
        }
        int isClosed;
        // Comparing "WorkDate" with "getWorkDate"() inside the select produces a boolean column. A
        // bill from any other work date therefore counts as closed, whatever its type.
        String query = "select \"BillType\", \"WorkDate\" = \"getWorkDate\"() as \"IsActive\" from \"Bill\" where \"Id\" = " + DatabaseUtils.sqlEscapeString(billId);
        try {
            ResultSet result = st.executeQuery(query);
            // If no row comes back, isClosed stays 1, so an unknown bill id is reported with the
            // same 265 as a closed one.
            isClosed = 1;
            while (result.next()) {
                int billType = result.getInt(1);
                if (!result.getBoolean(2)) {
                    isClosed = 1;
                } else {
                    isClosed = billType;
                }
            }
            result.close();
            releaseStatement(st);
            // Only BillType 0 on the current work date yields QueryStatus.SUCCESS. Any other type, an old
            // work date or a missing row yields 265. The value 259 is returned only when the
            // connection, the statement or the query fails.
            if (isClosed == 0) {
                return QueryStatus.SUCCESS;
            } else {
                return QueryStatus.CLOSED_BILL_ERROR;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(st);
            return QueryStatus.CONNECTION_ERROR;
        }
    }

    public boolean checkIfBillIsEmpty(Connection conn, final String billId, final String dataChangerId) {
        if (conn == null) {
            return false;
        }
        Statement st = HelperFunctions.getStatement(conn);
        if (st == null) {
            return false;
        }
        // Any successful execution counts as true; the function's result is not read.
        String query = "select * from \"billDeleteIsEmpty\"(" + DatabaseUtils.sqlEscapeString(billId) + "::uuid, "
                +  DatabaseUtils.sqlEscapeString(dataChangerId) + "::uuid)";
        try {
            ResultSet result = st.executeQuery(query);
            result.close();
            releaseStatement(st);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(st);
            return false;
        }
    }

    public HashMap<String, Object> checkBillState(final String billId) {
        Connection conn = getConnection();
        int errorCode = checkIfBillClosed(conn, billId);
        if (errorCode == QueryStatus.SUCCESS) {
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("result", QueryStatus.SUCCESS);
            return ret;
        } else if (errorCode == QueryStatus.CLOSED_BILL_ERROR) {
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("is_closed", true);
            ret.put("result", QueryStatus.SUCCESS);
            return ret;
        } else {
            return null;
        }
    }

    /**
     * On success, "titles" and "counts" are parallel lists in row order, read from the CourseTitle
     * and Order columns.
     */
    public HashMap<String, Object> courseCountSetCount(String[] ids, float[] counts, ArrayList<ArrayList<UIModifier>> modifiers) {
        HashMap<String, Object> ret = new HashMap<>();
        Connection conn = getConnection();
        if (conn == null) {
            ret.put("result", QueryStatus.CONNECTION_ERROR);
            return ret;
        }

        Statement statement = HelperFunctions.getStatement(conn);
        if (statement == null) {
            ret.put("result", QueryStatus.CONNECTION_ERROR);
            return ret;
        }

        ArrayList<String> resultTitles = new ArrayList<>();
        ArrayList<Float> resultCounts = new ArrayList<>();
        String query = generateCheckStopListQuery(ids, counts, modifiers);
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                resultTitles.add(result.getString("CourseTitle"));
                resultCounts.add(result.getFloat("Order"));
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(statement);
            ret.put("result", QueryStatus.CONNECTION_ERROR);
            return ret;
        }

        ret.put("titles", resultTitles);
        ret.put("counts", resultCounts);
        ret.put("result", QueryStatus.SUCCESS);
        return ret;
    }

    public HashMap<String, Object> getMarketingBonus(String cardId, int deposit) {
        HashMap<String, Object> resultMap = new HashMap<>();

        JSONObject action = new JSONObject();
        try {
            action.accumulate("id", cardId);
            action.accumulate("count", deposit);
        } catch (JSONException e) {
            e.printStackTrace();
            action = null;
        }
        // The card id and count are sent as a JSON object such as {"id":"c1","count":3}.
        String actionMessage = action == null ? null : action.toString();

        if (actionMessage == null) {
            resultMap.put("result", QueryStatus.FAILURE);
            return resultMap;
        }

        int reportId = insertMarketingReport(actionMessage);
        if (reportId == QueryStatus.FAILURE) {
            resultMap.put("result", QueryStatus.FAILURE);
            return resultMap;
        }

        // poll until the web query result is ready or the attempts run out
        int countdown = 100;
        String report;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        report = getReport(reportId);
        while (report == null) {
            if (countdown <= 0) {
                break;
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            report = getReport(reportId);
            --countdown;
        }
        if (report != null) {
            HashMap<String, Object> depositResult = getMarketingData(report);
            // The request row is deleted in both branches, so a later call never sees this report.
            removeWebRequest(reportId);
            return depositResult;
        } else {
            removeWebRequest(reportId);
            resultMap.put("result", QueryStatus.FAILURE);
            return resultMap;
        }
    }

    private void removeWebRequest(int requestId) {
        Connection conn = getConnection();
        if (conn == null) {
            return;
        }
        Statement statement = getStatement(conn);
        if (statement == null) {
            return;
        }
        String query = generateRemoveWebRequest(requestId);
        LogManager.print(TAG, query);
        try {
            statement.executeUpdate(query);
            releaseStatement(statement);
        } catch (SQLException e) {
            LogManager.print(TAG, "failure");
            e.printStackTrace();
            releaseStatement(statement);
            return;
        }
        LogManager.print(TAG, "success");
    }

    public boolean cancelMarketingBonuses(String billId, String clientId, String dataChangerId) {
        Connection conn = getConnection();
        if (conn == null) {
            return false;
        }
        Statement statement = getStatement(conn);
        if (statement == null) {
            return false;
        }
        String query = generateMarketingBonusCancel(billId, clientId, dataChangerId);
        LogManager.print(TAG, query);
        boolean ret = false;
        try {
            statement.executeQuery(query).close();
            ret = true;
            releaseStatement(statement);
        } catch (SQLException e) {
            LogManager.print(TAG, "failure");
            e.printStackTrace();
            releaseStatement(statement);
        }
        LogManager.print(TAG, "success");
        return ret;
    }

    public HashMap<String, Object> returnCoursesToStock(String[] ids, float[] counts, ArrayList<ArrayList<UIModifier>> modifiers) {
        HashMap<String, Object> ret = new HashMap<>();
        Connection conn = getConnection();
        if (conn == null) {
            ret.put("result", QueryStatus.CONNECTION_ERROR);
            return ret;
        }

        Statement statement = HelperFunctions.getStatement(conn);
        if (statement == null) {
            ret.put("result", QueryStatus.CONNECTION_ERROR);
            return ret;
        }

        String query = generateReturnToStockQuery(ids, counts, modifiers);
        try {
            statement.executeQuery(query).close();
            releaseStatement(statement);
        } catch (SQLException e) {
            e.printStackTrace();
            HelperFunctions.releaseStatement(statement);
            ret.put("result", QueryStatus.CONNECTION_ERROR);
            return ret;
        }

        ret.put("result", QueryStatus.SUCCESS);
        return ret;
    }

    public boolean setMarketingBonus3(String cardId, String restaurantId, String tableId, String waiterId, String dataChangerId,
                                      String billNumber, int deposit, double bonusAmount) {

        Connection conn = getConnection();
        if (conn == null) {
            return false;
        }
        Statement statement = getStatement(conn);
        if (statement == null) {
            return false;
        }
        boolean ret = false;
        String query = generateSetMarketingBonus3Query(cardId, restaurantId, tableId, waiterId, dataChangerId,
                billNumber, deposit, bonusAmount);
        LogManager.print(TAG, query);
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                ret = result.getBoolean(1);
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException e) {
            LogManager.print(TAG, "failure");
            e.printStackTrace();
            releaseStatement(statement);
            return false;
        }
        LogManager.print(TAG, "success");
        return ret;
    }

    public boolean setMarketingBonus5(String cardId, String restaurantId, String tableId, String dataChangerId,
                                         int deposit) {

        Connection conn = getConnection();
        if (conn == null) {
            return false;
        }
        Statement statement = getStatement(conn);
        if (statement == null) {
            return false;
        }
        boolean ret = false;
        String query = generateSetMarketingBonus5Query(cardId, restaurantId, tableId, deposit, dataChangerId);
        LogManager.print(TAG, query);
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                ret = result.getBoolean(1);
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException e) {
            LogManager.print(TAG, "failure");
            e.printStackTrace();
            releaseStatement(statement);
            return false;
        }
        LogManager.print(TAG, "success");
        return ret;
    }

    public UIBillTable addBillTable(final String billId, final String tableId, final double timeFromInterval, final int minutFromInterval) {
        final Connection conn = getConnection();

        if (conn != null) {
            final Statement statement = getStatement(conn);

            if (statement != null) {
                String resultQuery = generateAddBillTableQuery(billId, tableId, timeFromInterval, minutFromInterval);

                UIBillTable ent = null;
                try {
                    ResultSet result = statement.executeQuery(resultQuery);
                    while (result.next()) {
                        ent = new UIBillTable();
                        ent.id = result.getString(1);
                        ent.dateTime = result.getString(2);
                    }
                    result.close();

                    releaseStatement(statement);
                } catch (SQLException e) {
                    releaseStatement(statement);
                    e.printStackTrace();

                    return null;
                }

                // This returns null when the insert returns no row.
                return ent;
            }
        }

        return null;
    }

    public UIBillTable startTableTime(UIBillTable ent) {
        final Connection conn = getConnection();

        if (conn != null) {
            final Statement statement = getStatement(conn);

            if (statement != null) {
                String resultQuery = generateStartTableTimeQuery(ent);

                String startDate = null;
                try {
                    ResultSet result = statement.executeQuery(resultQuery);
                    while (result.next()) {
                        startDate = result.getString(1);
                    }
                    result.close();
                    releaseStatement(statement);
                } catch (SQLException e) {
                    releaseStatement(statement);
                    e.printStackTrace();
                    return null;
                }
                // This mutates and returns the same object. timeStart becomes null if the function
                // returns no row.
                ent.timeStart = startDate;
                return ent;
            }
        }
        return null;
    }

    public UIBillTable stopTableTime(UIBillTable bt) {
        final Connection conn = getConnection();

        if (conn != null) {
            final Statement statement = getStatement(conn);
            if (statement != null) {
                String resultQuery = generateEndTableTimeQuery(bt);

                String endTable = null;
                int timeAmount = 0;
                double amount = 0;
                try {
                    ResultSet result = statement.executeQuery(resultQuery);
                    while (result.next()) {
                        endTable = result.getString(1);
                        timeAmount = result.getInt(2);
                        amount = result.getDouble(3);
                    }
                    result.close();
                    releaseStatement(statement);
                } catch (SQLException e) {
                    releaseStatement(statement);
                    e.printStackTrace();
                    return null;
                }
                // The fields are overwritten on the passed object. With no row, they become null,
                // 0 and 0.0.
                bt.timeEnd = endTable;
                bt.timeAmount = timeAmount;
                bt.amount = amount;
                return bt;
            }
        }
        return null;
    }

    public int insertClientDeposit(final String billId, final String cardId, final String[] clientRestaurantIds, final double deposits[]) {
        Connection conn = getConnection();
        if (conn == null) {
            return QueryStatus.CONNECTION_ERROR;
        }
        Statement st = getStatement(conn);
        if (st == null) {
            return QueryStatus.CONNECTION_ERROR;
        }
        // This early return is needed, not only a shortcut. With no elements, the trim of the last
        // character below would cut the "[" instead of a trailing comma.
        if (clientRestaurantIds == null || clientRestaurantIds.length == 0) {
            return QueryStatus.SUCCESS;
        }

        String base = "SELECT *  FROM \"setClientDeposit\"(";
        base += DatabaseUtils.sqlEscapeString(cardId) + "::uuid,";
        base += DatabaseUtils.sqlEscapeString(billId) + "::uuid, ";

        StringBuilder builder = new StringBuilder("ARRAY [");
        for (int i = 0; i < clientRestaurantIds.length;i++) {
            builder.append("(");
            // deposits is indexed with the same i as clientRestaurantIds, so it must be at least
            // as long. A shorter array throws ArrayIndexOutOfBoundsException, which is not caught
            // here.
            builder.append(deposits[i]);
            builder.append(",");
            builder.append(DatabaseUtils.sqlEscapeString(clientRestaurantIds[i]));
            builder.append(")");
            builder.append(",");
        }
        String concat = builder.toString();
        // This removes the comma left after the last tuple. For example, "ARRAY
        // [(10.0,'x'),(5.0,'y')," becomes "ARRAY [(10.0,'x'),(5.0,'y')".
        concat = concat.substring(0, concat.length() - 1);
        concat+="]::insert_clientdeposit[])";
        String query = base + concat;
        LogManager.print(TAG, query);
        try {
            st.executeQuery(query).close();
            return QueryStatus.SUCCESS;
        } catch (SQLException e) {
            e.printStackTrace();
            return QueryStatus.SQL_QUERY_ERROR;
        }
    }

    public int updateBillClient(String billId, double credit) {
        Connection conn = getConnection();
        if (conn == null) {
            return QueryStatus.FAILURE;
        }
        Statement st = getStatement(conn);
        if (st == null) {
            return QueryStatus.FAILURE;
        }
        // The credit is concatenated as Java double text, for example 1500.0.
        String query = "UPDATE \"Bill\" SET \"Deposit\" = " + credit + " WHERE \"Id\" = "  + DatabaseUtils.sqlEscapeString(billId);
        try {
            st.executeUpdate(query);
            return QueryStatus.SUCCESS;
        } catch (SQLException e) {
            e.printStackTrace();
            return QueryStatus.FAILURE;
        }
    }

    public String getClientByPersonalCode(String billId, String changerId, String clientPersonalCode) {
        Connection conn = getConnection();
        String id = null;
        if (conn == null) {
            return id;
        }
        Statement st = HelperFunctions.getStatement(conn);
        if (st == null) {
            return id;
        }
        String query = "select * from \"set_client_personal_code\"(" + DatabaseUtils.sqlEscapeString(billId) + "::uuid, " +
                DatabaseUtils.sqlEscapeString(changerId) + "::uuid, " + DatabaseUtils.sqlEscapeString(clientPersonalCode) +
                "::character varying)";
        LogManager.print("ApiManager", query);
        try {
            ResultSet result = st.executeQuery(query);
            // With several rows, the last row's first column is returned.
            while (result.next()) {
                id = result.getString(1);
            }
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(st);
            e.printStackTrace();
            return null;
        }
        HelperFunctions.releaseStatement(st);
        return id;
    }

    public int resignCourse(String billId, String departmentId, String changerId, boolean sendExport, String courseId, float count, String note) {
        Connection conn = getConnection();
        if (conn == null) {
            return QueryStatus.FAILURE;
        }
        Statement st = HelperFunctions.getStatement(conn);
        if (st == null) {
            return QueryStatus.FAILURE;
        }
        String query = generateBillCourseResignQuery(billId, departmentId, changerId, courseId, count, note);
        LogManager.print("ApiManager", query);
        int res = QueryStatus.FAILURE;
        try {
            ResultSet result = st.executeQuery(query);
            while (result.next()) {
                // The code returned by the database function is passed straight to the caller.
                // QueryStatus.FAILURE is used only when there is no row or the query fails.
                res = result.getInt(1);
            }
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(st);
            e.printStackTrace();
            return QueryStatus.FAILURE;
        }
        HelperFunctions.releaseStatement(st);
        return res;
    }

    public int resignTable(String billId, String departmentId, String changerId, boolean sendExport, String tableId, String note) {
        Connection conn = getConnection();
        if (conn == null) {
            return QueryStatus.FAILURE;
        }
        Statement st = HelperFunctions.getStatement(conn);
        if (st == null) {
            return QueryStatus.FAILURE;
        }
        String query = generateBillTableResignQuery(billId, departmentId, changerId, tableId, note);
        LogManager.print("ApiManager", query);
        int res = QueryStatus.FAILURE;
        try {
            ResultSet result = st.executeQuery(query);
            while (result.next()) {
                res = result.getInt(1);
            }
            LogManager.print("res", "" + res);
        } catch (SQLException e) {
            HelperFunctions.releaseStatement(st);
            e.printStackTrace();
            return QueryStatus.FAILURE;
        }
        HelperFunctions.releaseStatement(st);
        return res;
    }

    public HashMap<String, Object> setBillCourseV2(String departmentId, String billId, String changerId, ArrayList<UICourseInCart> courses,
                                                   ArrayList<UIActionCourse> actionCourses, UIAction action, int actionOc) {
        Connection conn = getConnection();
        int errCode = checkIfBillClosed(conn, billId);
        // 265 stops the call here, and so does a 259 from a missing connection or a failed check.
        if (errCode != QueryStatus.SUCCESS) {
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("result", errCode == QueryStatus.CLOSED_BILL_ERROR ? QueryStatus.CLOSED_BILL_ERROR : QueryStatus.FAILURE);
            return ret;
        }
        String[] courseIds = new String[courses.size()];
        String[] actionCourseIsd = new String[actionCourses.size()];
        float[] counts = new float[courses.size()];
        float[] actionCounts = new float[actionCourses.size()];
        double[] actionCourseSales = new double[actionCourses.size()];
        String[] actionCourseTypes = new String[actionCourses.size()];
        int[] actionCourseDiscounts = new int[actionCourses.size()];
        float[] discounts = new float[courses.size()];
        ArrayList<ArrayList<UIModifier>> modifiers = new ArrayList<>();
        for (int i = 0; i < courses.size(); ++i) {
            UICourseInCart cart = courses.get(i);
            courseIds[i] = cart.course.id;
            counts[i] = cart.count;
            discounts[i] = 0;
            modifiers.add(cart.modifiers);
        }
        for (int i = 0; i < actionCourses.size(); ++i) {
            UIActionCourse cart = actionCourses.get(i);
            actionCourseIsd[i] = cart.course.id;
            actionCounts[i] = cart.count;
            actionCourseSales[i] = cart.courseSale;
            actionCourseTypes[i] = cart.type;
            actionCourseDiscounts[i] = cart.discount;
            modifiers.add(new ArrayList<>());
        }
        for (int i = 0; i < courses.size(); ++i) {
            modifiers.add(courses.get(i).modifiers);
        }
        for (int i = 0; i < actionCourses.size(); ++i) {
            modifiers.add(new ArrayList<>());
        }
        // For each cart course that also appears in the condition's course list, the discount is
        // that course's condition count times actionOc, and the first match wins. For example, a
        // count of 1.0 with actionOc 3 gives a discount of 3.0. Unmatched courses keep a discount
        // of 0.
        if (action != null && action.eventType == 1 && actionCourses.size() > 0) {
            InfoActionCondition1 condition1 = new InfoActionCondition1(action.id, action.timeStart, action.timeEnd, action.conditions);
            ArrayList<String> actionCoursesIds = condition1.getCourseIds();
            ArrayList<Double> coursesCounts = condition1.getCourseCounts();
            for (int i = 0; i < courses.size(); ++i) {
                String courseId = courseIds[i];
                for (int j = 0; j < actionCoursesIds.size(); ++j) {
                    String actionCourseId = actionCoursesIds.get(j);
                    float actionCount = (float) coursesCounts.get(j).doubleValue();
                    if (actionCourseId.equals(courseId)) {
                        discounts[i] = actionCount * actionOc;
                        break;
                    }
                }
            }
        }

        Statement st = getStatement(conn);
        int res;
        // With no cart courses, the course query is skipped and res is set to 1, so the promotion
        // step below still runs.
        if (courseIds.length > 0) {
            String query = generateSetBillCourseQuery(departmentId, billId, courseIds, counts, discounts, modifiers);
            try {
                ResultSet result = st.executeQuery(query);
                // res stays -1 when the function returns no row, so an empty result is treated
                // like an SQL error.
                res = -1;
                while (result.next()) {
                    res = result.getInt(1);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                res = -1;
            }
        } else {
            res = 1;
        }

        // A failed course insert stops the promotion query from running at all.
        if (res == -1) {
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("result", QueryStatus.FAILURE);
            return ret;
        }
        if (action != null && !actionCourses.isEmpty()) {
            String promotionQuery = generateSetMarketingBonus12Query(null, action.id, departmentId, billId, changerId,
                    billId, actionCourseIsd, actionCounts, new ArrayList<>(modifiers.subList(courses.size(), modifiers.size())),
                    actionCourseTypes, actionCourseSales, actionCourseDiscounts);
            try {
                ResultSet result = st.executeQuery(promotionQuery);
                res = -1;
                while (result.next()) {
                    res = result.getInt(1);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                res = -1;
            }
        }

        HashMap<String, Object> ret = new HashMap<>();
        // Only a 0 from the last function that ran counts as success. With no cart courses and no
        // promotion courses, res stays 1 and the call reports QueryStatus.FAILURE.
        if (res != 0) {
            ret.put("result", QueryStatus.FAILURE);
        } else {
            ret.put("result", QueryStatus.SUCCESS);
        }
        return ret;
    }

    public QueryResult<UIClientDepositInfo> getClientDeposit(String storeIdRequest, String storeId, String restaurantId) {
        QueryResult<UIClientDepositInfo> res = new QueryResult<>();
        int responseId = insertDepositReport(storeIdRequest, storeId);
        if (responseId == QueryStatus.FAILURE) {
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        // poll until the web query result is ready or the attempts run out
        int countdown = 20;
        String report;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        report = getReport(responseId);
        while (report == null) {
            if (countdown <= 0) {
                break;
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            report = getReport(responseId);
            --countdown;
        }
        // The request row is deleted before parsing, whether or not a report arrived.
        removeWebRequest(responseId);
        if (report == null) {
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        } else {
            res.result = getDeposits(report, restaurantId);
            if (res.result == null) {
                res.requestResult = QueryStatus.FAILURE;
            } else {
                res.requestResult = QueryStatus.SUCCESS;
            }
            return res;
        }
    }

    public Pair<Integer, Boolean> saveClient(String clientId, String firstName, String lastName) {
        Connection conn = getConnection();

        if (conn == null) {
            return new Pair<>(QueryStatus.FAILURE, false);
        }

        Statement statement = getStatement(conn);

        if (statement == null) {
            return new Pair<>(QueryStatus.FAILURE, false);
        }

        // The existence check runs first, so an existing client is never inserted twice. Its id is
        // reported through isRegistered = true.
        String query = "SELECT \"Id\" FROM \"Client\" WHERE \"Id\" = " + DatabaseUtils.sqlEscapeString(clientId);

        boolean isRegistered = false;
        String clientID = null;
        try {
            ResultSet result = statement.executeQuery(query);

            while (result.next()) {
                clientID = result.getString(1);
            }
            result.close();
        } catch (SQLException e) {
            e.printStackTrace();
            return new Pair<>(QueryStatus.FAILURE, false);
        }
        String firstNameStr = firstName == null ? "NULL::character varying" : DatabaseUtils.sqlEscapeString(firstName) + "::character varying";
        String lastNameStr = lastName == null ? "NULL::character varying" : DatabaseUtils.sqlEscapeString(lastName) + "::character varying";
        // New clients are stored with "IsSync" false. A null name is sent as a typed NULL rather
        // than a quoted string.
        String registerQuery = "INSERT INTO \"Client\" (\"Id\", \"FirstName\", \"LastName\", \"IsSync\") VALUES (" + DatabaseUtils.sqlEscapeString(clientId) + ", " + firstNameStr + ", "
                + lastNameStr + ", false)";

        if(clientID==null) {
            try {
                statement.executeUpdate(registerQuery);
            } catch (SQLException e) {
                e.printStackTrace();
                return new Pair<>(QueryStatus.FAILURE, false);
            }
        } else {
            isRegistered = true;
        }
        return new Pair<>(QueryStatus.SUCCESS, isRegistered);
    }

    private int insertDepositReport(String clientId, String storeId) {
        Connection conn = getConnection();
        if (conn == null) {
            return QueryStatus.FAILURE;
        }
        Statement statement = getStatement(conn);
        if (statement == null) {
            return QueryStatus.FAILURE;
        } else {

            String clientRestaurantId = null;
            // When storeId is given, it must map to a ClientRestaurant row; otherwise the request
            // is not created. A null storeId sends a NULL uuid instead.
            if (storeId != null) {
                String query = "SELECT \"Id\" FROM \"ClientRestaurant\" WHERE \"ClientId\" = " + DatabaseUtils.sqlEscapeString(storeId) + " LIMIT 1";
                ResultSet result;
                try {
                    result = statement.executeQuery(query);

                    while (result.next()) {
                        clientRestaurantId = result.getString(1);
                    }
                    result.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return QueryStatus.FAILURE;
                }

                if (clientRestaurantId == null) {
                    return QueryStatus.FAILURE;
                }
            }
            String clientRestaurantIdStr = clientRestaurantId == null ? "NULL" : DatabaseUtils.sqlEscapeString(clientRestaurantId);
            // The client id is passed as bytea text together with the integer 5;
            // insertMarketingReport uses 8 and a true flag for its own requests.
            String reportQuery = "SELECT * FROM \"set_web_query\"(" + clientRestaurantIdStr + "::uuid,false::boolean,"
                    + DatabaseUtils.sqlEscapeString(clientId) + "::bytea, " + "false::boolean, 5::integer)";
            LogManager.print(TAG, reportQuery);

            int requestId = QueryStatus.FAILURE;
            ResultSet result;
            try {
                result = statement.executeQuery(reportQuery);

                while (result.next()) {
                    requestId = result.getInt(1);
                }
                result.close();
            } catch (SQLException e) {
                e.printStackTrace();
                return QueryStatus.FAILURE;
            }
            return requestId;
        }
    }

    private int insertMarketingReport(String cardId) {
        Connection conn = getConnection();
        if (conn == null) {
            return QueryStatus.FAILURE;
        }
        Statement statement = getStatement(conn);
        if (statement == null) {
            return QueryStatus.FAILURE;
        } else {
            String reportQuery = "SELECT * FROM \"set_web_query\"(NULL::uuid,true::boolean,"
                    + DatabaseUtils.sqlEscapeString(cardId) + "::bytea, " + "false::boolean, 8::integer)";

            // If the function returns no row, this stays -1. Callers check only for QueryStatus.FAILURE, so
            // -1 goes on to polling, which then finds nothing.
            int requestId = -1;
            ResultSet result;
            try {
                result = statement.executeQuery(reportQuery);

                while (result.next()) {
                    requestId = result.getInt(1);
                }
                result.close();
            } catch (SQLException e) {
                e.printStackTrace();
                return QueryStatus.FAILURE;
            }
            return requestId;
        }
    }

    private String getReport(int responseId) {
        Connection conn = getConnection();
        if (conn == null) {
            return null;
        }
        Statement statement = getStatement(conn);
        if (statement == null) {
            return null;
        }

        String query = "select \"Status\", \"Result\" from internal.\"WebQuery\" where \"Id\" = " + responseId;

        ResultSet result;
        int status = QueryStatus.FAILURE;
        byte[] rawResult = null;
        try {
            result = statement.executeQuery(query);

            if (result == null) {
                return null;
            }

            while (result.next()) {
                status = result.getInt(1);
                rawResult = result.getBytes(2);
            }

            // status 2 marks a finished query
            String report = null;
            // Rows in any other status, or with no result bytes, are treated as not ready, and the
            // poll keeps going. The bytes are decoded with the platform default charset.
            if (status == 2 && rawResult != null) {
                report = new String(rawResult);
            }
            result.close();
            return report;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This returns -1 for unparsable JSON or a non-zero status, the deposit of the first entry
     * whose restaurant_id matches, and 0 when nothing matches.
     */
    private double getDeposit(String jsonInfo, String restaurantId) {
        LogManager.print("DEPOSIT JSON", jsonInfo);
        JSONObject obj;
        try {
            obj = new JSONObject(jsonInfo);
        } catch (JSONException E) {
            E.printStackTrace();
            return -1;
        }
        int status;
        JSONArray deposits;
        try {
            status = obj.getInt("status");
            if (status != 0) {
                return -1;
            }
            deposits = obj.isNull("deposits") ? null : obj.getJSONArray("deposits");
            int iterations = deposits == null ? 0 : deposits.length();
            double[] deposList = new double[iterations];
            String[] restarauntList = new String[iterations];
            JSONObject entity;
            for (int i = 0; i < iterations; ++i) {
                entity = deposits.getJSONObject(i);
                deposList[i] = entity.getDouble("deposit");
                restarauntList[i] = entity.getString("restaurant_id");
            }
            for (int i = 0; i < iterations; ++i) {
                if (restarauntList[i].equals(restaurantId)) {
                    return deposList[i];
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    private HashMap<String, Object> getMarketingData(String jsonInfo) {
        LogManager.print("MARKETING JSON", jsonInfo);
        HashMap<String, Object> ret = new HashMap<>();
        JSONObject obj;
        try {
            obj = new JSONObject(jsonInfo);
        } catch (JSONException E) {
            E.printStackTrace();
            ret.put("result", QueryStatus.FAILURE);
            return ret;
        }
        int status;
        int donateCount;
        JSONObject marketingEvent;
        try {
            status = obj.getInt("status");
            donateCount = obj.getInt("donate");
            marketingEvent = obj.getJSONObject("marketing_event");
            int totalPrizeCount = marketingEvent.getInt("total_prizes_count");
            int winnedPrizeCount = marketingEvent.getInt("winned_prizes_count");
            // Both prize counts must be present. A missing key throws and fails the whole parse,
            // even though neither value is returned.
            if (status != 0) {
                ret.put("result", QueryStatus.FAILURE);
                return ret;
            } else {
                ret.put("result", QueryStatus.SUCCESS);
                ret.put("count", donateCount);
                return ret;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ret.put("result", QueryStatus.FAILURE);
            return ret;
        }
    }

    private UIClientDepositInfo getDeposits(String jsonInfo, String restaurantId) {
        LogManager.print("DEPOSIT JSON", jsonInfo);
        JSONObject obj;
        try {
            obj = new JSONObject(jsonInfo);
        } catch (JSONException E) {
            E.printStackTrace();
            return null;
        }
        int status;
        JSONArray deposits;
        try {
            status = obj.getInt("status");
            if (status != 0) {
                UIClientDepositInfo ret = new UIClientDepositInfo();
                // Status 18 is passed on as 275 and any other non-zero status as QueryStatus.FAILURE. In both
                // cases the returned object has no clients or cards.
                if (status == 18) {
                    ret.status = QueryStatus.CLIENT_NOT_FOUND_ERROR;
                } else {
                    ret.status = QueryStatus.FAILURE;
                }
                return ret;
            }
            deposits = obj.isNull("deposits") ? null : obj.getJSONArray("deposits");
            int iterations = deposits == null ? 0 : deposits.length();
            double[] deposList = new double[iterations];
            String[] restarauntList = new String[iterations];
            ArrayList<UIClient> clientList = new ArrayList<>();
            HashMap<String, ArrayList<UICard>> cardMap = new HashMap<>();
            JSONObject entity;
            for (int i = 0; i < iterations; ++i) {
                entity = deposits.getJSONObject(i);
                String clientId = entity.getString("client_id");
                String cardId = entity.getString("client_card_id");
                String firstname = entity.isNull("first_name") ? null : entity.getString("first_name");
                String lastname = entity.isNull("last_name") ? null : entity.getString("last_name");
                String restId = entity.getString("restaurant_id");
                // Any value containing the letter "t", such as "t" or "true", counts as true.
                boolean isDeposit = entity.getString("is_deposit").contains("t");
                double deposit = entity.getDouble("deposit");
                String restaurantTitle = entity.isNull("restaurant_title") ? "" : entity.getString("restaurant_title");
                String cardCode = entity.isNull("card_code") ? "" : entity.getString("card_code");
                String cardNumber = entity.isNull("card_number") ? "" : entity.getString("card_number");
                int discount = entity.getInt("discount");
                int accumulationAccount = entity.getInt("accumulation_account");

                boolean isVirgin = true;
                // Each client is listed once, with the names from its first entry. All of its
                // entries still add a card under the same client id.
                for (UIClient client : clientList) {
                    if (client.id.equals(clientId)) {
                        isVirgin = false;
                        break;
                    }
                }
                if (isVirgin) {
                    UIClient client = new UIClient();
                    client.id = clientId;
                    client.firstName = firstname;
                    client.lastName = lastname;
                    client.restaurantId = restId;
                    clientList.add(client);
                }
                ArrayList<UICard> cards = cardMap.get(clientId);
                if (cards == null) {
                    cards = new ArrayList<>();
                }
                UICard card = new UICard();
                card.id = cardId;
                card.clientId = clientId;
                card.discount = discount;
                card.accumulationAccount = accumulationAccount;
                card.cardCode = cardCode;
                card.cardNumber = cardNumber;
                card.deposit = deposit;
                card.isDeposit = isDeposit;
                card.restaurantTitle = restaurantTitle;
                cards.add(card);
                cardMap.put(clientId, cards);

                deposList[i] = deposit;
                restarauntList[i] = restId;
            }
            // On success, the status is the raw 0 from the JSON. The deposits and restaurants
            // arrays keep one slot per entry, in JSON order, including repeated clients.
            UIClientDepositInfo ret = new UIClientDepositInfo();
            ret.status = status;
            ret.deposits = deposList;
            ret.restaurants = restarauntList;
            ret.clients = clientList;
            ret.cards = cardMap;
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    public Pair<Integer, String> checkAppVersionCode(final float currentAppVersion) {
        int mobileWaiterVersion = getMobileWaiterVersionCode(currentAppVersion);

        // A newer server version is reported only together with a URL. If the URL cannot be read,
        // the result is the failure code rather than 263.
        if (mobileWaiterVersion == QueryStatus.INCORRECT_VERSION) {
            String downloadUrl = getDownloadUrl();
            if (downloadUrl == null) {
                return new Pair<>(QueryStatus.FAILURE, null);
            } else {
                return new Pair<>(QueryStatus.INCORRECT_VERSION, downloadUrl);
            }
        } else if (mobileWaiterVersion != QueryStatus.SUCCESS) {
            return new Pair<>(QueryStatus.FAILURE, null);
        }
        return new Pair<>(QueryStatus.SUCCESS, null);
    }

    private int getMobileWaiterVersionCode(final float currentAppVersion) {
        final Connection conn = getConnection();

        if (conn == null) {
            return QueryStatus.FAILURE;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            return QueryStatus.FAILURE;
        }

        ResultSet result;

        try {
            result = statement.executeQuery("SELECT \"MobileWaiter\" FROM \"Version\" limit 1");
        } catch (SQLException err) {
            err.printStackTrace();
            return QueryStatus.FAILURE;
        }

        if (result == null) {
            return QueryStatus.FAILURE;
        }
        // An empty Version table, or a read error after the query, leaves this at 0, so no update
        // is ever requested in those cases.
        float version = 0;
        try {
            while (result.next()) {
                version = result.getFloat(1);
            }
            result.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }

        if (currentAppVersion < version) {
            return QueryStatus.INCORRECT_VERSION;
        }

        return QueryStatus.SUCCESS;
    }

    private String getDownloadUrl() {
        final Connection conn = getConnection();

        if (conn == null) {
            return null;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            return null;
        }

        ResultSet result;

        try {
            result = statement.executeQuery("SELECT \"MobileUrl\" FROM \"InternalSetting\" limit 1");
        } catch (SQLException err) {
            err.printStackTrace();
            return null;
        }

        if (result == null) {
            return null;
        }

        String downloadUrl = null;
        try {
            while (result.next()) {
                downloadUrl = result.getString(1);
            }
            result.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }
        return downloadUrl;
    }

    public Pair<Integer, TerminalStatusData> checkIfTerminalIdIsValid(final String terminalId) {
        final Connection conn = getConnection();

        if (conn == null) {
            return new Pair<>(QueryStatus.FAILURE, null);
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            return new Pair<>(QueryStatus.FAILURE, null);
        }

        ResultSet result;

        // An empty id and an id with no matching row both go on to register a new terminal below.
        if (!TextUtils.isEmpty(terminalId)) {
            String query = "select \"Id\", \"IsActive\", \"DeviceName\" from \"Terminal\" where \"Id\" = " + DatabaseUtils.sqlEscapeString(terminalId);

            String deviceId = null;
            boolean isActive = false;
            String deviceName = null;
            try {
                result = statement.executeQuery(query);

                while (result.next()) {
                    deviceId = result.getString(1);
                    isActive = result.getBoolean(2);
                    deviceName = result.getString(3);
                }
                result.close();
            } catch (SQLException err) {
                err.printStackTrace();
                return new Pair<>(QueryStatus.FAILURE, null);
            }

            if (deviceId != null) {
                TerminalStatusData statusData = new TerminalStatusData();
                statusData.isActive = isActive;
                statusData.terminalId = deviceId;
                statusData.deviceName = deviceName;
                return new Pair<>(QueryStatus.SUCCESS, statusData);
            }
        }
        // unknown or missing terminal: register a new one
        String queryCreate = "insert into \"Terminal\" (\"Title\", \"Percent\", \"DeviceName\") values ('android_terminal', 20, "
                + DatabaseUtils.sqlEscapeString(getDeviceName()) +  ") returning \"Id\" ";
        TerminalStatusData statusData = null;

        try {
            result = statement.executeQuery(queryCreate);
            while (result.next()) {
                statusData = new TerminalStatusData();
                statusData.terminalId = result.getString(1);
                statusData.isActive = true;
                statusData.deviceName = getDeviceName();
                statusData.isNew = true;
            }
            result.close();
        } catch (SQLException e) {
            e.printStackTrace();
            return new Pair<>(QueryStatus.FAILURE, null);
        }

        // If the insert returns no row, this still reports QueryStatus.SUCCESS, but with null data.
        return new Pair<>(QueryStatus.SUCCESS, statusData);
    }

    public Pair<Integer, Integer> countMobileTerminals(String terminalId) {
        final Connection conn = getConnection();

        if (conn == null) {
            return new Pair<>(QueryStatus.FAILURE, null);
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            return new Pair<>(QueryStatus.FAILURE, null);
        }

        ResultSet result;

        int terminalCount = 0;

        // Only mobile, active terminals seen within the last two minutes are counted. When
        // terminalId is given, the caller's own terminal is left out of the count.
        String query =  "SELECT COUNT(\"Id\") FROM \"Terminal\" WHERE \"IsMobile\" = true AND \"IsActive\" = true " +
                "AND \"LastActivity\" > (now() - '2 min'::interval) ";
        if (terminalId != null) {
            query = "SELECT COUNT(\"Id\") FROM \"Terminal\" WHERE \"IsMobile\" = true AND \"IsActive\" = true " +
                    "AND \"LastActivity\" > (now() - '2 min'::interval) AND \"Id\" <> " + DatabaseUtils.sqlEscapeString(terminalId);
        }

        LogManager.print(TAG, "sql -> " + query);
        try {
            result = statement.executeQuery(query);

            while (result.next()) {
                terminalCount = result.getInt(1);
            }
            result.close();
        } catch (SQLException err) {
            err.printStackTrace();
            return new Pair<>(QueryStatus.FAILURE, null);
        }

        return new Pair<>(QueryStatus.SUCCESS, terminalCount);
    }

    private String getDeviceName() {
        // Builds the device name, for example "MAKER MODEL(13)".
        return Build.MANUFACTURER + " " + Build.MODEL + "(" + Build.VERSION.RELEASE + ")";
    }

    public QueryResult<Boolean> checkPrinterSettingsForMobile() {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        // The default is true, so an empty Setting table reports shared printers.
        boolean isSharedPrintersForMobile = true;

        String query = "SELECT \"IsSharedPrintersForMobile\" FROM \"Setting\" LIMIT 1";
        LogManager.print(TAG, query);
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                isSharedPrintersForMobile = result.getBoolean(1);
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        QueryResult<Boolean> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = isSharedPrintersForMobile;
        return res;
    }

    public QueryResult<ArrayList<InfoPrinterSettings>> loadPrinterSettings(String terminalId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<ArrayList<InfoPrinterSettings>> res = new QueryResult<>();
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<ArrayList<InfoPrinterSettings>> res = new QueryResult<>();
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        ArrayList<InfoPrinterSettings> result = new ArrayList<>();

        // This returns active, non-test settings of type 2 that are either shared (a NULL
        // terminal) or belong to this terminal. The getter indexes 1 to 20 below follow this
        // column order exactly.
        String query = "SELECT p.\"Id\", p.\"TerminalId\", p.\"DepartmentId\", p.\"PrinterName\", p.\"Size\", p.\"Type\", p.\"PrinterType\", p.\"Model\", p.\"IsActive\", "
                + "p.\"IsServicePrint\", p.\"IsTestPrint\", p.\"SettingType\", p.\"CourseCategoryId\", p.\"IsCashDrawer\", p.\"CashDrawerId\", p.\"ComPort\", "
                + "p.\"Baundrate\", p.\"Password\", "
                + " c.\"Title\", d.\"Title\" FROM printer.\"PrinterSetting\" p "
                + "LEFT JOIN \"CourseCategory\" c ON c.\"Id\" = p.\"CourseCategoryId\" "
                + "LEFT JOIN \"Department\" d ON d.\"Id\" = p.\"DepartmentId\" "
                + "WHERE p.\"IsActive\" AND p.\"IsTestPrint\" = false AND p.\"SettingType\" = 2 AND (p.\"TerminalId\" IS NULL OR p.\"TerminalId\" = " + DatabaseUtils.sqlEscapeString(terminalId) + ")";
        LogManager.print(TAG, query);
        try {
            ResultSet res = statement.executeQuery(query);
            while (res.next()) {
                InfoPrinterSettings set = new InfoPrinterSettings();
                set.id = res.getString(1);
                set.terminalId = res.getString(2);
                set.departmentId = res.getString(3);
                set.printerName = res.getString(4);
                set.size = res.getInt(5);
                set.type = res.getInt(6);
                set.printerType = res.getInt(7);
                set.model = res.getInt(8);
                set.isActive = res.getBoolean(9);
                set.isServicePrint = res.getBoolean(10);
                set.isTestPrint = res.getBoolean(11);
                set.settingType = res.getInt(12);
                set.courseCategoryId = res.getString(13);
                set.isCashDrawer = res.getBoolean(14);
                set.cashDrawerId = res.getInt(15);
                set.comPort = res.getString(16);
                set.baundrate = res.getInt(17);
                set.password = res.getString(18);
                set.categoryTitle = res.getString(19);
                set.departmentTitle = res.getString(20);
                result.add(set);
            }
            res.close();
        } catch (SQLException E) {
            E.printStackTrace();
            final QueryResult<ArrayList<InfoPrinterSettings>> res = new QueryResult<>();
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final QueryResult<ArrayList<InfoPrinterSettings>> res = new QueryResult<>();
        res.result = result;
        res.requestResult = QueryStatus.SUCCESS;
        return res;
    }

    public QueryResult<ArrayList<InfoPrinter>> loadPrinters() {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<ArrayList<InfoPrinter>> res = new QueryResult<>();
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<ArrayList<InfoPrinter>> res = new QueryResult<>();
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        ArrayList<InfoPrinter> result = new ArrayList<>();

        // Only active printers with "IsServer" set are returned.
        String query = "SELECT \"Id\", \"Title\", \"Type\", \"Model\", \"ComPort\", \"Baundrate\" "
                + "FROM printer.\"Printer\" "
                + "WHERE \"IsActive\" AND \"IsServer\"";
        LogManager.print(TAG, query);
        try {
            ResultSet res = statement.executeQuery(query);
            while (res.next()) {
                InfoPrinter printer = new InfoPrinter();
                printer.id = res.getString(1);
                printer.title = res.getString(2);
                printer.type = res.getInt(3);
                printer.model = res.getInt(4);
                printer.comPort = res.getString(5);
                printer.baundrate = res.getInt(6);
                result.add(printer);
            }
            res.close();
        } catch (SQLException E) {
            E.printStackTrace();
            final QueryResult<ArrayList<InfoPrinter>> res = new QueryResult<>();
            res.result = null;
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final QueryResult<ArrayList<InfoPrinter>> res = new QueryResult<>();
        res.result = result;
        res.requestResult = QueryStatus.SUCCESS;
        return res;
    }

    public QueryResult<Boolean> testPrint(String terminalId, String departmentId, String categoryId, String cashDrawerId,
            String printerName, int size, int type, int printerType, int printerModel, String comPort,
            int baunderate, String password) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateTestPrintQuery(terminalId, departmentId, categoryId, cashDrawerId,
            printerName, size, type, printerType, printerModel, comPort, baunderate, password);
        LogManager.print(TAG, query);

        try {
            ResultSet res = statement.executeQuery(query);
            res.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<Boolean> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = true;
        return res;
    }

    public QueryResult<Boolean> savePrinterSettings(String terminalId, String departmentId, ArrayList<InfoPrinterSettings> printerSettingsList) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateSavePrinterSettingsQuery(terminalId, departmentId, printerSettingsList);
        LogManager.print(TAG, query);
        try {
            ResultSet res = statement.executeQuery(query);
            res.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<Boolean> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = true;
        return res;
    }

    public QueryResult<List<UISlip>> getRunnerActiveSlips(String runnerId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateRunnerSlipProgress(runnerId);
        LogManager.print(TAG, query);
        List<UISlip> resultList = new ArrayList<>();
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                // The column indexes follow the select order in generateRunnerSlipProgress. All
                // four slip queries share that order, so the mappings must change together.
                UISlip entity = new UISlip();
                entity.id = result.getString(1);
                entity.userId = result.getString(2);
                entity.runnerId = result.getString(3);
                entity.billId = result.getString(4);
                entity.billCourseId = result.getString(5);
                entity.courseId = result.getString(6);
                entity.tableId = result.getString(7);
                entity.courseReadyTime = result.getString(8);
                entity.runnerStatus = result.getInt(9);
                entity.table = result.getString(10);
                entity.hall = result.getString(11);
                entity.courseName = result.getString(12);
                entity.billNumber = result.getString(13);
                resultList.add(entity);
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<List<UISlip>> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = new ArrayList<>(resultList);
        return res;
    }

    public QueryResult<List<UISlip>> getRunnerDoneSlips(String runnerId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateRunnerSlipAccepted(runnerId);
        LogManager.print(TAG, query);
        List<UISlip> resultList = new ArrayList<>();
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                UISlip entity = new UISlip();
                entity.id = result.getString(1);
                entity.userId = result.getString(2);
                entity.runnerId = result.getString(3);
                entity.billId = result.getString(4);
                entity.billCourseId = result.getString(5);
                entity.courseId = result.getString(6);
                entity.tableId = result.getString(7);
                entity.courseReadyTime = result.getString(8);
                entity.runnerStatus = result.getInt(9);
                entity.table = result.getString(10);
                entity.hall = result.getString(11);
                entity.courseName = result.getString(12);
                entity.billNumber = result.getString(13);
                resultList.add(entity);
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<List<UISlip>> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = new ArrayList<>(resultList);
        return res;
    }

    public QueryResult<List<UISlip>> getWaiterActiveSlips(String waiterId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateWaiterSlipProgress(waiterId);
        LogManager.print(TAG, query);
        List<UISlip> resultList = new ArrayList<>();
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                UISlip entity = new UISlip();
                entity.id = result.getString(1);
                entity.userId = result.getString(2);
                entity.runnerId = result.getString(3);
                entity.billId = result.getString(4);
                entity.billCourseId = result.getString(5);
                entity.courseId = result.getString(6);
                entity.tableId = result.getString(7);
                entity.courseReadyTime = result.getString(8);
                entity.runnerStatus = result.getInt(9);
                entity.table = result.getString(10);
                entity.hall = result.getString(11);
                entity.courseName = result.getString(12);
                entity.billNumber = result.getString(13);
                resultList.add(entity);
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<List<UISlip>> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = new ArrayList<>(resultList);
        return res;
    }

    public QueryResult<List<UISlip>> getWaiterConfirmedSlips(String waiterId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateWaiterSlipAccepted(waiterId);
        LogManager.print(TAG, query);
        List<UISlip> resultList = new ArrayList<>();
        try {
            ResultSet result = statement.executeQuery(query);
            while (result.next()) {
                UISlip entity = new UISlip();
                entity.id = result.getString(1);
                entity.userId = result.getString(2);
                entity.runnerId = result.getString(3);
                entity.billId = result.getString(4);
                entity.billCourseId = result.getString(5);
                entity.courseId = result.getString(6);
                entity.tableId = result.getString(7);
                entity.courseReadyTime = result.getString(8);
                entity.runnerStatus = result.getInt(9);
                entity.table = result.getString(10);
                entity.hall = result.getString(11);
                entity.courseName = result.getString(12);
                entity.billNumber = result.getString(13);
                resultList.add(entity);
            }
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<List<UISlip>> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<List<UISlip>> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = new ArrayList<>(resultList);
        return res;
    }

    public QueryResult<Boolean> runnerTakeSlip(String slipId, String runnerId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateRunnerTakeSlipQuery(slipId, runnerId);
        LogManager.print(TAG, query);
        try {
            ResultSet result = statement.executeQuery(query);
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<Boolean> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = true;
        return res;
    }

    public QueryResult<Boolean> runnerCancelSlip(String slipId, String runnerId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateRunnerCancelSlipQuery(slipId, runnerId);
        LogManager.print(TAG, query);
        try {
            ResultSet result = statement.executeQuery(query);
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<Boolean> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = true;
        return res;
    }

    public QueryResult<Boolean> waiterConfirmSlip(String slipId, String waiterId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateWaiterConfirmSlipQuery(slipId, waiterId);
        LogManager.print(TAG, query);
        try {
            ResultSet result = statement.executeQuery(query);
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<Boolean> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = true;
        return res;
    }

    public QueryResult<Boolean> waiterCancelSlip(String slipId, String waiterId) {
        final Connection conn = getConnection();

        if (conn == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        final Statement statement = getStatement(conn);

        if (statement == null) {
            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }

        String query = generateWaiterCancelSlipQuery(slipId, waiterId);
        LogManager.print(TAG, query);
        try {
            ResultSet result = statement.executeQuery(query);
            result.close();
            releaseStatement(statement);
        } catch (SQLException err) {
            LogManager.print(TAG, "failure");
            err.printStackTrace();

            releaseStatement(statement);

            final QueryResult<Boolean> res = new QueryResult<>();
            res.requestResult = QueryStatus.FAILURE;
            return res;
        }
        LogManager.print(TAG, "success");
        final QueryResult<Boolean> res = new QueryResult<>();
        res.requestResult = QueryStatus.SUCCESS;
        res.result = true;
        return res;
    }

    private String generateSetBillQuery(final String billId, final String currentTerminalClientRestaurantId, String cashierId,
                         final String tableId, final String waiterId, final String billClientId, final int guestCount,
                         final int discount, final double deposit, final int priority, final String note,
                         final String tag, final double amountTip, final int billType, final String courseHallId, final String billDepartmentId) {

        String tableString = tableId == null ? "NULL" : DatabaseUtils.sqlEscapeString(tableId);
        String waiterString = waiterId == null ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId);
        String cashierString = cashierId == null ? "NULL" : DatabaseUtils.sqlEscapeString(cashierId);

        String noteStr = note == null ? "NULL" : DatabaseUtils.sqlEscapeString(note);

        String courseHallIdStr = courseHallId == null ? "NULL" : DatabaseUtils.sqlEscapeString(courseHallId);
        String billDepartmentIdStr = billDepartmentId == null ? "NULL" : DatabaseUtils.sqlEscapeString(billDepartmentId);

        // A priority of 0 is sent as 1. updatebill receives the priority unchanged.
        return "select \"setBill\"(" + DatabaseUtils.sqlEscapeString(currentTerminalClientRestaurantId) + "::uuid, " + cashierString + "::uuid," +
                tableString + "::uuid," + waiterString + "::uuid, " + DatabaseUtils.sqlEscapeString(billClientId) + "::uuid," + guestCount + "," +
                discount + ", " + deposit + "," + (priority == 0 ? 1 : priority) + "," + noteStr + "::character varying" + "," + "NULL::character varying," + amountTip + ", "
                + billType + ", " + courseHallIdStr + "::uuid, " + billDepartmentIdStr + "::uuid, " + DatabaseUtils.sqlEscapeString(billId) + "::uuid)";
    }

    private String generateBillUpdateQuery(final String billId, final String currentTerminalClientRestaurantId, String cashierId,
                                        final String tableId, final String waiterId, final int guestCount,
                                        final int discount, final double deposit, final int priority, final String note, final double amountTip,
                                        final int billType, final String courseHallId, final String billDepartmentId) {

        String waiterClientRestaurantString = waiterId == null ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId);
        String tableString = tableId == null ? "NULL" : DatabaseUtils.sqlEscapeString(tableId);
        String clientString = cashierId == null ? "NULL" : DatabaseUtils.sqlEscapeString(cashierId);

        String noteStr = note == null ? "NULL" : DatabaseUtils.sqlEscapeString(note);

        String courseHallIdStr = courseHallId == null ? "NULL" : DatabaseUtils.sqlEscapeString(courseHallId);
        String billDepartmentIdStr = billDepartmentId == null ? "NULL" : DatabaseUtils.sqlEscapeString(billDepartmentId);

        // Nullable ids become the NULL keyword without quotes, so they still take the ::uuid cast.
        return "select \"updatebill\"(" + DatabaseUtils.sqlEscapeString(billId) + "::uuid,"
                + DatabaseUtils.sqlEscapeString(currentTerminalClientRestaurantId) + "::uuid, " + tableString + "::uuid," +
                waiterClientRestaurantString + "::uuid, " + clientString + "::uuid," + guestCount + ","
                + discount + "," + deposit + ", " + priority + "," + noteStr + "::character varying" + ", " + amountTip
                + ", " + billType + "," + courseHallIdStr  + "::uuid, " + billDepartmentIdStr + "::uuid)";
    }

    private String generateAddBillTableQuery(final String billId, final String tableId, final double timeFromInterval, final int minuteFromInterval) {
        return "INSERT INTO \"BillTable\" (\"BillId\", \"TableId\", \"TimePrice\",\"TimeMinimum\") VALUES (" +
                DatabaseUtils.sqlEscapeString(billId) + "::uuid, " +
                DatabaseUtils.sqlEscapeString(tableId) + "::uuid, " + timeFromInterval + ", " + minuteFromInterval + ") RETURNING \"Id\", \"DateTime\"";
    }

    private String generateStartTableTimeQuery(UIBillTable bt) {
        return "SELECT * FROM \"start_table_time\"(" + DatabaseUtils.sqlEscapeString(bt.id) + "::uuid)";
    }

    private String generateEndTableTimeQuery(UIBillTable bt) {
        return "SELECT * FROM \"stop_table_time\"(" + DatabaseUtils.sqlEscapeString(bt.id) + "::uuid)";
    }

    private String generateCloseBillQuery(final String billId, final String dataChangerId) {
        return "SELECT * FROM \"billClose\"(" + DatabaseUtils.sqlEscapeString(billId) + "::uuid," +
                DatabaseUtils.sqlEscapeString(dataChangerId) + "::uuid)";
    }

    private String generateMarketingBonusCancel(String billId, String cardId, String changerId) {
        String query = "SELECT * FROM \"set_marketing1_cancel\"(" + DatabaseUtils.sqlEscapeString(billId) + "::uuid,"
                + DatabaseUtils.sqlEscapeString(cardId) + "::uuid," + DatabaseUtils.sqlEscapeString(changerId) + "::uuid," +
                DatabaseUtils.sqlEscapeString("Bonus resign") + "::character varying)";
        return query.trim();
    }

    /**
     * This builds one composite tuple per course. For example, ids ["a"], counts [2.0] and no
     * modifiers give: SELECT * FROM "course_count_set_count"( ARRAY [( 'a'::uuid, 2.0::numeric,
     * ARRAY []::add_bill_course_modifier[], 0, 0, NULL::character varying, 0)
     * ]::add_bill_course[]). ids, counts and modifiers are read by the same index, so counts and
     * modifiers must be at least as long as ids. With zero ids, the text ends after "ARRAY [" and
     * is not a complete statement.
     */
    private String generateCheckStopListQuery(String[] ids, float[] counts, ArrayList<ArrayList<UIModifier>> modifiers) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM \"course_count_set_count\"( ARRAY [");
        for (int i = 0; i < ids.length; ++i) {
            builder.append("( ");
            builder.append(DatabaseUtils.sqlEscapeString(ids[i]));
            builder.append("::uuid, ");
            builder.append(counts[i]);
            builder.append("::numeric, ARRAY [");
            ArrayList<UIModifier> modArray = modifiers.get(i);
            if (modArray == null || modArray.size() == 0) {
                // The last element closes the inner array, its tuple, the outer array and the
                // function call in one step. Earlier elements end with ", " only.
                if (i == ids.length - 1) {
                    builder.append("]::add_bill_course_modifier[], 0, 0, NULL::character varying, 0) ]::add_bill_course[])");
                } else {
                    builder.append("]::add_bill_course_modifier[], 0, 0, NULL::character varying, 0), ");
                }
            } else {
                for (int j = 0; j < modArray.size(); ++j) {
                    UIModifier mod = modArray.get(j);
                    // A modifier whose title equals its id is sent with a NULL uuid, so only its
                    // title reaches the database.
                    String modRel = mod.title.equals(mod.id) ? "NULL" : DatabaseUtils.sqlEscapeString(mod.id);
                    builder.append("( ");
                    builder.append(modRel);
                    builder.append("::uuid, ");
                    builder.append(DatabaseUtils.sqlEscapeString(mod.title));
                    if (j == modArray.size() - 1) {
                        builder.append("::character varying )]::add_bill_course_modifier[], 0, 0, NULL::character varying, 0)");
                    } else {
                        builder.append(":: character varying ), ");
                    }
                }
                // In the modifier branch, the tuple is already closed inside the loop. Only the
                // outer array and the call are left to close here.
                if (i == ids.length - 1) {
                    builder.append("]::add_bill_course[])");
                } else {
                    builder.append(", ");
                }
            }
        }
        return builder.toString();
    }

    /**
     * This uses the same text layout as generateCheckStopListQuery but targets
     * "course_count_return_count", so the two must stay in step with the add_bill_course type.
     */
    private String generateReturnToStockQuery(String[] ids, float[] counts, ArrayList<ArrayList<UIModifier>> modifiers) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM \"course_count_return_count\"( ARRAY [");
        for (int i = 0; i < ids.length; ++i) {
            builder.append("( ");
            builder.append(DatabaseUtils.sqlEscapeString(ids[i]));
            builder.append("::uuid, ");
            builder.append(String.valueOf(counts[i]));
            builder.append("::numeric, ARRAY [");
            ArrayList<UIModifier> modArray = modifiers.get(i);
            if (modArray == null || modArray.size() == 0) {
                if (i == ids.length - 1) {
                    builder.append("]::add_bill_course_modifier[], 0, 0, NULL::character varying, 0) ]::add_bill_course[])");
                } else {
                    builder.append("]::add_bill_course_modifier[], 0, 0, NULL::character varying, 0), ");
                }
            } else {
                for (int j = 0; j < modArray.size(); ++j) {
                    UIModifier mod = modArray.get(j);
                    String modRel = mod.title.equals(mod.id) ? "NULL" : DatabaseUtils.sqlEscapeString(mod.id);
                    builder.append("( ");
                    builder.append(modRel);
                    builder.append("::uuid, ");
                    builder.append(DatabaseUtils.sqlEscapeString(mod.title));
                    if (j == modArray.size() - 1) {
                        builder.append("::character varying )]::add_bill_course_modifier[], 0, 0, NULL::character varying, 0)");
                    } else {
                        builder.append(":: character varying ), ");
                    }
                }
                if (i == ids.length - 1) {
                    builder.append("]::add_bill_course[])");
                } else {
                    builder.append(", ");
                }
            }
        }
        return builder.toString();
    }

    /**
     * This has the same layout as the stop-list query, with the per-course discount placed in the
     * last tuple field instead of 0. The flag passed before the array is always false here.
     */
    private String generateSetBillCourseQuery(String departmentId, String billId, String[] ids, float[] counts, float[] discounts,
                                              ArrayList<ArrayList<UIModifier>> modifiers) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM bill.\"set_bill_course_v2\"(");
        builder.append(DatabaseUtils.sqlEscapeString(departmentId));
        builder.append("::uuid,");
        builder.append(DatabaseUtils.sqlEscapeString(billId));
        builder.append("::uuid, false::boolean, ARRAY [");
        for (int i = 0; i < ids.length; ++i) {
            builder.append("( ");
            builder.append(DatabaseUtils.sqlEscapeString(ids[i]));
            builder.append("::uuid, ");
            builder.append(String.valueOf(counts[i]));
            builder.append("::numeric, ARRAY [");
            ArrayList<UIModifier> modArray = modifiers.get(i);
            if (modArray == null || modArray.size() == 0) {
                if (i == ids.length - 1) {
                    builder.append("]::add_bill_course_modifier[], 0, 0, NULL::character varying," + discounts[i] + ") ]::add_bill_course[])");
                } else {
                    builder.append("]::add_bill_course_modifier[], 0, 0, NULL::character varying, " + discounts[i] + "), ");
                }
            } else {
                for (int j = 0; j < modArray.size(); ++j) {
                    UIModifier mod = modArray.get(j);
                    String modRel = mod.title.equals(mod.id) ? "NULL" : DatabaseUtils.sqlEscapeString(mod.id);
                    builder.append("( ");
                    builder.append(modRel);
                    builder.append("::uuid, ");
                    builder.append(DatabaseUtils.sqlEscapeString(mod.title));
                    if (j == modArray.size() - 1) {
                        builder.append("::character varying )]::add_bill_course_modifier[], 0, 0, NULL::character varying, " + discounts[i] + ")");
                    } else {
                        builder.append(":: character varying ), ");
                    }
                }
                if (i == ids.length - 1) {
                    builder.append("]::add_bill_course[])");
                } else {
                    builder.append(", ");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Each element carries the discount as an integer, the sale as numeric and the type as text,
     * in that order, followed by a trailing 0. This differs from the plain course tuples, which
     * carry 0, 0, NULL and a discount.
     */
    private String generateSetMarketingBonus12Query(String departmentId, String actionId, String changerId, String billId,
                                                    String waiterId, String tableId, String[] actionCourseIsd,
                                                    float[] actionCounts, ArrayList<ArrayList<UIModifier>> modifiers,
                                                    String[] actionCourseTypes, double[] actionCourseSales, int[] actionCourseDiscounts) {
        String departmentIdString = waiterId == null ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId);
        String changerIdString = departmentId == null ? "NULL" : DatabaseUtils.sqlEscapeString(departmentId);
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM \"set_marketing1_2_bonus\"(");
        builder.append(changerIdString);
        builder.append("::uuid,");
        builder.append(DatabaseUtils.sqlEscapeString(actionId));
        builder.append("::uuid,");
        builder.append(DatabaseUtils.sqlEscapeString(changerId));
        builder.append("::uuid,");
        builder.append(DatabaseUtils.sqlEscapeString(billId));
        builder.append("::uuid,");
        builder.append(departmentIdString);
        builder.append("::uuid,");
        builder.append(DatabaseUtils.sqlEscapeString(tableId));
        builder.append("::uuid,");
        builder.append("false::boolean, ARRAY [");
        for (int i = 0; i < actionCourseIsd.length; ++i) {
            builder.append("( ");
            builder.append(DatabaseUtils.sqlEscapeString(actionCourseIsd[i]));
            builder.append("::uuid, ");
            builder.append(actionCounts[i]);
            builder.append("::numeric, ARRAY [");
            ArrayList<UIModifier> modArray = modifiers.get(i);
            if (modArray == null || modArray.size() == 0) {
                if (i == actionCourseIsd.length - 1) {
                    builder.append("]::add_bill_course_modifier[], ");
                    builder.append(actionCourseDiscounts[i]);
                    builder.append("::integer,");
                    builder.append(actionCourseSales[i]);
                    builder.append("::numeric,");
                    builder.append(DatabaseUtils.sqlEscapeString(actionCourseTypes[i]));
                    builder.append("::character varying, 0) ]::add_bill_course[])");
                } else {
                    builder.append("]::add_bill_course_modifier[], ");
                    builder.append(actionCourseDiscounts[i]);
                    builder.append("::integer,");
                    builder.append(actionCourseSales[i]);
                    builder.append("::numeric,");
                    builder.append(DatabaseUtils.sqlEscapeString(actionCourseTypes[i]));
                    builder.append("::character varying, 0),");
                }
            } else {
                for (int j = 0; j < modArray.size(); ++j) {
                    UIModifier mod = modArray.get(j);
                    String modRel = mod.title.equals(mod.id) ? "NULL" : DatabaseUtils.sqlEscapeString(mod.id);
                    builder.append("( ");
                    builder.append(modRel);
                    builder.append("::uuid, ");
                    builder.append(DatabaseUtils.sqlEscapeString(mod.title));
                    if (j == modArray.size() - 1) {
                        builder.append("::character varying )]::add_bill_course_modifier[], ");
                        builder.append(actionCourseDiscounts[i]);
                        builder.append("::integer,");
                        builder.append(actionCourseSales[i]);
                        builder.append("::numeric,");
                        builder.append(DatabaseUtils.sqlEscapeString(actionCourseTypes[i]));
                        // This closes the tuple only. The outer array and the call are closed
                        // after the loop, depending on whether this is the last element.
                        builder.append("::character varying, 0) ");
                    } else {
                        builder.append("::character varying ), ");
                    }
                }
                if (i == actionCourseIsd.length - 1) {
                    builder.append("]::add_bill_course[])");
                } else {
                    builder.append(", ");
                }
            }
        }
        return builder.toString();
    }

    private String generateSetMarketingBonus3Query(String cardId, String restaurantId, String tableId, String waiterId,
                                                   String dataChangerId, String billNumber, int deposit,
                                                   double bonusAmount) {
        // The parameter is reused to hold its SQL text, either NULL or a quoted literal.
        waiterId = waiterId == null ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId);
        String query = "SELECT * FROM \"set_marketing3_bonus\"(" + DatabaseUtils.sqlEscapeString(cardId) + "::uuid,"
                + DatabaseUtils.sqlEscapeString(restaurantId) + "::uuid," + DatabaseUtils.sqlEscapeString(tableId) + "::uuid,"
                + waiterId + "::uuid," + DatabaseUtils.sqlEscapeString(dataChangerId) + "::uuid," +
                DatabaseUtils.sqlEscapeString(billNumber) + "::character varying," + deposit + "::numeric," + bonusAmount + "::numeric)";
        return query;
    }

    private String generateSetMarketingBonus5Query(String cardId, String restaurantId, String tableId, int deposit,
                                                   String dataChangerId) {
        tableId = tableId == null ? "NULL" : DatabaseUtils.sqlEscapeString(tableId);
        String query = "SELECT * FROM \"set_marketing5_bonus\"(" + DatabaseUtils.sqlEscapeString(cardId) + "::uuid,"
                + DatabaseUtils.sqlEscapeString(restaurantId) + "::uuid," + tableId + "::uuid," + deposit + "::integer," +
                DatabaseUtils.sqlEscapeString(dataChangerId) + "::uuid)";
        return query;
    }

    private String generateRemoveWebRequest(int requestId) {
        // This deletes by numeric id without a schema name, while getReport reads
        // internal."WebQuery".
        return ("DELETE FROM \"WebQuery\" WHERE \"Id\" = " + requestId).trim();
    }

    private String generateBillCourseResignQuery(String billId, String departmentId, String changerId, String courseId, float count, String reason) {
        StringBuilder query = new StringBuilder();

        String changerIdStr = changerId == null ? "NULL" : DatabaseUtils.sqlEscapeString(changerId);
        query.append("SELECT * FROM \"set_course_resign\"(").append(DatabaseUtils.sqlEscapeString(billId)).append("::uuid, ")
                .append(DatabaseUtils.sqlEscapeString(departmentId)).append("::uuid, ").append(changerIdStr).append("::uuid, ")
                .append("false::boolean, ").append(DatabaseUtils.sqlEscapeString(courseId)).append("::uuid, ")
                .append(count).append("::numeric, ").append(DatabaseUtils.sqlEscapeString(reason)).append("::character varying)");

        return query.toString().trim();
    }

    private String generateBillTableResignQuery(String billId, String departmentId, String changerId, String tableId, String reason) {
        StringBuilder query = new StringBuilder();

        String changerIdStr = changerId == null ? "NULL" : DatabaseUtils.sqlEscapeString(changerId);
        query.append("SELECT * FROM \"resign_table_time\"(").append(DatabaseUtils.sqlEscapeString(billId)).append("::uuid, ")
                .append(DatabaseUtils.sqlEscapeString(departmentId)).append("::uuid, ").append(changerIdStr).append("::uuid, ")
                .append("false::boolean, ").append(DatabaseUtils.sqlEscapeString(tableId)).append("::uuid, ")
                .append(DatabaseUtils.sqlEscapeString(reason)).append("::character varying)");

        return query.toString().trim();
    }

    private String generateTestPrintQuery(String terminalId, String departmentId, String categoryId, String cashDrawerId,
            String printerName, int size, int type, int printerType, int printerModel,
            String comPort, int baunderate, String password) {
        String terminalIdSql = terminalId == null ? "NULL" : DatabaseUtils.sqlEscapeString(terminalId);
        String departmentIdSql = departmentId == null ? "NULL" : DatabaseUtils.sqlEscapeString(departmentId);
        String categoryIdSql = categoryId == null ? "NULL" : DatabaseUtils.sqlEscapeString(categoryId);
        String cashDrawerIdSql = cashDrawerId == null ? "NULL" : DatabaseUtils.sqlEscapeString(cashDrawerId);
        String passwordSql = password == null ? "NULL" : DatabaseUtils.sqlEscapeString(password);
        String comPortSql = comPort == null ? "NULL" : DatabaseUtils.sqlEscapeString(comPort);
        // The fixed arguments after the model (2, true, false, 2) and the trailing 80 are always
        // sent the same way from here; only the listed parameters vary.
        return "SELECT printer.\"insert_print_test\"(" + terminalIdSql + "::uuid, " + departmentIdSql + "::uuid, " +
                categoryIdSql + "::uuid, " + cashDrawerIdSql + "::uuid, " + DatabaseUtils.sqlEscapeString(printerName) + "::character varying, " +
                size + "::integer, " + type + "::integer, " + printerType + "::integer, " + printerModel + "::integer, " +
                "2::integer, " + "true::boolean, false::boolean, 2::integer, " + comPortSql + "::character varying, " + baunderate + "::integer, " +
                passwordSql + "::character varying, 80::integer)";
    }

    private String generateSavePrinterSettingsQuery(String terminalId, String departmentId, ArrayList<InfoPrinterSettings> printerSettingsList) {
        String terminalIdSql = terminalId == null ? "NULL" : DatabaseUtils.sqlEscapeString(terminalId);
        String departmentIdSql = departmentId == null ? "NULL" : DatabaseUtils.sqlEscapeString(departmentId);
        StringBuilder query = new StringBuilder();
        query.append("SELECT printer.\"setPrinterSettings\"(");
        query.append(terminalIdSql).append("::uuid, ");//terminal_id
        query.append(departmentIdSql).append("::uuid, ");//department_id
        query.append("NULL::uuid, ");
        query.append("false::boolean, ");
        // An empty list gives "ARRAY [ ]" with the type cast, which is a valid empty array.
        query.append("ARRAY [ ");
        for (int i = 0; i < printerSettingsList.size(); ++i) {
            InfoPrinterSettings set = printerSettingsList.get(i);
            String id = set.id == null ? "NULL" : DatabaseUtils.sqlEscapeString(set.id);
            // SQL keywords are case-insensitive, so "NUll" is read as NULL.
            String department = set.departmentId == null ? "NUll" : DatabaseUtils.sqlEscapeString(set.departmentId);
            String category = set.courseCategoryId == null ? "NUll" : DatabaseUtils.sqlEscapeString(set.courseCategoryId);
            String printerName = DatabaseUtils.sqlEscapeString(set.printerName);
            String comPort = set.comPort == null ? "NULL" : DatabaseUtils.sqlEscapeString(set.comPort);
            String password = set.password == null ? "NULL" : DatabaseUtils.sqlEscapeString(set.password);
            String terminal = set.terminalId == null ? "NULL" : DatabaseUtils.sqlEscapeString(set.terminalId);

            query.append("("); //printer settings(row)
            query.append(id).append("::uuid, ");//id
            query.append(department).append("::uuid, ");//department_id
            query.append(printerName).append("::character varying, ");//printer_name
            query.append(set.size).append("::integer, ");//print_size
            query.append(set.type).append("::integer, ");//print_type
            query.append(set.printerType).append("::integer, ");//printer_type
            query.append(set.model).append("::integer, ");//model
            query.append("true::boolean, ");
            query.append("2").append("::integer, ");
            query.append(category).append("::uuid, ");//category_id
            query.append(terminal).append("::uuid, ");//terminal_id
            query.append("false::boolean, ");
            query.append("2").append("::integer, ");
            query.append(comPort).append("::character varying, ");//com_port
            query.append(set.baundrate).append("::integer, ");//baunderate
            query.append(password).append("::character varying, ");//password
            // Each row ends with 0 and an empty array literal, and the fields must stay in the
            // order of printer.printer_setting.
            query.append("0, '{}' )");
            if (i != printerSettingsList.size() - 1) {
                query.append(", ");
            }
        }
        query.append("]::printer.printer_setting[])");
        return query.toString();
    }

    /**
     * This selects done slips of the current work date that either have RunerStatus 0 or have
     * RunerStatus 1 for this runner. An empty runnerId produces "= NULL", which matches nothing in
     * SQL, so only status-0 slips come back.
     */
    private String generateRunnerSlipProgress(String runnerId) {
        return "SELECT pb.\"Id\", pb.\"UserId\", pb.\"RunerId\", pb.\"BillId\", pb.\"BillCourseId\", pb.\"CourseId\", " +
                "pb.\"TableId\", pb.\"TimeEnd\", pb.\"RunerStatus\", tb.\"Number\", h.\"Title\", c.\"Title\", b.\"Number\" FROM \"SlipData\" AS pb " +
                "JOIN \"Bill\" AS b ON b.\"Id\" = pb.\"BillId\" " +
                "LEFT JOIN \"Table\" AS tb ON tb.\"Id\" = b.\"TableId\" " +
                "LEFT JOIN \"Hall\" AS h ON h.\"Id\" = tb.\"HallId\" " +
                "JOIN \"Course\" AS c ON c.\"Id\" = pb.\"CourseId\" " +
                "WHERE pb.\"WorkDate\" = \"getWorkDate\"() AND pb.\"IsDone\" = TRUE AND " +
                "(pb.\"RunerStatus\" = 0" + " OR " + "(pb.\"RunerId\" = " + (TextUtils.isEmpty(runnerId) ? "NULL" : DatabaseUtils.sqlEscapeString(runnerId)) + " AND pb.\"RunerStatus\" = 1))";
    }

    /**
     * This selects only status-2 slips of this runner. An empty runnerId matches no rows.
     */
    private String generateRunnerSlipAccepted(String runnerId) {
        return "SELECT pb.\"Id\", pb.\"UserId\", pb.\"RunerId\", pb.\"BillId\", pb.\"BillCourseId\", pb.\"CourseId\", " +
                "pb.\"TableId\", pb.\"TimeEnd\", pb.\"RunerStatus\", tb.\"Number\", h.\"Title\", c.\"Title\", b.\"Number\" FROM \"SlipData\" AS pb " +
                "JOIN \"Bill\" AS b ON b.\"Id\" = pb.\"BillId\" " +
                "LEFT JOIN \"Table\" AS tb ON tb.\"Id\" = b.\"TableId\" " +
                "LEFT JOIN \"Hall\" AS h ON h.\"Id\" = tb.\"HallId\" " +
                "JOIN \"Course\" AS c ON c.\"Id\" = pb.\"CourseId\" " +
                "WHERE pb.\"WorkDate\" = \"getWorkDate\"() AND pb.\"IsDone\" = TRUE AND " +
                "(pb.\"RunerStatus\" = 2" + " AND " + "pb.\"RunerId\" = " + (TextUtils.isEmpty(runnerId) ? "NULL" : DatabaseUtils.sqlEscapeString(runnerId)) + ")";
    }

    /**
     * This selects this user's done slips with RunerStatus 0 or 1 on the current work date. An
     * empty waiterId matches no rows.
     */
    private String generateWaiterSlipProgress(String waiterId) {
        return "SELECT pb.\"Id\", pb.\"UserId\", pb.\"RunerId\", pb.\"BillId\", pb.\"BillCourseId\", pb.\"CourseId\", " +
                "pb.\"TableId\", pb.\"TimeEnd\", pb.\"RunerStatus\", tb.\"Number\", h.\"Title\", c.\"Title\", b.\"Number\" FROM \"SlipData\" AS pb " +
                "JOIN \"Bill\" AS b ON b.\"Id\" = pb.\"BillId\" " +
                "LEFT JOIN \"Table\" AS tb ON tb.\"Id\" = b.\"TableId\" " +
                "LEFT JOIN \"Hall\" AS h ON h.\"Id\" = tb.\"HallId\" " +
                "JOIN \"Course\" AS c ON c.\"Id\" = pb.\"CourseId\" " +
                "WHERE pb.\"WorkDate\" = \"getWorkDate\"() AND pb.\"UserId\" = " + (TextUtils.isEmpty(waiterId) ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId)) + " AND pb.\"IsDone\" = TRUE AND " +
                "pb.\"RunerStatus\" IN (0, 1)";
    }

    /**
     * This is the same filter as the waiter progress query, but for RunerStatus 2 only.
     */
    private String generateWaiterSlipAccepted(String waiterId) {
        return "SELECT pb.\"Id\", pb.\"UserId\", pb.\"RunerId\", pb.\"BillId\", pb.\"BillCourseId\", pb.\"CourseId\", " +
                "pb.\"TableId\", pb.\"TimeEnd\", pb.\"RunerStatus\", tb.\"Number\", h.\"Title\", c.\"Title\", b.\"Number\" FROM \"SlipData\" AS pb " +
                "JOIN \"Bill\" AS b ON b.\"Id\" = pb.\"BillId\" " +
                "LEFT JOIN \"Table\" AS tb ON tb.\"Id\" = b.\"TableId\" " +
                "LEFT JOIN \"Hall\" AS h ON h.\"Id\" = tb.\"HallId\" " +
                "JOIN \"Course\" AS c ON c.\"Id\" = pb.\"CourseId\" " +
                "WHERE pb.\"WorkDate\" = \"getWorkDate\"() AND pb.\"UserId\" = " + (TextUtils.isEmpty(waiterId) ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId)) + " AND pb.\"IsDone\" = TRUE AND " +
                "pb.\"RunerStatus\" = 2";
    }

    private String generateRunnerTakeSlipQuery(String slipId, String runnerId) {
        StringBuilder query = new StringBuilder();
        runnerId = runnerId == null ? "NULL" : DatabaseUtils.sqlEscapeString(runnerId);
        slipId = slipId == null ? "NULL" : DatabaseUtils.sqlEscapeString(slipId);
        query.append("SELECT * FROM \"slip_runner_take\"(").append(runnerId).append("::uuid, ")
                .append(slipId).append("::uuid)");
        return query.toString().trim();
    }

    private String generateRunnerCancelSlipQuery(String slipId, String runnerId) {
        StringBuilder query = new StringBuilder();
        runnerId = runnerId == null ? "NULL" : DatabaseUtils.sqlEscapeString(runnerId);
        slipId = slipId == null ? "NULL" : DatabaseUtils.sqlEscapeString(slipId);
        query.append("SELECT * FROM \"slip_runner_cancel\"(").append(runnerId).append("::uuid, ")
                .append(slipId).append("::uuid)");
        return query.toString().trim();
    }

    private String generateWaiterConfirmSlipQuery(String slipId, String waiterId) {
        StringBuilder query = new StringBuilder();
        waiterId = waiterId == null ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId);
        slipId = slipId == null ? "NULL" : DatabaseUtils.sqlEscapeString(slipId);
        query.append("SELECT * FROM \"slip_waiter_confirm\"(").append(waiterId).append("::uuid, ")
                .append(slipId).append("::uuid)");
        return query.toString().trim();
    }

    private String generateWaiterCancelSlipQuery(String slipId, String waiterId) {
        StringBuilder query = new StringBuilder();
        waiterId = waiterId == null ? "NULL" : DatabaseUtils.sqlEscapeString(waiterId);
        slipId = slipId == null ? "NULL" : DatabaseUtils.sqlEscapeString(slipId);
        query.append("SELECT * FROM \"slip_waiter_cancel\"(").append(waiterId).append("::uuid, ")
                .append(slipId).append("::uuid)");
        return query.toString().trim();
    }
}
