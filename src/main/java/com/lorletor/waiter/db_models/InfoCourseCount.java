package com.lorletor.waiter.db_models;

/**
 * Course count db table. Consists of {@link #id}, {@link #updatedAt}, {@link #courseId}, {@link #countLeft}
 */
public class InfoCourseCount {
    /**
     * The count left for a course is stored as a float, as with bill course counts.
     */
    public String id;
    public String updatedAt;
    public String courseId;
    public float countLeft;
}
