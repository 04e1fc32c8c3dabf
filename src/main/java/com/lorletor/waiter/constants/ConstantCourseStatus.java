/*
 * Integer status codes for a course, where NOT_ADDED_TO_BILL is 0, the default of an int field.
 */
package com.lorletor.waiter.constants;

public class ConstantCourseStatus {
    public final static int NOT_ADDED_TO_BILL = 0;
    public final static int ADDED_TO_SERVER = 1;
    public final static int PRINTED = 2;
    public final static int SENDING_TO_SERVER = 3;
}
