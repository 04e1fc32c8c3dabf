/*
 * Integer print scope codes numbered 0 to 2, with BILL_PRINT at 0.
 */
package com.lorletor.waiter.constants;

public class PrintTypes {
    public static final int BILL_PRINT = 0;
    public static final int DEPARTMENT_CATEGORY = 1;
    public static final int ALL_DEPARTMENTS = 2;
}
