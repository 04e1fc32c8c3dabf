/*
 * Result codes for a download, running from 0x101 to 0x109 with no gaps.
 */
package com.lorletor.waiter.constants;

public class DownloadStatus {
    /**
     * Same value as ConstantService.ADD_MODIFIER, so these codes must be kept apart from service
     * codes when they are compared.
     */
    public static final int SUCCESS = 0x00000101;
    public static final int WIFI_ERROR = 0x00000102;
    public static final int CONNECTION_ERROR = 0x00000103;
    public static final int SQL_QUERY_ERROR = 0x00000104;
    public static final int UNDEFINED_ERROR = 0x00000105;
    public static final int FAILURE = 0x00000106;
    public static final int INCORRECT_VERSION = 0x00000107;
    public static final int STOP_LIST_ERROR = 0x00000108;
    public static final int CLOSED_BILL_ERROR = 0x00000109;
}
