/*
 * Screen contract for a list of UISlip items that extends BaseView with separate loading,
 * error-code and success callbacks for taking a slip and for cancelling one.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UISlip;

import java.util.List;

public interface ActiveSlipsView extends BaseView{
    void showSlips(List<UISlip> slips);

    void showTakeSlipLoading(boolean show);
    void showTakeSlipError(int errorCode);
    void showTakeSlipSuccess();

    void showCancelSlipLoading(boolean show);
    void showCancelSlipError(int errorCode);
    void showCancelSlipSuccess();

    void showRunnerShouldTakeFirst();
}
