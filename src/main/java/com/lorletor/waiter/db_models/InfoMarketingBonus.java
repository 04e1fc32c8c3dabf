package com.lorletor.waiter.db_models;

/**
 * Public-field record with no behavior; quantity, amount and value are float rather than double,
 * type is a string, and level, status and validInterval are int.
 */
public class InfoMarketingBonus {
	public String id;
	public String fromClientId;
	public String clientId;
	public String type;
	public String toBillId;
	public String fromBillId;
	public String courseId;
	public float quantity;
	public float amount;
	public float value;
	public String validity;
	public int level;
	public int status;
    public int validInterval;
	public String receivedDateTime;
	public String tookDateTime;
	public String marketingEventId;
	public String updatedAt;
    public boolean isActive;
    public String clientCardId;
    public boolean isActivity;
    public String billCourseId;
}
