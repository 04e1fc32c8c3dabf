/*
 * Public-field record of three strings: id, name and updatedAt.
 */
package com.lorletor.waiter.db_models;

public class InfoPosition {

    public String id;
    public String name;
    public String updatedAt;

}
