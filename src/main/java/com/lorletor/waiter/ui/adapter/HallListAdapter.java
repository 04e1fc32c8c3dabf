/*
 * Shows hall titles as a clickable list. updateContent copies the given halls into the adapter's
 * own list and redraws. Each holder stores the listener and its bound position on every bind, and
 * a click forwards that position with type 0 and a null bundle.
 */
package com.lorletor.waiter.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIHall;

import java.util.ArrayList;

public class HallListAdapter extends RecyclerView.Adapter<HallListAdapter.HallListVH> {

    private RecyclerViewItemClickListener mListener;
    private ArrayList<UIHall> mItems;

    public HallListAdapter(RecyclerViewItemClickListener listener) {
        this.mListener = listener;
        this.mItems = new ArrayList<>();
    }

    public void updateContent(ArrayList<UIHall> newItems) {
        mItems.clear();
        mItems.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public HallListVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_hall, parent, false);
        return new HallListAdapter.HallListVH(view);
    }

    @Override
    public void onBindViewHolder(HallListVH holder, int position) {
        bindValuesToView(holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bindValuesToView(HallListVH holder, int position) {
        String title = mItems.get(position).title;

        // Listener and position are set again on every bind because holders are recycled. The
        // position saved here is the index at bind time.
        holder.setListener(mListener, position);
        holder.mTitle.setText(title);
    }

    static final class HallListVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        HallListVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(this);
        }

        /**
         * Called from bindValuesToView on each bind, so the stored position always matches the row
         * currently shown.
         */
        public void setListener(RecyclerViewItemClickListener listener, int position) {
            this.mListener = listener;
            this.mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Before the first bind the listener is null and clicks are ignored.
            if (mListener != null) {
                mListener.onRecyclerViewItemClick(view, mPosition, 0, null);
            }
        }
    }
}
