/*
 * Reservation status codes, numbered 0 to 7 with no gaps.
 */
package com.lorletor.waiter.constants;

public final class ConstantReserveStatus {
    /**
     * NEW is 0, so an int field that was never assigned reads as a new reservation.
     */
    public final static int NEW = 0;
    public final static int CHANGED = 1;
    public final static int CONFIRMED = 2;
    public final static int CANCELLED = 3;
    public final static int CANCELLED_BY_CLIENT = 4;
    public final static int REST_CONFIRMED_CANCEL = 5;
    public final static int DONE = 6;
    public final static int CANCELLED_AFTER_CONFIRM = 7;
}
