/*
 * Data load status: percent progress, load result, terminal activity, version check with version
 * and download url, device and terminal ids, and the count of mobile terminals.
 */
package com.lorletor.waiter.ui_models;

public class UIDataLoad {

    public boolean terminalIsActive;
    public boolean isPercent;
    public boolean dataLoadResult;

    public boolean isDataLoad;
    public boolean isVersionCheck;

    public int version;
    public int percent;

    public String deviceName;
    public String terminalId;
    public String newVersionUrl;
    public int totalMobileTerminalsCount;
}
