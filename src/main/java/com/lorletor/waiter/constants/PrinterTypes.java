/*
 * Printer kind flag: 1 is fiscal and 0 is non-fiscal, so an int field that was never assigned
 * means non-fiscal.
 */
package com.lorletor.waiter.constants;

public class PrinterTypes {
    public final static int FISCAL_PRINTER = 1;
    public final static int NON_FISCAL_PRINTER = 0;
}
