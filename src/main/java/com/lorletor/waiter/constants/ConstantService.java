/*
 * Integer operation and event codes written in hex with gaps between them, all distinct within
 * this class.
 */
package com.lorletor.waiter.constants;

public class ConstantService {
    public final static int CREATE_BILL = 0x00000011;
    public final static int UPDATE_BILL = 0x00000044;
    public final static int ADD_COURSE_TO_BILL = 0x00000022;
    public final static int CLOSE_BILL = 0x00000033;
    public final static int UPDATE_DEPOSIT = 0x00000120;
    public final static int UPDATE_BILLCOURSE_MODIFIERS = 0x00000077;
    public final static int UPDATE_BILLCOURSES = 0x00000066;
    /**
     * The value 0x101 equals DownloadStatus.SUCCESS, so a single switch or comparison that mixes
     * codes from both classes cannot tell these two apart.
     */
    public final static int ADD_MODIFIER = 0x00000101;
    public final static int BILL_CREATED = 0x00000121;
    public final static int BILL_UPDATED = 0x00000122;
    public final static int BILL_COURSE_ADDED = 0x00000123;
    public final static int START_BILL_TIME = 0x00000124;
    public final static int STOP_BILL_TIME = 0x00000125;
    public final static int CHANGE_WAITER = 0x00000088;
    public final static int UPDATE_BILLS_IN_DB = 0x00000055;
    public final static int DEACTIVATE_PERSONAL_CODE = 0x00000110;
}
