/*
 * The name of a settings collection and the string keys for the entries in it.
 */
package com.lorletor.waiter.constants;

public final class ConstantPreference {
    public final static String PREFERENCE_NAME = "SETTINGS";
    public final static String IS_FIRST_TIME = "IS_FIRST_TIME";
    public final static String USER_ID = "USER_ID";
    public final static String USER_NAME = "USER_NAME";
    public final static String RESTAURANT_ID = "RESTAURANT_ID";
    /**
     * Several keys differ from their field names, for example RESTAURANT_TITLE is
     * "RESTAURANT_NAME" and SERVER_ADDRESS is "ADDRESS"; if a string changes, values already saved
     * under the old text are no longer found.
     */
    public final static String RESTAURANT_TITLE = "RESTAURANT_NAME";
    public final static String SERVICE_VALUE = "SERVICE";
    public final static String TAX = "TAX";
    public final static String DATABASE_NAME = "DB_NAME";
    public final static String SERVER_ADDRESS = "ADDRESS";
    public final static String VERSION = "VERSION";
    public final static String SHOW_BILL_SUM = "SHOW_BILL_SUM";
    public final static String TERMINAL_ID = "TERMINAL_ID";
}
