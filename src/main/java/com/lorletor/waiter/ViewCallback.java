/*
 * Callback that receives the object behind a touched view.
 */
package com.lorletor.waiter;

public interface ViewCallback {
	
	void onViewTouched(Object object);
	
}
