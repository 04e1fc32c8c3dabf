/*
 * Public-field record linking two category id strings, with an active flag.
 */
package com.lorletor.waiter.db_models;

public class InfoCourseCategoryCategory {
    public String id;
    public String parentCategoryId;
    public String childCategoryId;
    public boolean isActive;
    public String updatedAt;
}
