/*
 * Shows the promotions available for a closed bill and returns the chosen one to the caller.
 * setValues loads the list, and with exactly one item that item is preselected. Row clicks arrive
 * through onRecyclerViewItemClick, which updates mSelectedAction and redraws the adapter with the
 * highlighted id. setAdapter also enables OK only while something is selected. OK sends the action
 * id, action type, prize type and value under ACTION_PRIZE_LIST_DIALOG; the close button sends the
 * same code with a null action id.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.ui.adapter.PrizeListAdapter;
import com.lorletor.waiter.ui_models.UIActionPercent;

import java.util.ArrayList;

public class ClosedBillActionListDialog extends AppCompatDialog
        implements RecyclerViewItemClickListener {
    private static final String TAG = "ClosedBillActionListDialog";

    /**
     * OK button text colors that make its enabled state visible; applied in enableSaveBtn.
     */
    private static final int ENABLED_TEXT_COLOR = Color.parseColor("#0097A7");
    private static final int DISABLED_TEXT_COLOR = Color.parseColor("#BDBDBD");

    private PrizeListAdapter mAdapter;
    private DialogCallback mListener;
    private UIActionPercent mSelectedAction;
    /**
     * Created lazily and reused across clicks, so keys written by an earlier button press stay in
     * it.
     */
    private Bundle mResult;
    private final Button mOkBtn;
    private final TextView mTitleView;

    private Context mContext;

    private RecyclerView mRecyclerView;
    private ArrayList<UIActionPercent> mItems;

    public ClosedBillActionListDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_closed_bill_action_list);

        this.mContext = context;
        this.mItems = new ArrayList<>();
        this.mListener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.mTitleView = (TextView)findViewById(R.id.title);
        this.mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        this.mOkBtn = (Button)findViewById(R.id.okBtn);
        View closeBtn = findViewById(R.id.cancelBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }

                    // A null action_id tells the caller that nothing was chosen, under the same
                    // request code as a real choice.
                    mResult.putString("action_id", null);
                    mListener.onDialogCallback(RequestCodes.ACTION_PRIZE_LIST_DIALOG, mResult);
                }
                dismiss();
            }
        });

        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the click does nothing and the dialog stays open.
                if (mListener != null && mSelectedAction != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }

                    int value;
                    // Only one of the two numbers is sent as value: the discount for discount
                    // actions, otherwise the accumulation.
                    if (mSelectedAction.isDiscount) {
                        value = mSelectedAction.discount;
                    } else {
                        value = mSelectedAction.accumulation;
                    }
                    mResult.putString("action_id", mSelectedAction.actionId);
                    mResult.putInt("action_type", mSelectedAction.actionType);
                    mResult.putString("type", mSelectedAction.prizeType);
                    mResult.putInt("value", value);
                    mListener.onDialogCallback(RequestCodes.ACTION_PRIZE_LIST_DIALOG, mResult);
                    dismiss();
                }
            }
        });
    }

    /**
     * Copies the list into mItems, which this dialog owns, so later changes to the caller's list
     * do not reach the adapter. Any previous selection is dropped.
     */
    public void setValues(ArrayList<UIActionPercent> list) {
        String id = null;
        mSelectedAction = null;
        mItems.clear();
        mItems.addAll(list);

        // A single action is preselected, so OK is enabled at once and the title says the action
        // is activated. With zero or several items nothing is selected and OK stays disabled.
        if (mItems.size() == 1) {
            mSelectedAction = mItems.get(0);
            id = mSelectedAction.actionId;
        }

        if (mItems.size() == 1) {
            mTitleView.setText(R.string.action_is_activated);
        } else {
            mTitleView.setText(R.string.active_action_list);
        }

        setAdapter(id);
    }

    @Override
    public void onRecyclerViewItemClick(View view, int pos, int type, Bundle result) {
        // Positions outside the list, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (!isValidPosition(pos)) return;

        mSelectedAction = null;
        String id = null;

        // Only click type 1 selects the row; any other type clears the selection and disables OK.
        switch (type) {
            case 1:
                mSelectedAction = mItems.get(pos);
                id = mSelectedAction.actionId;
        }
        setAdapter(id);
    }

    private boolean isValidPosition(int pos) {
        return (pos >= 0 && pos < mItems.size());
    }

    /**
     * The adapter and layout manager are created once, on first use; later calls only push the
     * items and the selected id.
     */
    private void setAdapter(String id) {
        if (mAdapter == null) {
            mAdapter = new PrizeListAdapter(mContext, this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(mItems, id);
        enableSaveBtn(id != null);
    }

    private void enableSaveBtn(boolean isEnabled) {
        mOkBtn.setEnabled(isEnabled);
        if (isEnabled) {
            mOkBtn.setTextColor(ENABLED_TEXT_COLOR);
        } else {
            mOkBtn.setTextColor(DISABLED_TEXT_COLOR);
        }
    }
}
