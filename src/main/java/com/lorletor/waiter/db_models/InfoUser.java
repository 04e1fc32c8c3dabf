/*
 * Public-field record with no behavior; every field is a string except the flags isActive and
 * isConvert and the int userType.
 */
package com.lorletor.waiter.db_models;

public class InfoUser {

    public String id;
    public boolean isActive;
    public boolean isConvert;
    public String firstName;
    public String lastName;
    public String patronymic;
    public String deviceType;
    public String deviceToken;
    public String updatedAt;
    public String positionId;
    public String deleteReason;
    public String deleteDate;
    public int userType;
    public String cardCode;
    public String password;

}
