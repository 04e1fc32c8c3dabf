/*
 * Creates each manager lazily on first request and keeps it in the field inherited from
 * BaseRepositoryFactory, so later calls return the same instance.
 */
package com.lorletor.waiter.repository;

import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.marketing.ActionManager;
import com.lorletor.waiter.sync.SyncManager;

public class RepositoryFactory extends BaseRepositoryFactory {

    public RepositoryFactory(WaiterApp application) {
        super(application);
    }

    public DBManager getDbManager() {
        if (this.mDBManager == null) {
            // The database handler is read from the app only when this DBManager is first built.
            this.mDBManager = new DBManager(mAppController.getDatabaseHandler());
        }
        return this.mDBManager;
    }

    public SyncManager getSyncManager() {
        if (this.mSyncManager == null) {
            // SyncManager and ApiManager get the whole app, while DBManager and ActionManager get
            // only its database handler.
            this.mSyncManager = new SyncManager(mAppController);
        }
        return this.mSyncManager;
    }

    public ApiManager getApiManager() {
        if (this.mApiManager == null) {
            this.mApiManager = new ApiManager(mAppController);
        }
        return this.mApiManager;
    }

    public ActionManager getActionManager() {
        if (this.mActionManager == null) {
            this.mActionManager = new ActionManager(mAppController.getDatabaseHandler());
        }
        return this.mActionManager;
    }
}
