/*
 * Lets a waiter pick a client, and optionally one of that client's cards, or remove the current
 * client, and hands the choice back to the caller through setResult. One layout holds three
 * screens: the start screen, a search list and a six-digit personal code entry. The screens are
 * switched by toggling view visibility, and the visible one is read back to decide what back and a
 * cancelled result do. User input goes to ClientListPresenter, which answers through the
 * ClientListView methods. Dialogs and the card and QR screens report through onDialogCallback and
 * onActivityResult, which feed the presenter again. The presenter's resume, pause and destroy
 * follow the activity's own lifecycle.
 */
package com.lorletor.waiter.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.ClientListPresenter;
import com.lorletor.waiter.ui.adapter.ClientAdapter;
import com.lorletor.waiter.ui.dialog.ClientSelectDialog;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.OkCancelDialog;
import com.lorletor.waiter.ui.dialog.PermissionLoginDialog;
import com.lorletor.waiter.ui.dialog.ProgressBarDialog;
import com.lorletor.waiter.ui.dialog.UserWithPermissionDialog;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.ErrorMessageUtils;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.Utils;
import com.lorletor.waiter.view_interactor.ClientListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the presenter's view, as the list's item-click target, and as the callback for the
 * dialogs built with this as their second argument.
 */
public class ClientListActivity extends BaseActivity implements ClientListView
        , RecyclerViewItemClickListener
        , DialogCallback {

    private static final String TAG = ClientListActivity.class.getSimpleName();

    /**
     * Created at the end of onCreate, after initViews; the listeners registered there reach it
     * only on later user input.
     */
    private ClientListPresenter mPresenter;

    //views
    private View mClientIdView;
    /**
     * When this is visible, the activity is on the start screen; back then leaves the activity
     * instead of switching screens.
     */
    private View mStartScreenContainer;
    private View mDeleteBtn;
    private View mSearchBtn;
    /**
     * When this is visible, the activity is on the search screen.
     */
    private CardView mCardView;
    private EditText mSearchBar;
    private View mClearBtn;
    /**
     * When this is visible, the activity is on the personal code screen.
     */
    private View mPersonalCodeContainer;
    /**
     * Each holds three characters of the six-character personal code, left half first.
     */
    private EditText mLeftInput, mRightInput;
    private RecyclerView mRecyclerView;

    //dialogs
    private UserWithPermissionDialog mUserWithPermissionDialog;
    /**
     * Every dialog is created on first use and reused after that, and any that is still showing is
     * dismissed in onDestroy.
     */
    private ProgressBarDialog mProgressBarDialog;
    private ErrorDialog mErrorDialog;
    private PermissionLoginDialog mLoginDialog;
    private ClientSelectDialog mClientSelectDialog;
    private OkCancelDialog mOkCancelDialog;

    //adapters
    private ClientAdapter mClientAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be looked up before setUpStartScreen toggles them, so this order is
        // required.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_client_list);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        initViews();
        // Every launch opens on the start screen.
        setUpStartScreen();

        mPresenter = new ClientListPresenter(getRepositoryFactory(), this);
    }


    @Override
    public void onResume() {
        super.onResume();
        mPresenter.resume();
        checkServiceState();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.destroy();
        // Closes any dialog still on screen, so none outlives its activity window.
        dismissAnyOpenDialog();
    }

    @Override
    public void onBackPressed() {
        // From the search or personal code screen, back returns to the start screen and hides the
        // keyboard; only from the start screen does it leave the activity.
        if (!isMainScreenVisible()) {
            Utils.hideSoftKeyBoard(this);
            setUpStartScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes results from two screens. ClientCardsActivity returns a chosen card, which goes to the
     * presenter's selectCard. The QR scanner returns a personal code, which is searched the same
     * way as a typed one.
     */
    @Override
    public void onActivityResult(int requestCode
            , int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult => " + requestCode);
        if (requestCode == RequestCodes.CLIENT_CARD_DIALOG &&
                resultCode == RESULT_OK && data != null) {
            String clientId = data.getStringExtra("clientId");
            String firstName = data.getStringExtra("first_name");
            String lastName = data.getStringExtra("last_name");
            String cardId = data.getStringExtra("clientCardId");
            // A missing discount or accumulation reads as 0, and a missing deposit reads as -1.
            int discount = data.getIntExtra("discount", 0);
            int accumulation = data.getIntExtra("accumulation", 0);
            double deposit = data.getDoubleExtra("deposit", -1);
            mPresenter.selectCard(clientId,
                    firstName,
                    lastName, cardId,
                    discount, accumulation, deposit);

        } else if (requestCode == RequestCodes.SCAN_QR_CODE_ACTIVITY &&
                resultCode == RESULT_OK && data != null) {
            String personalCode = data.getStringExtra("personal_code");
            // A null or empty scanned code is ignored and no search starts.
            if (!TextUtils.isEmpty(personalCode)) {
                mPresenter.searchByPersonalCode(
                        personalCode,
                        getTerminalId(),
                        getWaiterId());
            }
        }

        // For any request that was not RESULT_OK, the keyboard is set for the visible screen. It
        // is hidden on the start screen, the cleared code halves get focus, or the search bar gets
        // focus again.
        if (resultCode != RESULT_OK) {
            if (isMainScreenVisible()) {
                closeKeyBoardWithDelay(mStartScreenContainer);
            } else if (isPersonalCodeVisible()) {
                mLeftInput.setText("");
                mRightInput.setText("");
                mLeftInput.requestFocus();
                openKeyBoardWithDelay(mLeftInput);

            } else if (isSearchBarVisible()) {
                mSearchBar.requestFocus();
                openKeyBoardWithDelay(mSearchBar);
            }
        }

    }

    @Override
    public void showClients(ArrayList<UIClient> clients,
                            boolean showScrollBar) {
        LogManager.print(TAG, "showClients");
        // Hides the progress dialog first; the adapter and layout manager are created on the first
        // call.
        showLoading(false);
        setAdapter(clients, showScrollBar);
    }

    @Override
    public void showNoPermissionMessage(String message, int permission) {
        LogManager.print(TAG, "showNoPermissionMessage");
        openLoginDialog(message, permission);
    }

    @Override
    public void showUsersWithCurrentPermission(ArrayList<UIUser> users) {
        LogManager.print(TAG, "showUsersWithCurrentPermission");
        openAuthorizedClientsLists(users);
    }

    @Override
    public void showClientCards(UIClient client,
                                ArrayList<UICard> cards) {
        LogManager.print(TAG, "showClientCards");
        showLoading(false);
        openClientCardView(client, cards);
    }

    @Override
    public void showUsersWithEqualPersonalCode(ArrayList<UIClient> clients,
                                               HashMap<String, ArrayList<UICard>> cards,
                                               boolean hasCard) {
        LogManager.print(TAG, "showUsersWithEqualPersonalCode");

        // Several clients share the entered code. The choice made in ClientSelectDialog comes back
        // as CLIENT_SELECT_DIALOG in onDialogCallback.
        showClientList(clients, cards, hasCard);
    }

    @Override
    public void openPersonalCodeView() {
        LogManager.print(TAG, "openPersonalCodeView");
        setUpPersonalCodeScreen();
    }

    @Override
    public void exitView(UIClient client, UICard card) {
        LogManager.print(TAG, "exitView");
        // The presenter ends the screen here; a null client gives a result with no extras.
        returnResult(client, card);
    }

    @Override
    public void showClientNotFoundError() {
        LogManager.print(TAG, "showClientNotFoundError");
        // Error code 0 is kept for "client not found" by showErrorDialog.
        showError(0);
    }

    @Override
    public void showLoading(boolean show) {
        LogManager.print(TAG, "showLoading");
        showProgressDialog(show);
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError => " + errorCode);
        // Stops any running progress indicator so the error is not covered by it.
        showLoading(false);
        showErrorDialog(errorCode);
    }

    /**
     * The result is always RESULT_OK and always finishes the activity. A null client gives an
     * empty Intent. Otherwise the client extras are set, and the card extras are added only when a
     * card is given. They use the same keys that onActivityResult reads from ClientCardsActivity.
     */
    private void returnResult(UIClient client, UICard card) {
        boolean nullCheck = client == null;
        if (nullCheck) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
        } else {
            Intent data = new Intent();
            data.putExtra("clientId", client.id);
            data.putExtra("first_name", client.firstName);
            data.putExtra("last_name", client.lastName);
            data.putExtra("clientName", client.getFullName());
            if (card != null) {
                data.putExtra("clientCardId", card.id);
                data.putExtra("discount", card.discount);
                data.putExtra("accumulation", card.accumulationAccount);
                data.putExtra("deposit", card.deposit);
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private void openAuthorizedClientsLists(ArrayList<UIUser> users) {
        if (mUserWithPermissionDialog == null) {
            mUserWithPermissionDialog = new UserWithPermissionDialog(this);
        }

        // An empty user list shows nothing, though the dialog is still created.
        if (users.size() > 0) {
            mUserWithPermissionDialog.setValues(users);
            mUserWithPermissionDialog.show();
        }
    }

    private void openClientCardView(UIClient client,
                                    ArrayList<UICard> cards) {
        // The chosen card comes back in onActivityResult under RequestCodes.CLIENT_CARD_DIALOG.
        Intent intent = new Intent(ClientListActivity.this, ClientCardsActivity.class);
        intent.putExtra("clientId", client.id);
        intent.putExtra("first_name", client.firstName);
        intent.putExtra("last_name", client.lastName);
        intent.putExtra("cards", cards);
        ClientListActivity.this.startActivityForResult(intent,
                RequestCodes.CLIENT_CARD_DIALOG);
    }

    private void openLoginDialog(String message, int permission) {
        if (mLoginDialog == null) {
            mLoginDialog = new PermissionLoginDialog(this, this);
        }

        // Asks for the soft keyboard to be visible when the login dialog opens, so the password
        // can be typed at once.
        if (mLoginDialog.getWindow() != null) {
            mLoginDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mLoginDialog.setValues(message, 0, permission, true);
        mLoginDialog.show();
    }

    private void showProgressDialog(boolean show) {
        if (mProgressBarDialog == null) {
            mProgressBarDialog = new ProgressBarDialog(this);
        }

        // One progress dialog is shared, so each show(true) must be matched by a show(false).
        if (show) {
            mProgressBarDialog.show();
        } else {
            mProgressBarDialog.dismiss();
        }
    }

    private void showErrorDialog(int errorCode) {
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(this, this);
        }

        // 0 means the client-not-found message; any other code is turned into text by
        // ErrorMessageUtils.
        if (errorCode == 0) {
            mErrorDialog.setValues(getString(R.string.client_not_found), false);
        } else {
            mErrorDialog.setValues(ErrorMessageUtils.getAppErrorCodeDescription(this, errorCode), false);
        }

        mErrorDialog.show();
    }


    private void showClientList(ArrayList<UIClient> clients,
                                HashMap<String, ArrayList<UICard>> cards,
                                boolean hasCard) {
        if (mClientSelectDialog == null) {
            mClientSelectDialog = new ClientSelectDialog(this, this);
        }

        mClientSelectDialog.setValues(clients, cards, hasCard);
        mClientSelectDialog.show();
    }

    private void clearSearchView() {
        mSearchBar.setText("");
    }

    private void requestPersonalCode() {
        // Goes through the presenter, which calls back openPersonalCodeView and so reaches
        // setUpPersonalCodeScreen.
        mPresenter.openPersonalCodeView();
    }

    private boolean isMainScreenVisible() {
        return mStartScreenContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isPersonalCodeVisible() {
        return mPersonalCodeContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isSearchBarVisible() {
        return mCardView.getVisibility() == View.VISIBLE;
    }

    private void setAdapter(ArrayList<UIClient> clients, boolean showScrollBar) {
        // The adapter, layout manager and fixed size are set only once; later calls only replace
        // the adapter's content.
        if (mClientAdapter == null) {

            mClientAdapter = new ClientAdapter(this, this);
            mRecyclerView.setLayoutManager(
                    new LinearLayoutManager(this));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(mClientAdapter);
        }
        mClientAdapter.updateContent(clients, showScrollBar);
    }

    /**
     * Checks each dialog for null first, since each exists only after its first use.
     */
    private void dismissAnyOpenDialog() {
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }

        if (mUserWithPermissionDialog != null
                && mUserWithPermissionDialog.isShowing()) {
            mUserWithPermissionDialog.dismiss();
        }

        if (mProgressBarDialog != null
                && mProgressBarDialog.isShowing()) {
            mProgressBarDialog.dismiss();
        }

        if (mErrorDialog != null
                && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }

        if (mOkCancelDialog != null
                && mOkCancelDialog.isShowing()) {
            mOkCancelDialog.dismiss();
        }

        if (mClientSelectDialog != null
                && mClientSelectDialog.isShowing()) {
            mClientSelectDialog.dismiss();
        }
    }

    private void setUpStartScreen() {
        //set views
        getWindow().setBackgroundDrawableResource(R.drawable.bg_ligh_gray);
        // Hides the search card, code entry and list, and shows the start container with the up
        // arrow and title.
        Utils.hideSoftKeyBoard(this);
        mCardView.setVisibility(View.GONE);
        mPersonalCodeContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_client_list);
        }

        mSearchBtn.setVisibility(View.VISIBLE);

        //show views
        mStartScreenContainer.setVisibility(View.VISIBLE);

        //check if client if applied to bill
        String clientId = getIntent().getStringExtra("clientId");
        if (clientId == null) {
            mDeleteBtn.setVisibility(View.GONE);
        } else {
            mDeleteBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the title and up arrow, so the search card's own back button is the way out.
     */
    private void setUpSearchScreen() {
        //set views
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle("");
        }
        Utils.hideSoftKeyBoard(this);
        mStartScreenContainer.setVisibility(View.GONE);
        mPersonalCodeContainer.setVisibility(View.GONE);
        mSearchBtn.setVisibility(View.GONE);
        mDeleteBtn.setVisibility(View.GONE);

        //show views
        mCardView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);

        //load clients
        setAdapter(new ArrayList<>(), false);
        mPresenter.init(getWaiterId());
        mPresenter.loadClients("");
    }

    /**
     * Both halves are cleared and the left one gets focus and the keyboard. The search button
     * stays visible so the user can switch to searching by name.
     */
    private void setUpPersonalCodeScreen() {
        //set views
        getWindow().setBackgroundDrawableResource(R.drawable.bg_ligh_gray);

        //hide views
        mStartScreenContainer.setVisibility(View.GONE);
        mCardView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mDeleteBtn.setVisibility(View.GONE);

        //show views
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_client_list);
        }

        mPersonalCodeContainer.setVisibility(View.VISIBLE);
        mSearchBtn.setVisibility(View.VISIBLE);
        mLeftInput.setText("");
        mRightInput.setText("");
        mLeftInput.requestFocus();
        Utils.showSoftKeyBoard(this, mLeftInput);
    }


    private void initViews() {
        //views
        mClientIdView = findViewById(R.id.clientIdView);
        mStartScreenContainer = findViewById(R.id.startView);
        mCardView = findViewById(R.id.cardView);
        mSearchBar = findViewById(R.id.searchBar);
        mSearchBtn = findViewById(R.id.searchBtn);
        mClearBtn = findViewById(R.id.clearBtn);
        mDeleteBtn = findViewById(R.id.deleteBtn);
        mPersonalCodeContainer = findViewById(R.id.personalCodeContainer);
        mLeftInput = findViewById(R.id.left);
        mRightInput = findViewById(R.id.right);
        mRecyclerView = findViewById(R.id.recyclerView);

        // Returns to the start screen without clearing the search text.
        findViewById(R.id.backBtn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setUpStartScreen();
                    }
                });

        findViewById(R.id.qrCodeView)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The scanned code comes back in onActivityResult under
                        // RequestCodes.SCAN_QR_CODE_ACTIVITY.
                        Intent intent = new Intent(ClientListActivity.this, ScanQrCodeActivity.class);
                        startActivityForResult(intent, RequestCodes.SCAN_QR_CODE_ACTIVITY);
                    }
                });


        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchView();
            }
        });

        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertBeforeRemovingClient();
            }
        });

        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpSearchScreen();
            }
        });
        // The clear button starts dimmed; afterTextChanged sets it to full opacity while the
        // search bar has text.
        mClearBtn.setAlpha(0.6f);

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including clearing to empty, reloads the list with the lowercased
                // query. For example, "AnN" is sent as "ann".
                String text = editable.toString().toLowerCase();

                mPresenter.loadClients(text);
                if (editable.length() == 0) {
                    mClearBtn.setAlpha(0.6f);
                } else {
                    if (mClearBtn.getAlpha() != 1) {
                        mClearBtn.setAlpha(1);
                    }
                }
            }
        });

        mClientIdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPersonalCode();
            }
        });

        mLeftInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After the third character in the left half, focus moves to the right half.
                if (editable.length() == 3) {
                    mRightInput.requestFocus();
                }
            }
        });

        mRightInput.addTextChangedListener(new TextWatcher() {

            // onTextChanged sets this to true when the right half's new text is empty. Together
            // with the length check, it moves focus back to the left half once the right half is
            // erased.
            boolean hasText = true;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                hasText = TextUtils.isEmpty(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A search runs only when both halves have exactly three characters and the
                // trimmed join is six digits. For example, "123" and "456" give "123456" and
                // search. "12 " and "456" trim to "12456", which is five long, so nothing happens.
                if (editable.length() == 3
                        && mLeftInput.getText().length() == 3) {
                    String code = mLeftInput.getText().toString().trim()
                            + editable.toString().trim();

                    if (code.length() == 6 && TextUtils.isDigitsOnly(code)) {
                        mPresenter.searchByPersonalCode(
                                code,
                                getTerminalId(),
                                getWaiterId());
                    }
                } else if (editable.length() == 0 && hasText) {
                    mLeftInput.requestFocus();
                }
            }
        });

        //if client added then show remove button or no
        String clientId = getIntent().getStringExtra("clientId");
        if (clientId == null) {
            mDeleteBtn.setVisibility(View.GONE);
        }
    }

    private void showAlertBeforeRemovingClient() {
        if (mOkCancelDialog == null) {
            mOkCancelDialog = new OkCancelDialog(this, this);
        }
        // An OK answer comes back as OK_CANCEL_DIALOG in onDialogCallback and removes the client
        // from the bill.
        mOkCancelDialog.setValues(getString(R.string.remove_client_from_bill_alert_message), null);
        mOkCancelDialog.show();
    }

    private void openKeyBoardWithDelay(final View view) {
        // Posted on the view's handler with a 50 ms delay instead of shown at once.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showSoftKeyBoard(ClientListActivity.this, view);
            }
        }, 50);
    }

    private void closeKeyBoardWithDelay(final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Also posted 50 ms later; the view only provides the handler, since the hide call
                // takes the activity.
                Utils.hideSoftKeyBoard(ClientListActivity.this);
            }
        }, 50);
    }


    @Override
    public void onRecyclerViewItemClick(View view,
                                        int position,
                                        int clickType,
                                        Bundle bundle) {
        LogManager.print(TAG, "onRecyclerViewItemClick");
        // Only the position is passed on; the presenter maps it to the client it last listed.
        mPresenter.selectClient(position);
    }

    @Override
    public void onDialogCallback(int callbackCode, Bundle bundle) {
        // The login dialog's bundle keys are read as it stores them. "password" goes into login,
        // "position" into permission and "permission" into message.
        if (callbackCode == RequestCodes.PERMISSION_LOGIN_DIALOG) {
            String login = bundle.getString("password");
            int permission = bundle.getInt("position");
            String message = bundle.getString("permission");
            mPresenter.selectClientWithPassword(
                    getWaiterId(),
                    login, message, permission);
        } else if (callbackCode == RequestCodes.ERROR_DIALOG) {

            // reopen the keyboard on the personal code input
            if (mRightInput != null
                    && mPersonalCodeContainer.getVisibility() == View.VISIBLE) {
                openKeyBoardWithDelay(mRightInput);
            }
        } else if (callbackCode == RequestCodes.OK_CANCEL_DIALOG) {
            boolean ok = bundle.getBoolean("ok");
            if (ok) {
                mPresenter.removeClientFromBill();
            }
        } else if (callbackCode == RequestCodes.CLIENT_SELECT_DIALOG) {

            String clientId = bundle.getString("clientId");
            String firstName = bundle.getString("first_name");
            String lastName = bundle.getString("last_name");
            String clientName = bundle.getString("clientName");

            ArrayList<UICard> cards = bundle.getParcelableArrayList("cards");

            // A pick without a clientId or card list is ignored. Otherwise a UIClient is rebuilt
            // from the bundle strings and passed to selectCard with the cards.
            if (clientId != null && cards != null) {
                UIClient client = new UIClient();
                client.id = clientId;
                client.firstName = firstName;
                client.lastName = lastName;
                client.fullName = clientName;
                mPresenter.selectCard(client, cards);
            }
        }
    }
}
