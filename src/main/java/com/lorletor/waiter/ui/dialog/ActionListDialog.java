/*
 * Non-cancellable dialog whose choice goes back through DialogCallback under ACTION_LIST_DIALOG.
 * setValues loads the list and preselects the sole entry when there is just one. Row clicks from
 * ActionListAdapter set or clear mSelectedAction, and each change goes through updateAdapter,
 * which redraws the rows and toggles the OK button. OK reports the chosen id with every other id
 * as ignored, while Cancel reports a null id with all ids ignored.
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
import com.lorletor.waiter.ui.adapter.ActionListAdapter;
import com.lorletor.waiter.ui_models.UIAction;

import java.util.ArrayList;

/**
 * Show list of active actions. User can select one action. Result is the selected action id
 * and the ids of the other (ignored) actions.
 */
public class ActionListDialog extends AppCompatDialog implements RecyclerViewItemClickListener {

    private static final String TAG = "ActionListDialog";

    private static final int ENABLED_TEXT_COLOR = Color.parseColor("#0097A7");
    private static final int DISABLED_TEXT_COLOR = Color.parseColor("#BDBDBD");

    private Context mContext;
    private ArrayList<UIAction> mItems;
    /**
     * Current choice, or null. OK sends a result only while this is non-null.
     */
    private UIAction mSelectedAction;

    private RecyclerView mRecyclerView;
    private ActionListAdapter mAdapter;
    private DialogCallback mListener;
    /**
     * Created on first use and then reused, so each callback receives the same Bundle with its
     * keys overwritten.
     */
    private Bundle mResult;

    private TextView mTitleView;
    private Button mOkBtn;

    public ActionListDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_action_list);

        mContext = context;
        mItems = new ArrayList<>();

        mListener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mTitleView = findViewById(R.id.title);
        mRecyclerView = findViewById(R.id.recyclerView);
        mOkBtn = findViewById(R.id.okBtn);

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    if (mResult == null){
                        mResult = new Bundle();
                    }
                    // getActionIds(null) excludes nothing, because a non-null id never equals
                    // null, so every loaded action is reported as ignored. The dialog closes even
                    // when there is no listener.
                    mResult.putString("action_id", null);
                    mResult.putStringArrayList("ignored_action_ids", getActionIds(null));

                    mListener.onDialogCallback(RequestCodes.ACTION_LIST_DIALOG, mResult);
                }
                dismiss();
            }
        });

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection or no listener, the click does nothing and the dialog stays
                // open. The button is also disabled while nothing is selected.
                if (mListener != null && mSelectedAction != null){
                    if (mResult == null){
                        mResult = new Bundle();
                    }
                    mResult.putString("action_id", mSelectedAction.id);
                    mResult.putStringArrayList("ignored_action_ids", getActionIds(mSelectedAction.id));
                    mListener.onDialogCallback(RequestCodes.ACTION_LIST_DIALOG, mResult);
                    dismiss();
                }
            }
        });
    }

    /**
     * Set values to recyclerView
     * @param items list of actions which are active
     */
    public void setValues(ArrayList<UIAction> items){
        mSelectedAction = null;
        String selectedId = null;

        mItems.clear();
        mItems.addAll(items);

        // A single action is preselected, so OK is enabled at once and the title says the action
        // is activated instead of listing the actions.
        if (mItems.size() == 1){
           mSelectedAction = mItems.get(0);
           selectedId = mSelectedAction.id;
        }

        if (mItems.size() == 1){
            mTitleView.setText(R.string.action_is_activated);
        }else{
            mTitleView.setText(R.string.active_action_list);
        }

        updateAdapter(selectedId);
    }

    /**
     * When user clicks, update adapter and store selected item id
     * @param view The view that was clicked. Might be {@code null}.
     * @param position position of clicked item
     * @param state state of item (selected/unselected)
     * @param item extra data, not used
     */
    @Override
    public void onRecyclerViewItemClick(View view, int position, int state, Bundle item) {
        if (isValidPosition(position)){
            String actionId = null;
            mSelectedAction = null;
            // Only state 1 selects the clicked row; any other state clears the selection.
            // Out-of-range positions leave the selection unchanged.
            if (state == 1){
                mSelectedAction = mItems.get(position);
                actionId = mSelectedAction.id;
            }
            updateAdapter(actionId);
        }
    }

    private boolean isValidPosition(int position){
        return position >= 0 && position < mItems.size();
    }

    private ArrayList<String> getActionIds(String excludeId){
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++){
            // Example: ids a, b, c with excludeId b give [a, c]. Ids are compared with equals, so
            // each action needs a non-null id.
            if (!mItems.get(i).id.equals(excludeId)){
                result.add(mItems.get(i).id);
            }
        }
        return result;
    }

    /**
     * Create instance of adapter, update content and enable save button if item is selected
     * @param actionId selected item or null
     */
    private void updateAdapter(String actionId){
        // The adapter and layout manager are attached once, on the first call; later calls only
        // push new content.
        if (mAdapter == null){
            mAdapter = new ActionListAdapter(this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(mItems, actionId);
        // The OK button is enabled exactly when an action id is selected.
        enableSaveBtn(actionId != null);
    }

    /**
     * Set enabled and color text for save button
     * @param enabled true/false
     */
    private void enableSaveBtn(boolean enabled){
        mOkBtn.setEnabled(enabled);
        if (enabled){
            mOkBtn.setTextColor(ENABLED_TEXT_COLOR);
        }else{
            mOkBtn.setTextColor(DISABLED_TEXT_COLOR);
        }
    }
}
