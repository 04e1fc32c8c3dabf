/*
 * Plain mutable record with only public fields and no methods or constructor, so String fields
 * start as null, numbers as zero and booleans as false until a caller assigns them; ids, dates and
 * updatedAt are all unparsed strings, while money totals use double.
 */
package com.lorletor.waiter.db_models;

public class InfoBill {

	public String id;
	public String terminalId;
	public String clientCardId;
	public String tableId;
	public String number;
	public String openDate;
	public String closeDate;
	public String tableReserveId;
	public String hostessName;
	public String clientId;
	public int discount;
	public double entry;
	public double amount;
	public String payDescription;
	public String information;
	public boolean isActive;
	public int accumulationAccount;
	public double accumulationSum;
	public boolean isAccumulation;
	public int peopleCount;
	public String description;
	public String waiterId;
    public int billType;
    public int service;
    public int tax;
    public double serviceAmount;
    public double taxSum;
    public double discountAmount;
    public double coursesAmount;
    public double discountSum;
    public double deposit;
    public double tableDeposit;
    public String guestHostessId;
    public boolean isOnline;
    public String workDate;
    /**
     * Held as long rather than int, so a color value wider than 32 bits fits without truncation.
     */
    public long color;
    public String cardCode;
    public String updatedAt;
}
