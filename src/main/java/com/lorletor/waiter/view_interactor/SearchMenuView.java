/*
 * Course search results screen: courses arrive with cart entries keyed by id and the search key,
 * plus activated actions and a float cart count.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;

import java.util.ArrayList;
import java.util.HashMap;

public interface SearchMenuView extends BaseView{
    void showResult(ArrayList<UICourse> courses, HashMap<String, UICourseInCart> coursesInCartById, String searchKey);
    void showActivatedActions(ArrayList<UIAction> actions);

    void updateCartView(float numberOfItems);

    void exit();
}
