/*
 * Public-field record whose id is an int rather than a string.
 */
package com.lorletor.waiter.db_models;

public class InfoPopularCourse {
    public int id;
    public String courseId;
    public int position;
    public String updatedAt;
}
