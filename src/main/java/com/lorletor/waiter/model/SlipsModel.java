/*
 * Runs slip queries and slip actions against the API manager from the repository factory, choosing
 * the runner or waiter endpoint by a flag. The four callback methods share one flow: refuse to
 * start while a task is running, send a pause message to sync, set mIsRunning, call onStart on the
 * caller's thread, run the request on the io scheduler, and deliver onSuccess or onFailure on the
 * Android main thread. After the result or error is delivered, they clear the flag and send the
 * resume message. The two getters return the same deferred requests as cold Observables, for
 * callers that build their own streams, such as polling.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.utils.LogManager;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SlipsModel extends BaseModel {

    private static final String TAG = "SlipsModel";

    public SlipsModel(RepositoryFactory repositoryFactory){
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
        mRepositoryFactory = repositoryFactory;
    }

    /**
     * If a task is already running the call returns silently, so the callback gets neither onStart
     * nor any result; isRunner picks the runner endpoint, otherwise the waiter one.
     */
    public void loadActiveSlips(String authToken, boolean isRunner, AsyncCallback<QueryResult<List<UISlip>>> callback){
        if (isTaskRunning())
            return;

        sendPauseMessageToSync();

        // defer postpones the repository call until subscription, so the blocking request runs on
        // the io scheduler chosen below rather than on the calling thread.
        Observable<QueryResult<List<UISlip>>> task = Observable.defer(() -> {
            return Observable.just(isRunner ? loadRunnerActiveSlips(authToken) : loadWaiterActiveSlips(authToken));
        });

        // Set before subscribing and cleared in both the result and the error handler below.
        mIsRunning = true;
        callback.onStart();

        Subscription subscription = task.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((callback_data) -> {
            LogManager.print(TAG, "onResult");
            // A result that isValidResult rejects reaches onFailure with the code from
            // getErrorCode, while an exception thrown by the request goes to the error handler and
            // is reported as QueryStatus.FAILURE.
            if (isValidResult(callback_data)) {
                callback.onSuccess(callback_data);
            } else {
                callback.onFailure(getErrorCode(callback_data));
            }
            // Clearing the flag and resuming sync happen on both the result and the error path, so
            // a pause sent above is matched by a resume once the request ends either way.
            mIsRunning = false;
            sendResumeMessageToSync();
        }, throwable -> {
            LogManager.print(TAG, "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
            sendResumeMessageToSync();
        });

        // Held in the composite subscription so this request can be unsubscribed together with the
        // model's other subscriptions.
        mCompositeSubscription.add(subscription);
    }

    /**
     * Same flow as loadActiveSlips but for finished slips; the waiter side reads the
     * confirmed-slips endpoint.
     */
    public void loadDoneSlips(String authToken, boolean isRunner, AsyncCallback<QueryResult<List<UISlip>>> callback){
        if (isTaskRunning())
            return;

        sendPauseMessageToSync();

        Observable<QueryResult<List<UISlip>>> task = Observable.defer(() -> {
            return Observable.just(isRunner ? loadRunnerDoneSlips(authToken) : loadWaiterDoneSlips(authToken));
        });

        mIsRunning = true;
        callback.onStart();

        Subscription subscription = task.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((callback_data) -> {
            LogManager.print(TAG, "onResult");
            if (isValidResult(callback_data)) {
                callback.onSuccess(callback_data);
            } else {
                callback.onFailure(getErrorCode(callback_data));
            }
            mIsRunning = false;
            sendResumeMessageToSync();
        }, throwable -> {
            LogManager.print(TAG, "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
            sendResumeMessageToSync();
        });

        mCompositeSubscription.add(subscription);
    }

    /**
     * Unlike the load methods, these getters skip the running check, the sync pause and
     * mIsRunning, so they can run alongside a callback task; nothing runs until the caller
     * subscribes.
     */
    public Observable<QueryResult<List<UISlip>>> getDoneSlips(String authToken, boolean isRunner){
        return Observable.defer(() -> {
            return Observable.just(isRunner ? loadRunnerDoneSlips(authToken) : loadWaiterDoneSlips(authToken));
        });
    }

    public Observable<QueryResult<List<UISlip>>> getActiveSlips(String authToken, boolean isRunner){
        return Observable.defer(() -> {
            return Observable.just(isRunner ? loadRunnerActiveSlips(authToken) : loadWaiterActiveSlips(authToken));
        });
    }

    /**
     * For a runner this takes the slip, and for a waiter the same call confirms it through
     * waiterConfirmSlip, so the Boolean result means taken or confirmed depending on the role.
     */
    public void takeSlip(String authToken, String id, boolean isRunner, AsyncCallback<QueryResult<Boolean>> callback){
        if (isTaskRunning())
            return;

        sendPauseMessageToSync();

        Observable<QueryResult<Boolean>> task = Observable.defer(() -> {
            return Observable.just(isRunner ? runnerTakeSlip(authToken, id) : waiterConfirmSlip(authToken, id));
        });

        mIsRunning = true;
        callback.onStart();

        Subscription subscription = task.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((callback_data) -> {
            LogManager.print(TAG, "onResult");
            if (isValidResult(callback_data)) {
                callback.onSuccess(callback_data);
            } else {
                callback.onFailure(getErrorCode(callback_data));
            }
            mIsRunning = false;
            sendResumeMessageToSync();
        }, throwable -> {
            LogManager.print(TAG, "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
            sendResumeMessageToSync();
        });

        mCompositeSubscription.add(subscription);
    }

    /**
     * Cancels through the runner or waiter endpoint; otherwise follows the same guard, pause and
     * resume flow as takeSlip.
     */
    public void cancelSlip(String authToken, String id, boolean isRunner, AsyncCallback<QueryResult<Boolean>> callback){
        if (isTaskRunning())
            return;

        sendPauseMessageToSync();

        Observable<QueryResult<Boolean>> task = Observable.defer(() -> {
            return Observable.just(isRunner ? runnerCancelSlip(authToken, id) : waiterCancelSlip(authToken, id));
        });

        mIsRunning = true;
        callback.onStart();

        Subscription subscription = task.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((callback_data) -> {
            LogManager.print(TAG, "onResult");
            if (isValidResult(callback_data)) {
                callback.onSuccess(callback_data);
            } else {
                callback.onFailure(getErrorCode(callback_data));
            }
            mIsRunning = false;
            sendResumeMessageToSync();
        }, throwable -> {
            LogManager.print(TAG, "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
            sendResumeMessageToSync();
        });

        mCompositeSubscription.add(subscription);
    }

    /**
     * Each private helper forwards to one API manager call and is invoked on the io thread from
     * inside a deferred Observable.
     */
    private QueryResult<List<UISlip>> loadRunnerActiveSlips(String authToken){
        return mRepositoryFactory.getApiManager().getRunnerActiveSlips(authToken);
    }

    private QueryResult<List<UISlip>> loadRunnerDoneSlips(String authToken){
        return mRepositoryFactory.getApiManager().getRunnerDoneSlips(authToken);
    }

    private QueryResult<List<UISlip>> loadWaiterActiveSlips(String authToken){
        return mRepositoryFactory.getApiManager().getWaiterActiveSlips(authToken);
    }

    private QueryResult<List<UISlip>> loadWaiterDoneSlips(String authToken){
        return mRepositoryFactory.getApiManager().getWaiterConfirmedSlips(authToken);
    }

    private QueryResult<Boolean> runnerTakeSlip(String authToken, String id){
        return mRepositoryFactory.getApiManager().runnerTakeSlip(authToken, id);
    }

    private QueryResult<Boolean> runnerCancelSlip(String authToken, String id){
        return mRepositoryFactory.getApiManager().runnerCancelSlip(authToken, id);
    }

    private QueryResult<Boolean> waiterConfirmSlip(String authToken, String id){
        return mRepositoryFactory.getApiManager().waiterConfirmSlip(authToken, id);
    }

    private QueryResult<Boolean> waiterCancelSlip(String authToken, String id){
        return mRepositoryFactory.getApiManager().waiterCancelSlip(authToken, id);
    }
}
