/*
 * Plain holder linking a table id to a bill, waiter name and status.
 */
package com.lorletor.waiter.ui_models;

public class UITableState {
    public String tableId;
    public String billNumber;
    public String billId;
    public String waiterName;
    public int status;
}
