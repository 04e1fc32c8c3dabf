/*
 * Prompts for a single value, either a service percentage or a people count, and reports it
 * through DialogCallback. A caller sets the mode and starting number with setValue, which swaps in
 * the matching input formatter. OK sends the trimmed text and the mode under the VALUE_DIALOG
 * request code, while the other button just closes the dialog. Back presses and outside touches
 * cannot dismiss it.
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
import com.lorletor.waiter.PeopleCountFormatter;
import com.lorletor.waiter.PercentInputFormatter;
import com.lorletor.waiter.PersonalCodeInputFormatter;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

public class ValueDialog extends AppCompatDialog {

    private static final String TAG = "ValueDialog";

    private final EditText mInputView;
    private DialogCallback mListener;
    private final TextView mTitleView;

    public static final int SERVICE = 0;
    public static final int PEOPLE_COUNT = 1;

    private int mType;

    /**
     * Reused across OK clicks, so each callback receives the same Bundle instance with its keys
     * overwritten.
     */
    private Bundle mResult;

    private final PercentInputFormatter mPercentInputFormatter;
    private final PeopleCountFormatter mPeopleCountFormatter;

    public ValueDialog(Context context, DialogCallback listener) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_value);

        mListener = listener;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mPercentInputFormatter = new PercentInputFormatter();
        mPeopleCountFormatter = new PeopleCountFormatter();

        Button okBtn = (Button)findViewById(R.id.okBtn);
        Button rememberBtn = (Button) findViewById(R.id.rememberBtn);
        mInputView = (EditText) findViewById(R.id.input);
        mTitleView = (TextView) findViewById(R.id.title);

        // This watcher stays attached for the dialog's lifetime, alongside whichever formatter
        // setValue adds.
        mInputView.addTextChangedListener(new PersonalCodeInputFormatter());

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String value = mInputView.getText().toString().trim();

                // Blank or whitespace-only input is ignored and the dialog stays open.
                if(TextUtils.isEmpty(value))
                    return;

                // The field is cleared before the callback runs, so the next showing starts empty.
                mInputView.setText("");

                if (mListener != null) {

                    if(mResult == null)
                        mResult = new Bundle();

                    mResult.putInt("type", mType);
                    mResult.putString("result", value);

                    mListener.onDialogCallback(RequestCodes.VALUE_DIALOG, mResult);
                }
                dismiss();
            }
        }
        );

        // Closes without calling the listener, so no result is reported.
        rememberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputView.setText("");

                dismiss();
            }
        }
        );
    }

    /**
     * value must be an Integer, since a null or any other type fails on the int cast. A type other
     * than SERVICE or PEOPLE_COUNT only records mType and leaves the view unchanged.
     */
    public void setValue(int type, Object value) {
        mType = type;
        if(type == SERVICE) {
            mTitleView.setText(R.string.dialog_service_title);

            // Both formatters are removed before one is added, so repeated calls never stack
            // watchers on the field.
            mInputView.removeTextChangedListener(mPercentInputFormatter);
            mInputView.removeTextChangedListener(mPeopleCountFormatter);
            mInputView.addTextChangedListener(mPercentInputFormatter);

            int service = (int)value;
            // Zero shows a hint instead of text, and any text already in the field is left as it
            // is. For service 15 the field shows 15 with all of it selected, so typing replaces
            // it.
            if(service == 0)
                mInputView.setHint(R.string.enter_value);
            else {
                mInputView.setText(String.valueOf(service));
                mInputView.setSelection(mInputView.getText().length());
                mInputView.requestFocus();
                mInputView.selectAll();
            }
        } else if(type == PEOPLE_COUNT) {
            mTitleView.setText(R.string.dialog_people_count_title);
            mInputView.removeTextChangedListener(mPercentInputFormatter);
            mInputView.removeTextChangedListener(mPeopleCountFormatter);
            mInputView.addTextChangedListener(mPeopleCountFormatter);

            int peopleCount = (int)value;
            if(peopleCount == 0)
                mInputView.setHint(R.string.enter_value);
            else {
                mInputView.setText(String.valueOf(peopleCount));
                mInputView.setSelection(mInputView.getText().length());
                mInputView.requestFocus();
                mInputView.selectAll();
            }
        }
    }
}
