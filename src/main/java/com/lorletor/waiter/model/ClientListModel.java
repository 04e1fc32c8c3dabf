/*
 * Searches clients in the local database and looks up a client by personal code, each as one
 * background task with results on the main thread. loadClients reads and sorts local clients.
 * getClientByPersonalCode asks the API for a client id, reads that client and its cards from the
 * local database, and deactivates the code locally when the client is found. It pauses sync while
 * it runs. Each task wraps its result in a UIClientContainer with a flag telling which path
 * produced it.
 */
package com.lorletor.waiter.model;

import android.util.Log;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.ui_models.UIClientContainer;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.SortManager;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ClientListModel extends BaseModel {
    private static final String TAG = "ClientListModel";

    public ClientListModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    /**
     * Reads only the local database, so sync is not paused.
     */
    public void loadClients(final String searchWord, final int index, AsyncCallback<UIClientContainer> callback) {
        if (isTaskRunning()) return;

        // create emits one container and then completes. The emission sits inside a try, so an
        // exception thrown while emitting goes to onError and the running flag is still cleared.
        Observable<UIClientContainer> clientObservable = Observable.create(new Observable.OnSubscribe<UIClientContainer>() {
            @Override
            public void call(Subscriber<? super UIClientContainer> subscriber) {
                ArrayList<UIClient> clients = mRepositoryFactory.getDbManager().loadClients(searchWord, index);
                UIClientContainer clientContainer = new UIClientContainer();
                clientContainer.isClient = true;
                // The loaded list is passed through SortManager before it reaches the callback.
                clientContainer.clients = SortManager.sortClients(clients, 0);

                try {
                    subscriber.onNext(clientContainer);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

        Action1<UIClientContainer> onResult = new Action1<UIClientContainer>() {
            @Override
            public void call(UIClientContainer uiClientContainer) {
                callback.onSuccess(uiClientContainer);
                mIsRunning = false;
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;
            }
        };


        mIsRunning = true;
        callback.onStart();
        Subscription subscription = clientObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        mCompositeSubscription.add(subscription);
    }

    public void getClientByPersonalCode(final String id, final String code, final String terminalId, final String userId, AsyncCallback<UIClientContainer> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<UIClientContainer> clientObservable = Observable.create(new Observable.OnSubscribe<UIClientContainer>() {
            @Override
            public void call(Subscriber<? super UIClientContainer> subscriber) {
                // The API gives only a client id; the client itself must already be in the local
                // database.
                String clientId = mRepositoryFactory.getApiManager().getClientByPersonalCode(terminalId, userId, code);
                UIClient client = null;
                if(clientId != null){
                    client = mRepositoryFactory.getDbManager().getClientById(clientId);
                    if(client != null){
                        // The code is deactivated locally only when the API returned an id and
                        // that client exists locally.
                        mRepositoryFactory.getDbManager().deactivatePersonalCode(code);
                    }
                }

                ArrayList<UIClient> clients = new ArrayList<>();
                HashMap<String, ArrayList<UICard>> cards = new HashMap<>();

                // When no client is found, the lists stay empty and onSuccess is still called with
                // an empty container, not onFailure.
                if (client != null) {
                    clients.add(client);
                    // Cards are keyed by the id the API returned, and that id matches the single
                    // client in the list.
                    cards.put(clientId, mRepositoryFactory.getDbManager().loadClientCards(clientId));
                }

                UIClientContainer clientContainer = new UIClientContainer();
                clientContainer.isClientFromPersonalCode = true;
                clientContainer.clients = clients;
                clientContainer.clientCards = cards;

                try {
                    subscriber.onNext(clientContainer);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

        Action1<UIClientContainer> onResult = new Action1<UIClientContainer>() {
            @Override
            public void call(UIClientContainer uiClientContainer) {
                callback.onSuccess(uiClientContainer);
                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        // Sync is resumed here too so it does not stay paused.
        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };


        mIsRunning = true;
        callback.onStart();
        Subscription subscription = clientObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        mCompositeSubscription.add(subscription);
    }

    /**
     * These getters read the local database synchronously on the calling thread, outside the
     * running-flag guard.
     */
    public ArrayList<UICard> getClientCards(final String id) {
        return mRepositoryFactory.getDbManager().loadClientCards(id);
    }

    public UICard getClientCard(final String id) {
        return mRepositoryFactory.getDbManager().getClientCard(id);
    }

    public UIClient getClient(final String id) {
        return mRepositoryFactory.getDbManager().getClientById(id);
    }

    public boolean isInvite() {
        return mRepositoryFactory.getDbManager().isInvite();
    }

    public String getSyncId() {
        return mRepositoryFactory.getDbManager().getSettings().syncKey;
    }
}
