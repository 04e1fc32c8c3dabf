/*
 * Shows UIItem titles as a clickable list. updateContent copies the items into the adapter's own
 * list and redraws. Each holder records the listener and its bound position on every bind, and a
 * click forwards that position with type 0 and a null bundle.
 */
package com.lorletor.waiter.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIItem;

import java.util.ArrayList;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemListVH> {

    private RecyclerViewItemClickListener mListener;
    private ArrayList<UIItem> mItems;

    public ItemListAdapter(RecyclerViewItemClickListener listener) {
        this.mListener = listener;
        this.mItems = new ArrayList<>();
    }

    public void updateContent(ArrayList<UIItem> newItems) {
        mItems.clear();
        mItems.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public ItemListVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the hall row layout; only its R.id.title view is filled.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_hall, parent, false);
        return new ItemListAdapter.ItemListVH(view);
    }

    @Override
    public void onBindViewHolder(ItemListVH holder, int position) {
        bindValuesToView(holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bindValuesToView(ItemListVH holder, int position) {
        String title = mItems.get(position).title;

        // Set again on every bind because holders are recycled, so a click reports the index the
        // row was last bound to.
        holder.setListener(mListener, position);
        holder.mTitle.setText(title);
    }

    static final class ItemListVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        ItemListVH(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);

            itemView.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            this.mListener = listener;
            this.mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Clicks before the first bind find no listener and do nothing.
            if (mListener != null) {
                mListener.onRecyclerViewItemClick(view, mPosition, 0, null);
            }
        }
    }
}
