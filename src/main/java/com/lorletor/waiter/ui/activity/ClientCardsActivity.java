/*
 * Shows one client's cards and returns the picked card to the caller. The client and the card list
 * come in as intent extras and go into ClientCardPresenter, which renders through showClientCards
 * and reports the picked card through exitView. The presenter follows the activity's resume, pause
 * and destroy. Errors appear in a reused ErrorDialog, and closing it only hides the progress view.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.presenter.ClientCardPresenter;
import com.lorletor.waiter.ui.adapter.ClientCardAdapter;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui_models.UICard;
import com.lorletor.waiter.ui_models.UIClient;
import com.lorletor.waiter.view_interactor.ClientCardListView;

import java.util.ArrayList;

/**
 * Lets the waiter pick one of a client's cards; the client and the card go back to the client
 * list.
 */
public class ClientCardsActivity extends BaseActivity
        implements ClientCardListView, RecyclerViewItemClickListener, DialogCallback {

    private ClientCardPresenter mPresenter;
    private ClientCardAdapter mAdapter;
    private View mProgressView;
    private ErrorDialog mErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_cards);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The client is rebuilt from separate extras; only the id and names are carried.
        UIClient client = new UIClient();
        client.id = intent.getStringExtra("clientId");
        client.firstName = intent.getStringExtra("first_name");
        client.lastName = intent.getStringExtra("last_name");
        // The title is the client's full name as getFullName builds it.
        setTitle(client.getFullName());

        mProgressView = findViewById(R.id.progressBar);
        mAdapter = new ClientCardAdapter(this, this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mPresenter = new ClientCardPresenter(getRepositoryFactory(), this);
        ArrayList<UICard> cards = intent.getParcelableArrayListExtra("cards");
        // Missing card extras become an empty list, so the presenter never receives null.
        mPresenter.init(client, cards != null ? cards : new ArrayList<UICard>());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with pause in onPause; the sync service is checked on every resume.
        mPresenter.resume();
        checkServiceState();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.pause();
    }

    @Override
    protected void onDestroy() {
        // The presenter is destroyed before the dialog is dismissed and before super runs.
        mPresenter.destroy();
        if (mErrorDialog != null && mErrorDialog.isShowing()) mErrorDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int itemId, Bundle bundle) {
        // Only the list position reaches the presenter; the item id and bundle are ignored.
        mPresenter.selectCard(position);
    }

    @Override
    public void showClientCards(ArrayList<UICard> cardList) {
        mAdapter.updateContent(cardList);
    }

    @Override
    public void exitView(UIClient client, UICard card) {
        // The client and the card's discount, accumulation and deposit go back as extras for the
        // caller to read.
        Intent intent = new Intent();
        intent.putExtra("clientId", client.id);
        intent.putExtra("first_name", client.firstName);
        intent.putExtra("last_name", client.lastName);
        intent.putExtra("clientCardId", card.id);
        intent.putExtra("discount", card.discount);
        intent.putExtra("accumulation", card.accumulationAccount);
        intent.putExtra("deposit", card.deposit);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void showError(int errorCode) {
        if (mErrorDialog == null) {
            // Created once and reused for later errors.
            mErrorDialog = new ErrorDialog(this, this);
        }
        mErrorDialog.setValues(errorCode);
        mErrorDialog.show();
    }

    @Override
    public void showLoading(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDialogCallback(int action, Bundle result) {
        // Any dialog result just hides the progress view; the screen stays open.
        showLoading(false);
    }
}
