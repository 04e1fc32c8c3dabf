/*
 * Public-field record with no behavior; the four colors are long, the times are unparsed strings
 * and tax is an int.
 */
package com.lorletor.waiter.db_models;

public class InfoSettings {

	public String id;
	public String syncKey;
	public String adminRole;
	public String transitionTime;
	public String serverTime;
	public int tax;
    public boolean isInvite;
    public String authKey;
    public String deviceId;
	public long categoryButtonColor;
	public long categoryTextColor;
    public long courseButtonColor;
	public long courseTextColor;
    public String updatedAt;
}
