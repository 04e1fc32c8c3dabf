/*
 * Plain holder for one notification: id, message, int type and author.
 */
package com.lorletor.waiter.ui_models;

public class UINotification {
    public String id;
    public String message;
    public int type;
    public String author;
}
