/*
 * Plain holder of one terminal's id, device name, flags and count.
 */
package com.lorletor.waiter.model;

public class TerminalStatusData {
    public String terminalId;
    public String deviceName;
    public boolean isNew;
    public boolean isActive;
    public int totalCount;
}
