/*
 * Lays out one scrolling list for a bill screen from five separately held lists plus an optional
 * trailing save button, in the fixed order: bill entries, tables in the cart, courses in the cart,
 * action bill courses, action courses in the cart, then save. updateContent copies the caller's
 * lists into adapter-owned lists and redraws everything. The is* range checks and the getValid*
 * offset helpers share one layout rule: each section starts where the sum of the earlier section
 * sizes ends. getItemViewType picks a row kind from that layout, and onBindViewHolder turns the
 * adapter position back into an index within the right list. Each view holder keeps that list
 * index and the listener, and reports clicks as the index, a row-kind constant and an optional
 * Bundle whose "type" entry carries an action code.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RecyclerView adapter with seven row kinds; every list it reads is replaced only through
 * updateContent, so all positions stay consistent with the sizes seen by the last
 * notifyDataSetChanged.
 */
public class BillDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values 0 to 5 are row kinds returned by getItemViewType and passed to the listener as the
     * kind argument; SAVE_BILL (10) is also used as a row kind.
     */
    public static final int BILL_COURSE = 0;
    public static final int BILL_TABLE = 1;
    public static final int COURSE_IN_CART = 2;
    public static final int TABLE_IN_CART = 3;
    public static final int ACTION_BILL_COURSE = 4;
    public static final int ACTION_COURSE_IN_CART = 5;
    /**
     * Values 6 to 13, other than SAVE_BILL, are action codes that view holders put under the
     * "type" key of the Bundle they hand to the listener.
     */
    public static final int ADD = 6;
    public static final int REMOVE = 7;
    public static final int RESIGN_COURSE = 8;
    public static final int ADD_MODIFIER = 9;
    public static final int SAVE_BILL = 10;
    public static final int DELETE_CART_COURSE = 11;
    public static final int TABLE_START_STOP = 12;
    public static final int TABLE_RESIGN = 13;

    /**
     * Title color applied to cart rows (courses, action courses and tables) so that items not yet
     * saved stand apart from rows already on the bill.
     */
    private static final int CART_ITEM_COLOR = Color.parseColor("#48A54B");

    private Context mContext;
    /**
     * Modifiers for bill courses, looked up by the bill course id; stored by reference, not
     * copied, and null until updateContent runs.
     */
    private HashMap<String, ArrayList<UIBillCourseModifier>> mBillCourseModifiers;
    /**
     * Bill section; each container holds either a course or a table, chosen by its isBillCourse
     * flag.
     */
    private ArrayList<UIBillCourseContainer> mBillCourses;
    private ArrayList<UICourseInCart> mCoursesInCart;
    private ArrayList<UITable> mTimeTables;
    private ArrayList<UIActionCourse> mActionCourseInCart;
    private ArrayList<UIBillCourse> mActionBillCourses;

    private StringUtils mUtils;
    private RecyclerViewItemClickListener mListener;

    /**
     * All lists start empty, so the adapter reports zero rows and no save button until
     * updateContent is called.
     */
    public BillDetailAdapter(Context context, RecyclerViewItemClickListener listener) {
        mContext = context;
        mBillCourses = new ArrayList<>();
        mCoursesInCart = new ArrayList<>();
        mActionBillCourses = new ArrayList<>();
        mActionCourseInCart = new ArrayList<>();
        mTimeTables = new ArrayList<>();
        mUtils = new StringUtils();
        mListener = listener;
    }

    /**
     * Each list argument must be non-null, since ArrayList.addAll dereferences it; the lists are
     * copied element by element, so later changes to the caller's lists do not show until the next
     * call.
     */
    public void updateContent(ArrayList<UIBillCourseContainer> billCourses,
                              ArrayList<UIBillCourse> actionBillCourses,
                              ArrayList<UICourseInCart> coursesInCart,
                              ArrayList<UITable> timeTables,
                              ArrayList<UIActionCourse> actionCourseInCart,
                              HashMap<String, ArrayList<UIBillCourseModifier>> billCourseModifiers,
                              UIAction action) {
        mBillCourses.clear();
        mBillCourses.addAll(billCourses);

        mCoursesInCart.clear();
        mCoursesInCart.addAll(coursesInCart);

        mTimeTables.clear();
        mTimeTables.addAll(timeTables);

        mActionBillCourses.clear();
        mActionBillCourses.addAll(actionBillCourses);

        mActionCourseInCart.clear();
        mActionCourseInCart.addAll(actionCourseInCart);

        // Only this map is kept by reference, so changes the caller makes to it later are read on
        // the next bind.
        mBillCourseModifiers = billCourseModifiers;

        // A full refresh is needed because any size change shifts the start of every later section
        // and can move the save row.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        long ts = System.currentTimeMillis();
        if (viewType == BILL_TABLE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_table, parent, false);
            LogManager.print("bill table time", "" + (System.currentTimeMillis() - ts));
            return new BillTableVH(view);
        } else if (viewType == TABLE_IN_CART) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cart_table, parent, false);
            LogManager.print("cart table time", "" + (System.currentTimeMillis() - ts));
            return new CartTableVH(view);
        } else if (viewType == BILL_COURSE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_course_new_fr, parent, false);
            LogManager.print("bill course time", "" + (System.currentTimeMillis() - ts));
            return new BillCourseVH(view);
        } else if (viewType == COURSE_IN_CART) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cart_course_fr, parent, false);
            LogManager.print("course cart time", "" + (System.currentTimeMillis() - ts));
            return new CartCourseVH(view);
        } else if (viewType == ACTION_BILL_COURSE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_course_action_new_fr, parent, false);
            LogManager.print("bill action time", "" + (System.currentTimeMillis() - ts));
            return new BillActionCourseVH(view);
        } else if (viewType == ACTION_COURSE_IN_CART) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bill_action_course_fr, parent, false);
            LogManager.print("action course time", "" + (System.currentTimeMillis() - ts));
            return new CartActionCourseVH(view);
        } else if (viewType == SAVE_BILL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_save_bill, parent, false);
            LogManager.print("save bill time", "" + (System.currentTimeMillis() - ts));
            return new SaveBillVH(view);
        }
        // Reached only for a kind not listed above, such as the -1 from getItemViewType.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The kind is worked out again from the position so that the same range rules choose both
        // the cast and the list index; each branch passes an index local to its own list.
        int viewType = getItemViewType(position);
        if (viewType == BILL_TABLE) {
            setBillTableValues((BillTableVH) holder, getValidBillCoursePosition(position));
        } else if (viewType == TABLE_IN_CART) {
            setCartTableValues((CartTableVH) holder, getValidTimeTablePosition(position));
        } else if (viewType == BILL_COURSE) {
            setBillCourseValues((BillCourseVH) holder, getValidBillCoursePosition(position));
        } else if (viewType == COURSE_IN_CART) {
            setCartCourseValues((CartCourseVH) holder, getValidCourseInCartPosition(position));
        } else if (viewType == ACTION_BILL_COURSE) {
            setBillActionCoursesValues((BillActionCourseVH) holder, getValidActionBillCoursePosition(position));
        } else if (viewType == ACTION_COURSE_IN_CART) {
            setCartActionCoursesValues((CartActionCourseVH) holder, getValidActionCourseInCartPosition(position));
        } else if (viewType == SAVE_BILL) {
            setSaveBillValues((SaveBillVH) holder, getValidSaveBillPosition(position));
        }
    }

    @Override
    public int getItemCount() {
        // Count covers all five lists plus one for the save row when it is shown.
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in section order; a bill entry becomes a course row or a table row depending
        // on its container flag. Example with 3 bill entries, 1 cart table, 2 cart courses, 1
        // action bill course, 1 action cart course: positions 0-2 are bill rows, 3 is
        // TABLE_IN_CART, 4-5 COURSE_IN_CART, 6 ACTION_BILL_COURSE, 7 ACTION_COURSE_IN_CART and 8
        // SAVE_BILL.
        if (isBillCourse(position)) {
            return mBillCourses.get(getValidBillCoursePosition(position)).isBillCourse ?
                    BILL_COURSE :
                    BILL_TABLE;
        } else if (isTimeTable(position)) {
            return TABLE_IN_CART;
        } else if (isCourseInCart(position)) {
            return COURSE_IN_CART;
        } else if (isActionBillCourse(position)) {
            return ACTION_BILL_COURSE;
        } else if (isActionCourseInCart(position)) {
            return ACTION_COURSE_IN_CART;
        } else if (isSaveBillBtn(position)) {
            return SAVE_BILL;
        }

        // Only returned for a position outside every section.
        return -1;
    }

    /**
     * Fills a saved bill course row; the position is an index into mBillCourses, which is also the
     * adapter position, because bill entries come first.
     */
    private void setBillCourseValues(@NonNull BillCourseVH holder, int position) {
        String modifierTitle;
        UIBillCourse billCourse = mBillCourses.get(position).billCourse;
        // A course with no entry in the map gets null here, which leaves the modifier text empty.
        ArrayList<UIBillCourseModifier> billCourseModifiers = mBillCourseModifiers.get(billCourse.id);
        StringBuilder builder = new StringBuilder();

        // The holder keeps the list index and both ids so its click and menu handlers can report
        // them later.
        holder.setListener(position, billCourse.courseId, billCourse.id, mListener);

        if (billCourseModifiers != null) {
            for (int i = 0; i < billCourseModifiers.size(); i++) {
                builder.append(billCourseModifiers.get(i).title);

                // Separator goes between titles only, so ["Cheese", "Bacon"] gives "Cheese, Bacon"
                // with no trailing comma.
                if (i != billCourseModifiers.size() -1) {
                    builder.append(", ");
                }
            }
        }
        // trim removes surrounding whitespace from the joined titles.
        modifierTitle = builder.toString().trim();

        holder.mTitle.setText(billCourse.title);
        holder.mPrice.setText(mUtils.getFormattedString(billCourse.courseSale));
        holder.mCount.setText(mUtils.getFormattedString2(billCourse.courseCount));
        holder.mModifier.setText(modifierTitle);
    }

    /**
     * Fills a cart course row; the modifier text comes from the cart item itself rather than from
     * mBillCourseModifiers.
     */
    private void setCartCourseValues(@NonNull CartCourseVH holder, int position) {
        UICourseInCart courseInCart = mCoursesInCart.get(position);

        holder.setListener(position, courseInCart.course.id, mListener);

        holder.mTitle.setText(courseInCart.course.title);
        holder.mPrice.setText(mUtils.getFormattedString(courseInCart.course.courseSale));
        holder.mCount.setText(mUtils.getFormattedString2(courseInCart.count));
        holder.mModifier.setText(courseInCart.concatenateModifierTitles());

        // Set on every bind; the color is never cleared, but a CartCourseVH is only ever bound to
        // cart course rows, so other row kinds are not affected.
        holder.mTitle.setTextColor(CART_ITEM_COLOR);
    }

    /**
     * Display-only row: its holder has no listener, so nothing is wired here.
     */
    private void setBillActionCoursesValues(@NonNull BillActionCourseVH holder, int position) {
        UIBillCourse actionBillCourse = mActionBillCourses.get(position);

        holder.mTitle.setText(actionBillCourse.title);
        holder.mPrice.setText(mUtils.getFormattedString(actionBillCourse.courseSale));
        holder.mCount.setText(mUtils.getFormattedString2(actionBillCourse.courseCount));
    }

    /**
     * The holder keeps the index into mActionCourseInCart so its minus button can report which
     * action course to remove.
     */
    private void setCartActionCoursesValues(@NonNull CartActionCourseVH holder, int position) {
        UIActionCourse cartActionCourse = mActionCourseInCart.get(position);

        holder.setListener(mListener, position);

        holder.mTitle.setText(cartActionCourse.course.title);
        // The price comes from getCourseSale() on the action course rather than from the course's
        // own courseSale field.
        holder.mPrice.setText(mUtils.getFormattedString(cartActionCourse.getCourseSale()));
        holder.mCount.setText(mUtils.getFormattedString2(cartActionCourse.count));

        holder.mTitle.setTextColor(CART_ITEM_COLOR);
    }

    /**
     * Fills a saved table row with its start and end time of day, a label describing the billed
     * time, and the computed price.
     */
    private void setBillTableValues(@NonNull BillTableVH holder, int position) {
        UIBillTable timeTable = mBillCourses.get(position).billTable;

        holder.setListener(position, mListener);

        String startTime = convertToTime(timeTable.timeStart);
        String endTime = convertToTime(timeTable.timeEnd);
        // TextUtils.isEmpty treats null as empty, so a missing timestamp becomes "" before the
        // started and ended flags are derived from it.
        startTime = TextUtils.isEmpty(startTime) ? "" : startTime;
        endTime = TextUtils.isEmpty(endTime) ? "" : endTime;

        boolean hasTimeStarted = !TextUtils.isEmpty(startTime);
        boolean hasTimeEnded = !TextUtils.isEmpty(endTime);

        // Billing uses at least the minimum minutes; for example timeAmount 10, timeMinimum 30 and
        // timePrice 2 give minute 30 and price 60.
        int minute = timeTable.timeAmount < timeTable.timeMinimum ?
                timeTable.timeMinimum :
                timeTable.timeAmount;
        double price = minute * timeTable.timePrice;

        // A table without an id, or one whose time has not started, shows a zero price whatever
        // minutes and rate it carries.
        if (TextUtils.isEmpty(timeTable.id) || !hasTimeStarted) {
            price = 0D;
        }

        // While the clock runs (started but not ended) the label leads with the time_started text;
        // otherwise it leads with the minute count, e.g. "10 (<min> 30) x 2" after formatting.
        String minTime = !hasTimeStarted || hasTimeEnded ?
                timeTable.timeAmount + " (" + mContext.getString(R.string.min) + " " +
                        timeTable.timeMinimum + ") x " + mUtils.getFormattedString(timeTable.timePrice) :
                mContext.getString(R.string.time_started) + " (" + mContext.getString(R.string.min) +
                        " " + timeTable.timeMinimum + ") x " + mUtils.getFormattedString(timeTable.timePrice);

        holder.mTitle.setText("" + timeTable.tableNumber);
        holder.mStartTime.setText(startTime);
        holder.mEndTime.setText(endTime);
        holder.mMinTime.setText(minTime);
        holder.mTotalPrice.setText(mUtils.getFormattedString(price));
    }

    /**
     * Fills a cart table row using the same time and label rules as setBillTableValues.
     */
    private void setCartTableValues(@NonNull CartTableVH holder, int position) {
        UITable timeTable = mTimeTables.get(position);

        holder.setListener(position, mListener);

        String startTime = convertToTime(timeTable.timeStart);
        String endTime = convertToTime(timeTable.timeEnd);
        startTime = TextUtils.isEmpty(startTime) ? "" : startTime;
        endTime = TextUtils.isEmpty(endTime) ? "" : endTime;

        boolean hasTimeStarted = !TextUtils.isEmpty(startTime);
        boolean hasTimeEnded = !TextUtils.isEmpty(endTime);

        int minute = timeTable.timeAmount < timeTable.timeMinimum ?
                timeTable.timeMinimum :
                timeTable.timeAmount;
        double price = minute * timeTable.timePrice;

        String minTime = !hasTimeStarted || hasTimeEnded ?
                timeTable.timeAmount + " (" + mContext.getString(R.string.min) + " " +
                timeTable.timeMinimum + ") x " + mUtils.getFormattedString(timeTable.timePrice) :
                mContext.getString(R.string.time_started) + " (" + mContext.getString(R.string.min) +
                " " + timeTable.timeMinimum + ") x " + mUtils.getFormattedString(timeTable.timePrice);

        holder.mTitle.setText("" + timeTable.tableNumber);
        holder.mStartTime.setText(startTime);
        holder.mEndTime.setText(endTime);
        holder.mMinTime.setText(minTime);
        // The total shown for a cart table is always a formatted zero, whatever minutes and rate
        // the table carries.
        holder.mTotalPrice.setText(mUtils.getFormattedString(0D));

        holder.mTitle.setTextColor(CART_ITEM_COLOR);
    }

    private void setSaveBillValues(@NonNull SaveBillVH holder, int position) {
        holder.setListener(position, mListener);
    }

    /**
     * Returns the text between the first space and the last colon, or null for null input.
     */
    private String convertToTime(String dateTime) {
        if (dateTime == null) return null;
        // For "X 14:30:00" the start is just after the space and the end is the last colon, giving
        // "14:30"; with no space the start is 0, and the value must contain a colon, because a
        // lastIndexOf of -1 makes substring throw.
        String time = dateTime.substring(dateTime.indexOf(' ') + 1, dateTime.lastIndexOf(':'));
        return time;
    }

    /**
     * Total rows; the +1 for the save button must match isSaveBillBtn, which treats the last
     * position as that row.
     */
    private int getCount() {
        return mBillCourses.size() +
                mCoursesInCart.size() +
                mActionBillCourses.size() +
                mActionCourseInCart.size() +
                mTimeTables.size() + (isSaveBillVisible() ? 1 : 0);
    }

    /**
     * The save row appears only while something is pending in the cart: a course, a table or an
     * action course; action bill courses alone do not show it.
     */
    private boolean isSaveBillVisible() {
        return !mCoursesInCart.isEmpty() || !mTimeTables.isEmpty() || !mActionCourseInCart.isEmpty();
    }

    /**
     * Bill entries occupy positions 0 to size-1, so no offset is needed.
     */
    private boolean isBillCourse(int position) {
        return position >= 0 && position < mBillCourses.size();
    }

    private boolean isCourseInCart(int position) {
        if (mCoursesInCart.size() == 0) return false;

        // Cart courses come right after bill entries and cart tables; the empty check returns
        // false before the range is tested.
        return position >= (mBillCourses.size() + mTimeTables.size()) &&
                position < (mBillCourses.size() + mTimeTables.size() + mCoursesInCart.size());
    }

    private boolean isActionBillCourse(int position) {
        if (mActionBillCourses.size() == 0) return false;

        // Action bill courses start after bill entries, cart tables and cart courses.
        return position >= (mBillCourses.size() + mCoursesInCart.size() + mTimeTables.size()) &&
                position < (mBillCourses.size() + mCoursesInCart.size() + mTimeTables.size() + mActionBillCourses.size());
    }

    private boolean isActionCourseInCart(int position) {
        if (mActionCourseInCart.size() == 0) return false;

        // Action cart courses start after all four earlier sections.
        return position >= (mBillCourses.size() + mCoursesInCart.size() + mActionBillCourses.size() + mTimeTables.size()) &&
                position < (mBillCourses.size() + mCoursesInCart.size() + mActionBillCourses.size() + mTimeTables.size() + mActionCourseInCart.size());
    }

    private boolean isSaveBillBtn(int position) {
        // The save row is always the last position, and only while isSaveBillVisible holds.
        return isSaveBillVisible() && position == (getCount() - 1);
    }

    private boolean isTimeTable(int position) {
        // Cart tables come directly after the bill entries.
        return position >= mBillCourses.size() && position < (mBillCourses.size() + mTimeTables.size());
    }

    /**
     * Each getValid* helper subtracts the sizes of the sections before its own; with the example
     * counts above, position 5 gives cart course index 5 - (3 + 1) = 1.
     */
    private int getValidTimeTablePosition(int position) {
        return position - mBillCourses.size();
    }

    /**
     * Identity mapping, since the bill section starts at position 0.
     */
    private int getValidBillCoursePosition(int position) {
        return position;
    }

    private int getValidCourseInCartPosition(int position) {
        return position - (mBillCourses.size() + mTimeTables.size());
    }

    private int getValidActionBillCoursePosition(int position) {
        return position - (mBillCourses.size() + mCoursesInCart.size() + mTimeTables.size());
    }

    private int getValidActionCourseInCartPosition(int position) {
        return position - (mBillCourses.size() + mCoursesInCart.size() + mActionBillCourses.size() + mTimeTables.size());
    }

    /**
     * Ignores its argument; the save row has no list behind it, so it gets the last adapter
     * position.
     */
    private int getValidSaveBillPosition(int position) {
        return getCount() - 1;
    }


    // ######################## ViewHolders

    private static final class BillCourseVH extends RecyclerView.ViewHolder implements
            PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        /**
         * Holder for a saved bill course: a tap on the row asks to add another of the course, and
         * the more button opens a menu whose only handled item resigns the course.
         */
        private View mMoreBtn;
        private TextView mTitle;
        private TextView mCount;
        private TextView mPrice;
        private TextView mModifier;
        private PopupMenu mPopupMenu;
        /**
         * List index into mBillCourses set at bind time; recycled holders get it overwritten on
         * each bind.
         */
        private int mPosition;
        private String mCourseId;
        private String mBillCourseId;
        private RecyclerViewItemClickListener mListener;
        /**
         * One Bundle per holder is reused for every event, so keys written by one click stay
         * present in later ones.
         */
        private Bundle mBundle;

        BillCourseVH(View view) {
            super(view);
            mMoreBtn = view.findViewById(R.id.moreBtn);
            mTitle = view.findViewById(R.id.title);
            mCount = view.findViewById(R.id.count);
            mPrice = view.findViewById(R.id.price);
            mModifier = view.findViewById(R.id.modifier);
            mBundle = new Bundle();

            // The holder handles both the more button and a tap on the whole row itself; onClick
            // tells them apart by view id.
            mMoreBtn.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * Called from every bind, since a recycled holder may now show a different course.
         */
        private void setListener(int position, String courseId, String billCourseId,
                                 RecyclerViewItemClickListener listener) {
            mPosition = position;
            mListener = listener;
            mCourseId = courseId;
            mBillCourseId = billCourseId;
        }

        /**
         * The popup is built once per holder, anchored to the view first passed in, and reused on
         * later clicks.
         */
        private void openMenu(View v) {
            if (mPopupMenu == null) {
                mPopupMenu = new PopupMenu(v.getContext(), v);
                mPopupMenu.inflate(R.menu.menu_item_options);
                mPopupMenu.setOnMenuItemClickListener(this);
            }
            mPopupMenu.show();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == mMoreBtn.getId()) {
                // The ids are written before the menu opens because onMenuItemClick sends this
                // same Bundle without setting them again.
                mBundle.putString("courseId", mCourseId);
                mBundle.putString("bill_course_id", mBillCourseId);
                openMenu(v);
            } else {
                mBundle.putString("courseId", mCourseId);
                mBundle.putString("bill_course_id", mBillCourseId);
                // A plain row tap reports the ADD action together with the tapped view.
                mBundle.putInt("type", BillDetailAdapter.ADD);
                if (mListener != null)
                    mListener.onRecyclerViewItemClick(v, mPosition, BillDetailAdapter.BILL_COURSE, mBundle);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_resign_course) {
                if (mListener != null) {
                    mBundle.putInt("type", BillDetailAdapter.RESIGN_COURSE);
                    // Menu events pass a null view, so listeners must not rely on one for
                    // RESIGN_COURSE.
                    mListener.onRecyclerViewItemClick(null, mPosition, BillDetailAdapter.BILL_COURSE, mBundle);
                }
            }

            // Returning false reports the menu event as not consumed.
            return false;
        }
    }

    /**
     * Holder for a cart course: a row tap adds one more, the minus button removes one, and the
     * more button asks for modifiers; each sends COURSE_IN_CART with an action code in the Bundle.
     */
    private static final class CartCourseVH extends RecyclerView.ViewHolder implements
            View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        private View mMoreBtn;
        private View mMinusBtn;
        private TextView mTitle;
        private TextView mCount;
        private TextView mPrice;
        private TextView mModifier;
        private int mPosition;
        private String mCourseId;
        private RecyclerViewItemClickListener mListener;
        private PopupMenu mPopupMenu;
        private Bundle mBundle;

        CartCourseVH(View view) {
            super(view);
            mMoreBtn = view.findViewById(R.id.moreBtn);
            mMinusBtn = view.findViewById(R.id.minus);
            mTitle = view.findViewById(R.id.title);
            mCount = view.findViewById(R.id.count);
            mPrice = view.findViewById(R.id.price);
            mModifier = view.findViewById(R.id.modifier);
            mBundle = new Bundle();

            mMoreBtn.setOnClickListener(this);
            mMinusBtn.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        private void setListener(int position, String courseId, RecyclerViewItemClickListener listener) {
            mPosition = position;
            mListener = listener;
            mCourseId = courseId;
        }

        private void openMenu(View v) {
            if (mPopupMenu == null) {
                mPopupMenu = new PopupMenu(v.getContext(), v);
                mPopupMenu.inflate(R.menu.menu_item_options_for_cart_items);
                mPopupMenu.setOnMenuItemClickListener(this);
            }
            mPopupMenu.show();
        }

        @Override
        public void onClick(View v) {
            // The more button reports ADD_MODIFIER directly instead of opening the popup menu.
            if (v.getId() == mMoreBtn.getId()) {
                if (mListener != null) {
                    mBundle.putString("courseId", mCourseId);
                    mBundle.putInt("type", BillDetailAdapter.ADD_MODIFIER);
                    mListener.onRecyclerViewItemClick(null, mPosition, BillDetailAdapter.COURSE_IN_CART, mBundle);
                }
            } else if (v.getId() == mMinusBtn.getId()) {
                if (mListener != null) {
                    // The minus button reports REMOVE with the course id and a null view.
                    mBundle.putString("courseId", mCourseId);
                    mBundle.putInt("type", BillDetailAdapter.REMOVE);
                    mListener.onRecyclerViewItemClick(null, mPosition, BillDetailAdapter.COURSE_IN_CART, mBundle);
                }
            } else {
                // Any other tap, that is the row itself, reports ADD and passes the tapped view.
                mBundle.putInt("type", BillDetailAdapter.ADD);
                mBundle.putString("courseId", mCourseId);
                if (mListener != null) {
                    mListener.onRecyclerViewItemClick(v, mPosition, BillDetailAdapter.COURSE_IN_CART, mBundle);
                }
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            // Menu items reuse the Bundle without writing courseId again, so the id sent is
            // whatever an earlier click stored.
            if (itemId == R.id.action_add_modifier) {
                if (mListener != null) {
                    mBundle.putInt("type", BillDetailAdapter.ADD_MODIFIER);
                    mListener.onRecyclerViewItemClick(null, mPosition, BillDetailAdapter.COURSE_IN_CART, mBundle);
                }
            } else if (itemId == R.id.action_delete_course) {
                if (mListener != null) {
                    mBundle.putInt("type", BillDetailAdapter.DELETE_CART_COURSE);
                    mListener.onRecyclerViewItemClick(null, mPosition, BillDetailAdapter.COURSE_IN_CART, mBundle);
                }
            }
            return false;
        }
    }

    /**
     * Display-only holder for an action course already on the bill; it has no click handling.
     */
    private static final class BillActionCourseVH extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mCount;
        private TextView mPrice;

        BillActionCourseVH(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mCount = view.findViewById(R.id.count);
            mPrice = view.findViewById(R.id.price);
        }
    }

    /**
     * Holder for an action course in the cart; only its minus button is clickable.
     */
    private static final class CartActionCourseVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitle;
        private TextView mCount;
        private TextView mPrice;
        private View mMinus;
        private int mPosition;
        private RecyclerViewItemClickListener mListener;

        CartActionCourseVH(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mCount = view.findViewById(R.id.count);
            mPrice = view.findViewById(R.id.price);
            mMinus = view.findViewById(R.id.minus);

            // The row itself gets no click listener, so only the minus button reports events.
            mMinus.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mPosition = position;
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Sends the list index with a null Bundle; the ACTION_COURSE_IN_CART kind alone
                // identifies the event.
                mListener.onRecyclerViewItemClick(v, mPosition, BillDetailAdapter.ACTION_COURSE_IN_CART, null);
            }
        }
    }

    /**
     * Holder for a saved table: a row tap asks to start or stop its clock, and the more button
     * opens a menu for resigning the table.
     */
    private static final class BillTableVH extends RecyclerView.ViewHolder
            implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        private PopupMenu mPopupMenu;
        private View mMoreBtn;
        private TextView mTitle;
        private TextView mStartTime;
        private TextView mEndTime;
        private TextView mMinTime;
        private TextView mTotalPrice;
        private int mPosition;
        private RecyclerViewItemClickListener mListener;
        private Bundle mBundle;

        BillTableVH(View view) {
            super(view);
            mTitle = view.findViewById(R.id.tableTitle);
            mStartTime = view.findViewById(R.id.startTime);
            mEndTime = view.findViewById(R.id.endTime);
            mMinTime = view.findViewById(R.id.minTime);
            mTotalPrice = view.findViewById(R.id.totalPrice);
            mMoreBtn = view.findViewById(R.id.moreBtn);

            view.setOnClickListener(this);
            mMoreBtn.setOnClickListener(this);
        }

        private void setListener(int position, RecyclerViewItemClickListener listener) {
            mPosition = position;
            mListener = listener;
        }

        private void openMenu(View v) {
            if (mPopupMenu == null) {
                mPopupMenu = new PopupMenu(v.getContext(), v);
                mPopupMenu.inflate(R.menu.menu_item_options_for_bill_table);
                mPopupMenu.setOnMenuItemClickListener(this);
            }
            mPopupMenu.show();
        }

        @Override
        public void onClick(View v) {
            // Only the more button opens the popup; any other click on the row is treated as a
            // start or stop request.
            if (v.getId() == mMoreBtn.getId()) {
                openMenu(v);
            } else {

                if (mListener != null) {
                    // The Bundle is created on first use and then reused for later events from
                    // this holder.
                    if (mBundle == null) {
                        mBundle = new Bundle();
                    }
                    // Action code read by the listener for BILL_TABLE events from a row tap.
                    mBundle.putInt("type", TABLE_START_STOP);
                    mListener.onRecyclerViewItemClick(v, mPosition,
                            BillDetailAdapter.BILL_TABLE, mBundle);
                }
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_resign_time_table) {
                if (mListener != null) {
                    if (mBundle == null) {
                        mBundle = new Bundle();
                    }
                    // Resign requests from the menu pass a null view along with the TABLE_RESIGN
                    // code.
                    mBundle.putInt("type", TABLE_RESIGN);
                    mListener.onRecyclerViewItemClick(null, mPosition,
                            BillDetailAdapter.BILL_TABLE, mBundle);
                }
            }

            return false;
        }
    }

    /**
     * Holder for a table in the cart; only a tap on the whole row is handled.
     */
    private static final class CartTableVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitle;
        private TextView mStartTime;
        private TextView mEndTime;
        private TextView mMinTime;
        private TextView mTotalPrice;
        private int mPosition;
        private RecyclerViewItemClickListener mListener;

        CartTableVH(View view) {
            super(view);
            mTitle = view.findViewById(R.id.tableTitle);
            mStartTime = view.findViewById(R.id.startTime);
            mEndTime = view.findViewById(R.id.endTime);
            mMinTime = view.findViewById(R.id.minTime);
            mTotalPrice = view.findViewById(R.id.totalPrice);

            // Clicks report TABLE_IN_CART with the index into mTimeTables and no Bundle.
            view.setOnClickListener(this);
        }

        private void setListener(int position, RecyclerViewItemClickListener listener) {
            mPosition = position;
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onRecyclerViewItemClick(v, mPosition, BillDetailAdapter.TABLE_IN_CART, null);
            }
        }
    }

    /**
     * Holder for the trailing save row; its position is the adapter position from
     * getValidSaveBillPosition.
     */
    private static final class SaveBillVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int mPosition;
        private RecyclerViewItemClickListener mListener;

        SaveBillVH(View view) {
            super(view);
            // Only the save button inside the row is listened to, not the whole row.
            view.findViewById(R.id.saveBtn).setOnClickListener(this);
        }

        public void setListener(int position, RecyclerViewItemClickListener listener) {
            mPosition = position;
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The save request carries no Bundle; the SAVE_BILL kind alone identifies it.
                mListener.onRecyclerViewItemClick(v, mPosition, BillDetailAdapter.SAVE_BILL, null);
            }
        }
    }
}
