/*
 * Builds one list out of two sections, open bills from table states and then reservations, each
 * headed by a title row that appears only when its section has items. getItemViewType maps every
 * position to a row kind through the isBillDivider, isBill, isReserveDivider and isReserve checks.
 * The same offset arithmetic turns a position back into an index into the bill or reserve list,
 * both when binding and when a click is handled. updateContent replaces both lists together and
 * redraws, and reservation clicks reach the OnReserveClickListener only while bill creation is
 * allowed.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITableState;

import java.util.ArrayList;

public class ReserveListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds returned by getItemViewType; the two divider kinds share one header layout and
     * differ only in their title.
     */
    private static final int BILL_DIVIDER = 0;
    private static final int BILL = 1;
    private static final int RESERVE_DIVIDER = 2;
    private static final int RESERVE = 3;

    private final ArrayList<UIReserve> mReserves;
    private final ArrayList<UITableState> mTableStates;
    private final String mTablePlaceholder;
    private final String mReserveTimePlaceHolder;
    private final String mBillPlaceHolder;
    private final String mWaiterPlaceHolder;
    private final String mPeopleCountPlaceholder;
    private final String mClientPlaceHolder;
    private final String mStatusPlaceholder;
    private final OnReserveClickListener mListener;
    /**
     * Set only by updateContent; reservation clicks are acted on only while it is true.
     */
    private boolean mCanCreateBill;

    public ReserveListAdapter(Context c, OnReserveClickListener listener) {
        mListener = listener;
        mReserves = new ArrayList<>();
        mTableStates = new ArrayList<>();
        mReserveTimePlaceHolder = c.getString(R.string.reserve_time_placeholder);
        // Each placeholder carries an @ that binding replaces with the row's value; these labels
        // get " : @" appended to the resource text.
        mPeopleCountPlaceholder = c.getString(R.string.people_count) + " : @";
        mClientPlaceHolder = c.getString(R.string.client_placeholder);
        mTablePlaceholder = c.getString(R.string.table) + " : @";
        mStatusPlaceholder = c.getString(R.string.state) + " : @";
        mBillPlaceHolder = c.getString(R.string.bill_placeholder);
        mWaiterPlaceHolder = c.getString(R.string.waiter_placeholder);
    }

    /**
     * Both lists and the click flag change together before one full redraw, so the position checks
     * see both new lists at once.
     */
    public void updateContent(boolean canCreateBill, ArrayList<UIReserve> reserves, ArrayList<UITableState> tableStates) {
        mCanCreateBill = canCreateBill;
        mReserves.clear();
        mTableStates.clear();
        mReserves.addAll(reserves);
        mTableStates.addAll(tableStates);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case BILL_DIVIDER:
            case RESERVE_DIVIDER:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header, parent, false);
                return new HeaderVH(v);
            case BILL:
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_table_bill, parent, false);
                return new BillListVH(v3);
            default:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_reserve_bill, parent, false);
                ReserveListVH vh = new ReserveListVH(v2);
                // The listener is attached once per holder and reads the holder's current position
                // at click time, so it still works after the holder is rebound to another row.
                vh.itemView.setOnClickListener(clicked -> {
                    // Clicks are ignored while bill creation is not allowed, and before the rows are
                    // laid out again after updateContent.
                    if (mListener != null && mCanCreateBill
                            && vh.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                        int position = vh.getBindingAdapterPosition();
                        if (!mTableStates.isEmpty()) {
                            // Skips the bills header and the bill rows, and the next line skips
                            // the reserves header; with 2 bills, position 5 becomes 5 - 3 - 1 = 1,
                            // the second reservation.
                            position = position - (mTableStates.size() + 1);
                        }
                        position = position - 1;
                        UIReserve reserve = mReserves.get(position);
                        mListener.onReserveSelected(reserve.tableId, reserve.reserveId);
                    }
                });
                return vh;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == BILL_DIVIDER) {
            setBillDividerToViews((HeaderVH) holder);
        } else if (viewType == RESERVE_DIVIDER) {
            setReserveDividerToViews((HeaderVH) holder);
        } else if (viewType == BILL) {
            setBillValuesToViews((BillListVH) holder, position);
        } else if (viewType == RESERVE) {
            setReserveValuesToViews((ReserveListVH) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Each section adds a header row only when it is non-empty; with 2 table states and 3
        // reserves the count is 1 + 1 + 2 + 3 = 7.
        int reserveAddition = mReserves.isEmpty() ? 0 : 1;
        int billAddition = mTableStates.isEmpty() ? 0 : 1;
        return reserveAddition + billAddition + mTableStates.size() + mReserves.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isBillDivider(position)) {
            return BILL_DIVIDER;
        } else if (isBill(position)) {
            return BILL;
        } else if (isReserveDivider(position)) {
            return RESERVE_DIVIDER;
        } else if (isReserve(position)) {
            return RESERVE;
        }
        return -1;
    }

    /**
     * Uses the same offsets as the click handler in onCreateViewHolder; the two must change
     * together if the order of sections changes.
     */
    private void setReserveValuesToViews(ReserveListVH holder, int position) {
        if (!mTableStates.isEmpty()) {
            position = position - (mTableStates.size() + 1);
        }
        position = position - 1;
        UIReserve reserve = mReserves.get(position);
        // Each line swaps the @ in its placeholder for a field of the reservation, and the people
        // count and status are numbers turned into text.
        holder.dateTime.setText(mReserveTimePlaceHolder.replace("@", reserve.dateTime));
        holder.peopleCount.setText(mPeopleCountPlaceholder.replace("@", String.valueOf(reserve.peopleCount)));
        holder.client.setText(mClientPlaceHolder.replace("@", reserve.clientName));
        holder.table.setText(mTablePlaceholder.replace("@", reserve.tableNumber));
        holder.status.setText(mStatusPlaceholder.replace("@", getTableStatus(reserve.status)));
    }

    /**
     * Shows the numeric status code as plain text.
     */
    private String getTableStatus(int status) {
        return String.valueOf(status);
    }

    private void setBillValuesToViews(BillListVH holder, int position) {
        // Bill rows start right after the bills header at 0, so position 1 is table state 0.
        UITableState tableState = mTableStates.get(position - 1);
        holder.bill.setText(mBillPlaceHolder.replace("@", tableState.billNumber));
        holder.waiter.setText(mWaiterPlaceHolder.replace("@", tableState.waiterName));
    }

    private void setReserveDividerToViews(HeaderVH holder) {
        holder.mTitle.setText(R.string.reserves);
    }

    private void setBillDividerToViews(HeaderVH holder) {
        holder.mTitle.setText(R.string.bills);
    }

    private boolean isBillDivider(int position) {
        return !mTableStates.isEmpty() && position == 0;
    }

    private boolean isReserveDivider(int position) {
        boolean hasBill = !mTableStates.isEmpty();
        boolean hasReserves = !mReserves.isEmpty();
        // With no bills the offset is the empty list's size, 0, so the header falls at position 0;
        // with bills it falls right after the last bill.
        return hasReserves && position - (hasBill ? mTableStates.size() + 1 : mTableStates.size()) == 0;
    }

    private boolean isBill(int position) {
        return !mTableStates.isEmpty() && position > 0 && position <= mTableStates.size();
    }

    private boolean isReserve(int position) {
        boolean hasBill = !mTableStates.isEmpty();
        boolean hasReserves = !mReserves.isEmpty();
        // pos counts from the reserves header, so reservations sit at pos 1 through the reserve
        // count.
        int pos = position - (hasBill ? mTableStates.size() + 1 : mTableStates.size());
        return hasReserves && pos > 0 && pos <= mReserves.size();
    }

    /**
     * Receives the table id and reservation id of a clicked reservation row.
     */
    public interface OnReserveClickListener {
        void onReserveSelected(String tableId, String reserveId);
    }

    private static final class ReserveListVH extends RecyclerView.ViewHolder {

        private final TextView dateTime;
        private final TextView peopleCount;
        private final TextView client;
        private final TextView table;
        private final TextView status;

        ReserveListVH(@NonNull View itemView) {
            super(itemView);
            dateTime = itemView.findViewById(R.id.dateTime);
            peopleCount = itemView.findViewById(R.id.peopleCount);
            client = itemView.findViewById(R.id.client);
            table = itemView.findViewById(R.id.table);
            status = itemView.findViewById(R.id.status);
        }
    }

    private static final class BillListVH extends RecyclerView.ViewHolder {

        private final TextView bill;
        private final TextView waiter;

        BillListVH(@NonNull View itemView) {
            super(itemView);
            bill = itemView.findViewById(R.id.bill);
            waiter = itemView.findViewById(R.id.waiter);
        }
    }

    /**
     * Used by both section headers; only the title text differs.
     */
    private static final class HeaderVH extends RecyclerView.ViewHolder {

        private TextView mTitle;

        HeaderVH(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
        }
    }
}
