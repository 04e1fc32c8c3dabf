/*
 * Lists a table's reservations so the user can pick one or start a new bill, and reports the
 * choice to the callback under BUSY_TABLE_DIALOG. setValues copies the reserves and table states
 * into the dialog's own lists and hands them to an adapter built on first use. Both a selection in
 * the adapter and the new-bill button write "tableId" and "tableReserveId" into one reused bundle
 * and then dismiss.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.ui.adapter.ReserveListAdapter;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITableState;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

public class ReserveListDialog extends AppCompatDialog {

    private static final String TAG = ReserveListDialog.class.getSimpleName();

    private final Context mContext;
    private final DialogCallback mListener;
    private final RecyclerView mRecyclerView;
    private final ArrayList<UIReserve> mReserves;
    private final ArrayList<UITableState> mTableStates;

    private ReserveListAdapter mAdapter;
    private Bundle mResult;
    private String mTableId;
    private boolean mCanCreateBill;
    private Button mNewBillBtn;

    public ReserveListDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_reserve);

        mContext = context;
        mListener = listener;

        mReserves = new ArrayList<>();
        mTableStates = new ArrayList<>();

        mRecyclerView = findViewById(R.id.recyclerView);

        // Closes without notifying the callback.
        findViewById(R.id.closeBtn).setOnClickListener(v -> dismiss());

        mNewBillBtn = findViewById(R.id.billBtn);
        // A new bill has no reservation, so "tableReserveId" is null; with no callback set, the
        // click neither reports nor closes the dialog.
        mNewBillBtn.setOnClickListener(v -> {
            if (mListener != null) {
                if (mResult == null) {
                    mResult = new Bundle();
                }

                mResult.putString("tableId", mTableId);
                mResult.putString("tableReserveId", null);
                mListener.onDialogCallback(RequestCodes.BUSY_TABLE_DIALOG, mResult);
                dismiss();
            }
        });

    }

    /**
     * Copies the items into the dialog's own lists, so later changes to the caller's lists do not
     * reach the adapter; the button state follows canCreateBill on each call.
     */
    public void setValues(ArrayList<UIReserve> reserves, ArrayList<UITableState> tableStates,
                          String tableId, boolean canCreateBill) {
        mCanCreateBill = canCreateBill;
        mNewBillBtn.setEnabled(canCreateBill);

        mTableId = tableId;
        mReserves.clear();
        mTableStates.clear();
        mReserves.addAll(reserves);
        mTableStates.addAll(tableStates);

        setAdapter();
    }

    /**
     * Builds the adapter and layout manager only on the first call; later calls just refresh the
     * content with the current lists and flag.
     */
    private void setAdapter() {
        if (mAdapter == null) {

            mAdapter = new ReserveListAdapter(mContext, (tableId, reserveId) -> {
                LogManager.print(TAG, "onReserveSelected");
                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }

                    // Overwrites the keys left in the reused bundle by any earlier selection.
                    mResult.putString("tableId", tableId);
                    mResult.putString("tableReserveId", reserveId);
                    mListener.onDialogCallback(RequestCodes.BUSY_TABLE_DIALOG, mResult);
                    dismiss();
                }
            });

            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(mCanCreateBill, mReserves, mTableStates);
    }

}
