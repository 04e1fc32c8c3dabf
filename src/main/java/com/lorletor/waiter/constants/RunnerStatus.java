/*
 * Integer runner task states 0 to 2, where ACTIVE is 0, the int field default.
 */
package com.lorletor.waiter.constants;

public class RunnerStatus {
    public final static int ACTIVE = 0;
    public final static int TAKEN = 1;
    public final static int DONE = 2;
}
