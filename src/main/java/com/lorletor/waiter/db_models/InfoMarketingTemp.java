/*
 * Public-field record with no behavior; payType is a string and amount is a double.
 */
package com.lorletor.waiter.db_models;

public class InfoMarketingTemp {
	public String id;
	public String marketingEventId;
    public String clientId;
    public String billId;
    public String workDate;
    public String dateTime;
    public double amount;
    public String payType;
    public boolean isActive;
    public String updatedAt;
}
