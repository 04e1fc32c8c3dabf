/*
 * Integer output kinds for printing: BILL is 0 and SLIP is 1.
 */
package com.lorletor.waiter.constants;

public class PrintOutputType {
    public static final int BILL = 0;
    public static final int SLIP = 1;
}
