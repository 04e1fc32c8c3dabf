/*
 * Loads the settings of one bill from the local database off the main thread and reports them
 * through an AsyncCallback. loadBillSettings wraps loadBillDetails in a deferred Observable, runs
 * it on the io scheduler and delivers it on the Android main thread. There the result goes either
 * to onSuccess or to onFailure with the code from getErrorCode. The inherited mIsRunning flag is
 * set before onStart and cleared by whichever handler ends the task, and the subscription is kept
 * in mCompositeSubscription.
 */
package com.lorletor.waiter.model;

import android.util.Log;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.utils.LogManager;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ClosedBillSettingModel extends BaseModel {

    private static final String TAG = "ClosedBillSettingModel";

    public ClosedBillSettingModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");
    }


    public void loadBillSettings(final String billId, final AsyncCallback<UIBillSettings> callback) {

        // While isTaskRunning() reports a task, the method returns at once without calling the
        // callback at all, so a second request made during a load is dropped rather than queued.
        if (isTaskRunning()) return;

        // defer postpones the database read until subscription, so it runs on the io thread chosen
        // below rather than on the caller's thread.
        Observable<QueryResult<UIBillSettings>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillSettings>>>() {
                    @Override
                    public Observable<QueryResult<UIBillSettings>> call() {
                        final QueryResult<UIBillSettings> result = new QueryResult<>();

                        // QueryStatus.SUCCESS marks a successful request
                        result.requestResult = QueryStatus.SUCCESS;

                        result.result = loadBillDetails(billId);

                        return Observable.just(result);
                    }
                });


        // Runs on the main thread; mIsRunning is cleared only after the callback returns, so
        // during onSuccess or onFailure the task still counts as running.
        Action1<QueryResult<UIBillSettings>> onResultAction = new Action1<QueryResult<UIBillSettings>>() {
            @Override
            public void call(QueryResult<UIBillSettings> result) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else callback.onFailure(getErrorCode(result));

                mIsRunning = false;
            }
        };

        // On an error the callback is told of the failure and the running flag is reset.
        Action1<Throwable> onErrorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(TAG, "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;
            }
        };

        mIsRunning = true;

        callback.onStart();

        Subscription subscription =
                observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onResultAction, onErrorAction);

        // Kept in mCompositeSubscription so that clearing the composite unsubscribes it, and then
        // neither handler runs.
        mCompositeSubscription.add(subscription);
    }


    /**
     * A synchronous read that is called only inside the deferred block, so it executes on an io
     * thread.
     */
    private UIBillSettings loadBillDetails(String billId) {

        return mRepositoryFactory.getDbManager().getUIBillSettings(billId);
    }

}
