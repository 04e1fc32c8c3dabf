/*
 * Shows the list of done slips. loadSlips fetches once through SlipsModel's callback API and also
 * starts an RxJava poll that refetches with the same query and source, so the list refreshes while
 * the screen lives. Both paths wrap the slips in a UIDoneSlipContainer and pass it to
 * handleResult, which shows it or, while the view is paused, caches it for resume. destroy stops
 * both the model task and the poll.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.model.SlipsModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIDoneSlipContainer;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.DoneSlipsView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DoneSlipsPresenter extends BasePresenter<UIDoneSlipContainer> {

    private static final String TAG = "DoneSlipsPresenter";


    private final SlipsModel mModel;
    private final DoneSlipsView mView;
    /**
     * A single list handed to the view on every refresh; it is cleared and refilled in place
     * rather than replaced.
     */
    private final List<UISlip> mSlips;
    /**
     * Subscription of the current poll. It is replaced on each loadSlips call and cancelled on
     * destroy.
     */
    private Subscription mDisposable;

    public DoneSlipsPresenter(RepositoryFactory repo, DoneSlipsView view) {
        super(repo);
        LogManager.print(TAG, "onCreate");
        mSlips = new ArrayList<>();
        mModel = new SlipsModel(repo);
        mView = view;
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;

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
        if (mDisposable != null) {
            mDisposable.unsubscribe();
        }
    }


    @Override
    protected void handleLastError(int error) {
        LogManager.print(TAG, "handle error");
        // Reads the cached field rather than the argument. resume passes that same field, so the
        // outcome is the same.
        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UIDoneSlipContainer status) {
        LogManager.print(TAG, "handle result");
        handleResult(status);
    }

    public void loadSlips(String query, boolean fromServer) {
        // Polling starts before the one-off load. A later loadSlips with a new query or source
        // therefore also retargets the poll.
        scheduleUpdates(query, fromServer);

        mModel.loadDoneSlips(query, fromServer, new AsyncCallback<QueryResult<List<UISlip>>>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(QueryResult<List<UISlip>> result) {
                // Stored as the cached result first. handleResult clears it again if the view is
                // active, or keeps this same object for resume if not.
                mLastCachedResult = new UIDoneSlipContainer();
                mLastCachedResult.slips = new ArrayList<>(result.result);

                handleResult(mLastCachedResult);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int error) {
                handleError(error);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void showProgress(int progress) {

            }
        });
    }

    private void scheduleUpdates(String query, boolean fromServer) {
        // stop polling with the previous query before starting a new one
        if (mDisposable != null) {
            mDisposable.unsubscribe();
        }
        // The first poll fires 3 seconds after subscribing and then every 10 seconds. Fetching
        // runs on the io scheduler, and results are delivered on the Android main thread.
        mDisposable = Observable.interval(3000, 10000, TimeUnit.MILLISECONDS)
                .flatMap(i -> mModel.getDoneSlips(query, fromServer))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    LogManager.print(TAG, "onSlipUpdates");

                    // Only successful poll results refresh the list. Other statuses are dropped
                    // silently, leaving the current list and any cached error unchanged.
                    if (result.requestResult == QueryStatus.SUCCESS) {
                        UIDoneSlipContainer status = new UIDoneSlipContainer();
                        status.slips = new ArrayList<>((Collection) result.result);
                        handleResult(status);
                    }
                }
        );
    }

    private void handleError(int errorCode) {
        if (errorCode == -1) return;

        if (!mIsViewActive) {
            mLastCachedError = errorCode;
            return;
        }

        mView.showError(errorCode);
        mLastCachedError = -1;
    }

    private void handleResult(UIDoneSlipContainer status) {
        if (status == null) return;

        if (!mIsViewActive) {
            mLastCachedResult = status;
            return;
        }

        mSlips.clear();
        mSlips.addAll(status.slips);
        // showLoading(false) is called only on this path. A result cached while paused defers it
        // to resume, and a failure never reaches it.
        mView.showLoading(false);
        mView.showSlips(mSlips);

        mLastCachedResult = null;
    }

    public void handleItemClick(UISlip slip) {

    }
}
