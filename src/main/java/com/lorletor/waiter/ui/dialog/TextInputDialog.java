/*
 * Collects one line of text for the caller in a non-cancelable dialog. setType tags the request
 * and clears the field. OK returns the trimmed text and the type under TEXT_INPUT_DIALOG, while
 * cancel closes without a callback.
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

public class TextInputDialog extends AppCompatDialog {

    private static final String TAG = "TextInputDialog";

    private DialogCallback mListener;
    private final EditText mInputView;

    private Bundle mResult;
    private int mType;

    public TextInputDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_text_input);

        mListener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Button okBtn = (Button) findViewById(R.id.okBtn);
        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);

        mInputView = (EditText) findViewById(R.id.input);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = mInputView.getText().toString().trim();

                // Blank or whitespace-only input is ignored and the dialog stays open.
                if (TextUtils.isEmpty(input)) { return; }

                // Cleared before the callback so a reused dialog opens empty.
                mInputView.setText("");

                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }
                    // One bundle is reused across submissions, so "type" and "result" are
                    // overwritten each time.
                    mResult.putInt("type", mType);
                    mResult.putString("result", input);
                    mListener.onDialogCallback(RequestCodes.TEXT_INPUT_DIALOG, mResult);
                }
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputView.setText("");
                dismiss();
            }
        });
    }

    /**
     * Call before showing: the type is sent back with the text, and focus goes to the emptied
     * input.
     */
    public void setType(int type) {
        mType = type;
        mInputView.setText("");
        mInputView.requestFocus();
    }

}
