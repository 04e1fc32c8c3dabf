package com.lorletor.waiter.db_models;

/**
 * Course db table. Consists of {@link #id}, {@link #title}, {@link #updatedAt}, {@link #price}, {@link #tax},
 * {@link #courseCategoryId}, {@link #isActive}
 */
public class InfoCourse {
    /**
     * A menu item row; parentCourseId and parentId are separate fields.
     */
    public String id;
    public String title;
    public String prepareTime;
    public String updatedAt;
    /**
     * The price is a double, and there is a separate priceForOnlineOrder for online orders.
     */
    public double price;
    public int tax;
    public String courseCategoryId;
    public String parentCourseId;
    public boolean isActive;
    public boolean isPiece;
    public boolean onlineOrder;
    public double priceForOnlineOrder;
    public boolean onlineVisibility;
    public boolean isVisible;
    public boolean isNew;
    public long buttonColor;
    public long textColor;
    public boolean isException;
    public String parentId;
}
