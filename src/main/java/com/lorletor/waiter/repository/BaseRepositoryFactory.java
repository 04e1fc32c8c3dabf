/*
 * Holds the application reference and four manager slots. The slots start null and are filled by
 * subclasses such as RepositoryFactory.
 */
package com.lorletor.waiter.repository;

import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.marketing.ActionManager;
import com.lorletor.waiter.sync.SyncManager;

public class BaseRepositoryFactory {

    protected WaiterApp mAppController;

    /**
     * Only the constructor sets a field, and it sets just the app, so these stay null until a
     * subclass assigns them.
     */
    protected DBManager mDBManager;
    protected ApiManager mApiManager;
    protected SyncManager mSyncManager;
    protected ActionManager mActionManager;

    public BaseRepositoryFactory(WaiterApp appController) {
        this.mAppController = appController;
    }

}
