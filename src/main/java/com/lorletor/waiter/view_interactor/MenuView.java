/*
 * Menu screen that shows departments, categories and courses, each course list arriving with the
 * cart entries under string keys and per-course count records. It exits by returning the whole
 * cart as a list.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIDepartment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface MenuView extends BaseView {
    void showDepartments(ArrayList<UIDepartment> departments);
    void showCategories(ArrayList<UICategory> categories);
    void showCourses(ArrayList<UICourse> courses, HashMap<String, UICourseInCart> cartList, List<InfoCourseCount> infoCourseCounts);
    void showActivatedActions(ArrayList<UIAction> actions);

    /**
     * Takes the search keyword together with an int position.
     */
    void updateNavigationView(String searchKeyWord, int position);
    /**
     * The cart count is a float, so it is not limited to whole numbers.
     */
    void updateCartView(float numberOfItems);

    void exitView(ArrayList<UICourseInCart> cart);
}
