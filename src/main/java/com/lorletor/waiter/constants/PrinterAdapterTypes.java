/*
 * Integer item kinds for a printer list, numbered 0 to 2 with no gaps.
 */
package com.lorletor.waiter.constants;

public class PrinterAdapterTypes {
    public final static int PRINTER_SETTINGS = 0;
    public final static int PRINT_TYPES = 1;
    public final static int PRINTERS = 2;
}
