/*
 * Shows a closed bill as one flat list: the entries of mBillCourses come first, each drawn as a
 * table-time row or a course row depending on its isBillCourse flag, and the action courses follow
 * them. updateContent replaces both lists and the modifier map, then redraws everything.
 * getItemViewType works out which segment a flat position falls in, and onBindViewHolder turns
 * that position into an index within the matching list. The modifier map must be set through
 * updateContent before any course row is bound, because setBillCourseValues reads it without a
 * null check.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ClosedBillDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * BILL_COURSE and BILL_TABLE rows both come from mBillCourses and differ only by each
     * container's flag, while ACTION_BILL_COURSE rows come from mActionBillCourses.
     */
    private static final int BILL_TABLE = 1;
    private static final int BILL_COURSE = 0;
    private static final int ACTION_BILL_COURSE = 2;

    private Context mContext;
    private ArrayList<UIBillCourseContainer> mBillCourses;
    private ArrayList<UIBillCourse> mActionBillCourses;
    /**
     * Keyed by course id and read once per course row. The caller's map is kept by reference, so
     * later changes to it show up on the next bind.
     */
    private HashMap<String, ArrayList<UIBillCourseModifier>> mBillCourseModifiers;
    private StringUtils mUtils;

    public ClosedBillDetailAdapter(Context context) {
        this.mContext = context;
        this.mBillCourses = new ArrayList<>();
        this.mActionBillCourses = new ArrayList<>();
        this.mUtils = new StringUtils();
    }

    /**
     * Both lists are copied into lists the adapter owns by clearing them and then calling addAll,
     * so a null list throws a NullPointerException. The modifier map is stored as given.
     */
    public void updateContent(ArrayList<UIBillCourseContainer> newBillCourses, ArrayList<UIBillCourse> newActionBillCourses,
                              HashMap<String, ArrayList<UIBillCourseModifier>> newBillCourseModifiers) {
        this.mBillCourses.clear();
        this.mBillCourses.addAll(newBillCourses);
        this.mActionBillCourses.clear();
        this.mActionBillCourses.addAll(newActionBillCourses);
        this.mBillCourseModifiers = newBillCourseModifiers;

        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == BILL_TABLE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_table_closed, parent, false);
            return new BillTableVH(view);
        } else if (viewType == BILL_COURSE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_closed_course_fr, parent, false);
            return new BillCourseVH(view);
        } else if (viewType == ACTION_BILL_COURSE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_course_action_new_fr, parent, false);
            return new BillActionCourseVH(view);
        }
        // Any other type, such as the -1 that getItemViewType returns for a position beyond
        // getCount(), yields null.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the position so the same segment mapping picks the
        // list index below.
        int type = getItemViewType(position);
        if (type == BILL_TABLE) {
            position = getValidBillCoursePosition(position);
            setBillTableValues((BillTableVH) holder, position);
        } else if (type == BILL_COURSE) {
            position = getValidBillCoursePosition(position);
            setBillCourseValues((BillCourseVH) holder, position);
        } else if (type == ACTION_BILL_COURSE) {
            // Action positions are shifted by the number of bill entries: with 3 entries and 2
            // action courses, position 4 maps to action index 1.
            position = getValidActionBillCoursePosition(position);
            setBillActionCoursesValues((BillActionCourseVH) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions in [0, mBillCourses.size()) belong to the container list, and the container's
        // own flag chooses between a course row and a table row.
        if (isBillCourse(position)) {
            position = getValidBillCoursePosition(position);
            UIBillCourseContainer container = mBillCourses.get(position);
            return container.isBillCourse ? BILL_COURSE : BILL_TABLE;
        }

        if (isActionBillCourse(position)) {
            return ACTION_BILL_COURSE;
        }

        return -1;
    }

    /**
     * Action course rows show title, price and count, with no modifier text.
     */
    private void setBillActionCoursesValues(BillActionCourseVH holder, int position) {
        UIBillCourse billCourse = mActionBillCourses.get(position);
        holder.mTitle.setText(billCourse.title);
        holder.mPrice.setText(mUtils.getFormattedString(billCourse.courseSale));
        holder.mCount.setText(mUtils.getFormattedString2(billCourse.courseCount));
    }

    private void setBillCourseValues(BillCourseVH holder, int position) {
        UIBillCourse billCourse = mBillCourses.get(position).billCourse;
        // Modifier titles are joined with spaces and trimmed at the end, so ["Ice", "Lemon"] gives
        // "Ice Lemon". A course with no map entry gets an empty string.
        ArrayList<UIBillCourseModifier> billCourseModifiers = mBillCourseModifiers.get(billCourse.id);
        StringBuilder modifers = new StringBuilder();
        if (billCourseModifiers != null) {
            for (UIBillCourseModifier modifier : billCourseModifiers) {
                modifers.append(modifier.title).append(" ");
            }
        }
        holder.mTitle.setText(billCourse.title);
        holder.mPrice.setText(mUtils.getFormattedString(billCourse.courseSale));
        holder.mCount.setText(mUtils.getFormattedString2(billCourse.courseCount));
        holder.mModifier.setText(modifers.toString().trim());
    }

    private void setBillTableValues(BillTableVH holder, int position) {
        UIBillTable billTable = mBillCourses.get(position).billTable;
        String startTime = convertToTime(billTable.timeStart);
        String endTime = convertToTime(billTable.timeEnd);
        // convertToTime returns null for a missing time. Turning that into "" lets isStart and
        // isEnd below reflect only whether a time is present.
        if (TextUtils.isEmpty(startTime))
            startTime = "";
        if (TextUtils.isEmpty(endTime))
            endTime = "";
        boolean isStart = !TextUtils.isEmpty(startTime);
        boolean isEnd = !TextUtils.isEmpty(endTime);

        StringBuilder totalTime = new StringBuilder();
        // While a session has started but not ended, the label shows the time_started text in
        // place of the elapsed minutes.
        if (isStart && !isEnd)
            totalTime.append(mContext.getString(R.string.time_started));
        else
            totalTime.append(billTable.timeAmount);
        // The result reads like "45 (<min> 30) x <formatted price>", built from elapsed minutes,
        // the minimum and the unit price.
        totalTime.append(" (").append(mContext.getString(R.string.min)).append(" ")
                .append(billTable.timeMinimum).append(") x ").append(mUtils.getFormattedString(billTable.timePrice));

        double totalPrice;
        // Billed minutes are raised to the minimum. With amount 20, minimum 30 and price 2.0 the
        // total is 30 × 2.0 = 60.0, and with amount 45 it is 90.0.
        int amountTime = billTable.timeAmount;
        if (amountTime < billTable.timeMinimum)
            amountTime = billTable.timeMinimum;
        totalPrice = amountTime * billTable.timePrice;

        // A table with an empty id or no start time always shows a total of 0.
        if (TextUtils.isEmpty(billTable.id) || !isStart)
            totalPrice = 0;

        StringBuilder tableNumber = new StringBuilder();
        tableNumber.append(billTable.tableNumber);

        holder.mTitle.setText(tableNumber.toString());
        holder.mStartTime.setText(startTime);
        holder.mEndTime.setText(endTime);
        holder.mMinTime.setText(totalTime.toString());
        holder.mTotalPrice.setText(mUtils.getFormattedString(totalPrice));
    }

    /**
     * Keeps the text between the first space and the last colon, so "X 14:30:15" gives "14:30".
     * Without a space the slice starts at index 0, and without a colon substring throws
     * StringIndexOutOfBoundsException.
     */
    private String convertToTime(String newTime) {
        if (newTime == null)
            return null;

        int start = newTime.indexOf(' ');
        int end = newTime.lastIndexOf(':');
        return newTime.substring(start + 1, end);
    }

    private boolean isBillCourse(int position) {
        return position >= 0 && position < mBillCourses.size();
    }

    private boolean isActionBillCourse(int position) {
        if (mActionBillCourses.size() == 0)
            return false;

        int billCourseSize = mBillCourses.size();
        return position >= billCourseSize && position < (billCourseSize + mActionBillCourses.size());
    }

    /**
     * Identity, because bill containers take the list positions from 0 upward.
     */
    private int getValidBillCoursePosition(int position) {
        return position;
    }

    private int getValidActionBillCoursePosition(int position) {
        return position - mBillCourses.size();
    }

    /**
     * Table and course containers together, plus action courses; this total bounds every position
     * RecyclerView asks for.
     */
    private int getCount() {
        return mBillCourses.size() + mActionBillCourses.size();
    }

    private static final class BillTableVH extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mStartTime;
        private TextView mEndTime;
        private TextView mMinTime;
        private TextView mTotalPrice;

        BillTableVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.tableTitle);
            mStartTime = itemView.findViewById(R.id.startTime);
            mEndTime = itemView.findViewById(R.id.endTime);
            mMinTime = itemView.findViewById(R.id.minTime);
            mTotalPrice = itemView.findViewById(R.id.totalPrice);
        }
    }

    private static final class BillCourseVH extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mCount;
        private TextView mPrice;
        private TextView mModifier;

        BillCourseVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mCount = itemView.findViewById(R.id.count);
            mPrice = itemView.findViewById(R.id.price);
            mModifier = itemView.findViewById(R.id.modifier);
        }
    }

    private static final class BillActionCourseVH extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mCount;
        private TextView mPrice;

        BillActionCourseVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mCount = itemView.findViewById(R.id.count);
            mPrice = itemView.findViewById(R.id.price);
        }
    }

}
