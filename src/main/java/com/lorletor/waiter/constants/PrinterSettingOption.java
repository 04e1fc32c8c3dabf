/*
 * Integer option codes for a printer entry, numbered 0 to 2 with no gaps.
 */
package com.lorletor.waiter.constants;

public class PrinterSettingOption {
    public final static int TEST_PRINT = 0;
    public final static int DELETE = 1;
    public final static int PASSWORD = 2;
}
