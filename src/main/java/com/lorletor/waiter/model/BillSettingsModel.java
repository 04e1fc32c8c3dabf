/*
 * Updates a bill's settings through the API and reloads its settings after a data sync, as one
 * background task at a time. Both public tasks pause sync, run the work on a worker thread and
 * deliver results on the Android main thread. They clear the running flag and resume sync on both
 * the result and the error path. A failed sync is reported as a SUCCESS result with
 * isDataLoadError set, so callers must check that flag as well as onFailure.
 */
package com.lorletor.waiter.model;

import android.util.Log;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.repository.ApiManager;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIBillSettingsContainer;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;

import java.sql.Connection;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BillSettingsModel extends BaseModel {
    private static final String TAG = "BillSettingsModel";

    public BillSettingsModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    public void updateBill(final String billId, final String waiterId, final String clientId, final String userId,
                           final String tableId, final String note, final int guests, final int userCount, final double discount,
                           final int index, final String paymentId, final double prepaid,
                           final double deposit, final String[] cards, final double[] amounts,
                           final boolean isTimeTable, final String actionId,
                           final int actionCost, final String printerIP, final String tableCard, AsyncCallback<UIBillSettingsContainer> callback) {
        // If a task is already running, the call returns without touching the callback, so the
        // caller gets no onStart or onFailure.
        if (isTaskRunning()) return;

        // Sync is paused before the task is subscribed, and each path that ends the task resumes
        // it.
        sendPauseMessageToSync();

        // defer delays updateBillValues until subscription, so the network and database work runs
        // on the newThread scheduler, not on the caller's thread.
        Observable<QueryResult<UIBillSettingsContainer>> queryResultObservable = Observable.defer(() ->
                Observable.just(updateBillValues(billId, waiterId, clientId, userId, tableId,
                        note, guests, userCount, discount, index, paymentId,
                        prepaid, deposit, cards, amounts, isTimeTable, actionId, actionCost, printerIP, tableCard)));

        Action1<QueryResult<UIBillSettingsContainer>> onResult = queryResult -> {
            Log.e("ACTION", "onResult");
            if (isValidResult(queryResult)) {
                callback.onSuccess(queryResult.result);
            } else {
                callback.onFailure(getErrorCode(queryResult));
            }

            // The running flag is cleared and sync resumed after the callback, on both the success
            // and the failure branch.
            mIsRunning = false;
            sendResumeMessageToSync();
        };

        Action1<Throwable> onError = throwable -> {
            Log.e("ERROR", "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
            sendResumeMessageToSync();
        };

        // The flag is set before onStart, so a call made from inside onStart is rejected by the
        // guard above.
        mIsRunning = true;
        callback.onStart();

        Subscription subscription = queryResultObservable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        // If stopTask cancels this subscription first, neither callback runs and mIsRunning stays
        // true; stopTask posts the resume instead.
        mCompositeSubscription.add(subscription);
    }

    /**
     * Refreshes bill data through the sync manager, then reads the bill's settings from the local
     * database.
     */
    public void loadData(final String billId, AsyncCallback<UIBillSettingsContainer> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<QueryResult<UIBillSettingsContainer>> queryResultObservable = Observable.defer(() -> {
            int syncResponse = mRepositoryFactory.getSyncManager().updateBillData();
            QueryResult<UIBillSettingsContainer> queryResult = new QueryResult<>();

            // A failed sync still yields SUCCESS, so onSuccess receives a container with
            // isDataLoadError set and no settings.
            if (syncResponse != QueryStatus.SUCCESS) {
                queryResult.result = new UIBillSettingsContainer();
                queryResult.requestResult = QueryStatus.SUCCESS;
                queryResult.result.isDataLoadError = true;
            } else {
                queryResult.result = new UIBillSettingsContainer();
                queryResult.result.settings = getBillSettings(billId);
                queryResult.result.isBillUpdate = true;
                queryResult.requestResult = QueryStatus.SUCCESS;
            }

            return Observable.just(queryResult);
        });

        Action1<QueryResult<UIBillSettingsContainer>> onResult = queryResult -> {
            LogManager.print("ACTION", "onResult");
            if (isValidResult(queryResult)) {
                callback.onSuccess(queryResult.result);
            } else {
                callback.onFailure(getErrorCode(queryResult));
            }

            mIsRunning = false;
            sendResumeMessageToSync();
        };

        Action1<Throwable> onError = throwable -> {
            LogManager.print("ERROR", "onError");
            throwable.printStackTrace();
            callback.onFailure(QueryStatus.FAILURE);
            mIsRunning = false;
            sendResumeMessageToSync();
        };


        mIsRunning = true;
        callback.onStart();
        // Unlike updateBill, this task runs on the io scheduler.
        Subscription subscription = queryResultObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);


        mCompositeSubscription.add(subscription);
    }

    /**
     * Runs the API steps in order: bill update, client deposit, time-table link and bonus
     * cancellation. It returns FAILURE at the first checked step that fails. It then stores the
     * waiter locally, syncs and reads the updated settings.
     */
    private QueryResult<UIBillSettingsContainer> updateBillValues(final String billId, final String waiterId, final String clientId,
                                                                  final String userId, final String tableId, final String note, final int guests,
                                                                  final int userCount, final double discount, final int index, final String paymentId,
                                                                  final double prepaid, final double deposit, final String[] cards,
                                                                  final double[] amounts, boolean isTimeTable, String actionId, int actionCost,
                                                                  String printerIP, String tableCard) {
        ApiManager apiManager = mRepositoryFactory.getApiManager();
        Connection connection = apiManager.getConnection();

        QueryResult<UIBillSettingsContainer> queryResult = new QueryResult<>();

        // A null reply means failure. The API call takes tableId before clientId, unlike this
        // method's own parameter order, and it gets null after paymentId.
        if (apiManager.updateBill(billId, waiterId, tableId, clientId, userId, note, guests, userCount, discount, index, paymentId, null, prepaid, actionCost, printerIP, tableCard) == null) {
            releaseTransaction(connection);
            queryResult.result = null;
            queryResult.requestResult = QueryStatus.FAILURE;
            return queryResult;
        }

        // The deposit steps run only when both bill and client ids are present and deposit is not
        // -1. A deposit of 0 still runs them, and their results do not stop the flow.
        if (billId != null && clientId != null && deposit != -1) {
            mRepositoryFactory.getApiManager().updateBillClient(billId, deposit);
            mRepositoryFactory.getApiManager().insertClientDeposit(billId, clientId, cards, amounts);
        }

        // Both tests must hold: the table's stored timePrice is above 0 and the caller passed
        // true. A table with timePrice 0 is skipped even when the flag is true.
        if (isTimeTable(tableId) && isTimeTable) {
            UITable table = getTable(tableId);

            if (mRepositoryFactory.getApiManager().addBillTable(billId, tableId, table.timePrice, table.timeMinimum) == null) {
                releaseTransaction(connection);
                queryResult.result = null;
                queryResult.requestResult = QueryStatus.FAILURE;
                return queryResult;
            }
        }

        if (billId != null && actionId != null) {
            UIAction action = mRepositoryFactory.getActionManager().getAction(actionId);

            // Bonuses are cancelled only for an action that exists and is client-only, on a bill
            // with no client, and whose eventType is 1 or 2.
            if (action != null && action.isClientOnly && clientId == null && (action.eventType == 1 || action.eventType == 2)) {
                if (!apiManager.cancelMarketingBonuses(billId, actionId, note)) {
                    releaseTransaction(connection);
                    queryResult.result = null;
                    queryResult.requestResult = QueryStatus.FAILURE;
                    return queryResult;
                }
            }
        }

        // The local waiter id is written only after every checked API step has succeeded.
        mRepositoryFactory.getDbManager().updateBillsWaiterId(billId, waiterId);

        // Two sync attempts in all; if both fail, the result is SUCCESS with isDataLoadError set
        // rather than a failure.
        int syncResponse = mRepositoryFactory.getSyncManager().updateBillData();
        if (syncResponse != QueryStatus.SUCCESS) {
            // a single retry before reporting a data load error
            syncResponse = mRepositoryFactory.getSyncManager().updateBillData();
            if (syncResponse != QueryStatus.SUCCESS) {
                queryResult.result = new UIBillSettingsContainer();
                queryResult.requestResult = QueryStatus.SUCCESS;
                queryResult.result.isDataLoadError = true;
                return queryResult;
            }
        }

        queryResult.result = new UIBillSettingsContainer();
        // Settings are read after the sync, so they reflect the data just fetched.
        queryResult.result.settings = getBillSettings(billId);
        queryResult.result.isBillUpdate = true;
        queryResult.requestResult = QueryStatus.SUCCESS;
        return queryResult;
    }

    private void releaseTransaction(Connection connection) {
    }

    private UITable getTable(String tableId) {
        return mRepositoryFactory.getDbManager().getUITable(tableId);
    }

    private boolean isTimeTable(String tableId) {
        // A null id or a table missing from the database both give false. A table with timePrice 0
        // also gives false.
        if (tableId == null) return false;

        UITable table = mRepositoryFactory.getDbManager().getUITable(tableId);
        return table != null && table.timePrice > 0;
    }

    private UIBillSettings getBillSettings(String billId) {
        return mRepositoryFactory.getDbManager().getUIBillSettings(billId);
    }

    /**
     * The getters below read the local database synchronously on the calling thread, outside the
     * running-flag guard.
     */
    public ArrayList<UIUser> getUserList() {
        return mRepositoryFactory.getDbManager().getUsers();
    }

    public String getSyncId() {
        return mRepositoryFactory.getDbManager().getSettings().syncKey;
    }

    public InfoSettings getSettings() {
        return mRepositoryFactory.getDbManager().getSettings();
    }
}
