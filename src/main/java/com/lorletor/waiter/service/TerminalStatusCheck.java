/*
 * Plain holder of a terminal id, an active flag and two counts.
 */
package com.lorletor.waiter.service;

public class TerminalStatusCheck
{
	public String terminalId;

	public boolean isTerminalServiceActive;

	public int totalActive;

	public int totalAllowed;
}
