/*
 * Drives a client picker, covering search, permission-gated selection, card resolution and lookup
 * by personal code. Every asynchronous response ends in handleResult, which branches on the
 * container's flags: isClient for a search list, isClientFromPersonalCode for a model lookup, and
 * isCard for deposit queries converted by convert. Selection needs the "set_client" permission,
 * either for the user given to init or through a password check. The client's cards then come from
 * the model directly, or from a deposit query in invite mode. Results and errors that arrive while
 * paused are cached and replayed by resume; init must precede loadClients and selectClient so
 * permission checks get a user id.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.model.ClientListModel;
import com.lorletor.waiter.model.DepositModel;
import com.lorletor.waiter.model.PermissionModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.table_models.UIClientDepositInfo;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.ui_models.UIClientContainer;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.ClientListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientListPresenter extends BasePresenter<UIClientContainer> {

    private static final String TAG = ClientListPresenter.class.getSimpleName();

    private ClientListView mView;
    private ClientListModel mModel;
    private DepositModel mDepositModel;
    private PermissionModel mPermissionModel;

    /**
     * Count of clients currently held; reset to 0 for a new search word and sent to the model as
     * the load offset.
     */
    private int mOffset;
    /**
     * Positions passed to selectClient and selectClientWithPassword index into this list.
     */
    private ArrayList<UIClient> mSortedClients;
    /**
     * Last search word loaded; repeating it redisplays the held list without a request.
     */
    private String mSearchWord;
    private String mUserId;
    /**
     * Recomputed on every loadClients call from the "client_view_data" permission and passed to
     * the view with each client list.
     */
    private boolean mHideUserDate;

    public ClientListPresenter(RepositoryFactory factory, ClientListView view) {
        super(factory);
        LogManager.print(TAG, "new instance");
        mView = view;
        mModel = new ClientListModel(factory);
        mDepositModel = new DepositModel(factory);
        mPermissionModel = new PermissionModel(factory);

        mOffset = 0;
        mSortedClients = new ArrayList<>();

    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;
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
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int error) {
        LogManager.print(TAG, "handleLastError");
        handleError(error);
    }

    @Override
    protected void handleLastResult(UIClientContainer result) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(result);
    }

    /*---public methods----------------------------------------------------------------------------*/

    public void init(String userId) {
        mUserId = userId;
    }

    public void loadClients(String searchWord) {
        // Computed before the branch so that a redisplay of the held list also reflects the
        // current permission.
        mHideUserDate = !mPermissionModel.hasPermission(mUserId, "client_view_data");

        // Example: loading "ann" and then "ann" again only reshows the list, while "ann" followed
        // by "anna" clears the list and requests from offset 0.
        if (!searchWord.equals(mSearchWord)) {
            mSearchWord = searchWord;
            mOffset = 0;
            mSortedClients.clear();
            mModel.loadClients(mSearchWord, mOffset, new AsyncCallback<UIClientContainer>() {
                @Override
                public void onStart() {}

                @Override
                public void showProgress(int percent) {}

                @Override
                public void onSuccess(UIClientContainer result) {
                    handleResult(result);
                    mIsFirstTime = false;
                }

                @Override
                public void onFailure(int errorCode) {
                    // Forgetting the word makes the next call with the same word send a new
                    // request instead of showing the emptied list.
                    mSearchWord = null;
                    handleError(errorCode);
                    mIsFirstTime = false;
                }

                @Override
                public void onCancel() {
                    mView.showLoading(false);
                }
            });
        }
        else {
            mView.showLoading(false);
            mView.showClients(mSortedClients, mHideUserDate);
        }
    }

    public void selectClient(int clientPosition) {

        // Out-of-range positions are ignored, so a stale position after the list was replaced does
        // nothing.
        if (clientPosition < 0 || clientPosition >= mSortedClients.size()) return;

        if (mPermissionModel.hasPermission(mUserId, "set_client")) {
            handleClientSelection(clientPosition);
        }
        else {
            // Without the permission, the view receives the permission key and the position
            // instead of a selection.
            mView.showNoPermissionMessage("set_client", clientPosition);
        }

    }

    public void selectCard(UIClient client, ArrayList<UICard> cards) {
        if (client == null || client.id == null || cards == null) return;
        mView.showClientCards(client, cards);
    }

    public void selectClientWithPassword(String login, String userId, String password, int clientPosition) {

        if (clientPosition < 0 || clientPosition >= mSortedClients.size()) return;

        // The password is checked for the given userId rather than the one stored by init; on
        // failure the view lists the users who hold "set_client".
        if (mPermissionModel.hasPermissionWithPassword(userId, password)) {
            handleClientSelection(clientPosition);
        }
        else {
            mView.showUsersWithCurrentPermission(mPermissionModel.getUsersWithPermission("set_client"));
        }

    }

    public void selectCard(String clientId, String clientFirstName, String clientLastName, String cardId, int discount, int accumulation, double deposit) {

        // Only id and names are set on the client, and the card is built from the raw values; the
        // view is closed without any model call.
        UIClient client = new UIClient();
        client.id = clientId;
        client.firstName = clientFirstName;
        client.lastName = clientLastName;

        UICard card = new UICard();
        card.id = cardId;
        card.clientId = clientId;
        card.deposit = deposit;
        card.discount = discount;
        card.accumulationAccount = accumulation;

        mView.exitView(client, card);

    }

    public void removeClientFromBill() {
        // Exiting with both values null is the way this presenter clears the client from the bill.
        mView.exitView(null, null);
    }

    public void openPersonalCodeView() {
        mView.openPersonalCodeView();
    }

    public void searchByPersonalCode(String code, String user, String userPassword) {
        // A second search while a model task runs is dropped rather than queued.
        if (mModel.isTaskRunning()) return;

        final String serverSyncId = mModel.getSyncId();

        // In invite mode the lookup goes through the deposit query instead, and the user
        // credentials are not used.
        if (mModel.isInvite()) {
            loadClientByPersonalCode(code);
            return;
        }

        mModel.getClientByPersonalCode(serverSyncId, code, user, userPassword, new AsyncCallback<UIClientContainer>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int percent) {

            }

            @Override
            public void onSuccess(UIClientContainer result) {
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
        });

    }

    private void handleError(int error) {
        if (error == -1) return;
        if (!mIsViewActive) {
            mLastCachedError = error;
            return;
        }
        mView.showError(error);
        // After showing, the cache is reset to -1 so resume does not show the same error again.
        mLastCachedError = -1;
    }

    private void handleResult(UIClientContainer result) {
        if (result == null) return;
        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        // A search result replaces the list wholesale; 20 returned clients give an offset of 20.
        if (result.isClient) {
            mSortedClients.clear();
            mSortedClients.addAll(result.clients);
            mOffset = mSortedClients.size();
            mView.showClients(mSortedClients, mHideUserDate);
        }
        else if (result.isClientFromPersonalCode) {
            // Only the first client of a personal-code result is used; an empty result shows error
            // 0.
            if (result.clients.size() != 0) {
                UIClient client = result.clients.get(0);
                handleClientWithPersonalCode(client, result.clientCards.get(client.id));
            }
            else {
                mView.showError(0);
            }
        }
        else if (result.isCard) {

            int status = result.status;

            // Status 0 means success; a client-not-found status gets its own message and any other
            // nonzero status is shown as an error code. This early return leaves mLastCachedResult
            // unchanged.
            if (status != 0) {
                if (status == QueryStatus.CLIENT_NOT_FOUND_ERROR) {
                    mView.showClientNotFoundError();
                } else {
                    mView.showError(status);
                }
                return;
            }

            ArrayList<UIClient> clients = result.clients;
            HashMap<String, ArrayList<UICard>> cards = result.clientCards;

            // One match goes straight to card handling, no match shows error 0, and several
            // clients sharing the code are shown so one can be chosen.
            if (clients.size() == 1) {
                UIClient client = result.clients.get(0);
                handleClientWithPersonalCode(client, cards.get(client.id));
            }
            else if (clients.size() == 0) {
                mView.showError(0);
            }
            else {
                mView.showUsersWithEqualPersonalCode(clients, cards, mHideUserDate);
            }

        }


        mLastCachedResult = null;
    }

    private void handleClientSelection(int clientPosition) {

        boolean isInvite = mModel.isInvite();
        UIClient client = mSortedClients.get(clientPosition);

        // Outside invite mode the cards come from the model at once: none closes the view without
        // a card, one closes with that card, and more open the card list.
        if (!isInvite) {
            ArrayList<UICard> clientCards = mModel.getClientCards(client.id);
            if (clientCards.size() == 0) {
                mView.exitView(client, null);
            }
            else if (clientCards.size() == 1) {
                mView.exitView(client, clientCards.get(0));
            }
            else {
                mView.showClientCards(client, clientCards);
            }
        }
        else {
            loadClientCards(client);
        }

    }

    private void loadClientCards(UIClient client) {
        String serverSyncId = mModel.getSyncId();
        // The deposit query is addressed by client id, for example "client_id=42"; unlike the
        // other loads, these callbacks leave mIsFirstTime unchanged.
        String query = "client_id=" + client.id;

        mDepositModel.updateDeposit(client.id, null, serverSyncId, query, new AsyncCallback<UIClientDepositInfo>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int percent) {

            }

            @Override
            public void onSuccess(UIClientDepositInfo result) {
                // Converting the response into a container marked isCard routes it through the
                // card branch of handleResult.
                handleResult(convert(result));
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });

    }

    private void loadClientByPersonalCode(String code) {
        String serverSyncId = mModel.getSyncId();
        // Here the client id is null and the query carries the code instead, for example
        // "personal_code=1234".
        String query = "personal_code=" + code;

        mDepositModel.updateDeposit(null, null, serverSyncId, query, new AsyncCallback<UIClientDepositInfo>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int percent) {

            }

            @Override
            public void onSuccess(UIClientDepositInfo result) {
                handleResult(convert(result));
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });

    }

    private void handleClientWithPersonalCode(UIClient client, ArrayList<UICard> cards) {
        // Null means the client's id had no entry in the card map, which is shown as error 0.
        if (cards == null) {
            mView.showError(0);
            return;
        }

        if (cards.size() == 0) {
            mView.exitView(client, null);
            return;
        }

        // In invite mode even a single card is shown as a list to choose from; otherwise a single
        // card closes the view directly.
        if (mModel.isInvite()) {
            mView.showClientCards(client, cards);
        }
        else {
            if (cards.size() == 1) {
                mView.exitView(client, cards.get(0));
            }
            else {
                mView.showClientCards(client, cards);
            }
        }

    }

    private UIClientContainer convert(UIClientDepositInfo info) {
        UIClientContainer container = new UIClientContainer();

        // The lists are assigned by reference, and only isCard is set, so handleResult checks the
        // copied status before reading clients.
        container.clientCards = info.cards;
        container.clients = info.clients;
        container.isCard = true;
        container.status = info.status;

        return container;
    }
}
