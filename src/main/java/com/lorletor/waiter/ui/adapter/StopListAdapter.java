/*
 * Shows a list of rows, each pairing a title with a float count formatted through StringUtils.
 * Callers replace the whole data set with updateContent, which copies both lists into the
 * adapter's own lists and rebinds every row.
 */
package com.lorletor.waiter.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.utils.StringUtils;

import java.util.ArrayList;

public class StopListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are parallel lists: index i of mTitles belongs with index i of mCounts. The row count
     * follows mTitles only.
     */
    private ArrayList<String> mTitles;
    private ArrayList<Float> mCounts;
    private StringUtils mUtils;

    public StopListAdapter(){
        mTitles = new ArrayList<>();
        mCounts = new ArrayList<>();
        mUtils = new StringUtils();
    }

    /**
     * Both lists must have the same length and contain no null counts. Binding reads mCounts at
     * each title index and unboxes the value, so a shorter counts list throws
     * IndexOutOfBoundsException.
     */
    public void updateContent(ArrayList<String> titles, ArrayList<Float> counts){
        mTitles.clear();
        mCounts.clear();
        mTitles.addAll(titles);
        mCounts.addAll(counts);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
        return new StopListVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setValuesToViews((StopListVH) holder, position);
    }


    @Override
    public int getItemCount() {
        return mTitles.size();
    }


    private void setValuesToViews(StopListVH holder, int position){
        String title = mTitles.get(position);
        float count = mCounts.get(position);
        holder.mTitle.setText(title);
        holder.mValue.setText(mUtils.getFormattedString2(count));
    }


    private static final class StopListVH extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mValue;

        StopListVH(View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.title);
            mValue = itemView.findViewById(R.id.value);
        }
    }
}
