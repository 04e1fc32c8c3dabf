/*
 * Loads bills from the local database on the caller's thread and hands them to the callback, with
 * no subscription, no running flag and no sync pause.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

public class BillListModel extends BaseModel {
    private static final String TAG = "BillListModel";

    public BillListModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    public void loadBills(final int billListIndex, final String search, AsyncCallback<ArrayList<UIBill>> callback) {
        callback.onStart();
        // onStart and onSuccess are both called within this call, before it returns.
        callback.onSuccess(mRepositoryFactory.getDbManager().loadBills(billListIndex, search));
    }
}
