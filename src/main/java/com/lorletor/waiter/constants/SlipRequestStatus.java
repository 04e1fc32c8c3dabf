/*
 * Integer slip request states: NONE is 0, the int field default, and TIMER is 1.
 */
package com.lorletor.waiter.constants;

public class SlipRequestStatus {
    public final static int NONE = 0;
    public final static int TIMER = 1;
}
