/*
 * Loads the settings of one bill through the model, keeps the latest ones in mBillSettings and
 * shows them on the view. Results or errors that arrive while the view is paused are cached in
 * inherited fields. resume replays them only after a load callback has cleared mIsFirstTime. An
 * error value of -1 means none.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.ClosedBillSettingModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.ClosedBillSettingView;

public class ClosedBillSettingPresenter extends BasePresenter<UIBillSettings> {

    private static final String TAG = ClosedBillSettingPresenter.class.getSimpleName();

    private ClosedBillSettingView mView;
    private ClosedBillSettingModel mModel;

    /**
     * Holds the last settings shown, set only when a result reaches an active view, not when it is
     * cached.
     */
    private UIBillSettings mBillSettings;

    public ClosedBillSettingPresenter(RepositoryFactory factory, ClosedBillSettingView view) {
        super(factory);
        LogManager.print(TAG, "new instance");
        mView = view;
        mModel = new ClosedBillSettingModel(factory);
    }


    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;
        if (mIsFirstTime) {
            return;
        }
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
        LogManager.print(TAG, "handleLastError");
        // The cached field is used rather than the parameter; resume passes the same field, so the
        // value is identical.
        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UIBillSettings result) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(result);
    }

    /*---public methods----------------------------------------------------------------------------*/

    public void loadBillDetails(String billId) {
        // loadBillDetails loads the bill's settings, not course details, and shows a loading state
        // when the request starts.
        mModel.loadBillSettings(billId, new AsyncCallback<UIBillSettings>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int percent) {

            }

            @Override
            public void onSuccess(UIBillSettings result) {
                handleResult(result);
                // mIsFirstTime is cleared here and in onFailure, which lets resume replay cached
                // values from then on.
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });

    }

    private void handleResult(final UIBillSettings result) {
        // A null result is ignored and leaves any earlier cached result in place.
        if (result == null) return;
        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        mBillSettings = result;
        mView.showResult(result);
        // Clearing after display prevents the same settings from being shown again on the next
        // resume.
        mLastCachedResult = null;
    }

    private void handleError(int error) {
        if (error == -1) return;

        if (!mIsViewActive) {
            mLastCachedError = error;
            return;
        }

        mView.showError(error);
        // After the error is shown the cache returns to -1, so resume skips it.
        mLastCachedError = -1;
    }

}
