/*
 * Public-field record with no behavior; both colors are long, so values wider than 32 bits fit.
 */
package com.lorletor.waiter.db_models;

public class InfoCategory {
    public String id;
    public String title;
    public long buttonColor;
    public long textColor;
    public boolean isActive;
    public String departmentId;
    public boolean onlineVisibility;
    public String updatedAt;
}
