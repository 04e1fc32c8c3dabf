/*
 * Public-field record with no behavior; dateTime and workDate are unparsed strings, and status and
 * peopleCount are int.
 */
package com.lorletor.waiter.db_models;

public class InfoTableReserved {

	public String id;
	public String tableId;
	public int peopleCount;
	public String description;
	public String forWhom;
    public String contactInformation;
    public String dateTime;
    public int status;
    public String clientId;
    public String workDate;
    public boolean isActive;
    public String updatedAt;
}
