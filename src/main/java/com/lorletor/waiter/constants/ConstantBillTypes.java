/*
 * Integer codes for bill state.
 */
package com.lorletor.waiter.constants;

public class ConstantBillTypes {
    /**
     * Equal to 0, so an int field that was never assigned reads as an open bill.
     */
    public final static int OPEN_BILL = 0;
    public final static int CLOSED_BILL = 1;
    public final static int ERROR = 0x12345678;
}
