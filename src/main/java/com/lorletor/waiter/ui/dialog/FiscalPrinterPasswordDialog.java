/*
 * Prompts for a fiscal printer password. OK sends it under "password", with the value from
 * setValues under "position", through FISCAL_PRINTER_DIALOG. The other button closes without
 * reporting, and back or outside touches do not close it.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

public class FiscalPrinterPasswordDialog extends AppCompatDialog {
    private static final String TAG = "FiscalPrinterPasswordDialog";

    private DialogCallback mListener;

    private final EditText mInputView;

    /**
     * Set by setValues and returned unchanged under "position"; it is 0 if setValues was never
     * called.
     */
    private int mPosition;

    private Bundle mResult;

    public FiscalPrinterPasswordDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_fiscal_printer_password);
        mListener = callback;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Button okBtn = findViewById(R.id.okBtn);
        Button rememberBtn = findViewById(R.id.rememberBtn);
        mInputView = findViewById(R.id.input);

        // Each button is wired only if the layout provides it.
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = mInputView.getText().toString();
                    // Clearing comes before the empty check, so a blank submission keeps the
                    // dialog open. Input is not trimmed, so spaces count as a password.
                    mInputView.setText("");

                    if (TextUtils.isEmpty(password)) {
                        return;
                    }

                    if (mListener != null) {
                        // One Bundle is reused across submissions, and both keys are overwritten
                        // each time.
                        if (mResult == null) {
                            mResult = new Bundle();
                        }

                        mResult.putString("password", password);
                        mResult.putInt("position", mPosition);
                        mListener.onDialogCallback(RequestCodes.FISCAL_PRINTER_DIALOG, mResult);
                    }
                    dismiss();
                }
            });
        }

        if (rememberBtn != null) {
            rememberBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInputView.setText("");
                    dismiss();
                }
            });
        }
    }

    public void setValues(int position) {
        this.mPosition = position;
        mInputView.requestFocus();
    }
}
