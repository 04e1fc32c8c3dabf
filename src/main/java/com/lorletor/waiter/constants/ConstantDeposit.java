/*
 * Integer deposit-state codes; all five share the bits 0x00010044 and differ only in the second
 * byte: 0x00, 0x02, 0x03, 0x04 or 0x05.
 */
package com.lorletor.waiter.constants;

public class ConstantDeposit {
    public final static int DEPOSIT_IS_UPDATED_AND_NOT_ADDED_BILL = 0x00010044;
    public final static int DEPOSIT_SYNC = 0x00010244;
    public final static int DEPOSIT_IS_UPDATING = 0x00010444;
    public final static int DEPOSIT_IS_UPDATED = 0x00010544;
    public final static int DEPOSIT_IS_NOT_UPDATED = 0x00010344;

}
