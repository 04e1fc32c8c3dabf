/*
 * Row model holding an id and int type alongside slots for a cart line, an action course, saved
 * bill courses, a table and a bill table.
 */
package com.lorletor.waiter.ui_models;

public class UIBillCourseItem {

    public String id;
    public int type;
    public UICourseInCart courseInCart;
    public UIActionCourse actionCourseInCart;

    public UIBillCourse billCourse;
    public UIBillCourse actionBillCourse;

    public UITable table;
    public UIBillTable billTable;
}
