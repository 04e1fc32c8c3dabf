/*
 * Generic list entry made of an int type, an id and a title.
 */
package com.lorletor.waiter.ui_models;

public class UIItem {

    public int type;

    public String id;
    public String title;

    public UIItem() {
    }
}
