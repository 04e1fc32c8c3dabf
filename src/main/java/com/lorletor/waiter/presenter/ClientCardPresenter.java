/*
 * Shows a client's cards and, when one is chosen, returns it to the view in one of two ways. If
 * the model is not in invite mode, the tapped card goes back to the view at once. In invite mode,
 * the client and card are first saved through the model, and the card it returns is used instead.
 * A result or error that arrives while the view is paused is kept in the inherited cache fields.
 * It is replayed by resume only after a save callback has cleared mIsFirstTime.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.ClientCardModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.ClientCardListView;

import java.util.ArrayList;

public class ClientCardPresenter extends BasePresenter<UICard> {

    private static final String TAG = ClientCardPresenter.class.getSimpleName();

    private ClientCardListView mView;
    private ClientCardModel mModel;

    private ArrayList<UICard> mCards;
    private UIClient mClient;

    public ClientCardPresenter(RepositoryFactory factory, ClientCardListView view) {
        super(factory);
        LogManager.print(TAG, "new instance");
        mModel = new ClientCardModel(factory);
        mView = view;
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;
        // mIsFirstTime stays true until a save finishes with success or failure, so resuming
        // before that has nothing to replay.
        if (mIsFirstTime) {
            return;
        }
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
        // The model task is stopped before the references are dropped; after destroy no method
        // that touches mView or mModel may be called, since both are null.
        mModel.stopTask();
        mView = null;
        mModel = null;
    }

    @Override
    protected void handleLastError(int error) {
        LogManager.print(TAG, "handleLastError");
        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UICard result) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(mLastCachedResult);
    }

    /*---public methods----------------------------------------------------------------------------*/

    public void init(UIClient client, ArrayList<UICard> cards) {
        // init must run before selectCard, which reads both stored values.
        mCards = cards;
        mClient = client;
        mView.showClientCards(cards);
    }

    public void selectCard(int cardPosition) {
        // Positions outside the list are ignored; with three cards, position 3 or -1 returns
        // without effect.
        if (mCards == null || mCards.size() <= cardPosition || cardPosition < 0) return;

        UICard card = mCards.get(cardPosition);

        if (!mModel.isInvite()) {
            mView.exitView(mClient, card);
            return;
        }

        // The view is closed from handleResult with the card returned by the save, not with the
        // tapped card.
        mModel.saveClientInfo(mClient, card, new AsyncCallback<UICard>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UICard result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int percent) {

            }
        });
    }

    private void handleError(int error) {
        // -1 is the "no error" value, so a cleared cache replays nothing.
        if (error == -1) return;
        if (!mIsViewActive) {
            mLastCachedError = error;
            return;
        }
        mView.showError(error);
        // Resetting to -1 after showing keeps resume from showing the same error twice.
        mLastCachedError = -1;
    }

    private void handleResult(UICard result) {
        if (result == null) return;
        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }
        mView.exitView(mClient, result);
        // Clearing the cache after exiting prevents a second exitView on the next resume.
        mLastCachedResult = null;
    }

}
