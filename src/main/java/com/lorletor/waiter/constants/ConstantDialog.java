/*
 * Integer identifiers for dialog switches and dialogs, all distinct and all in the 0x010012xx
 * block, with NUMBER_OF_PEOPLE listed out of numeric order among the switches.
 */
package com.lorletor.waiter.constants;

public class ConstantDialog {
    // switchers
    public final static int SERVICE_FLAG = 0x01001230;
    public final static int DISCOUNT_FLAG = 0x01001231;
    public final static int DESCRIPTION_FLAG = 0x01001232;
    public final static int BIND_CLIENT_FLAG = 0x01001235;
    public final static int NUMBER_OF_PEOPLE = 0x01001233;

    // dialogs
    public final static int CHANGE_WAITER = 0x01001234;
    public final static int CLOSE_BILL = 0x01001237;
    public final static int LEAVE_NEW_BILL = 0x01001236;
    public final static int MODIFIER = 0x01001238;
    public final static int OK_BUTTON = 0x01001239;
    /**
     * The values are hex, so 0x01001239 is followed by 0x01001240, a numeric step of 7; code
     * cannot step through these identifiers by adding 1.
     */
    public final static int NEW_MODIFIER = 0x01001240;
    public final static int PERSONAL_CODE = 0x01001241;
    public final static int UPDATE_DEPOSIT = 0x01001242;
    public final static int CANCEL = 0x01001243;
    public final static int CHANGE = 0x01001244;
    public final static int ADD_BILL = 0x01001245;
}
