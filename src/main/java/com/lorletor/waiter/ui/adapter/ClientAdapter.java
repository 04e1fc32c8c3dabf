/*
 * Lists clients by full name and phone number. updateContent replaces the list and the hide flag
 * together and redraws every row. While hiding is on, every phone line shows a fixed no-permission
 * message from resources instead of the number. Each bind stores the row position in the holder,
 * and a tap on the row reports that position to the listener.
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
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIClient;

import java.util.ArrayList;

public class ClientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerViewItemClickListener mListener;
    private ArrayList<UIClient> mItems;
    private final String PLACEHOLDER;
    private final String HIDDEN_STRING;

    /**
     * Applies to all rows at once and is set only through updateContent.
     */
    private boolean mHideUserInfo;

    public ClientAdapter(Context context, RecyclerViewItemClickListener listener) {
        mListener = listener;
        mItems = new ArrayList<>();
        HIDDEN_STRING = "***";
        PLACEHOLDER = context.getString(R.string.no_permission_to_view_client_data);
    }

    public void updateContent(ArrayList<UIClient> items, boolean hideUserInfo) {
        mItems.clear();
        mItems.addAll(items);
        mHideUserInfo = hideUserInfo;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_client, parent, false);
        return new ClientVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClientVH itemVH = (ClientVH) holder;
        setValuesToViews(itemVH, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void setValuesToViews(ClientVH holder, int position) {
        UIClient client = mItems.get(position);
        holder.setListener(mListener, position);

        // Hidden mode replaces the phone even when it is empty; otherwise a null or empty phone is
        // shown as empty text.
        String phone = client.phone;
        if (mHideUserInfo) {
            phone = PLACEHOLDER;
        } else {
            phone = (TextUtils.isEmpty(phone) ? "" : phone);
        }

        holder.mTitle.setText(client.fullName);
        holder.mPhone.setText(phone);
    }

    private static final class ClientVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private TextView mPhone;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        ClientVH(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mPhone = (TextView) itemView.findViewById(R.id.phone);
            // The whole row is the click target, not a single child view.
            itemView.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mPosition = position;
            mListener = listener;
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.onRecyclerViewItemClick(view, mPosition, 0, null);
            }
        }
    }
}
