/*
 * Staff position names as strings, matched by their exact text.
 */
package com.lorletor.waiter.constants;

public class ConstantPosition {
    public final static String WAITER = "waiter";
    public final static String HOSTESS = "hostess";
    public final static String MANAGER = "manager";
    public final static String COOK = "cook";
    public final static String BARMAN = "barman";
    public final static String RUNNER = "runner";
    /**
     * Holds "casher"; comparisons must go through this constant, since its text differs from the
     * field name.
     */
    public final static String CASHIER = "casher";
    public final static String BOOK_KEEPER = "bookkeeper";
}
