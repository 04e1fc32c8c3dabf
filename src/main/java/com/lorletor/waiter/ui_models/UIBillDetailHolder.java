/*
 * Result envelope whose type is one of the eight constants below, carrying the bill data fields
 * that go with it. A new holder has type 0, which matches none of them until set.
 */
package com.lorletor.waiter.ui_models;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public class UIBillDetailHolder {

    /**
     * Values run 1 to 8 without gaps; none is 0.
     */
    public static final int BILL = 1;
    public static final int BILL_COURSE = 2;
    public static final int BILL_TABLE = 3;
    public static final int BILL_CLOSE = 4;
    public static final int BILL_CLOSE_TIME = 5;
    public static final int SUCCESS = 6;
    public static final int WAITER_CHANGED = 7;
    public static final int HANDLED_ERROR = 8;

    public int type;
    /**
     * Kept next to type; its codes are not defined here.
     */
    public int errorCode;

    public String billId;

    public int queryType;
    public UIBill bill;
    public String billCloseTime;
    /**
     * Pair of parallel lists, strings in first and floats in second.
     */
    public Pair<ArrayList<String>, ArrayList<Float>> courseData;
    public ArrayList<String> deletedTableIds;
    public ArrayList<UIBillCourseContainer> billCourses;
    public ArrayList<UIActionCourse> actionCourses;
    public ArrayList<UIBillCourse> actionBillCourses;
    public ArrayList<UICourseInCart> courseInCarts;
    public ArrayList<UITable> tablesInCart;
    /**
     * Modifier lists grouped under string keys.
     */
    public HashMap<String, ArrayList<UIBillCourseModifier>> modifiers;
}
