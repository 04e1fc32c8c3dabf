package com.lorletor.waiter;

import android.text.Editable;
import android.text.TextWatcher;

public class DiscountSumInputFormatter implements TextWatcher {
    /**
     * Upper bound for the entered sum; it stays 0 until setMaxSum is called, so any positive input
     * is then replaced.
     */
    public double mMaxSum;
    public void setMaxSum(double maxSum) {
        mMaxSum = maxSum;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Text changes made here re-enter this watcher; an empty field returns early, so the clear()
     * calls need no guard.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String serverSum = s.toString().trim();
        if (serverSum.isEmpty()) {
            return ;
        }

        // for example, 0.00: the first 0 is removed and then the second 0 becomes the first digit after decimal point: 0.0
        if (serverSum.length() == 1 && serverSum.charAt(0) == '.')
        {
            s.clear(); // remove
        }
        else if (serverSum.length() == 2 && serverSum.charAt(0) == '0' && serverSum.charAt(1) == '0')    // for example, 0.00
        {
            s.clear();
            s.append('0');
        }
        else
        {
            double value = 0;

            // for the case that we empty out the rest part after the decimal point: 75.1 --> 75.
            if (serverSum.charAt(serverSum.length() - 1) == '.')
            {
                value = Double.parseDouble(serverSum.substring(0, serverSum.length()));
            }
            else
            {
                value = Double.parseDouble(serverSum);
            }

            if (value > this.mMaxSum)
            {
                double integerPart = (double)(long)mMaxSum;
                double fractionalPart = mMaxSum - integerPart;

                // A whole-number limit is shown without ".0", e.g. 150.0 is shown as "150" while
                // 150.25 stays "150.25".
                String limitValue = fractionalPart == 0 ? String.valueOf((long)mMaxSum) : String.valueOf(mMaxSum);
                s.clear();
                s.append(limitValue);
            }
            else
            {
                // check if there are more than 2 digit after the decimal point and remove the additional digit
                String adjusted = s.toString().trim();
                // Only one trailing digit is removed per pass; the append re-runs this watcher
                // until two decimals remain.
                if (adjusted.length() > 4)
                {
                    int dotAt = adjusted.lastIndexOf('.');
                    int decimalDigitsCount = adjusted.length() -1 -dotAt;
                    if (dotAt != -1 && decimalDigitsCount > 2)
                    {
                        s.clear();
                        s.append(adjusted.substring(0, adjusted.length() - 1));
                    }
                }
            }
        }
    }
}
