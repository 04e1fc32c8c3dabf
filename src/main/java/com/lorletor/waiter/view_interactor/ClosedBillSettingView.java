/*
 * Shows the settings of a closed bill through a single showResult call.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIBillSettings;

public interface ClosedBillSettingView extends BaseView {
    void showResult(UIBillSettings to);
}
