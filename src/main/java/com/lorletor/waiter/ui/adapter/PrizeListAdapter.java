/*
 * Shows a list of percentage prizes, each row labelled either as a discount or as an accumulation,
 * with a radio button marking the one whose action id matches the selected id. The owner pushes a
 * new list and selection through updateContent, which redraws every row. Binding writes the row
 * text and checked state and gives the row position to its holder, whose radio button click goes
 * to the shared item click listener.
 */
package com.lorletor.waiter.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIActionPercent;

import java.util.ArrayList;

public class PrizeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list of rows; updateContent empties and refills it, so it never holds the
     * caller's list object.
     */
    private ArrayList<UIActionPercent> mItems;
    private RecyclerViewItemClickListener mListener;
    /**
     * Row titles are read from resources once, in the constructor.
     */
    private String mAccumulation;
    private String mDiscount;
    /**
     * Action id of the row to show as checked; null or empty leaves every row unchecked.
     */
    private String mSelectedId;

    public PrizeListAdapter(Context context,
                            RecyclerViewItemClickListener listener) {
        mItems = new ArrayList<>();
        mListener = listener;
        mAccumulation = context.getString(R.string.accumulation);
        mDiscount = context.getString(R.string.discount);
    }

    /**
     * Replaces all rows and the selection together and redraws the whole list, so the checked
     * radio button moves only through this call.
     */
    public void updateContent(ArrayList<UIActionPercent> items, String selectedId) {
        mItems.clear();
        mItems.addAll(items);
        this.mSelectedId = selectedId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_discount_prize, parent, false);
        return new ActionPrizeVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        setValuesToViews((ActionPrizeVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The holder keeps the position bound here, and a later click reports that position.
     */
    private void setValuesToViews(ActionPrizeVH holder, int position) {
        UIActionPercent actionPercent = mItems.get(position);
        String title, value;

        holder.setListener(mListener, position);
        // Picks the percentage to show: a discount item with discount 15 reads the discount title
        // and "15 %", and any other item shows its accumulation value the same way.
        if (actionPercent.isDiscount) {
            title = mDiscount;
            value = String.valueOf(actionPercent.discount) + " %";
        } else {
            title = mAccumulation;
            value = String.valueOf(actionPercent.accumulation) + " %";
        }

        holder.mTitle.setText(title);
        holder.mValue.setText(value);
        // Each bind sets the checked state explicitly, because a recycled holder keeps whatever
        // state its last row had.
        if (TextUtils.isEmpty(mSelectedId)) {
            holder.mRadioButton.setChecked(false);
        } else if (mSelectedId.equals(actionPercent.actionId)) {
            holder.mRadioButton.setChecked(true);
        } else {
            holder.mRadioButton.setChecked(false);
        }
    }

    /**
     * Holds a row's title, value and radio button; only the radio button, not the whole row,
     * reacts to clicks.
     */
    private static final class ActionPrizeVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private TextView mValue;
        private RadioButton mRadioButton;

        private RecyclerViewItemClickListener mListener;
        private int mPosition;

        ActionPrizeVH(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mValue = itemView.findViewById(R.id.value);
            mRadioButton = itemView.findViewById(R.id.radioBtn);
            mRadioButton.setOnClickListener(this);
        }

        void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            this.mPosition = position;
        }

        /**
         * Reports the bound position, plus 1 if the radio button is checked or 0 if not, read
         * after the button has handled the click itself; nothing is sent when no listener was set.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                boolean isChecked = mRadioButton.isChecked();
                mListener.onRecyclerViewItemClick(v,
                    mPosition,
                        isChecked ? 1 : 0,
                        null
                );
            }
        }
    }
}
