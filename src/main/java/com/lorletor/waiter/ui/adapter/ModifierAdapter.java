/*
 * Shows a list of modifiers as checkbox rows. A row is ticked when its id appears in a separate
 * selected list that is supplied alongside the items. Both lists are replaced together by
 * updateContent, which redraws the whole list. A tap does not change the selected list here. It
 * only reports the row position and the new checked state to the listener, so the ticks on a
 * rebind come from what the caller last passed in.
 */
package com.lorletor.waiter.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.ui_models.UIModifier;

import java.util.ArrayList;

public class ModifierAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<UIModifier> mItems;
    private ArrayList<UIModifier> mSelectedModifiers;
    private RecyclerViewItemClickListener mListener;

    public ModifierAdapter(RecyclerViewItemClickListener listener) {
        mItems = new ArrayList<>();
        mSelectedModifiers = new ArrayList<>();
        mListener = listener;
    }

    /**
     * Copies the caller's elements into the adapter's own lists, so later changes to the caller's
     * lists only show after another call.
     */
    public void updateContent(ArrayList<UIModifier> uiModifiers, ArrayList<UIModifier> selectedModifiers) {
        mItems.clear();
        mItems.addAll(uiModifiers);

        mSelectedModifiers.clear();
        mSelectedModifiers.addAll(selectedModifiers);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_modifier, parent, false);
        return new ModifierVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        setValuesToViews((ModifierVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void setValuesToViews(@NonNull ModifierVH holder, int position) {
        UIModifier modifier = mItems.get(position);
        holder.setListener(mListener, position);
        holder.mCheckBox.setText(modifier.title);
        // The checked state is recomputed on every bind, because a recycled holder's checkbox
        // keeps whatever state it had for its previous row.
        holder.mCheckBox.setChecked(isModifierAlreadyAdded(modifier.id));
    }

    /**
     * Linear scan comparing ids with equals. An empty selection leaves every row unticked.
     */
    private boolean isModifierAlreadyAdded(String modifierId) {
        for (UIModifier selectedModifier : mSelectedModifiers) {
            if (selectedModifier.id.equals(modifierId)) {
                return true;
            }
        }
        return false;
    }

    private static final class ModifierVH extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private CheckBox mCheckBox;
        private RecyclerViewItemClickListener mListener;
        /**
         * Position bound by setListener on each bind and reported on click.
         */
        private int mPosition;

        ModifierVH(View v) {
            super(v);
            mCheckBox = v.findViewById(R.id.checkbox);
            mCheckBox.setOnClickListener(this);
        }

        public void setListener(RecyclerViewItemClickListener listener, int position) {
            mListener = listener;
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The checkbox has already toggled when its click listener runs, so 1 means it is
                // now ticked and 0 means unticked. No Bundle is sent.
                mListener.onRecyclerViewItemClick(v, mPosition, mCheckBox.isChecked() ? 1 : 0, null);
            }
        }
    }
}
