/*
 * Shows a list of actions as radio buttons and checks the one whose id matches a selected id.
 * updateContent replaces the list and the selection together and then redraws every row. Each bind
 * stores the listener and the row position in the holder. A tap on the radio button reports that
 * position to the listener, along with the button's checked state as 1 or 0.
 */
package com.lorletor.waiter.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIAction;

import java.util.ArrayList;

public class ActionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerViewItemClickListener mListener;
    private ArrayList<UIAction> mItems;
    /**
     * Id of the action shown as checked; null or empty means no row is checked.
     */
    private String mSelectedActionId;

    public ActionListAdapter(RecyclerViewItemClickListener listener) {
        mItems = new ArrayList<>();
        mListener = listener;
    }

    /**
     * Copies the actions into the adapter's own list, so later changes to the passed list only
     * show after the next call.
     */
    public void updateContent(ArrayList<UIAction> actions, String preSelectedActionId) {
        mItems.clear();
        mItems.addAll(actions);
        mSelectedActionId = preSelectedActionId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_action, parent, false);
        return new ActionListVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActionListVH mealItemVH = (ActionListVH) holder;
        setValuesToViews(mealItemVH, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void setValuesToViews(ActionListVH holder, int position) {
        final UIAction action = mItems.get(position);
        // The stored position is the one from this bind; updateContent rebinds every row, which
        // refreshes it.
        holder.setListener(mListener, position);

        holder.mRadioButton.setText(action.title);

        // Every branch sets the checked state explicitly, because a recycled holder keeps the
        // state of the row it showed before.
        if (TextUtils.isEmpty(mSelectedActionId)) {
            holder.mRadioButton.setChecked(false);
        } else {
            if (mSelectedActionId.equals(action.id)) {
                holder.mRadioButton.setChecked(true);
            } else {
                holder.mRadioButton.setChecked(false);
            }
        }
    }

    private static final class ActionListVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RadioButton mRadioButton;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        ActionListVH(View itemView) {
            super(itemView);

            mRadioButton = (RadioButton) itemView.findViewById(R.id.radioBtn);
            mRadioButton.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // The checked state is read after the button has handled the click, so it reflects the
            // state the tap produced.
            if (mListener != null) {
                mListener.onRecyclerViewItemClick(itemView, mPosition, mRadioButton.isChecked() ? 1 : 0, null);
            }
        }
    }
}
