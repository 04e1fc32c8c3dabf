/*
 * Lists UIItem options in a RecyclerView and reports the tapped one to the DialogCallback under
 * OPTION_SELECT_DIALOG. setValues stores a type and position that are echoed back untouched, and
 * replaces the listed items. A tap picks the item by its index and sends its type and title. The
 * OK button only dismisses, and cancel settings keep the dialog defaults.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.ui.adapter.ItemListAdapter;
import com.lorletor.waiter.ui_models.UIItem;

import java.util.ArrayList;

public class OptionSelectDialog extends AppCompatDialog implements RecyclerViewItemClickListener {
    private static final String TAG = "OptionSelectDialog";

    public static final int PAPER_SIZE = 0, PRINTER_OUTPUT = 1, PRINTER_SETTING_OPTION = 2;

    private DialogCallback mListener;
    /**
     * Dialog-owned list that onRecyclerViewItemClick indexes into, so it must match what the
     * adapter shows.
     */
    private ArrayList<UIItem> mItems;
    private TextView mTitleView;
    private final RecyclerView mRecyclerView;
    private ItemListAdapter mAdapter;
    private Context mContext;
    private int mType;
    private int mPosition;

    private Bundle mResult;

    public OptionSelectDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_option_select);
        mListener = callback;
        mContext = context;
        mItems = new ArrayList<>();

        mTitleView = findViewById(R.id.title);
        mRecyclerView = findViewById(R.id.recyclerView);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Items are copied into mItems, not kept by reference. The adapter and layout manager are
     * created on the first call only; later calls just refresh content.
     */
    public void setValues(int type, String title, ArrayList<UIItem> items, int position) {
        mType = type;
        mPosition = position;
        mTitleView.setText(title);
        mItems.clear();
        mItems.addAll(items);
        if (mAdapter == null) {
            mAdapter = new ItemListAdapter(this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(mItems);
    }


    @Override
    public void onRecyclerViewItemClick(View view, int position, int condition, Bundle extra) {
        // Ignores indexes outside mItems, such as -1 or one past the end after a shorter list was
        // set.
        if (isValidPosition(position)) {
            if (mListener != null) {
                if (mResult == null) {
                    mResult = new Bundle();
                }
                UIItem item = mItems.get(position);
                mResult.putInt("type", mType);
                // mPosition is the value from setValues, not the tapped index, which only selects
                // the item.
                mResult.putInt("position", mPosition);
                mResult.putInt("action_type", item.type);
                mResult.putString("result", item.title);
                mListener.onDialogCallback(RequestCodes.OPTION_SELECT_DIALOG, mResult);
                // Dismissal sits inside the listener check, so with no listener a tap leaves the
                // dialog open.
                dismiss();
            }
        }
    }

    private boolean isValidPosition(int position) {
        return position >= 0 && position < mItems.size();
    }
}
