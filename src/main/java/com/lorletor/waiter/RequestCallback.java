/*
 * Callbacks for a request's start, success and error stages.
 */
package com.lorletor.waiter;

public interface RequestCallback {
	
	void onStart();
	
	void onSuccess();
	
	void onError();
	
}
