/*
 * Integer codes for query outcomes and errors.
 */
package com.lorletor.waiter;

public class QueryStatus {
	
	/**
	 * SUCCESS, FAILURE and RUNNING share the prefix 0x0123456 and differ only in the last hex
	 * digit.
	 */
	public static final int SUCCESS = 0x01234560;

	public static final int FAILURE = 0x01234561;
	
	public static final int RUNNING = 0x01234562;
	
	/**
	 * Error codes sit in a separate low range from the three codes above.
	 */
	public static final int WIFI_ERROR = 0x00000102;
	public static final int CONNECTION_ERROR = 0x00000103;
	public static final int SQL_QUERY_ERROR = 0x00000104;
	public static final int UNDEFINED_ERROR = 0x00000105;
	public static final int INCORRECT_VERSION = 0x00000107;
	public static final int CLOSED_BILL_ERROR = 0x00000109;
	public static final int STOP_LIST_ERROR = 0x00000108;

	public static final int EMPTY_BILL = 0x00000112;
	public static final int NO_ENOUGH_COUNT = 0x00000110;
	public static final int NO_ENOUGH_COUNT_IN_BONUS = 0x00000111;
	public static final int CLIENT_NOT_FOUND_ERROR = 0x0000113;

	public static final int DATA_LOAD_ERROR = 0x00000113;
	
}
