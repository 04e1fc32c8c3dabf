/*
 * Plain holder with seven distinct int codes, 0 through 6, beside a table flag and two int fields
 * for a request status and an error code.
 */
package com.lorletor.waiter.ui_models;

public class UIResignHolder {
    public static final int SUCCESS = 0;
    public static final int HANDLED_ERROR = 1;
    public static final int RESIGN_WITH_LESS_COUNT = 2;
    public static final int NO_COURSE_LEFT = 3;
    public static final int NOT_OPENED_BILL = 4;
    public static final int TABLE_IS_NOT_ACTIVE = 5;
    public static final int DATA_LOAD_ERROR = 6;

    public boolean isTable;
    public int requestStatus;
    public int errorCode;
}
