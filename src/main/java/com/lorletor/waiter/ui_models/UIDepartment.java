/*
 * Menu department with id, title and the id of its stock.
 */
package com.lorletor.waiter.ui_models;

public class UIDepartment {

    public String id;
    public String title;
    public String stockId;

    public UIDepartment() {
    }
}
