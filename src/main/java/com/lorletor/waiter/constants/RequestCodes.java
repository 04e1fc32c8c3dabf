/*
 * Integer request codes for screens and dialogs, all distinct, so a result handler can match them
 * by equality. Every value is below 65536, within the 16-bit limit that Android's fragment-based
 * result APIs place on request codes.
 */
package com.lorletor.waiter.constants;

public class RequestCodes {
    /**
     * Screen codes run from 1000 to 1014 with no gaps.
     */
    public final static int BILL_DETAIL_ACTIVITY = 1000;
    public final static int HALL_PLAN_ACTIVITY = 1001;
    public final static int MENU_ACTIVITY = 1002;
    public final static int SEARCH_MENU_ACTIVITY = 1003;
    public final static int POPULAR_COURSE_ACTIVITY = 1004;
    public final static int BILL_SETTINGS_ACTIVITY = 1005;
    public final static int CLIENT_LIST_ACTIVITY = 1006;
    public final static int SETTINGS_ACTIVITY = 1007;
    public final static int SERVICE_SETTINGS_ACTIVITY = 1008;
    public final static int COURSE_EDIT_ACTIVITY = 1009;
    public final static int CLOSED_BILL_DETAIL_ACTIVITY = 1010;
    public final static int RESIGN_ACTIVITY = 1011;
    public final static int SCAN_QR_CODE_ACTIVITY = 1012;
    public final static int BILL_SUM_ACTIVITY = 1013;
    public final static int PRINTER_SETTINGS_ACTIVITY = 1014;

    /**
     * Dialog codes run from 2001 to 2020, and BUSY_TABLE_DIALOG below supplies 2013 out of order;
     * a new dialog code must not reuse 2013.
     */
    public final static int CLIENT_CARD_DIALOG = 2001;
    public final static int PERMISSION_LOGIN_DIALOG = 2002;
    public final static int VALUE_DIALOG = 2003;
    public final static int USER_LIST_DIALOG = 2004;
    public final static int DISCOUNT_DIALOG = 2005;
    public final static int LOGIN_DIALOG = 2006;
    public final static int ACTION_LIST_DIALOG = 2007;
    public final static int TIME_TABLE_DIALOG = 2008;
    public final static int ERROR_DIALOG = 2009;
    public final static int PROGRESS_DIALOG = 2010;
    public final static int TEXT_INPUT_DIALOG = 2011;
    public final static int ACTION_PRIZE_LIST_DIALOG = 2012;
    public final static int CLOSE_BILL_DIALOG = 2014;
    public final static int DESCRIPTION_DIALOG = 2015;
    public final static int OK_CANCEL_DIALOG = 2016;
    public final static int DATA_LOAD_ERROR_DIALOG = 2017;
    public final static int CLIENT_SELECT_DIALOG = 2018;
    public final static int OPTION_SELECT_DIALOG = 2019;
    public final static int FISCAL_PRINTER_DIALOG = 2020;

    public final static int BUSY_TABLE_DIALOG = 2013;

    /**
     * Sits at 2021, right after the dialog codes, so a range test such as code >= 2001 would group
     * it with the dialogs.
     */
    public final static int NOTIFICATIONS_ACTIVITY = 2021;
}
