/*
 * Wraps bill settings with flags for update, deposit and data-load error, plus a client deposit
 * record and its deposit info model.
 */
package com.lorletor.waiter.ui_models;

import com.lorletor.waiter.db_models.InfoClientDeposit;
import com.lorletor.waiter.table_models.UIClientDepositInfo;

public class UIBillSettingsContainer {

    public boolean isBillUpdate;
    public boolean isDeposit;
    public boolean isDataLoadError;
    public UIBillSettings settings;
    public InfoClientDeposit deposit;
    public UIClientDepositInfo depositInfo;
}
