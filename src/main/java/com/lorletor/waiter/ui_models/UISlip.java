/*
 * Plain holder for one slip's ids, table and course text, runner state and request timing, with a
 * helper that builds its table label.
 */
package com.lorletor.waiter.ui_models;

public class UISlip {
    public String id;
    public String userId;
    public String courseId;
    public String billCourseId;
    public String tableId;
    public String hall;
    public String table;
    public String billNumber;
    public String billId;
    public String courseName;
    public String courseReadyTime;
    public String runnerId;
    public int runnerStatus;
    public long updateTimeInMillis;
    public int requestStatus = 0;
    public long requestTimerStart = 0;

    /**
     * Returns "" when table is null or empty, even if hall is set; table "5" with hall "Main"
     * gives "5, Main", and a null hall gives "5".
     */
    public String getTableName() {
        String name = "";
        if (table != null && !table.isEmpty()) {
            name = table + ((hall != null && !hall.isEmpty()) ? ", " + hall : "");
        }
        return name;
    }
}
