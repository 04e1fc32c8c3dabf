/*
 * Confirmation dialog with OK and Cancel. Either button writes "ok" as true or false into a result
 * Bundle, passes it to the DialogCallback under OK_CANCEL_DIALOG and dismisses. Back and outside
 * touches do not close it.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

public class OkCancelDialog extends AppCompatDialog {
    private static final String TAG = "OkCancelDialog";
    private TextView mTitleView;
    /**
     * When setValues supplied a Bundle, "ok" is written into that same object, so the caller's own
     * keys come back with the answer.
     */
    private Bundle mResult;
    private DialogCallback mListener;

    public OkCancelDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_ok_cancel);
        mListener = callback;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mTitleView = findViewById(R.id.title);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }

                    mResult.putBoolean("ok", true);
                    mListener.onDialogCallback(RequestCodes.OK_CANCEL_DIALOG, mResult);
                }
                dismiss();
            }
        });

        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Created only when none was supplied; it persists, so later presses overwrite
                    // "ok".
                    if (mResult == null) {
                        mResult = new Bundle();
                    }

                    mResult.putBoolean("ok", false);
                    mListener.onDialogCallback(RequestCodes.OK_CANCEL_DIALOG, mResult);
                }
                dismiss();
            }
        });
    }

    /**
     * The message goes into the title view; a null result makes the buttons create their own
     * Bundle.
     */
    public void setValues(String message, Bundle result) {
        mTitleView.setText(message);
        mResult = result;
    }
}
