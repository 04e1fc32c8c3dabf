/*
 * Public-field record of id, title, an active flag and a timestamp.
 */
package com.lorletor.waiter.db_models;

public class InfoStock {
public String id;
public String title;
public boolean isActive;
public String updatedAt;
}
