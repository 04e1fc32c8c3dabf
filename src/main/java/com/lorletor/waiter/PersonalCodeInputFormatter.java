/*
 * Rewrites an editable field after each change so that it holds only digits and dots, with commas
 * turned into dots.
 */
package com.lorletor.waiter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps only digits and dots in a code or number field; a comma becomes a dot.
 */
public class PersonalCodeInputFormatter implements TextWatcher {

    /**
     * Guards against the nested afterTextChanged call that s.replace triggers.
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

        // Example: "12,5a" becomes "12.5". More than one dot is kept, so the text is not always a
        // valid number.
        String text = s.toString().replace(',', '.').replaceAll("[^0-9.]", "");
        if (!text.equals(s.toString())) {
            mIsInEditMode = true;
            s.replace(0, s.length(), text);
            mIsInEditMode = false;
        }
    }
}
