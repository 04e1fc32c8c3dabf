/*
 * Lets the user choose a person from a list and reports the choice to the callback under
 * USER_LIST_DIALOG, together with the previous waiter and bill ids given to setValues. The dialog
 * is its own item click listener, so clicks arrive as positions into its own copy of the items.
 * The OK button closes without choosing anyone.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.ui.adapter.UserListAdapter;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;

public class UserListDialog extends AppCompatDialog implements RecyclerViewItemClickListener {

    private static final String TAG = "UserListDialog";

    private Context mContext;
    private DialogCallback mListener;
    private RecyclerView mRecyclerView;
    private UserListAdapter mAdapter;

    private ArrayList<UIUser> mItems;
    private String mWaiterId;
    private String mBillId;
    private Bundle mResult;

    public UserListDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_user_list);

        mContext = context;
        mItems = new ArrayList<>();
        mListener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        findViewById(R.id.okBtn).setOnClickListener(v -> dismiss());
    }

    /**
     * Copies the items into the dialog's list, which click positions index into; the adapter is
     * built only on the first call.
     */
    public void setValues(ArrayList<UIUser> items, String waiterId, String billId) {
        mBillId = billId;
        mWaiterId = waiterId;
        mItems.clear();
        mItems.addAll(items);

        if (mAdapter == null) {
            mAdapter = new UserListAdapter(getContext(), this);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(mItems);
    }

    @Override
    public void onRecyclerViewItemClick(View v, int pos, int longClickPos, Bundle args) {
        // Positions outside the current list, such as -1, are ignored rather than passed to get.
        if (isValidPosition(pos)) {

            if (mListener != null) {
                if (mResult == null) {
                    mResult = new Bundle();
                }

                UIUser user = mItems.get(pos);
                // Keeps "previous_user_id" from setValues next to the chosen user's id, so the
                // caller can tell the old and new waiter apart.
                mResult.putString("waiterId", user.id);
                mResult.putString("user_name", user.name);
                mResult.putString("position", user.position);
                mResult.putString("previous_user_id", mWaiterId);
                mResult.putString("billId", mBillId);
                mListener.onDialogCallback(RequestCodes.USER_LIST_DIALOG, mResult);
                // Dismisses only when a callback exists; without one, a click leaves the dialog
                // open.
                dismiss();
            }
        }
    }

    private boolean isValidPosition(int pos) {
        return pos >= 0 && pos < mItems.size();
    }

}
