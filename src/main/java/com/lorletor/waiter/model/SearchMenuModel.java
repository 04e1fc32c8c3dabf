/*
 * Looks up active courses by a title keyword in the local database and hands the list straight to
 * the caller.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

/**
 * this class for search active courses
 */
public class SearchMenuModel extends BaseModel {
    private static final String TAG = SearchMenuModel.class.getSimpleName();

    public SearchMenuModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    /**
     * search courses by name
     *
     * @param byTitle  key word
     * @param callback callback
     */
    public void loadActiveCourses(final String byTitle, final AsyncCallback<ArrayList<UICourse>> callback) {
        // Runs synchronously on the calling thread, with no running guard and no scheduler.
        // onStart and onSuccess both fire before the method returns, and a database exception
        // propagates to the caller instead of reaching onFailure.
        callback.onStart();

        ArrayList<UICourse> courses = mRepositoryFactory.getDbManager().loadAllActiveCourses(byTitle);

        callback.onSuccess(courses);
    }
}
