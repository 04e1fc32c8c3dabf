/*
 * Display-only contract for a closed bill. Course containers, modifiers grouped under string keys
 * and the list of bill courses arrive together in one call.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;

import java.util.ArrayList;
import java.util.HashMap;

public interface ClosedBillDetailView extends  BaseView{
    void showResult(ArrayList<UIBillCourseContainer> billCourseContainers,
                    HashMap<String, ArrayList<UIBillCourseModifier>> billCourseModifiers,
                    ArrayList<UIBillCourse> cartList);
}
