/*
 * Public-field record with no behavior; code is an int, not a string.
 */
package com.lorletor.waiter.db_models;

public class InfoClientRestaurantCode {
    public String id;
    public String clientId;
    public int code;
    public boolean isActivated;
    public String updatedAt;
}
