/*
 * Runs the startup data download and terminal check, reporting progress and a final result through
 * an AsyncCallback. loadAllData first asks the API about the app version, then wipes the local
 * database, pulls all data through the sync manager while emitting percentage updates, and finally
 * validates the terminal; checkTerminalStatus repeats only that last step. Both build a
 * QueryResult<UIDataLoad> on an io thread, deliver it on the main thread, and use a per-call
 * isRequestSent flag so that only the first final result reaches onSuccess or onFailure.
 */
package com.lorletor.waiter.model;

import android.util.Log;
import android.util.Pair;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIDataLoad;
import com.lorletor.waiter.utils.LogManager;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DataLoadModel extends BaseModel {

    private static final String TAG = "DataLoadModel";

    public DataLoadModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");
    }

    public void loadAllData(final String terminalID, final AsyncCallback<UIDataLoad> callback) {

        if (isTaskRunning()) return;

        // A one-element array so the lambdas below can change it; it is created per call, so each
        // load gets a fresh guard.
        final boolean[] isRequestSent = {false};

        // Observable.create lets one subscription emit many results: any number of progress
        // results followed by one final success or failure.
        Observable<QueryResult> observable = Observable.create((Subscriber<? super QueryResult> subscriber) -> {
            final QueryResult<UIDataLoad> result = new QueryResult<>();
            final UIDataLoad data = new UIDataLoad();

            // QueryStatus.SUCCESS marks success, QueryStatus.FAILURE a failed request
            Pair isValidVersion = checkForAppVersion();
            // A failed version query ends the load with FAILURE before anything else happens.
            if ((int) isValidVersion.first == QueryStatus.FAILURE) {
                result.requestResult = QueryStatus.FAILURE;
                result.result = null;

                subscriber.onNext(result);
                return;
            }

            // An available update is reported as success, not as an error: the caller gets
            // onSuccess with isVersionCheck set and the link string from the pair, and no data is
            // loaded.
            if (shouldUpdateApp(isValidVersion)) {

                data.isVersionCheck = true;
                data.newVersionUrl = (String) isValidVersion.second;

                result.result = data;
                result.requestResult = QueryStatus.SUCCESS;

                subscriber.onNext(result);
                return;
            }

            // Placed after both version checks, so a failed check or a required update returns
            // without wiping the local database.
            clearDb();

            // Each percentage from the sync manager is sent as a SUCCESS result with isPercent
            // true; the same data and result objects are reused for every report and for the final
            // result.
            boolean isLoadDataCompleted = mRepositoryFactory.getSyncManager().loadData(percentage -> {

                data.isPercent = true;
                data.percent = percentage;

                result.requestResult = QueryStatus.SUCCESS;
                result.result = data;

                subscriber.onNext(result);
            });
            // Data that loaded but whose terminal check fails, and data that did not load at all,
            // both fall through to the single FAILURE result at the end.
            if (isLoadDataCompleted) {
                Pair isValidTerminalId = checkForTerminalId(terminalID);

                if (isTerminalValid(isValidTerminalId)) {

                    data.isDataLoad = true;
                    data.dataLoadResult = true;
                    // Clearing isPercent is what makes the handler treat this emission as final
                    // and call onSuccess instead of showProgress.
                    data.isPercent = false;
                    data.terminalId = ((TerminalStatusData) isValidTerminalId.second).terminalId;
                    data.terminalIsActive = ((TerminalStatusData) isValidTerminalId.second).isActive;
                    data.totalMobileTerminalsCount = ((TerminalStatusData) isValidTerminalId.second).totalCount;
                    data.deviceName = ((TerminalStatusData) isValidTerminalId.second).deviceName;

                    result.result = data;
                    result.requestResult = QueryStatus.SUCCESS;

                    subscriber.onNext(result);
                    return;
                }
            }

            result.requestResult = QueryStatus.FAILURE;
            result.result = null;

            subscriber.onNext(result);
        });


        // Progress results go straight to showProgress and leave mIsRunning set; only the first
        // final result is forwarded, and later ones return before touching the flag.
        Action1<QueryResult> onResultAction = result -> {
            LogManager.print(TAG, "onNextAction");

            if (isValidResult(result)) {
                if (((UIDataLoad) result.result).isPercent) {
                    callback.showProgress(((UIDataLoad) result.result).percent);
                    return;
                } else {
                    if (isRequestSent[0]) return;
                    isRequestSent[0] = true;
                    callback.onSuccess((UIDataLoad) result.result);
                }
            } else {
                if (isRequestSent[0]) return;
                isRequestSent[0] = true;
                callback.onFailure(getErrorCode(result));
            }

            mIsRunning = false;
        };

        // Errors bypass the isRequestSent guard and always report FAILURE.
        Action1<Throwable> onErrorAction = throwable -> {
            Log.e(TAG, "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
        };

        mIsRunning = true;

        callback.onStart();

        // The progress reports are buffered, so a busy main thread does not end the load in an
        // overflow error.
        Subscription subscription =
                observable
                        .subscribeOn(Schedulers.io())
                        .onBackpressureBuffer()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onResultAction, onErrorAction);

        mCompositeSubscription.add(subscription);
    }


    /**
     * Runs only the terminal validation from loadAllData, without the version check, database wipe
     * or download. It emits exactly one result, and on success isPercent is false, so its handler
     * calls onSuccess rather than showProgress.
     */
    public void checkTerminalStatus(final String terminalID, final AsyncCallback<UIDataLoad> callback) {

        if (isTaskRunning()) return;

        final boolean[] isRequestSent = {false};

        Observable<QueryResult> observable = Observable.create((Subscriber<? super QueryResult> subscriber) -> {
            final QueryResult<UIDataLoad> result = new QueryResult<>();
            final UIDataLoad data = new UIDataLoad();

            Pair isValidTerminalId = checkForTerminalId(terminalID);

            if (isTerminalValid(isValidTerminalId)) {

                data.isDataLoad = true;
                data.dataLoadResult = true;
                data.isPercent = false;
                data.terminalId = ((TerminalStatusData) isValidTerminalId.second).terminalId;
                data.terminalIsActive = ((TerminalStatusData) isValidTerminalId.second).isActive;
                data.totalMobileTerminalsCount = ((TerminalStatusData) isValidTerminalId.second).totalCount;
                data.deviceName = ((TerminalStatusData) isValidTerminalId.second).deviceName;

                result.result = data;
                result.requestResult = QueryStatus.SUCCESS;

                subscriber.onNext(result);
                return;
            }

            result.requestResult = QueryStatus.FAILURE;
            result.result = null;

            subscriber.onNext(result);
        });


        Action1<QueryResult> onResultAction = result -> {
            LogManager.print(TAG, "onNextAction");

            if (isValidResult(result)) {
                if (((UIDataLoad) result.result).isPercent) {
                    callback.showProgress(((UIDataLoad) result.result).percent);
                    return;
                } else {
                    if (isRequestSent[0]) return;
                    isRequestSent[0] = true;
                    callback.onSuccess((UIDataLoad) result.result);
                }
            } else {
                if (isRequestSent[0]) return;
                isRequestSent[0] = true;
                callback.onFailure(getErrorCode(result));
            }

            mIsRunning = false;
        };

        Action1<Throwable> onErrorAction = throwable -> {
            Log.e(TAG, "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
        };

        mIsRunning = true;

        callback.onStart();

        Subscription subscription =
                observable
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onResultAction, onErrorAction);

        mCompositeSubscription.add(subscription);
    }


    /**
     * Passes a fixed version value to the API; the pair holds a status code and, when an update is
     * available, the string stored as newVersionUrl.
     */
    private Pair<Integer, String> checkForAppVersion() {
        return mRepositoryFactory.getApiManager().checkAppVersionCode(2.38F);
    }

    // 263 signals that a newer app version is available
    private boolean shouldUpdateApp(Pair<Integer, String> result) {
        return result != null
                && (int) result.first == QueryStatus.INCORRECT_VERSION && result.second != null;
    }

    /**
     * Counts as valid only for a non-null pair whose status is SUCCESS and whose data is present;
     * a null answer from the API is rejected rather than dereferenced.
     */
    private boolean isTerminalValid(Pair<Integer, TerminalStatusData> result) {
        return result != null
                && (int) result.first == QueryStatus.SUCCESS && result.second != null;
    }

    /**
     * For a valid terminal, also fetches the number of mobile terminals into totalCount. If that
     * count query fails, the pair is replaced by (count status, null), which isTerminalValid then
     * rejects; e.g. a terminal answer of (SUCCESS, data) with a count answer of (FAILURE, 0)
     * returns (FAILURE, null).
     */
    private Pair<Integer, TerminalStatusData> checkForTerminalId(String terminalId) {

        Pair<Integer, TerminalStatusData> result = mRepositoryFactory.getApiManager().
                checkIfTerminalIdIsValid(terminalId);

        if (isTerminalValid(result)) {

            Pair<Integer, Integer> totalTerminalsCount = getActiveMobileWaitersCount(((TerminalStatusData) result.second).terminalId);

            if ((int) totalTerminalsCount.first == QueryStatus.SUCCESS) {

                ((TerminalStatusData) result.second).totalCount = (int) totalTerminalsCount.second;
            } else result = new Pair<>((int) totalTerminalsCount.first, null);
        }

        return result;
    }


    private Pair<Integer, Integer> getActiveMobileWaitersCount(String terminalId) {

        return mRepositoryFactory.getApiManager().countMobileTerminals(terminalId);
    }


    /**
     * Wipes the whole local database; loadAllData calls it just before the sync download.
     */
    private void clearDb() {

        mRepositoryFactory.getDbManager().clearDb();
    }

    /**
     * Reads the stored settings synchronously on the caller's thread, outside the task flag.
     */
    public InfoSettings getSettings() {

        return mRepositoryFactory.getDbManager().getSettings();
    }
}
