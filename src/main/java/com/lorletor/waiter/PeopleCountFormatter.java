/*
 * A TextWatcher that keeps a people count between 1 and 999. A lone "0" becomes "1", and values
 * above 999 become "999".
 */
package com.lorletor.waiter;

import android.text.Editable;
import android.text.TextWatcher;

public class PeopleCountFormatter implements TextWatcher {
	
    @Override
    public void afterTextChanged(Editable s) {
		try {
			// Editing s re-triggers this watcher, but the second pass sees "1" or "999" and
			// changes nothing more.
			if (s.length() == 1 && s.charAt(0) == '0') {
				s.clear();
				s.append("1");
			}

			// Empty text, or a number too long for an int, throws NumberFormatException, and the
			// text is left as typed.
			int x = Integer.parseInt(s.toString());

			if (x > 999) {
				s.replace(0, s.length(), "999");
			} 
		} catch (NumberFormatException ex) { }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

}
