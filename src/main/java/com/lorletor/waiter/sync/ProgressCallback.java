/*
 * Receives integer progress values, which SyncManager.loadData raises step by step up to 100.
 */
package com.lorletor.waiter.sync;

public interface ProgressCallback
{
	public void onProgress(int progress);
}
