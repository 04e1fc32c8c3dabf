/*
 * Screen contract for a single bill that takes the whole bill state in one showResult call,
 * reports permission gaps, closing prompts and errors, and routes to other screens through the
 * open methods. The bill, its course containers, modifiers grouped under string keys, the cart,
 * the tables, the bill courses and the active action courses all arrive together in that one call.
 * Two exit methods are kept apart: one for leaving because the waiter changed, and one that hands
 * back a bill.
 */
package com.lorletor.waiter.view_interactor;

import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionContainer;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;
import java.util.HashMap;

public interface BillDetailView extends BaseView{
    /**
     * Unlike the other error callbacks, which take only codes or messages, this one also receives
     * the time-table id and the people count.
     */
    void showDataLoadErrorAndExit(String timeTableId, int peopleCount);
    void updateCountView(float amount);

    void showResult(UIBill bill,
                    ArrayList<UIBillCourseContainer> billCourseContainers,
                    HashMap<String, ArrayList<UIBillCourseModifier>> billCourseModifiers,
                    ArrayList<UICourseInCart> cartList,
                    ArrayList<UITable> tables,
                    ArrayList<UIBillCourse> billCourses,
                    ArrayList<UIActionCourse> activeActionCourses);
    void showActivatedActions(ArrayList<UIAction> actions);
    /**
     * Takes a permission id and a second id along with the message, so the implementation knows
     * which permission was missing and for which item.
     */
    void showNoPermissionMessage(String message, int permissionId, int id);
    void showUsersWithCurrentPermission(ArrayList<UIUser> managerList);
    void showClosedBillRelatedActions(ArrayList<UIActionContainer> actionContainers, UIBill uiBill);
    void showCloseBillMessage(boolean isAskFinalPrint, String message, String positiveText, String negativeText);
    /**
     * The messages come as strings and the positions as floats, next to a single integer error
     * code.
     */
    void showBillErrorMessage(int errorCode, ArrayList<String> errorMessages, ArrayList<Float> errorPositions);

    void exitViewByWaiterChange();
    void exitFromBillView(UIBill bill);

    void openBillTableView(UIBillTable to);
    void openBillDetailsView(String tableId, String waiterId);
    void openSearchView(String query);
    void openResignTableView(UIBillTable to, String originalId);
    void openResignCourseView(UIBillCourse to, String originalId);
    void openTimeTableDetailsView(UITable to, int personCount);
    /**
     * Quantities are passed in two forms: the course count as a float, so it can be fractional,
     * and the initial count as an int.
     */
    void openCourseEditView(UICourseInCart to, ArrayList<UIModifier> structuredModifierList, float courseCount, int initialCount);
}
