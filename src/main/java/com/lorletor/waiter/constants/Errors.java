/*
 * Integer codes for success and error.
 */
package com.lorletor.waiter.constants;

public class Errors {
    /**
     * Neither value is 0, so an int field that was never assigned matches neither code.
     */
    public final static int SUCCESS = 1;
    public final static int ERROR = 2;
}
