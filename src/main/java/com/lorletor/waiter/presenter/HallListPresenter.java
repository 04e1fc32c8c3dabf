/*
 * Loads the list of halls through HallListModel and shows it on HallListView, caching a result or
 * error that arrives while the view is paused until resume. The last shown list is kept in mItems
 * so that selectItem can turn a clicked position back into its UIHall.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.HallListModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIHall;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.HallListView;

import java.util.ArrayList;

public class HallListPresenter extends BasePresenter<ArrayList<UIHall>> {

    private static final String TAG = "HallListPresenter";

    private HallListModel mModel;
    private HallListView mView;
    /**
     * Copy of the list last shown on the view; positions passed to selectItem index into it. A
     * result cached while paused does not replace it until that result is shown.
     */
    private ArrayList<UIHall> mItems;

    public HallListPresenter(RepositoryFactory factory, HallListView view) {
        super(factory);
        LogManager.print(TAG, "initialize");
        mView = view;
        mModel = new HallListModel(factory);
        mItems = new ArrayList<>();
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;

        // Until the first load reports success or failure, there is nothing to replay.
        if (mIsFirstTime) return;

        handleLastError(mLastCachedError);
        handleLastResult(mLastCachedResult);
    }

    @Override
    public void pause() {
        LogManager.print(TAG, "pause");
        mIsViewActive = false;
    }

    @Override
    public void destroy() {
        LogManager.print(TAG, "destroy");
        mIsViewActive = false;
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int error) {
        LogManager.print(TAG, "handle error");
        // Uses the cached field rather than the argument; resume passes that same field.
        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(ArrayList<UIHall> status) {
        LogManager.print(TAG, "handle result");
        handleResult(status);
    }

    public void loadHall() {
        mModel.loadHalls(new AsyncCallback<ArrayList<UIHall>>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(ArrayList<UIHall> result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int error) {
                handleError(error);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {

            }
        });
    }

    public void selectItem(int position) {
        // Positions outside the shown list are ignored. With 3 halls shown, positions 0 to 2
        // select a hall, while 3 or -1 do nothing.
        if (!isValidPosition(position)) return;

        mView.selectItem(mItems.get(position));
    }

    private boolean isValidPosition(int position) {
        return !(mItems == null || position < 0 || position >= mItems.size());
    }

    private void handleError(int error) {
        if (error == -1) return;

        if (!mIsViewActive) {
            mLastCachedError = error;
            return;
        }

        mView.showError(error);
        mLastCachedError = -1;
    }

    private void handleResult(ArrayList<UIHall> result) {
        if (result == null) return;

        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        if (mItems == null) mItems = new ArrayList<>();
        mItems.clear();
        // Copies into the existing list, so the object already given to the view is the one that
        // gets updated.
        mItems.addAll(result);

        mView.showResult(mItems);

        mLastCachedResult = null;
    }
}
