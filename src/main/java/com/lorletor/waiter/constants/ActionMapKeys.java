/*
 * String keys for the entries of an action map, one constant per key, so code that writes an entry
 * and code that reads it spell the key the same way.
 */
package com.lorletor.waiter.constants;

public class ActionMapKeys {
    public final static String ID = "id";
    public final static String TERM = "term";
    public final static String PRIZE = "prize";
    public final static String TYPE = "type";
    public final static String COUNT = "count";
    public final static String QUANTITY = "quantity";
    /**
     * Holds "course_id", while IntentConstants.COURSE_ID holds "courseId", so the two constants
     * are different keys and cannot be swapped.
     */
    public final static String COURSE_ID = "course_id";
    public final static String VALUE = "value";
    public final static String LEVELS = "levels";
    public final static String COURSES = "courses";
    public final static String DISCOUNT = "discount";
    public final static String AMOUNT = "amount";


}
