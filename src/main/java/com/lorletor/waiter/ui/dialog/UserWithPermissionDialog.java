/*
 * Shows a list of users in a RecyclerView that cannot be cancelled and closes only through its OK
 * button. Callers construct it, then pass users to setValues, which copies them into the dialog's
 * own list and hands that list to an adapter built on first use.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui.adapter.UserAdapter;
import com.lorletor.waiter.ui_models.UIUser;

import java.util.ArrayList;

public class UserWithPermissionDialog extends AppCompatDialog {

    private static final String TAG = "UserWithPermissionDialog";

    private ArrayList<UIUser> mItems;
    private UserAdapter mAdapter;
    private Context mContext;
    private RecyclerView mRecyclerView;

    public UserWithPermissionDialog(Context context) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_users_with_permission);

        mContext = context;
        mItems = new ArrayList<>();
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mRecyclerView =  (RecyclerView)findViewById(R.id.recyclerView);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }
        );
    }
    /**
     * Copies the items into mItems rather than keeping the caller's list. The adapter and layout
     * manager are attached on the first call only, so later calls just refresh the content.
     */
    public void setValues(ArrayList<UIUser> items) {
        mItems.clear();
        mItems.addAll(items);

        if(mAdapter == null) {
            mAdapter = new UserAdapter(getContext());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(mItems);
    }
}
