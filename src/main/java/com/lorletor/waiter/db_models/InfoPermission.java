/*
 * Public-field record of four strings: id, section, name and updatedAt.
 */
package com.lorletor.waiter.db_models;

public class InfoPermission {
    public String id;
    public String section;
    public String name;
    public String updatedAt;
}
