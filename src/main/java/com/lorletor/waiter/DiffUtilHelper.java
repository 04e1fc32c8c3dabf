/*
 * Supplies DiffUtil with the old and new bill-item lists, treating a null list as empty. Items
 * match when their types are equal; contents are then checked per type: courses and action courses
 * by count and isEqual, tables by tableId, any other type as unchanged.
 */
package com.lorletor.waiter;

import androidx.recyclerview.widget.DiffUtil;

import com.lorletor.waiter.constants.BillItemTypes;
import com.lorletor.waiter.ui_models.UIBillCourseItem;

import java.util.ArrayList;

public class DiffUtilHelper extends DiffUtil.Callback {

    private ArrayList<UIBillCourseItem> mOldList;
    private ArrayList<UIBillCourseItem> mNewList;

    public DiffUtilHelper(ArrayList<UIBillCourseItem> oldList, ArrayList<UIBillCourseItem> newList) {

        mOldList = oldList;
        mNewList = newList;
    }

    @Override
    public int getOldListSize() {
        return mOldList != null ? mOldList.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return mNewList != null ? mNewList.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Only type is compared, so two different rows of one type count as the same item and
        // their differences show up in areContentsTheSame.
        return mOldList.get(oldItemPosition).type == mNewList.get(newItemPosition).type;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

        UIBillCourseItem oldItem = mOldList.get(oldItemPosition);
        UIBillCourseItem newItem = mNewList.get(newItemPosition);
        // Branches on the old item's type alone; DiffUtil calls this after areItemsTheSame
        // returned true, so both types match.
        if (oldItem.type == BillItemTypes.COURSE_IN_CART)
        {
            // for normal course
            if (oldItem.courseInCart.count != newItem.courseInCart.count) return false;

            if (!oldItem.courseInCart.isEqual(newItem.courseInCart)) return false;
        }
        else if (oldItem.type == BillItemTypes.ACTION_COURSE_IN_CART)
        {
            if (oldItem.actionCourseInCart.count != newItem.actionCourseInCart.count) return false;

            if (!oldItem.actionCourseInCart.isEqual(newItem.actionCourseInCart)) return false;

        }
        else if(oldItem.type == BillItemTypes.TABLE_IN_CART)
        {
            if (!oldItem.table.tableId.equals(newItem.table.tableId)) return false;
        }

        return true;
    }
}
