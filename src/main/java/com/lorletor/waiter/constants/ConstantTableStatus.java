/*
 * Integer codes for table state.
 */
package com.lorletor.waiter.constants;

public class ConstantTableStatus {
    public final static int TABLE_FREE = 0;
    public final static int TABLE_RESERVED = 1;
    public final static int TABLE_BUSY = 2;
    /**
     * The value 3 equals 1 | 2, the reserved and busy values OR-ed together.
     */
    public final static int TABLE_RESERVED_AND_BUSY = 3;
}
