/*
 * Shows one level of a menu grid at a time (departments, categories or courses), chosen by which
 * list is non-null, in that order of priority. updateContent sets all three levels together with
 * cart counts and stop-list counts, redraws, and scrolls back to the top when a level changes from
 * set to null. To show a lower level, the caller must pass null for the levels above it. A click
 * sends the row position and level type, plus a Bundle holding the row's "id" and "is_category".
 */
package com.lorletor.waiter.ui.adapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.db_models.InfoCourseCount;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.utils.StringUtils;
import com.lorletor.waiter.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed as the type argument to the click listener so it can tell which level was tapped.
     */
    public static final int DEPARTMENT = 1;
    public static final int CATEGORY = 2;
    public static final int COURSE = 3;

    private ArrayList<UIDepartment> mDepartments;
    private ArrayList<UICategory> mCategories;
    private ArrayList<UICourse> mCourses;
    private ArrayList<InfoCourseCount> mCourseCounts;
    /**
     * Cart entries keyed by course id; a match puts a "+N" count on the course tile.
     */
    private HashMap<String, UICourseInCart> mSelectedCoursesCount;
    private RecyclerViewItemClickListener mListener;
    private StringUtils mUtils;

    private final static int DEFAULT_BG_COLOR = Color.parseColor("#4577AF");

    public MenuAdapter(RecyclerViewItemClickListener listener) {
        this.mDepartments = new ArrayList<>();
        this.mCategories = new ArrayList<>();
        this.mCourses = new ArrayList<>();
        this.mCourseCounts = new ArrayList<>();
        this.mSelectedCoursesCount = new HashMap<>();
        this.mListener = listener;
        this.mUtils = new StringUtils();
    }

    public void updateContent(RecyclerView recyclerView, ArrayList<UIDepartment> newDepartments,
                              ArrayList<UICategory> newCategories, ArrayList<UICourse> newCourses,
                              HashMap<String, UICourseInCart> selectedCoursesCount, List<InfoCourseCount> courseCounts) {
        // Worked out before the setters replace the fields, comparing the old state with the new
        // one. Moving from categories to courses passes null categories while mCategories is set,
        // so the list scrolls to position 0.
        boolean needsToResetScroll = (mDepartments != null && newDepartments == null) ||
                (mCategories != null && newCategories == null) ||
                (mCourses != null && newCourses == null);

        setDepartments(newDepartments);
        setCategories(newCategories);
        setCourses(newCourses, selectedCoursesCount, courseCounts);
        notifyDataSetChanged();
        if (recyclerView != null && needsToResetScroll)
            recyclerView.scrollToPosition(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menu, parent, false);
        return new MenuAdapter.MenuVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindValuesToView(((MenuVH) holder), position);
    }

    @Override
    public int getItemCount() {
        // Departments take priority: if they are set, categories and courses are not shown even
        // when they are non-null.
        if (mDepartments != null) {
            return mDepartments.size();
        }  else if (mCategories != null) {
            return mCategories.size();
        } else if (mCourses != null) {
            return mCourses.size();
        }
        return 0;
    }

    private void bindValuesToView(MenuVH holder, int position) {
        String id = "";
        String title = "";
        String price = "";
        int type = DEPARTMENT;
        int textColor = Color.BLACK;
        int bgColor = DEFAULT_BG_COLOR;
        boolean isCategory = false;
        String count = "";

        if (isDepartment()) {
            id = mDepartments.get(position).id;
            title = mDepartments.get(position).title;
            type = DEPARTMENT;
            textColor = Color.WHITE;
            // The stop-list badge is hidden on department and category rows because a recycled
            // holder may still show it from a course row.
            holder.mCourseLeft.setVisibility(View.GONE);
        } else if (isCategory()) {
            id = mCategories.get(position).id;
            title = mCategories.get(position).title;
            type = CATEGORY;
            textColor = mCategories.get(position).textColor;
            bgColor = mCategories.get(position).buttonColor;
            holder.mCourseLeft.setVisibility(View.GONE);
        } else if (isCourse()) {
            UICourse item = mCourses.get(position);
            UICourseInCart temp = mSelectedCoursesCount.get(item.id);
            id = item.id;
            title = item.title;
            price = mUtils.getFormattedString(item.courseSale);
            isCategory = item.isCategory;
            // Shows "+N" when the course is in the cart, and nothing otherwise.
            count = temp == null ? "" : "+" + mUtils.getFormattedString2(temp.count);
            // Category entries inside the course list get no price or cart count, but the
            // stop-list check below still runs for them.
            if (item.isCategory) {
                price = "";
                count = "";
                holder.mCourseLeft.setVisibility(View.GONE);
            }
            type = COURSE;
            textColor = item.textColor;
            bgColor = item.buttonColor;

            // -1 means the course is not in the stop list and hides the badge. A remaining count
            // of 0 shows a red badge, and any other value shows a green one.
            float courseCountLeft = getCourseCountInStopList(item);
            holder.mCourseLeft.setText(mUtils.getFormattedString4(courseCountLeft));
            if (courseCountLeft == -1) {
                holder.mCourseLeft.setVisibility(View.GONE);
            } else {
                holder.mCourseLeft.setBackgroundResource(courseCountLeft == 0 ? R.drawable.bg_rect_red : R.drawable.bg_rect_green);
                holder.mCourseLeft.setVisibility(View.VISIBLE);
            }
        }

        int leftpadding = Utils.dpToPx(10);
        int rightpadding = leftpadding;
        int toppadding = leftpadding;
        int bottompadding = toppadding;
        // Course tiles get 30dp of bottom padding instead of 10dp.
        if (type == COURSE) {
            bottompadding = Utils.dpToPx(30);
        }
        holder.mTitle.setPadding(leftpadding, toppadding, rightpadding, bottompadding);

        holder.setListener(mListener, position, id, isCategory, type);
        holder.mTitle.setText(title);
        holder.mCount.setText(count);
        holder.mPrice.setText(price);
        // Department tiles always use DEFAULT_BG_COLOR, while other levels use their own button
        // color.
        if (type == DEPARTMENT) {
            holder.mBg.setBackgroundColor(DEFAULT_BG_COLOR);
        } else {
            holder.mBg.setBackgroundColor(bgColor);
        }
        holder.mTitle.setTextColor(textColor);
        holder.mPrice.setTextColor(textColor);
        holder.mCount.setTextColor(textColor);
    }

    private boolean isDepartment() {
        return mDepartments != null;
    }

    private boolean isCategory() {
        return mCategories != null;
    }

    private boolean isCourse() {
        // The course level is only drawn when the cart map is also set; otherwise no branch
        // matches and the row keeps its default values.
        return mCourses != null && mSelectedCoursesCount != null;
    }

    /**
     * Linear scan where the first entry with a matching id wins, and -1 means none was found.
     */
    private float getCourseCountInStopList(UICourse course) {
        for (InfoCourseCount infoCourseCount : mCourseCounts) {
            if (infoCourseCount.courseId.equals(course.id)) {
                return infoCourseCount.countLeft;
            }
        }
        return -1;
    }

    private void setCourses(ArrayList<UICourse> newCourses, HashMap<String, UICourseInCart> dCoursesCount, List<InfoCourseCount> courseCounts) {
        // When both are null the course level is switched off. Otherwise a non-null new list is
        // copied into the existing one or adopted by reference. The stop-list counts are replaced
        // every time, so courseCounts must not be null.
        if (newCourses == null && dCoursesCount == null) {
            mCourses = newCourses;
            mSelectedCoursesCount = dCoursesCount;
        } else {
            if (mCourses != null) {
                mCourses.clear();
                mCourses.addAll(newCourses);
            } else {
                mCourses = newCourses;
            }
            mSelectedCoursesCount = dCoursesCount;
        }
        mCourseCounts.clear();
        mCourseCounts.addAll(courseCounts);
    }

    /**
     * A non-null list is copied into the existing list if there is one, and otherwise adopted by
     * reference. Null switches the category level off.
     */
    private void setCategories(ArrayList<UICategory> newCategories) {
        if (newCategories != null) {
            if (mCategories != null) {
                mCategories.clear();
                mCategories.addAll(newCategories);
            } else {
                mCategories = newCategories;
            }
        } else {
            mCategories = newCategories;
        }
    }

    private void setDepartments(ArrayList<UIDepartment> newDepartments) {
        if (newDepartments != null) {
            if (mDepartments != null) {
                mDepartments.clear();
                mDepartments.addAll(newDepartments);
            } else {
                mDepartments = newDepartments;
            }
        } else {
            mDepartments = newDepartments;
        }
    }

    private static final class MenuVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mBg;

        private TextView mTitle;
        private TextView mPrice;
        private TextView mCount;
        private TextView mCourseLeft;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;
        private int mType;
        private boolean mIsCategory;
        private String mId;
        private Bundle mBundle;

        MenuVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mPrice = itemView.findViewById(R.id.price);
            mCount = itemView.findViewById(R.id.count);
            mCourseLeft = itemView.findViewById(R.id.courseCount);
            mBg = itemView.findViewById(R.id.bg);

            itemView.setOnClickListener(this);
        }

        /**
         * Stores the data for each bind so that a recycled holder reports the row it currently
         * shows.
         */
        public void setListener(RecyclerViewItemClickListener listener, int position, String id, boolean isCategory, int type) {
            this.mListener = listener;
            this.mPosition = position;
            this.mId = id;
            this.mType = type;
            this.mIsCategory = isCategory;
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // One Bundle is created per holder and reused. Its values are overwritten on each
                // click, and the listener gets the same object each time.
                if (mBundle == null)
                    mBundle = new Bundle();
                mBundle.putString("id", mId);
                mBundle.putBoolean("is_category", mIsCategory);
                mListener.onRecyclerViewItemClick(view, mPosition, mType, mBundle);
            }
        }
    }
}
