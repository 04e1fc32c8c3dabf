/*
 * Loads everything a hall plan shows for one hall from the local database: reservations and table
 * states, each as a map keyed by string, and the plan itself. loadHallPlan gathers them into a
 * UIHallPlanHolder on an io thread and reports on the main thread through an AsyncCallback,
 * guarded by the inherited mIsRunning flag. getTable reads a single table synchronously.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIHallPlan;
import com.lorletor.waiter.ui_models.UIHallPlanHolder;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.ui_models.UITableState;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HallPlanModel extends BaseModel {

    private static final String TAG = "HallPlanModel";

    public HallPlanModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");
    }

    public void loadHallPlan(String hallId, final AsyncCallback<UIHallPlanHolder> callback) {

        // While isTaskRunning() reports a task, the method returns without calling the callback.
        if (isTaskRunning()) return;

        Observable<QueryResult<UIHallPlanHolder>> observable =
                Observable.defer(() -> {
                    final QueryResult<UIHallPlanHolder> result = new QueryResult<>();
                    // QueryStatus.SUCCESS marks a successful request
                    result.requestResult = QueryStatus.SUCCESS;

                    // The three reads run one after another on the same io thread; an exception in
                    // any of them skips the rest and goes to onErrorAction.
                    result.result = new UIHallPlanHolder();
                    result.result.reserves = getReserves(hallId);
                    result.result.tableStates = getTableStates(hallId);

                    result.result.hallPlan = getHallPlan(hallId);

                    return Observable.just(result);
                });


        Action1<QueryResult<UIHallPlanHolder>> onResultAction = (QueryResult<UIHallPlanHolder> result) -> {
            LogManager.print(TAG, "onResult");

            if (isValidResult(result)) callback.onSuccess(result.result);
            else callback.onFailure(getErrorCode(result));

            mIsRunning = false;
        };

        // After an exception the caller gets onFailure.
        Action1<Throwable> onErrorAction = throwable -> {
            LogManager.print(TAG, "onError");
            throwable.printStackTrace();
            // The flag is cleared before onFailure, so it is already false while the callback
            // runs; the result handler clears it only after its callback returns.
            mIsRunning = false;
            callback.onFailure(QueryStatus.FAILURE);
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
     * Reads synchronously on the caller's thread and ignores the task flag, so it can run while a
     * plan load is in progress.
     */
    public UITable getTable(String tableId) {
        return mRepositoryFactory.getDbManager().getUITable(tableId);
    }


    private UIHallPlan getHallPlan(String hallId) {

        return mRepositoryFactory.getDbManager().getHallPlan(hallId);
    }


    private HashMap<String, ArrayList<UIReserve>> getReserves(String hallId) {

        return mRepositoryFactory.getDbManager().getReserves(hallId);
    }


    private HashMap<String, ArrayList<UITableState>> getTableStates(String hallId) {
        return mRepositoryFactory.getDbManager().getTableStates(hallId);
    }

}
