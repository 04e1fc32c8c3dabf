/*
 * Shows one error message and, on OK, passes a result Bundle to the DialogCallback under
 * ERROR_DIALOG before dismissing. The message comes from an error code, a string or a string
 * resource. The Bundle may be empty, flagged with "close", or supplied by the caller.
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
import com.lorletor.waiter.utils.ErrorMessageUtils;

public class ErrorDialog extends AppCompatDialog {
    private static final String TAG = "ErrorDialog";
    private TextView mMessageView;
    /**
     * Kept between showings, so a "close" flag stays until setValues(int, Bundle) replaces the
     * Bundle.
     */
    private Bundle mResult;
    private Context mContext;
    private DialogCallback mListener;

    public ErrorDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_error);
        mContext = context;
        mListener = callback;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mMessageView = findViewById(R.id.message);

        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }
                    mListener.onDialogCallback(RequestCodes.ERROR_DIALOG, mResult);
                }
                dismiss();
            }
        });
    }


    /**
     * Resolves the code to text through ErrorMessageUtils and leaves the result Bundle unchanged.
     */
    public void setValues(int errorCode){
        String message = ErrorMessageUtils.getAppErrorCodeDescription(mContext, errorCode);
        mMessageView.setText(message);
    }

    /**
     * @param message error message
     * @param isError passed back to the listener under "close"
     */
    public void setValues(String message, boolean isError){
        mMessageView.setText(message);
        if(mResult == null){
            mResult = new Bundle();
        }
        mResult.putBoolean("close", isError);
    }

    public void setMessage(int message){
        mMessageView.setText(message);
    }

    /**
     * Replaces the stored Bundle and drops any earlier "close" flag; with null, OK sends a fresh
     * empty Bundle.
     */
    public void setValues(int message, Bundle result) {
        setMessage(message);
        mResult = result;
    }
}
