/*
 * Integer tags for the kinds of bill items and cart items.
 */
package com.lorletor.waiter.constants;

public class BillItemTypes {
    public final static int BILL_COURSE = 0;
    public final static int BILL_TABLE = 1;
    public final static int BILL_ACTION_COURSE = 2;
    /**
     * Values run 0 to 5 with no gaps, and each in-cart tag is its bill tag plus 3, for example
     * BILL_COURSE 0 and COURSE_IN_CART 3.
     */
    public final static int COURSE_IN_CART = 3;
    public final static int TABLE_IN_CART = 4;
    public final static int ACTION_COURSE_IN_CART = 5;
}
