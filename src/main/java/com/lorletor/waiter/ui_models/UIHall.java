/*
 * Hall with an id and a display title; the empty constructor leaves both null.
 */
package com.lorletor.waiter.ui_models;

public class UIHall {

    public String id;

    public String title;

    public UIHall() {
    }
}
