/*
 * Holds a bill course, a bill table or both, with a separate flag for each.
 */
package com.lorletor.waiter.ui_models;

public class UIBillCourseContainer {

    public UIBillCourse billCourse;
    public UIBillTable billTable;
    public boolean isBillCourse;
    public boolean isBillTable;
}
