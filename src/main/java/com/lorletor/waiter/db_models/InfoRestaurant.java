/*
 * Public-field record of two strings, id and title.
 */
package com.lorletor.waiter.db_models;

public class InfoRestaurant {
    public String id;
    public String title;
}
