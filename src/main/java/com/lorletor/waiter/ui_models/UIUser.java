/*
 * Plain holder for one user's id, name, password, card code and position.
 */
package com.lorletor.waiter.ui_models;

public class UIUser {
    public String id;
    public String name;
    public String password;
    public String cardCode;
    public String position;
    public boolean isPosition;
}
