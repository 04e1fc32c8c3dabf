/*
 * Plain holder for one reservation: client, contact, party size, table, date-time text, int status
 * and description.
 */
package com.lorletor.waiter.ui_models;

public class UIReserve {
    public String reserveId;
    public String dateTime;
    public String clientName;
    public String phoneNumber;
    public String forWhom;
    public int peopleCount;
    public String tableId;
    public String tableNumber;
    public int status;
    public String description;
}
