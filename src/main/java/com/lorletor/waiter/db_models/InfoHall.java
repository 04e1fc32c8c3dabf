package com.lorletor.waiter.db_models;

/**
 * Hall db table. Consists of {@link #id}, {@link #isActive}, {@link #title}, {@link #workDate}, {@link #updatedAt}
 */
public class InfoHall {
    /**
     * A hall row, which includes a work date.
     */
    public String id;
    public boolean isActive;
    public String title;
    public String workDate;
    public String updatedAt;
}
