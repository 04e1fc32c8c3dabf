/*
 * Table attached to a bill for timed service, with minimum minutes, price, start and end strings,
 * amount and flags for time service and time discount.
 */
package com.lorletor.waiter.ui_models;

public class UIBillTable {

    public boolean isTimeService;
    public boolean isTimeDiscount;

    public String id;
    public String billId;
    public String tableId;
    public String tableNumber;
    public int timeMinimum; // в минутах
    public double timePrice;
    public int timeAmount;
    public String dateTime;
    public String timeStart;
    public String timeEnd;
    public double amount;
}
