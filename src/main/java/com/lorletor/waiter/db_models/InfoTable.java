/*
 * Public-field record with no behavior; coordinate is a single string, servicePercent and
 * timeMinimum are int, and deposit and timePrice are double.
 */
package com.lorletor.waiter.db_models;

public class InfoTable {
	public String id;
	public String hallId;
	public String hallPlanId;
	public String number;
	public int servicePercent;
    public boolean isActive;
    public String coordinate;
    public double deposit;
    public double timePrice;
    public boolean isTimeDiscount;
    public boolean isTimeService;
    public int timeMinimum;
    public String updatedAt;
}
