/*
 * Menu entry holding a category and a course, with isCourse as the flag.
 */
package com.lorletor.waiter.ui_models;

public class UICourseContainer {

    public boolean isCourse;
    public UICategory category;
    public UICourse course;
}
