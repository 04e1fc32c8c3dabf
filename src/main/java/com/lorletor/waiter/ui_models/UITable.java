/*
 * Plain holder for one table's hall and number, amount, deposit, service value and time-billing
 * settings: price, start, end, minimum and amount.
 */
package com.lorletor.waiter.ui_models;

public class UITable {
    public String hallId;
    public String hallTitle;
    public String tableId;
    public String tableNumber;
    public double amount;
    public boolean isTimeService;
    public boolean isTimeDiscount;
    public double timePrice;
    public String timeStart;
    public String timeEnd;
    public int timeMinimum;
    public int timeAmount;
    public int service;
    public String dateTime;
    public double deposit;
}
