/*
 * Shows a list of UISlip items and adds nothing else to BaseView.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UISlip;

import java.util.List;

public interface DoneSlipsView extends  BaseView{
    void showSlips(List<UISlip> slips);
}
