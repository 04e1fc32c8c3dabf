/*
 * Public-field record with no behavior; accumulationAccount and discount are int, while validTo
 * and updatedAt are unparsed strings.
 */
package com.lorletor.waiter.db_models;

public class InfoClientCard {
    public String id;
    public String clientId;
    public String cardNumber;
    public int accumulationAccount;
    public String marketingEventId;
    public String validTo;
    public int discount;
    public boolean isActive;
    public String updatedAt;
    public String restaurantId;
    public String fromRestaurantId;
    public String cardCode;
}
