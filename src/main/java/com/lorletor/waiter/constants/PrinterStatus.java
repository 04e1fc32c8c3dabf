/*
 * Integer printer sharing codes 0 to 2, where SHARE is 0, the int field default.
 */
package com.lorletor.waiter.constants;

public class PrinterStatus {
    public final static int SHARE = 0;
    public final static int PERSONAL = 1;
    public final static int MOBILE = 2;
}
