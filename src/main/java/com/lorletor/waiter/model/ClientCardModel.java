/*
 * Saves a client's name through the API on a new thread, and on success returns the card it was
 * given via the callback on the main thread. When the API reports success but its second flag is
 * false, the client is also stored locally as an unsynced record. The record is stamped with the
 * database's client sync date. This model does not pause sync.
 */
package com.lorletor.waiter.model;

import android.util.Pair;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.db_models.InfoClient;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class ClientCardModel extends BaseModel {
    private static final String TAG = "ClientCardModel";

    public ClientCardModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    public void saveClientInfo(final UIClient client, final UICard card, AsyncCallback<UICard> callback) {
        if (isTaskRunning()) return;

        Observable<QueryResult<UICard>> queryResultObservable = Observable.defer(new Func0<Observable<QueryResult<UICard>>>() {
            @Override
            public Observable<QueryResult<UICard>> call() {

                // A raw QueryResult is built here, and it is returned as the typed result below.
                QueryResult queryResult = new QueryResult();
                queryResult.result = null;

                Pair<Integer, Boolean> result = mRepositoryFactory.getApiManager().saveClient(client.id, client.firstName, client.lastName);
                // first is an Integer compared with an int, so it is unboxed, and a null there
                // would throw and reach onError.
                if (result.first == QueryStatus.SUCCESS) {
                    queryResult.result = card;
                    queryResult.requestResult = QueryStatus.SUCCESS;

                    // The local copy is written only when the status is success and the second
                    // value is false.
                    if (!result.second) {
                        ArrayList<InfoClient> clients = new ArrayList<>();
                        InfoClient newClient = new InfoClient();
                        newClient.id = client.id;
                        newClient.firstName = client.firstName;
                        newClient.lastName = client.lastName;
                        newClient.patronymic = client.patronymic;
                        // The record is stored with isSync false and stamped with the current
                        // client sync date from the database.
                        newClient.isSync = false;
                        newClient.updatedAt = mRepositoryFactory.getDbManager().getClientSyncDate();
                        clients.add(newClient);

                        mRepositoryFactory.getDbManager().saveClients(clients);
                    }
                } else {
                    queryResult.result = null;
                    queryResult.requestResult = QueryStatus.FAILURE;
                }

                return Observable.just(queryResult);
            }
        });

        Action1<QueryResult<UICard>> onResult = new Action1<QueryResult<UICard>>() {
            @Override
            public void call(QueryResult<UICard> uiCardQueryResult) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(uiCardQueryResult)) {
                    callback.onSuccess(uiCardQueryResult.result);
                } else {
                    callback.onFailure(getErrorCode(uiCardQueryResult));
                }

                // There is no sync resume here, because this task never paused sync.
                mIsRunning = false;
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;
            }
        };

        // The flag is set before onStart, so a call from inside onStart is rejected by the guard.
        mIsRunning = true;
        callback.onStart();
        Subscription subscription = queryResultObservable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        mCompositeSubscription.add(subscription);

    }

    public boolean isInvite() {
        return mRepositoryFactory.getDbManager().isInvite();
    }
}
