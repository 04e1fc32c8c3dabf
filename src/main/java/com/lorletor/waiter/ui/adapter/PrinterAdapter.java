/*
 * Lists printers under a single header row titled with the "common" string resource, so there is
 * one more row than there are printers. Position 0 is always the header, and each later position
 * maps to the printer one index earlier. A tapped printer row reports that list index to the
 * listener, with 2 as the third argument and no Bundle. updateContent replaces the list and
 * redraws everything.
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
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.db_models.InfoPrinter;

import java.util.ArrayList;

public class PrinterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types. getItemViewType returns HEADER only for position 0 and ITEM for every other
     * position.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    private ArrayList<InfoPrinter> mItems;
    private RecyclerViewItemClickListener mListener;
    private String mCommonStr;

    public PrinterAdapter(Context context, RecyclerViewItemClickListener listener) {
        mListener = listener;
        mCommonStr = context.getString(R.string.common);
        mItems = new ArrayList<>();
    }

    public void updateContent(ArrayList<InfoPrinter> printers) {
        mItems.clear();
        // The caller's elements are copied into the adapter's own list, so later edits to the
        // caller's list only show after another call.
        mItems.addAll(printers);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_header, parent, false);
            return new PrinterHeaderVH(v);
        } else if (viewType == ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_print_type_item, parent, false);
            return new PrinterItemVH(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == HEADER) {
            setHeaderView((PrinterHeaderVH) holder);
        } else if (viewType == ITEM) {
            int validPosition = getValidPositionForItem(position);
            setItemView((PrinterItemVH) holder, validPosition);
        }
    }

    @Override
    public int getItemCount() {
        // Example: three printers give four rows. An empty list still shows the header on its own.
        return mItems.size() + 1;
    }

    private void setHeaderView(@NonNull PrinterHeaderVH holder) {
        holder.mTitle.setText(mCommonStr);
    }

    private void setItemView(@NonNull PrinterItemVH holder, int validPosition) {
        // The listener gets the list index rather than the adapter position, so it lines up with
        // the printer list.
        holder.setListener(mListener, validPosition);
        holder.mTitle.setText(mItems.get(validPosition).title);
    }

    private int getValidPositionForItem(int position) {
        // Removes the header offset: position 2 maps to printer index 1.
        return position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER;
        }
        return ITEM;
    }

    class PrinterHeaderVH extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public PrinterHeaderVH(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title);
        }
    }

    class PrinterItemVH extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mTitle;
        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        PrinterItemVH(View v) {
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
                // No Bundle is passed, so the value 2 and the index are all the listener receives.
                mListener.onRecyclerViewItemClick(v, mPosition, 2, null);
            }
        }
    }
}
