/*
 * Returns the hall list from the local database through an AsyncCallback, synchronously on the
 * caller's thread.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIHall;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

public class HallListModel extends BaseModel {

    private static final String TAG = "HallListModel";

    public HallListModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");
    }


    /**
     * onStart and onSuccess run back to back with no task flag, and onFailure is never called.
     */
    public void loadHalls(AsyncCallback<ArrayList<UIHall>> callback) {

        callback.onStart();

        callback.onSuccess(mRepositoryFactory.getDbManager().loadHalls());
    }

}
