/*
 * Loads bills of a given type through a BillListModel and shows them in a BillListView. mItems
 * holds the shown list, so a click position can be mapped back to a bill. Results and errors that
 * arrive while the view is paused are cached and replayed by resume, but only after a load
 * callback has cleared mIsFirstTime.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.BillListModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.BillListView;

import java.util.ArrayList;

public class BillListPresenter extends BasePresenter<ArrayList<UIBill>> {

    private static final String TAG = "BillListPresenter";

    private BillListView mView;
    private BillListModel mModel;
    private ArrayList<UIBill> mItems;

    public BillListPresenter(RepositoryFactory repository, BillListView billListView){
        super(repository);

        LogManager.print(TAG, "initialize");

        mItems = new ArrayList<>();
        mView = billListView;
        mModel = new BillListModel(repository);
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");

        mIsViewActive = true;

        if (mIsFirstTime)
            return;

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

        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(ArrayList<UIBill> result) {
        LogManager.print(TAG, "handle result");

        handleResult(result);
    }

    /**
     * onCancel only hides the spinner and leaves mIsFirstTime set, so after a cancelled first load
     * resume replays nothing.
     */
    public void loadBills(int billType, String authToken){
        mModel.loadBills(billType, authToken, new AsyncCallback<ArrayList<UIBill>>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int percentage) {
                // nothing
            }

            @Override
            public void onSuccess(ArrayList<UIBill> result) {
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
        });
    }

    /**
     * Positions outside the shown list are ignored; for example, position 3 of a three-item list
     * does nothing.
     */
    public void selectItem(int position){
        if (isValidPosition(position)){
            mView.selectItem(mItems.get(position));
        }
    }

    private boolean isValidPosition(int position){
        return mItems != null && position >= 0 && position < mItems.size();
    }

    /**
     * While the view is inactive, only the latest error is kept; once shown it resets to NO_ERROR
     * so it is not shown twice.
     */
    private void handleError(int error){
        if (error == NO_ERROR)
            return;

        if (!mIsViewActive){
            mLastCachedError = error;
            return;
        }

        mView.showError(error);
        mLastCachedError = NO_ERROR;
    }

    /**
     * Null results are skipped so resume can pass an empty cache; the list is refilled in place,
     * so the same mItems object reaches showResult each time.
     */
    private void handleResult(ArrayList<UIBill> result){
        if (result == null)
            return;

        if (!mIsViewActive){
            mLastCachedResult = result;
            return;
        }

        if (mItems == null)
            mItems = new ArrayList<>();

        mItems.clear();
        mItems.addAll(result);

        mView.showResult(mItems);
        mLastCachedResult = null;
    }
}
