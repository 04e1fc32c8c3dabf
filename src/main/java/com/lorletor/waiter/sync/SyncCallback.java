/*
 * Receives the start, finish, error-code and interrupt signals that SyncManager.executeResult
 * sends while it runs a sync.
 */
package com.lorletor.waiter.sync;

import com.lorletor.waiter.QueryResult;

public interface SyncCallback
{
	public void syncStart(boolean isReplace);

	public void syncFinish(QueryResult result);

	public void syncError(int errorMessage);

	public void syncInterrupt();
}
