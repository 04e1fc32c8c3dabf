package com.lorletor.waiter.db_models;

/**
 * Department db table. Consists of {@link #id}, {@link #isActive}, {@link #title}, {@link #stockId}, {@link #updatedAt}
 */
public class InfoDepartment {
    /**
     * A department may point to a stock through stockId.
     */
    public String id;
    public boolean isActive;
    public String title;
    public String stockId;
    public String updatedAt;
}
