/*
 * Wraps a list of slips, which stays null until a caller assigns it.
 */
package com.lorletor.waiter.ui_models;

import java.util.List;

public class UIDoneSlipContainer {

    public List<UISlip> slips;

    public UIDoneSlipContainer() {
    }
}
