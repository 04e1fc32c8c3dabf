/*
 * Hall picker that shows a list of UIHall items and marks one as selected.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIHall;

import java.util.ArrayList;

public interface HallListView extends BaseView{
    void showResult(ArrayList<UIHall> hallList);
    void selectItem(UIHall to);
}
