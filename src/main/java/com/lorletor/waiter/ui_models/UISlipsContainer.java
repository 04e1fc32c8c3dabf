/*
 * Plain holder for a slip list with confirm, cancel, runner and load flags and one slip id.
 */
package com.lorletor.waiter.ui_models;

import java.util.List;

public class UISlipsContainer {
    public List<UISlip> slips;
    public boolean confirmStatus;
    public boolean cancelStatus;
    public boolean isConfirm;
    public boolean isCancel;
    public boolean isRunner;
    public boolean isLoad;
    public String slipId;
}
