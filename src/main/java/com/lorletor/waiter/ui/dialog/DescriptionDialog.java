/*
 * Collects a line of free text and returns it trimmed under DESCRIPTION_DIALOG, as "result"
 * together with the int "type". setValue prefills the field, or shows a hint when the value is
 * empty. OK sends the result and dismisses; the second button dismisses without calling back.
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

public class DescriptionDialog extends AppCompatDialog {
    private static final String TAG =  "DescriptionDialog";

    /**
     * Returned to the listener as "type" alongside the text.
     */
    private int mType;
    private DialogCallback mListener;
    private Bundle mResult;

    private final EditText mInputView;
    private final TextView mTitleView;

    public DescriptionDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_description);

        this.mListener = listener;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Button okBtn = (Button)findViewById(R.id.okBtn);
        Button closeBtn = (Button)findViewById(R.id.rememberBtn);
        this.mInputView = (EditText)findViewById(R.id.input);
        this.mTitleView = (TextView)findViewById(R.id.title);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read and trimmed before the field is cleared, so the next showing
                // starts empty.
                String value = mInputView.getText().toString().trim();
                mInputView.setText("");

                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }

                    mResult.putInt("type", mType );
                    mResult.putString("result", value);
                    mListener.onDialogCallback(RequestCodes.DESCRIPTION_DIALOG, mResult);
                }

                dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing here too means a later setValue with an empty value shows the hint over
                // an empty field.
                mInputView.setText("");
                dismiss();
            }
        });
    }

    /**
     * For null or empty values only the hint is set and the field's text is left as it is, which
     * is empty after either button.
     */
    public void setValue(String value) {
        if (TextUtils.isEmpty(value)) {
            mInputView.setHint(R.string.enter_value);
        } else {
            mInputView.setText(value);
            // The cursor goes to the end of the prefilled text, and the whole text is selected
            // when the field gains focus, so typing replaces it.
            mInputView.setSelectAllOnFocus(true);
            mInputView.setSelection(mInputView.getText().length());
        }
    }
}
