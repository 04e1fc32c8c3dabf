/*
 * Public-field record with no behavior; createdAt and updatedAt are kept as unparsed strings.
 */
package com.lorletor.waiter.db_models;

public class InfoClientRestaurant {
    public String id;
    public String referalClientId;
    public String clientId;
    public boolean isIgnored;
    public String createdAt;
    public String updatedAt;
    public boolean isActive;
}
