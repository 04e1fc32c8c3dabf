/*
 * Client record with name parts, phone, card code and number, restaurant and a sync flag.
 */
package com.lorletor.waiter.ui_models;

public class UIClient {

    public boolean isSync;

    public String id;
    public String firstName;
    public String lastName;
    public String fullName;
    public String patronymic;
    public String phone;
    public String cardCode;
    public String cardNumber;
    public String restaurantId;

    public UIClient() {
    }

    /**
     * Joins lastName, firstName and patronymic, skipping nulls and ignoring the fullName field.
     * Every part but lastName gets a leading space, so last "L", first "F" gives "L F", and a null
     * lastName leaves a leading space.
     */
    public String getFullName() {
        String fullName = "";
        if (lastName != null) {
            fullName += lastName;
        }

        if (firstName != null) {
            fullName += " " + firstName;
        }

        if (patronymic != null) {
            fullName += " " + patronymic;
        }

        return fullName;
    }
}
