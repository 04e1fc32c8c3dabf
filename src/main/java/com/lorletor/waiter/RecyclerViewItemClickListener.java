/*
 * Callback for list item clicks, carrying the view, item type, id and extras.
 */
package com.lorletor.waiter;

import android.os.Bundle;
import android.view.View;

public interface RecyclerViewItemClickListener {
	
	void onRecyclerViewItemClick(View view, int type, int itemId, Bundle bundle);

}
