/*
 * Public-field record of four string ids and a double deposit.
 */
package com.lorletor.waiter.db_models;

public class InfoClientDeposit {
    public String id;
    public String clientId;
    public String restaurantId;
    public String billId;
    public double deposit;
}
