/*
 * Public-field record with no behavior; times and dates are unparsed strings, timeMinimum and
 * timeAmount are whole ints, and timePrice and amount are double.
 */
package com.lorletor.waiter.db_models;

public class InfoBillTable {

    public String id;
    public String billId;
    public String tableId;
    public String dateTime;
    public double timePrice;
    public double amount;
    public String timeStart;
    public String timeEnd;
    public boolean isTimeDiscount;
    public boolean isTimeService;
    public int timeMinimum;
    public int timeAmount;
    public boolean isActive;
    public String updatedAt;

}
