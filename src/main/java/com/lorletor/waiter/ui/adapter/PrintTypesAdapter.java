/*
 * Builds a print-type menu as one flat list: a print header, a bill print row and an
 * all-departments row, then a departments section and a categories section. Each section has its
 * own header row, shown only when its list is non-empty. getItemViewType maps an adapter position
 * to one of seven row kinds by arithmetic on the two list sizes. onBindViewHolder turns item
 * positions back into indexes into the department or category list. Clickable rows report through
 * the shared listener with a Bundle whose "type" key separates bill print (0), department or
 * category (1) and all departments (2).
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UIDepartment;

import java.util.ArrayList;

public class PrintTypesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds returned by getItemViewType. They also pick the layout and holder class in
     * onCreateViewHolder.
     */
    private static final int PRINT_HEADER = 0;
    private static final int BILL_PRINT = 1;
    private static final int ALL_DEPARTMENTS = 2;
    private static final int DEPARTMENT_HEADER = 3;
    private static final int DEPARTMENT_ITEM = 4;
    private static final int CATEGORY_HEADER = 5;
    private static final int CATEGORY_ITEM = 6;

    private ArrayList<UIDepartment> mDepartments;
    private ArrayList<UICategory> mCategories;
    private RecyclerViewItemClickListener mListener;
    /**
     * Titles are read from resources once in the constructor and reused on every bind.
     */
    private String mPrintStr;
    private String mDepartmentsStr;
    private String mCategoriesStr;
    private String mBillPrintStr;
    private String mAllDepartmentsStr;

    public PrintTypesAdapter(Context context, RecyclerViewItemClickListener listener) {
        mListener = listener;
        mDepartments = new ArrayList<>();
        mCategories = new ArrayList<>();

        mPrintStr = context.getString(R.string.print);
        mDepartmentsStr = context.getString(R.string.departments);
        mCategoriesStr = context.getString(R.string.categories);
        mBillPrintStr = context.getString(R.string.bill_print);
        mAllDepartmentsStr = context.getString(R.string.all_department);
    }

    /**
     * Replacing either list shifts every later position, so the whole list is redrawn rather than
     * single rows.
     */
    public void updateContent(ArrayList<UIDepartment> departments, ArrayList<UICategory> categories) {
        mDepartments.clear();
        mDepartments.addAll(departments);

        mCategories.clear();
        mCategories.addAll(categories);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The three header kinds share one header layout and the four clickable kinds share one
        // item layout. Only the holder class differs.
        if (viewType == PRINT_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_header, parent, false);
            return new PrintHeaderVH(v);
        } else if (viewType == BILL_PRINT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_item, parent, false);
            return new BillPrintVH(v);
        } else if (viewType == ALL_DEPARTMENTS) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_item, parent, false);
            return new AllDepartmentVH(v);
        } else if (viewType == DEPARTMENT_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_header, parent, false);
            return new DepartmentHeaderVH(v);
        } else if (viewType == DEPARTMENT_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_item, parent, false);
            return new DepartmentItemVH(v);
        } else if (viewType == CATEGORY_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_header, parent, false);
            return new CategoryHeaderVH(v);
        } else if (viewType == CATEGORY_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_item, parent, false);
            return new CategoryItemVH(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == PRINT_HEADER) {
            setPrintHeaderView((PrintHeaderVH) holder);
        } else if (viewType == BILL_PRINT) {
            // The fixed rows bind their adapter position (1 or 2) for the listener. Department and
            // category rows below bind an index into their own list instead.
            setBillPrintView((BillPrintVH) holder, position);
        } else if (viewType == ALL_DEPARTMENTS) {
            setAllDepartmentsView((AllDepartmentVH) holder, position);
        } else if (viewType == DEPARTMENT_HEADER) {
            setDepartmentHeaderView((DepartmentHeaderVH) holder);
        } else if (viewType == CATEGORY_HEADER) {
            setCategoryHeaderView((CategoryHeaderVH) holder);
        } else if (viewType == DEPARTMENT_ITEM) {
            // Example with two departments: positions 4 and 5 give indexes 0 and 1.
            int validPosition = getValidPositionForDepartmentItem(position);
            setDepartmentItem((DepartmentItemVH) holder, validPosition);
        } else if (viewType == CATEGORY_ITEM) {
            // Example with two departments and three categories: position 7, minus four fixed
            // rows, minus three department rows, gives index 0.
            int validPosition = getValidPositionForCategoryItem(position);
            setCategoryItem((CategoryItemVH) holder, validPosition);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 2 are fixed rows that exist even when both lists are empty.
        if (position == 0) {
            return PRINT_HEADER;
        }

        if (position == 1) {
            return BILL_PRINT;
        }

        if (position == 2) {
            return ALL_DEPARTMENTS;
        }

        // The checks below must stay in this order. isDepartmentItem and isCategoryItem test only
        // the upper end of their range and rely on lower positions having been claimed by the
        // earlier checks.
        if (position < 3) {
            return -1;
        }

        // this is the department header
        if (isDepartmentHeader(position)) {
            return DEPARTMENT_HEADER;
        }

        // this is a department item
        if (isDepartmentItem(position)) {
            return DEPARTMENT_ITEM;
        }

        // this is the category header
        if (isCategoryHeader(position)) {
            return CATEGORY_HEADER;
        }

        // this is category item
        if (isCategoryItem(position)) {
            return CATEGORY_ITEM;
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        // Example: two departments and three categories give 2 + 3 + 5 = 10 rows. With both lists
        // empty only the three fixed rows remain.
        return mDepartments.size() + mCategories.size() + getHeaderSize();
    }

    private void setPrintHeaderView(@NonNull PrintHeaderVH holder) {
        holder.mTitle.setText(mPrintStr);
    }

    private void setBillPrintView(@NonNull BillPrintVH holder, int position) {
        holder.mTitle.setText(mBillPrintStr);
        holder.setListener(mListener, position);
    }

    private void setAllDepartmentsView(@NonNull AllDepartmentVH holder, int position) {
        holder.mTitle.setText(mAllDepartmentsStr);
        holder.setListener(mListener, position);
    }

    private void setDepartmentHeaderView(@NonNull DepartmentHeaderVH holder) {
        holder.mTitle.setText(mDepartmentsStr);
    }

    private void setDepartmentItem(@NonNull DepartmentItemVH holder, int position) {
        holder.setListener(mListener, position);
        holder.mTitle.setText(mDepartments.get(position).title);
    }

    private void setCategoryHeaderView(@NonNull CategoryHeaderVH holder) {
        holder.mTitle.setText(mCategoriesStr);
    }

    private void setCategoryItem(@NonNull CategoryItemVH holder, int position) {
        holder.setListener(mListener, position);
        holder.mTitle.setText(mCategories.get(position).title);
    }

    /**
     * The three fixed rows are always counted. Each section header is added only when its list is
     * non-empty, matching isDepartmentHeader and isCategoryHeader.
     */
    private int getHeaderSize() {
        int size = 0;
        size += 1;          // this is the print header
        size += 1;          // this is the bill print row
        size += 1;          // this is all department row

        if (mDepartments.size() > 0) {
            size += 1;
        }
        if (mCategories.size() > 0) {
            size += 1;
        }
        return size;
    }

    private int getValidPositionForDepartmentItem(int position) {
        // if no department are present, return -1
        if (mDepartments.isEmpty()) {
            // getItemViewType never types a position as DEPARTMENT_ITEM while the list is empty,
            // so binding does not reach this branch.
            return -1;
        }

        // 4 is the extra items added to the list by the adapter
        // print header + bill print + all dep + department header
        int headerSize = 4;
        // The fixed offset of 4 holds because department items always follow the department header
        // at position 3 directly.
        return position - headerSize;
    }

    private int getValidPositionForCategoryItem(int position) {
        // if no category are present, return -1
        if (mCategories.isEmpty()) {
            return -1;
        }

        // 4 is the extra items added to the list by the adapter
        // print header + bill print + all dep + category header
        int headerSize = 4;
        // Counts the department rows that precede the categories: none when the list is empty,
        // otherwise its items plus its header. Example with no departments: position 4 gives 4 - 4
        // - 0 = 0.
        int departmentSize = mDepartments.isEmpty() ? 0 : mDepartments.size() + 1;//+1 for departments header
        return position - headerSize - departmentSize;
    }

    private boolean isDepartmentHeader(int position) {
        // this is not the department header; return false
        if (mDepartments.isEmpty()) {
            return false;
        }

        // the department header follows print header + bill print + all dep
        int departmentHeaderPosition = 3;
        return position == departmentHeaderPosition;
    }

    private boolean isDepartmentItem(int position) {
        // if no department exists, return false
        if (mDepartments.isEmpty()) {
            return false;
        }

        // 4 is the extra items added to the list by the adapter
        // print header + bill print + all dep + department header
        int headerSize = 4;
        // Only the upper bound is tested. Example with two departments: position 5 gives 5 - 4 =
        // 1, which is under 2, so it is an item. Position 6 gives 2, so it falls through to the
        // category header test.
        return mDepartments.size() > position - headerSize;
    }

    private boolean isCategoryHeader(int position) {
        // if no category header exists, return false
        if (mCategories.isEmpty()) {
            return false;
        }

        // check whether department exists or not;
        // if not, this is the category header
        if (mDepartments.isEmpty() && position == 3) {
            return true;
        }

        // 3 is the extra items added to the list by the adapter
        // print header + bill print + all dep
        int departmentSize = 3;

        // if department exists, check whether the size of departments + department header
        // matches with the current category header position
        departmentSize += mDepartments.isEmpty() ? 0 : mDepartments.size() + 1;
        // Example with two departments: 3 + 2 + 1 = 6, so the category header sits at position 6.
        return position == departmentSize;
    }

    private boolean isCategoryItem(int position) {
        // if department is available, add 1 to the department size to
        // include the header row
        int departmentSize = mDepartments.isEmpty() ? 0 : mDepartments.size() + 1;

        // if category is empty, return false
        if (mCategories.isEmpty())  {
            return false;
        }

        // subtract the header size and remaining treat as category position
        int remaining = position - departmentSize;

        // print header + bill print + all department
        remaining -= 3;

        // category header
        remaining -= 1;
        // Example with two departments and three categories: position 9 gives 9 - 3 - 3 - 1 = 2,
        // still under 3, so it is the last category item. Position 6 would also pass this test,
        // but getItemViewType has already taken it as the header.
        return mCategories.size() > remaining;
    }

    /**
     * Header holders only show a title and set no click listener.
     */
    class PrintHeaderVH extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public PrintHeaderVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
        }
    }

    class BillPrintVH extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mTitle;
        private RecyclerViewItemClickListener mListener;
        private int mPosition;
        private Bundle mBundle;

        BillPrintVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
            v.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // One Bundle is created on the first click and reused by the holder. Each click
                // overwrites the same keys before calling the listener.
                if (mBundle == null) {
                    mBundle = new Bundle();
                }
                mBundle.putInt("type", 0);
                // The third argument is 1 for every clickable row kind in this adapter.
                mListener.onRecyclerViewItemClick(v, mPosition, 1, mBundle);
            }
        }
    }

    class AllDepartmentVH extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mTitle;
        private RecyclerViewItemClickListener mListener;
        private int mPosition;
        private Bundle mBundle;

        AllDepartmentVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
            v.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (mBundle == null) {
                    mBundle = new Bundle();
                }
                // "type" 2 marks the all-departments row.
                mBundle.putInt("type", 2);
                mListener.onRecyclerViewItemClick(v, mPosition, 1, mBundle);
            }
        }
    }

    class DepartmentHeaderVH extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public DepartmentHeaderVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
        }
    }

    class DepartmentItemVH extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mTitle;
        private RecyclerViewItemClickListener mListener;
        private int mPosition;
        private Bundle mBundle;

        DepartmentItemVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
            v.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (mBundle == null) {
                    mBundle = new Bundle();
                }
                // "is_category" false tells the listener that mPosition indexes the department
                // list. "type" 1 is shared with category rows.
                mBundle.putBoolean("is_category", false);
                mBundle.putInt("type", 1);
                mListener.onRecyclerViewItemClick(v, mPosition, 1, mBundle);
            }
        }
    }

    class CategoryHeaderVH extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public CategoryHeaderVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
        }
    }

    class CategoryItemVH extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mTitle;
        private RecyclerViewItemClickListener mListener;
        private int mPosition;
        private Bundle mBundle;

        CategoryItemVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
            v.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (mBundle == null) {
                    mBundle = new Bundle();
                }
                // true here, so the same position number refers to the category list.
                mBundle.putBoolean("is_category", true);
                mBundle.putInt("type", 1);
                mListener.onRecyclerViewItemClick(v, mPosition, 1, mBundle);
            }
        }
    }
}
