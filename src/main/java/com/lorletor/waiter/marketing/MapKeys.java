/*
 * Holds string keys, most of them used by the prize classes to fill the maps getPrize returns.
 */
package com.lorletor.waiter.marketing;

public class MapKeys {

    public static final String COURSE_ID="course_id";
    public static final String COUNT="count";
    public static final String VALUE="value";
    public static final String TYPE="type";

    public static final String FROM_NOTIFICATION="from_notification";

}
