/*
 * Loads the stored user list from the database manager and hands it to a callback.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

public class UserModel extends BaseModel {

    private static final String TAG = "UserModel";


    public UserModel(RepositoryFactory repositoryFactory){
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    /**
     * Runs on the caller's thread, so onStart and onSuccess both fire before the method returns;
     * onFailure is not called here.
     */
    public void loadUsers(AsyncCallback<ArrayList<UIUser>> callback){
        callback.onStart();
        callback.onSuccess(mRepositoryFactory.getDbManager().getUsers());
    }
}
