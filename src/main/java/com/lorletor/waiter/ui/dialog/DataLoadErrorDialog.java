/*
 * Asks the user whether to proceed after a data-load failure and reports the answer under
 * DATA_LOAD_ERROR_DIALOG as the boolean "ok". setValues sets the title and may supply a Bundle
 * that comes back with the answer, so the caller can carry its own context through.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

public class DataLoadErrorDialog extends AppCompatDialog {
    private Bundle mResult;
    private final DialogCallback mListener;
    private final TextView mTitleView;

    public DataLoadErrorDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_data_load_error);

        this.mListener = listener;

        // Back and outside touches are ignored, so every close goes through a button and reports
        // an answer.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.mTitleView = (TextView)findViewById(R.id.title);

        findViewById(R.id.okBtn).setOnClickListener(view -> {
            if (mListener != null) {
                if (mResult == null) {
                    mResult = new Bundle();
                }

                // The answer is added to the bundle from setValues when one was given, so its
                // other keys come back unchanged; otherwise a fresh bundle is used.
                mResult.putBoolean("ok", true);
                mListener.onDialogCallback(RequestCodes.DATA_LOAD_ERROR_DIALOG, mResult);
            }
            dismiss();
        });

        findViewById(R.id.cancelBtn).setOnClickListener(view -> {
            if (mListener != null) {
                if (mResult == null) {
                    mResult = new Bundle();
                }

                mResult.putBoolean("ok", false);
                mListener.onDialogCallback(RequestCodes.DATA_LOAD_ERROR_DIALOG, mResult);
            }

            dismiss();
        });
    }

    public void setValues(String title, Bundle result) {
        mTitleView.setText(title);
        mResult = result;
    }
}
