/*
 * Public-field record with no behavior; plan is held as a single string.
 */
package com.lorletor.waiter.db_models;

public class InfoHallPlan {
    public String id;
    public boolean isActive;
    public String plan;
    public String hallId;
    public String workDate;
    public boolean isDefault;
    public String updatedAt;
}
