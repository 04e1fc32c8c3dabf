/*
 * Fetches a client's deposit for a bill, and attaches a client and deposits to a bill, both
 * through the API off the main thread. updateDeposit pulls the client's deposit info, then
 * findDeposit picks the deposit of one card out of the per-key card lists. updateBill updates the
 * bill first and only then inserts the client's deposits. Each call reports through an
 * AsyncCallback on the main thread, sets mIsRunning before onStart and clears it in its handlers;
 * stopDepositUpdate cancels all pending subscriptions at once.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.db_models.InfoClientDeposit;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.table_models.UIClientDepositInfo;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class DepositModel extends BaseModel {

    private static final String TAG = "DepositModel";

    public DepositModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);

        LogManager.print(TAG, "new instance");

    }


    /**
     * Reads the deposit of one card for a client on a bill; restaurantId goes to the API and is
     * also stored on the deposit that is returned.
     */
    public void updateDeposit(final String clientId,
                              final String cardId,
                              final String restaurantId,
                              final String billId,
                              final AsyncCallback<UIClientDepositInfo> callback) {

        // While isTaskRunning() reports a task, the request is dropped without any callback.
        if (isTaskRunning()) return;

        // defer makes the API call happen on subscription, on the new thread chosen below.
        Observable<QueryResult<UIClientDepositInfo>> observable =
                Observable.defer(() -> {
                    final QueryResult<UIClientDepositInfo> result = new QueryResult<>();
                    result.result = new UIClientDepositInfo();

                    QueryResult<UIClientDepositInfo> clientDepositInfo = mRepositoryFactory
                            .getApiManager().getClientDeposit(billId, clientId, restaurantId);

                    // QueryStatus.SUCCESS marks success, QueryStatus.FAILURE a failed request
                    if (isValidResult(clientDepositInfo)) {
                        result.result.status = clientDepositInfo.result.status;
                        result.result = clientDepositInfo.result;
                        result.result.deposit = findDeposit(
                                restaurantId, clientId, cardId, clientDepositInfo.result);
                        result.requestResult = QueryStatus.SUCCESS;
                    } else {
                        result.result = null;
                        result.requestResult = QueryStatus.FAILURE;
                    }

                    return Observable.just(result);
                });


        Action1<QueryResult<UIClientDepositInfo>> onResultAction = new Action1<QueryResult<UIClientDepositInfo>>() {
            @Override
            public void call(QueryResult<UIClientDepositInfo> result) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(result)) {

                    callback.onSuccess(result.result);

                } else {

                    // A failed fetch is still reported through onSuccess, as a status QueryStatus.FAILURE
                    // with deposit -1 for this client, so callers must check the status and not
                    // expect onFailure.
                    QueryResult<UIClientDepositInfo> secondResult = new QueryResult<>();
                    secondResult.result = new UIClientDepositInfo();
                    secondResult.result.status = QueryStatus.FAILURE;
                    secondResult.result.deposit = new InfoClientDeposit();
                    secondResult.result.deposit.deposit = -1;
                    secondResult.result.deposit.clientId = clientId;
                    secondResult.requestResult = QueryStatus.FAILURE;

                    callback.onSuccess(secondResult.result);
                }

                mIsRunning = false;
            }
        };

        Action1<Throwable> onErrorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;
            }
        };

        mIsRunning = true;

        callback.onStart();

        Subscription subscription =
                observable
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onResultAction, onErrorAction);

        mCompositeSubscription.add(subscription);
    }


    /**
     * Marks the bill with the client's deposit and then records the restaurants and deposits
     * arrays as given; the result is true only when both API calls return SUCCESS.
     */
    public void updateBill(final String billId, final String clientId, final double deposit, final String[] restaurants, final double[] deposits, final AsyncCallback<Boolean> callback) {

        Observable<QueryResult<Boolean>> observable = Observable.defer(new Func0<Observable<QueryResult<Boolean>>>() {
            @Override
            public Observable<QueryResult<Boolean>> call() {
                QueryResult<Boolean> result = new QueryResult<>();
                result.result = true;
                result.requestResult = QueryStatus.SUCCESS;

                // Missing ids, or the -1 deposit that findDeposit uses for "not found", fail the
                // call locally with the result false, and no API request is made.
                if (billId == null || clientId == null || deposit == -1)
                {
                    result.result = false;
                    result.requestResult = QueryStatus.FAILURE;
                }
                else
                {
                    // The deposit insert is attempted only after the bill update succeeds; if the
                    // first call fails, the second is never made.
                    if (mRepositoryFactory.getApiManager().updateBillClient(billId, deposit) != QueryStatus.SUCCESS)
                    {
                        result.result = null;
                        result.requestResult = QueryStatus.FAILURE;
                    }
                    else if (mRepositoryFactory.getApiManager().insertClientDeposit(billId, clientId, restaurants, deposits) != QueryStatus.SUCCESS)
                    {
                        result.result = null;
                        result.requestResult = QueryStatus.FAILURE;
                    }
                }

                return Observable.just(result);
            }
        });


        Action1<QueryResult<Boolean>> onResultAction = new Action1<QueryResult<Boolean>>() {
            @Override
            public void call(QueryResult<Boolean> result) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(result)) callback.onSuccess(result.result);
                else callback.onFailure(getErrorCode(result));

                mIsRunning = false;
            }
        };

        Action1<Throwable> onErrorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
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

        mCompositeSubscription.add(subscription);
    }


    /**
     * Clearing the composite unsubscribes every pending task of this model, so their handlers
     * never run; the flag is reset here because those handlers are what would otherwise clear it.
     */
    public void stopDepositUpdate() {
        mIsRunning = false;
        mCompositeSubscription.clear();
    }


    /**
     * Starts from a deposit of -1 with the given restaurant and client ids, then scans every card
     * list and returns on the first card whose id equals cardId. Null info or a null map returns
     * the -1 result, and null or empty lists are skipped. If several lists hold the same card id,
     * the map's iteration order decides which deposit wins.
     */
    private InfoClientDeposit findDeposit(String restaurantId, String clientId, String cardId, UIClientDepositInfo depositsInfo) {

        InfoClientDeposit result = new InfoClientDeposit();
        result.restaurantId = restaurantId;
        result.deposit = -1;
        result.clientId = clientId;

        if (depositsInfo == null || depositsInfo.cards == null) return result;

        for (Map.Entry<String, ArrayList<UICard>> entry : depositsInfo.cards.entrySet()) {

            ArrayList<UICard> cards = entry.getValue();

            if (cards == null || cards.isEmpty()) continue;

            for (UICard card : cards) {
                if (card.id.equals(cardId)) {
                    result.deposit = card.deposit;
                    return result;
                }
            }
        }

        return result;
    }

}
