/*
 * Limits an editable field to a whole number from 0 to 100 by rewriting the text after each
 * change. afterTextChanged drops non-digits, strips leading zeros and caps the value, and writes
 * back only when the text changed.
 */
package com.lorletor.waiter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a percent field to a whole number from 0 to 100: redundant leading zeros are stripped and
 * larger values become "100". An empty field stays empty.
 */
public class PercentInputFormatter implements TextWatcher {

    private final static int MAX = 100;
    /**
     * Set during the rewrite because s.replace fires afterTextChanged again; the nested call
     * returns at once.
     */
    private boolean mIsInEditMode;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mIsInEditMode) return;

        // Non-digits go first, then leading zeros; the lookahead keeps the last digit. Examples:
        // "0a07" becomes "7" and "000" becomes "0".
        String text = s.toString().replaceAll("[^0-9]", "").replaceFirst("^0+(?=.)", "");
        // The length test caps long input such as "99999999999" before parseInt, which would
        // overflow on it; "250" also becomes "100".
        if (text.length() > 3 || (!text.isEmpty() && Integer.parseInt(text) > MAX)) {
            text = String.valueOf(MAX);
        }

        // Writing only on a change stops the second, nested pass from editing the text again.
        if (!text.equals(s.toString())) {
            mIsInEditMode = true;
            s.replace(0, s.length(), text);
            mIsInEditMode = false;
        }
    }
}
