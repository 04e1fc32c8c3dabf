/*
 * Collects an order discount either as a whole percent or as an absolute sum, and reports it to a
 * DialogCallback. setValue seeds the stored percent, sum and order total, and picks the starting
 * mode. The toggle button then swaps modes, and its label ("%" or "$") is the only record of which
 * mode is active. Each mode attaches one of two formatters to the field, and both are removed
 * first so they never stack. On OK the text is normalised and parsed according to the label, then
 * returned under "discount" and "discount_sum", with the unused key set to 0.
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
import com.lorletor.waiter.DiscountSumInputFormatter;
import com.lorletor.waiter.PercentInputFormatter;
import com.lorletor.waiter.PersonalCodeInputFormatter;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

public class DiscountDialog extends AppCompatDialog {
    private static final String TAG = "DiscountDialog";
    private DialogCallback mListener;

    private final EditText mInputView;
    private final TextView mTitleView;

    private final PercentInputFormatter mPercentInputFormatter;
    private final DiscountSumInputFormatter mSumInputFormatter;

    private double mCoursesSum;
    /**
     * mDiscountSum and mDiscount keep the values given to setValue. Each mode toggle refills the
     * field from them, so text typed but not submitted is lost.
     */
    private double mDiscountSum;
    private int mDiscount;

    private final Button mChangeBtn;
    /**
     * Created on the first OK and reused afterwards; both keys are rewritten on every submission,
     * so no stale value carries over.
     */
    private Bundle mResult;

    public DiscountDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_discount);
        mListener = callback;
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mPercentInputFormatter = new PercentInputFormatter();
        mSumInputFormatter = new DiscountSumInputFormatter();

        Button okBtn = findViewById(R.id.okBtn);
        Button rememberBtn = findViewById(R.id.rememberBtn);
        mChangeBtn = findViewById(R.id.changeBtn);
        mInputView = findViewById(R.id.input);
        mTitleView = findViewById(R.id.title);

        mInputView.addTextChangedListener(new PersonalCodeInputFormatter());

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the empty check, so whitespace-only input keeps the dialog open
                // and reports nothing.
                String value = mInputView.getText().toString().trim();
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                mInputView.setText("");
                // Strips a dangling decimal point: "." becomes "0" and "12." becomes "12".
                value = validateString(value);

                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }
                    int p = 0;
                    double sum = 0;
                    // The label decides the parse. "%" with "15" yields discount 15 and
                    // discount_sum 0, while "$" with "12.5" yields discount 0 and discount_sum
                    // 12.5.
                    if (mChangeBtn.getText().equals("%")) {
                        p = Integer.parseInt(value);
                    } else {
                        sum = Double.parseDouble(value);
                    }
                    mResult.putInt("discount", p);
                    mResult.putDouble("discount_sum", sum);
                    mListener.onDialogCallback(RequestCodes.DISCOUNT_DIALOG, mResult);
                }
                dismiss();
            }
        });

        rememberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener; clearing the field drops the unsent entry.
                mInputView.setText("");
                dismiss();
            }
        });

        mChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChangeBtn.getText().equals("%")) {
                    mChangeBtn.setText("$");
                    mTitleView.setText(R.string.sum_discount);

                    // The cap is refreshed from mCoursesSum on every switch to sum mode, before
                    // the formatter sees the restored text.
                    mSumInputFormatter.setMaxSum(mCoursesSum);
                    // Removing both watchers before adding one keeps exactly one formatter
                    // attached however often the mode flips; removing an absent watcher does
                    // nothing.
                    mInputView.removeTextChangedListener(mSumInputFormatter);
                    mInputView.removeTextChangedListener(mPercentInputFormatter);
                    mInputView.addTextChangedListener(mSumInputFormatter);

                    mInputView.setText(getSum(mDiscountSum));
                    mInputView.setSelection(mInputView.getText().length());
                } else {
                    mChangeBtn.setText("%");
                    mTitleView.setText(R.string.discount);

                    mInputView.removeTextChangedListener(mSumInputFormatter);
                    mInputView.removeTextChangedListener(mPercentInputFormatter);
                    mInputView.addTextChangedListener(mPercentInputFormatter);
                    mInputView.setText(String.valueOf(mDiscount));
                    mInputView.setSelection(mInputView.getText().length());
                }
            }
        });
    }

    /**
     * Picks the starting mode from discountSum. setValue(10, 0.0, 500.0) shows "10" under "%",
     * while setValue(0, 50.0, 500.0) shows "50" under "$" with a 500.0 cap.
     */
    public void setValue(int discount, double discountSum, double coursesSum) {
        mDiscount = discount;
        mCoursesSum = coursesSum;
        mDiscountSum = discountSum;

        if (mDiscountSum > 0.0) {
            mChangeBtn.setText("$");
            mSumInputFormatter.setMaxSum(coursesSum);
            mTitleView.setText(R.string.sum_discount);

            mInputView.removeTextChangedListener(mSumInputFormatter);
            mInputView.removeTextChangedListener(mPercentInputFormatter);
            mInputView.addTextChangedListener(mSumInputFormatter);

            mInputView.setText(getSum(discountSum));
            mInputView.setSelection(mInputView.getText().length());
            // Selecting all lets the first keystroke replace the pre-filled value, overriding the
            // caret set just above.
            mInputView.requestFocus();
            mInputView.selectAll();
        } else {
            mChangeBtn.setText("%");
            mTitleView.setText(R.string.discount);

            mInputView.removeTextChangedListener(mSumInputFormatter);
            mInputView.removeTextChangedListener(mPercentInputFormatter);
            mInputView.addTextChangedListener(mPercentInputFormatter);
            mInputView.setText(String.valueOf(discount));
            mInputView.setSelection(mInputView.getText().length());
            mInputView.requestFocus();
            mInputView.selectAll();
        }
    }

    /**
     * Drops a zero fraction by comparing the value with its long truncation: 50.0 gives "50",
     * while 50.25 gives "50.25".
     */
    private String getSum(double sum) {
        long i = (long) sum;
        boolean isLong = (sum - i == 0);
        return isLong ? String.valueOf(i) : String.valueOf(sum);
    }

    private String validateString(String value) {
        if (value.length() == 1 && value.equals(".")) {
            return "0";
        } else if (value.charAt(value.length() - 1) == '.') {
            return value.substring(0, value.length() - 1);
        } else {
            return value;
        }
    }
}
