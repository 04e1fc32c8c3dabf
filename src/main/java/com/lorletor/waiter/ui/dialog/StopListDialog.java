/*
 * Shows a read-only list of titles with their counts in a non-cancelable dialog that only its OK
 * button closes. setValues copies both lists into the dialog's own and builds the adapter on first
 * use, so reopening with new data reuses one adapter.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui.adapter.StopListAdapter;

import java.util.ArrayList;

public class StopListDialog extends AppCompatDialog {

    private static final String TAG = "StopListDialog";

    private Context mContext;
    private RecyclerView mRecyclerView;
    private StopListAdapter mAdapter;

    private ArrayList<String> mTitles;
    private ArrayList<Float> mCounts;

    public StopListDialog(Context context) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_stop_list);

        mContext = context;
        mTitles = new ArrayList<>();
        mCounts = new ArrayList<>();

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Both lists are cleared and refilled before the adapter sees them, so the adapter does not
     * get a mix of old and new entries.
     */
    public void setValues(ArrayList<String> titles, ArrayList<Float> counts) {
        mTitles.clear();
        mCounts.clear();
        mTitles.addAll(titles);
        mCounts.addAll(counts);

        if (mAdapter == null) {
            mAdapter = new StopListAdapter();

            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(mTitles, mCounts);
    }

}
