/*
 * Plain holder pairing a restaurant's id with its display title; the empty constructor leaves both
 * null.
 */
package com.lorletor.waiter.ui_models;

public class InfoRestaurant {

    public String id;
    public String title;

    public InfoRestaurant() {
    }
}
