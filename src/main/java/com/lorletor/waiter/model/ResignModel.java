/*
 * Sends resign requests for a single bill course or a whole bill table, and reloads bill data
 * through the sync manager. Each public method pauses sync before its background work and resumes
 * it in both onResult and onError, so every accepted call pairs one pause with one resume. The
 * running guard returns before the pause, so a dropped call sends neither. Work runs on the io
 * scheduler and results arrive on the main thread. Refusals from the server and a failed reload
 * come back with requestResult SUCCESS and a UIResignHolder whose requestStatus is 1 and whose
 * errorCode names the case. Only a FAILURE code from the API leaves requestResult at FAILURE.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIResignHolder;
import com.lorletor.waiter.utils.LogManager;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * this class load data to resign courses and tables
 */
public class ResignModel extends BaseModel {
    private static final String TAG = ResignModel.class.getSimpleName();

    public ResignModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    /**
     * resign one bill course
     *
     * @param terminalId   terminal id
     * @param userId       user id
     * @param accessUserId id of the user granting access
     * @param isUsingCard  access given by card
     * @param billCourseId bill course to resign
     * @param resignCount  count to resign
     * @param reason       reason
     * @param callback     callback
     */
    public void resignBillCourse(final String terminalId, final String userId,
                                 final String accessUserId, final boolean isUsingCard,
                                 final String billCourseId, final float resignCount, final String reason,
                                 final AsyncCallback<UIResignHolder> callback) {
        if (isTaskRunning()) {
            return;
        }

        // Paused on the calling thread before subscribing and resumed only in onResult or onError.
        // Any early return added between here and the subscribe would leave sync paused.
        sendPauseMessageToSync();

        Observable<QueryResult<UIResignHolder>> observable = Observable.defer(new Func0<Observable<QueryResult<UIResignHolder>>>() {
            @Override
            public Observable<QueryResult<UIResignHolder>> call() {
                int resultCode = mRepositoryFactory.getApiManager().resignCourse(terminalId, userId,
                        accessUserId, isUsingCard, billCourseId, resignCount, reason);

                QueryResult<UIResignHolder> result;

                // The API code is mapped onto holder error codes: 1 becomes 3, 2 stays 2 and -2
                // becomes 4. All three cases set SUCCESS with requestStatus 1, so the refusal
                // travels inside the holder rather than as a failed request.
                if (resultCode == QueryStatus.FAILURE) {
                    result = new QueryResult<UIResignHolder>();
                    result.result = null;
                    result.requestResult = QueryStatus.FAILURE;

                } else if (resultCode == 1) {
                    result = new QueryResult<UIResignHolder>();
                    result.result = new UIResignHolder();
                    result.requestResult = QueryStatus.SUCCESS;

                    result.result.requestStatus = 1;
                    result.result.errorCode = 3;

                } else if (resultCode == 2) {
                    result = new QueryResult<UIResignHolder>();
                    result.result = new UIResignHolder();
                    result.requestResult = QueryStatus.SUCCESS;

                    result.result.requestStatus = 1;
                    result.result.errorCode = 2;

                } else if (resultCode == -2) {
                    result = new QueryResult<UIResignHolder>();
                    result.result = new UIResignHolder();
                    result.requestResult = QueryStatus.SUCCESS;

                    result.result.requestStatus = 1;
                    result.result.errorCode = 4;

                } else {
                    // retry the bill update up to five more times
                    int count = 5;
                    // Any other non-FAILURE code counts as an accepted resign and triggers a
                    // reload of the bill data. If the first reload fails, the loop runs with count
                    // 5, 4, 3, 2, 1 and stops at 0, so updateBillData runs at most six times, with
                    // no pause between attempts.
                    result = updateBillData(false);

                    if (!isValidResult(result)) {
                        while (count != 0) {
                            result = updateBillData(false);

                            if (isValidResult(result)) {
                                break;
                            }

                            count--;
                        }
                    }

                    // When every attempt fails, the FAILURE result from updateBillData is reused
                    // and rewritten as SUCCESS with requestStatus 1 and errorCode 6. The resign is
                    // therefore still reported as done, while the failed reload is flagged in the
                    // holder.
                    if (!isValidResult(result)) {
                        result.result = new UIResignHolder();
                        result.requestResult = QueryStatus.SUCCESS;
                        result.result.requestStatus = 1;
                        result.result.errorCode = 6;
                    }
                }

                return Observable.just(result);
            }
        });

        Action1<QueryResult<UIResignHolder>> onResult = new Action1<QueryResult<UIResignHolder>>() {
            @Override
            public void call(QueryResult<UIResignHolder> queryResult) {
                LogManager.print("ACTION", "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                // Clears the flag first and then resumes sync; the error path below does the same,
                // in the same order.
                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;

        callback.onStart();

        // The io scheduler reuses pooled threads, unlike the newThread scheduler used for printer
        // settings.
        Subscription subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        mCompositeSubscription.add(subscription);
    }

    /**
     * resign one bill table
     *
     * @param terminalId   terminal id
     * @param userId       user id
     * @param accessUserId id of the user granting access
     * @param isUsingCard  access given by card
     * @param billTableId  bill table to resign
     * @param reason       reason
     * @param callback     callback
     */
    public void resignBillTable(final String terminalId, final String userId,
                                final String accessUserId, final boolean isUsingCard,
                                final String billTableId, final String reason,
                                final AsyncCallback<UIResignHolder> callback) {
        if (isTaskRunning()) {
            return;
        }

        sendPauseMessageToSync();

        Observable<QueryResult<UIResignHolder>> observable = Observable.defer(new Func0<Observable<QueryResult<UIResignHolder>>>() {
            @Override
            public Observable<QueryResult<UIResignHolder>> call() {
                // Table codes map differently from course codes: 1 becomes errorCode 5 and 2
                // becomes 4, and isTable is set to true. There is no -2 case here, so -2 falls
                // into the reload branch like any other code.
                int resultCode = mRepositoryFactory.getApiManager().resignTable(terminalId, userId,
                        accessUserId, isUsingCard, billTableId, reason);

                QueryResult<UIResignHolder> result;

                if (resultCode == QueryStatus.FAILURE) {
                    result = new QueryResult<UIResignHolder>();
                    result.result = null;
                    result.requestResult = QueryStatus.FAILURE;

                } else if (resultCode == 1) {
                    result = new QueryResult<UIResignHolder>();
                    result.requestResult = QueryStatus.SUCCESS;

                    result.result = new UIResignHolder();
                    result.result.isTable = true;
                    result.result.requestStatus = 1;
                    result.result.errorCode = 5;

                } else if (resultCode == 2) {
                    result = new QueryResult<UIResignHolder>();
                    result.requestResult = QueryStatus.SUCCESS;
                    result.result = new UIResignHolder();
                    result.result.isTable = true;
                    result.result.requestStatus = 1;
                    result.result.errorCode = 4;

                } else {
                    // retry the bill update up to five more times
                    int count = 5;
                    // Same reload as for courses, with at most six attempts. It passes true, so a
                    // successful reload marks the holder as a table.
                    result = updateBillData(true);

                    if (!isValidResult(result)) {
                        while (count != 0) {
                            result = updateBillData(true);

                            if (isValidResult(result)) {
                                break;
                            }

                            count--;
                        }
                    }

                    if (!isValidResult(result)) {
                        result.result = new UIResignHolder();
                        result.requestResult = QueryStatus.SUCCESS;
                        result.result.requestStatus = 1;
                        result.result.errorCode = 6;
                    }
                }

                return Observable.just(result);
            }
        });

        Action1<QueryResult<UIResignHolder>> onResult = new Action1<QueryResult<UIResignHolder>>() {
            @Override
            public void call(QueryResult<UIResignHolder> queryResult) {
                LogManager.print("ACTION", "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;

        callback.onStart();

        Subscription subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        mCompositeSubscription.add(subscription);
    }

    /**
     * load all data to sync
     *
     * @param callback callback
     */
    public void loadData(final AsyncCallback<UIResignHolder> callback) {
        if (isTaskRunning()) {
            return;
        }

        sendPauseMessageToSync();

        Observable<QueryResult<UIResignHolder>> observable = Observable.defer(new Func0<Observable<QueryResult<UIResignHolder>>>() {
            @Override
            public Observable<QueryResult<UIResignHolder>> call() {
                QueryResult<UIResignHolder> result = new QueryResult<UIResignHolder>();

                // A single reload attempt with no retries. Both outcomes report SUCCESS:
                // requestStatus 0 when the reload worked, or 1 with errorCode 6 when it did not,
                // so only an exception reaches the failure callback.
                boolean updatedSuccessful = isValidResult(updateBillData(true));

                if (updatedSuccessful) {
                    result.result = new UIResignHolder();
                    result.result.requestStatus = 0;
                    result.requestResult = QueryStatus.SUCCESS;
                } else {
                    result.result = new UIResignHolder();
                    result.result.requestStatus = 1;
                    result.result.errorCode = 6;
                    result.requestResult = QueryStatus.SUCCESS;
                }

                return Observable.just(result);
            }
        });

        Action1<QueryResult<UIResignHolder>> onResult = new Action1<QueryResult<UIResignHolder>>() {
            @Override
            public void call(QueryResult<UIResignHolder> queryResult) {
                LogManager.print("ACTION", "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;

        callback.onStart();

        Subscription subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        mCompositeSubscription.add(subscription);
    }

    /**
     * sync table and course data
     *
     * @param isTable flag table
     * @return result
     */
    private QueryResult<UIResignHolder> updateBillData(boolean isTable) {
        // Shared by all three public methods and run on the io thread inside their deferred
        // blocks. It returns SUCCESS with a holder (requestStatus 0, isTable as passed) only when
        // the sync manager returns SUCCESS. Any other code gives FAILURE with a null result, which
        // the callers replace or count as a failed attempt.
        QueryResult<UIResignHolder> result = new QueryResult<UIResignHolder>();

        int resultCode = mRepositoryFactory.getSyncManager().updateBillData();

        if (resultCode == QueryStatus.SUCCESS) { // current bills successfully updated
            result.requestResult = QueryStatus.SUCCESS;
            result.result = new UIResignHolder();
            result.result.isTable = isTable;
            result.result.requestStatus = 0;
        } else {
            result.requestResult = QueryStatus.FAILURE;
        }

        return result;
    }
}
