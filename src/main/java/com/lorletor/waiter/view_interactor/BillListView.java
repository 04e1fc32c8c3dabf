/*
 * List screen for UIBill items that shows a batch, marks one as selected, and can open the page
 * for a new bill.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIBill;

import java.util.ArrayList;

public interface BillListView extends BaseView{
    void openNewBillPage();

    void showResult(ArrayList<UIBill> tableList);
    void selectItem(UIBill to);
}
