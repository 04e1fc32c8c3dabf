/*
 * Rewrites a decimal text field after every edit: an empty field becomes 0, leading zeros before a
 * digit are dropped, a leading dot gets a 0 in front, values over 999.999 get their integer part
 * capped at 999, and a fourth decimal digit is cut off. Each rewrite clears the Editable and
 * appends, which re-enters afterTextChanged; mIsInEditMode makes that nested call skip the
 * empty-field rule.
 */
package com.lorletor.waiter;

import android.text.Editable;
import android.text.TextWatcher;

public class CourseFractionalPartFormatter implements TextWatcher
{
    private final static int MAX_DECIMAL = 999;
    private final static float MAX = 999.999f;
    private boolean mIsInEditMode;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

        String text = s.toString().trim();
        if (text.isEmpty()) {
            // Reached from the nested call fired by s.clear(); returning leaves the field empty
            // for the append that follows.
            if (mIsInEditMode) return ;

            s.append("0");
            return ;
        }

        // for example, 0.00: the first 0 is removed and then the second 0 becomes the first digit after decimal point: 0.0
        if (text.length() == 1 && text.charAt(0) == '.')
        {
            // Cleared without raising the flag, so the nested empty-text call appends 0 and a lone
            // '.' ends up as 0.
            s.clear(); // remove
        }
        else if (text.length() >= 2 && text.charAt(0) == '0' && text.charAt(1) != '.')
        {
            mIsInEditMode = true;
            s.clear(); // remove
            mIsInEditMode = false;
            // Drops one leading zero, e.g. 05 becomes 5; the append re-enters this method, so 007
            // goes to 07 and then 7.
            s.append(text.substring(1, text.length()));
        }
        else if (text.length() >= 2 &&text.charAt(0) == '0' && text.charAt(1) == '0')    // for example, 0.00
        {
            mIsInEditMode = true;
            s.clear();
            mIsInEditMode = false;
            s.append('0');
        }
        else if (text.length() > 0 && text.charAt(0) == '.')
        {
            // prepend the missing leading zero
            mIsInEditMode = true;
            s.clear(); // remove
            mIsInEditMode = false;
            s.append("0" + text);
        }
        else
        {

            float value = -1;

            // for the case that we empty out the rest part after the decimal point: 75.1 --> 75.
            if (text.charAt(text.length() - 1) == '.')
            {
                value = Float.parseFloat(text.substring(0, text.length() - 1));
            }
            else
            {
                value = Float.parseFloat(text);
            }

            if (value > MAX)
            {
                // Keeps the fraction and swaps the integer part for 999, e.g. 1234.5 becomes 999.5
                // and 1234 becomes 999, printed without .0.
                float integerPart = (float)(int)value;
                float fractionalPart = value - integerPart;
                integerPart = (float)MAX_DECIMAL;
                float limit = integerPart + fractionalPart;
                String limitValue = fractionalPart == 0 ? String.valueOf((int)limit) : String.valueOf(limit);
                mIsInEditMode = true;
                s.clear();
                mIsInEditMode = false;
                s.append(limitValue);
            }
            else
            {
                // check if there are more than 3 digit after the decimal point and remove the additional digit
                String adjusted = s.toString().trim();
                if (adjusted.length() > 5)      // at most 999.999
                {
                    int dotAt = adjusted.lastIndexOf('.');
                    int decimalDigitsCount = adjusted.length() -1 -dotAt;
                    // Removes only the last character, e.g. 12.3456 (four decimals) becomes
                    // 12.345; text without a dot is left alone.
                    if (dotAt != -1 && decimalDigitsCount > 3)
                    {
                        mIsInEditMode = true;
                        s.clear();
                        mIsInEditMode = false;
                        s.append(adjusted.substring(0, adjusted.length() - 1));
                    }
                }
            }
        }
    }
}
