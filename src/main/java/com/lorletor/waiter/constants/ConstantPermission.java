/*
 * Permission names as strings, matched by their exact text.
 */
package com.lorletor.waiter.constants;

public class ConstantPermission {
    public final static String BILL_SUM = "bill_sum";
    public final static String BILL_CLOSE_WAITER = "bill_close_waiter";
    public static final String RESIGN_COURSE = "resign_course";
    public final static String SET_NEW_WAITER = "set_new_waiter";
    public final static String SET_CLIENT = "set_client";
    public final static String SET_SERVICE = "set_service";
    public final static String SET_DISCOUNT = "set_discount";
    public final static String CLIENT_VIEW_DATA = "client_view_data";
    /**
     * The stored string is "set_setup_print", not the field name in lower case, so code must refer
     * to this constant rather than build the text from the name.
     */
    public final static String SET_PRINTER = "set_setup_print";
}
