/*
 * Asks for a password for one user and returns it with that user's id through LOGIN_DIALOG as
 * "password" and "waiterId". setValues supplies the title and id. OK submits, and the other button
 * closes without a callback.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

public class LoginDialog extends AppCompatDialog {
    private static final String TAG = "LoginDialog";

    private DialogCallback mListener;
    private final EditText mInputView;
    private final TextView mTitleView;
    /**
     * From setValues; it is null until that call and is sent as "waiterId" on every submission.
     */
    private String mUserId;

    private Bundle mResult;

    public LoginDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_login);
        mListener = callback;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Button okBtn = findViewById(R.id.okBtn);
        Button rememberBtn = findViewById(R.id.rememberBtn);
        mInputView = findViewById(R.id.input);
        mTitleView = findViewById(R.id.title);

        if (okBtn != null) {
            okBtn.setOnClickListener(view -> {
                String password = mInputView.getText().toString();
                // The field is cleared first, so empty input keeps the dialog open and reports
                // nothing. The password is sent untrimmed.
                mInputView.setText("");

                if (TextUtils.isEmpty(password)) {
                    return;
                }

                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }

                    mResult.putString("password", password);
                    mResult.putString("waiterId", mUserId);
                    mListener.onDialogCallback(RequestCodes.LOGIN_DIALOG, mResult);
                }
                dismiss();
            });
        }

        if (rememberBtn != null) {
            // Discards the typed text and closes without calling the listener.
            rememberBtn.setOnClickListener(view -> {
                mInputView.setText("");
                dismiss();
            });
        }
    }

    public void setValues(String title, String userId) {
        this.mUserId = userId;
        mTitleView.setText(title);
        // Focus moves to the field so typing lands there without a tap.
        mInputView.requestFocus();
    }
}
