/*
 * Non-cancellable dialog asking whether to start or stop the time of a table's bill. setValues
 * writes the bill id and the current time state into the result Bundle and picks the matching
 * title. Pressing OK adds result=true and sends that Bundle under TIME_TABLE_DIALOG, while the
 * rememberBtn button closes the dialog without any callback.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

/**
 * Show table number.
 * Start/Stop table time.
 */
public class BillTableDialog extends AppCompatDialog {

    private static final String TAG = "BillTableDialog";

    private final String mTableTitle;
    private final TextView mTitleView;
    private final TextView mMessageView;

    private DialogCallback mListener;
    private Bundle mResult;

    public BillTableDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_bill_detail);

        mListener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mTableTitle = context.getString(R.string.table);

        Button okBtn = findViewById(R.id.okBtn);
        Button cancelBtn = findViewById(R.id.rememberBtn);
        mTitleView = findViewById(R.id.textView);
        mMessageView = findViewById(R.id.title);

        // The buttons are looked up with null checks, so a layout lacking either view simply gets
        // no listener for it.
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        if (mResult == null) {
                            mResult = new Bundle();
                        }
                        // If setValues ran earlier, the Bundle also carries is_time_started and
                        // id; otherwise only result is sent.
                        mResult.putBoolean("result", true);
                        mListener.onDialogCallback(RequestCodes.TIME_TABLE_DIALOG, mResult);
                    }
                    dismiss();
                }
            });
        }

        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Show table number and information about current state
     * @param table table number or empty string
     * @param id bill id
     * @param isTimeStarted true- time already started
     */
    public void setValues(String table, String id, boolean isTimeStarted){
        // The Bundle is created here if needed and kept, so these values stay in place until OK is
        // pressed.
        if (mResult == null){
            mResult = new Bundle();
        }
        mResult.putBoolean("is_time_started", isTimeStarted);
        mResult.putString("id", id);

        // When time has already started, the dialog offers to stop it; otherwise it offers to
        // start it.
        if (isTimeStarted) {
            mTitleView.setText(R.string.stop_table_time);
        } else {
            mTitleView.setText(R.string.start_table_time);
        }

        // Example: table "5" shows the table label followed by " 5". A null or empty table leaves
        // the message blank.
        table = TextUtils.isEmpty(table) ? "" : mTableTitle + " " + table;
        mMessageView.setText(table);
    }

}
