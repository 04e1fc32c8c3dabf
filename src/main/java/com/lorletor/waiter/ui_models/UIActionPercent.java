/*
 * Flat description of an action's percentage effect: discount flag and value, prize type and
 * accumulation.
 */
package com.lorletor.waiter.ui_models;

public class UIActionPercent {

    public String actionId;
    public int actionType;
    public int discount;
    public boolean isDiscount;
    public String prizeType;
    public int accumulation;
}
