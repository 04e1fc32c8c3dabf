/*
 * Menu load result: one flag per level, plus the parentId of the level being loaded. It carries
 * lists of departments, categories, courses and course counts, and a returnAsResult flag; any list
 * not filled stays null.
 */
package com.lorletor.waiter.ui_models;

import com.lorletor.waiter.db_models.InfoCourseCount;

import java.util.ArrayList;

public class UIMenuHolder {

    public boolean isDepartment;
    public boolean isCategory;
    public boolean isCourse;
    public boolean returnAsResult;

    public String parentId; // departmentId для категории, categoryId для блюда

    public ArrayList<UIDepartment> departments;
    public ArrayList<UICategory> categories;
    public ArrayList<UICourse> courses;
    public ArrayList<InfoCourseCount> courseCounts;
}
