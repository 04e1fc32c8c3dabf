/*
 * Sends resign requests for a bill course or a whole table, plus a data load, through the model,
 * and turns each result into a success, handled-error or data-load-error view. All three requests
 * use the same callback shape and one shared result handler, with no per-command routing. Results
 * and errors that arrive while the view is paused are cached and replayed on resume. The replay
 * happens only after some request has finished, because each callback clears mIsFirstTime after
 * handling.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.ResignModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIResignHolder;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.ResignView;

public class ResignPresenter extends BasePresenter<UIResignHolder> {

    private static final String TAG = ResignPresenter.class.getSimpleName();

    private final ResignModel mModel;
    private final ResignView mView;

    public ResignPresenter(RepositoryFactory factory, ResignView view){
        super(factory);
        LogManager.print(TAG, "new instance");
        mModel = new ResignModel(factory);
        mView = view;
    }

    @Override
    public void resume(){
        LogManager.print(TAG, "resume");
        mIsViewActive = true;

        // Until a request has completed, mIsFirstTime stays set and no cached value is replayed.
        if(mIsFirstTime) return;

        handleLastError(mLastCachedError);
        handleLastResult(mLastCachedResult);
    }

    @Override
    public void pause(){
        LogManager.print(TAG, "pause");
        mIsViewActive = false;
    }

    @Override
    public void destroy(){
        LogManager.print(TAG, "destroy");
        mIsViewActive = false;
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int error){
        LogManager.print(TAG, "handle error");
        // Reads the cached field rather than the parameter; resume passes that same field, so the
        // outcome is the same.
        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UIResignHolder result){
        LogManager.print(TAG, "handle result");
        handleResult(result);
    }

    public void resignBillCourse(String terminalId, String courseId, String waiterId, String reason, float quantity, String password){
        mModel.resignBillCourse(terminalId, courseId, waiterId, false, reason, quantity, password, new AsyncCallback<UIResignHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIResignHolder result) {
                handleResult(result);
                // mIsFirstTime is cleared after handling, so a result cached while paused is
                // replayed by the next resume.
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
            public void showProgress(int progress) {}
        });
    }

    public void resignBillTable(String terminalId, String tableId, String waiterId, String reason, String password){
        mModel.resignBillTable(terminalId, tableId, waiterId, false, reason, password, new AsyncCallback<UIResignHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIResignHolder result) {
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
            public void showProgress(int progress) {}
        });
    }

    public void loadData(){
        mModel.loadData(new AsyncCallback<UIResignHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIResignHolder result) {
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
            public void showProgress(int progress) {}
        });
    }

    private void handleError(int error){
        // -1 means no error. While paused, only the latest error is kept.
        if(error == -1) return;
        if(!mIsViewActive){
            mLastCachedError = error;
            return;
        }

        mView.showError(error);
        mLastCachedError = -1;
    }

    private void handleResult(UIResignHolder result){
        if(result == null) return;
        if(!mIsViewActive){
            mLastCachedResult = result;
            return;
        }

        // request status: 0 = success, 1 = failure
        if(result.requestStatus == 0){
            mView.showSuccessView();
        }else if(result.requestStatus == 1){
            // errorCode 6 gets its own data-load view, and any other code goes to
            // showHandledError. Other requestStatus values show nothing but still clear the cache.
            if(result.errorCode == 6) {
                mView.showDataLoadError();
            }else mView.showHandledError(result.errorCode);
        }
        mLastCachedResult = null;
    }
}
