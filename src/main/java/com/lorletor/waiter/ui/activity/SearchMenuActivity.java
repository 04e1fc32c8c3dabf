/*
 * Lets a waiter search courses by typed text, add matches to a cart, and hand the cart back to the
 * launching screen as an activity result. onCreate wires the views, builds a SearchMenuPresenter
 * and seeds it from the launch intent's cart courses, action courses, action id and ignored action
 * ids. Each text change asks the presenter for a new search, and the presenter answers through the
 * SearchMenuView callbacks: showResult, updateCartView, showActivatedActions and exit. List taps
 * add a course by position, and a chosen action returns through onDialogCallback. System back, the
 * back button and the cart counter all go to the presenter's onBackPress, and exit ends the screen
 * through createResultIntent, which packs the presenter's state under the same extra keys the
 * launch intent used.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.SearchMenuPresenter;
import com.lorletor.waiter.ui.adapter.SearchMenuAdapter;
import com.lorletor.waiter.ui.dialog.ActionListDialog;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.StringUtils;
import com.lorletor.waiter.utils.Utils;
import com.lorletor.waiter.view_interactor.SearchMenuView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchMenuActivity extends BaseActivity implements
        SearchMenuView,
        RecyclerViewItemClickListener,
        DialogCallback {

    private static final String TAG = SearchMenuActivity.class.getSimpleName();

    /**
     * Created lazily on the first showResult, so the layout manager and adapter are attached once;
     * later results only replace the content.
     */
    private SearchMenuAdapter mAdapter;
    private EditText mSearchView;
    /**
     * Waiter id read once in onCreate and sent with every search request.
     */
    private String mUserId;
    private StringUtils mStringUtils;
    private View mClearBtn;

    /**
     * Built on first use and then reused for each set of activated actions.
     */
    private ActionListDialog mActionListDialog;

    private TextView mCartCountView;

    /**
     * Holds the search results and cart state; the activity forwards lifecycle calls to it and
     * reads the final cart from it when exiting.
     */
    private SearchMenuPresenter mPresenter;

    private RecyclerView mRecyclerView;

    /* Activity contract and life cycle */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_search_menu);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is set to empty so the toolbar shows no text label.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle("");
        }

        mCartCountView = findViewById(R.id.searchBarCountView);
        mRecyclerView = findViewById(R.id.recyclerView);
        mSearchView = findViewById(R.id.searchBar);

        mClearBtn = findViewById(R.id.clearBtn);

        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing, runs a new search on the trimmed text; for
                // example "  soup " searches "soup", and an empty field searches "".
                mPresenter.searchCoursesByWord(mUserId, s.toString().trim());
                // The clear button dims to 60% alpha when the field is empty and returns to full
                // opacity otherwise; the getAlpha check skips redundant setAlpha calls while
                // typing.
                if (s.length() == 0) {
                    mClearBtn.setAlpha(0.6f);
                } else if (mClearBtn.getAlpha() != 1) {
                    mClearBtn.setAlpha(1f);
                }
            }
        });

        // Tapping the cart counter takes the same presenter path as back, which ends the search
        // and returns the cart.
        mCartCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.onBackPress();
            }
        });

        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which reruns the search with "" and
                // dims this button.
                mSearchView.setText("");
            }
        });

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.onBackPress();
            }
        });

        mUserId = getWaiterId();
        mStringUtils = new StringUtils();

        mPresenter = new SearchMenuPresenter(getRepositoryFactory(), this);

        // These keys match the ones createResultIntent writes. Absent extras come back as null
        // lists and ids, and as false for is_client_bound.
        Intent intent = getIntent();
        String actionId = intent.getStringExtra("action_id");
        boolean isClientBound = intent.getBooleanExtra("is_client_bound", false);
        ArrayList<String> ignoredActionIds = intent.getStringArrayListExtra("ignored_action_ids");
        ArrayList<UICourseInCart> coursesFromCart = intent.getParcelableArrayListExtra("cart_courses");
        ArrayList<UIActionCourse> actionCourses = intent.getParcelableArrayListExtra("action_courses");
        mPresenter.initCartValues(coursesFromCart, actionCourses, actionId, isClientBound, ignoredActionIds);
    }

    /**
     * super is not called; the presenter decides what happens, and finishing happens in
     * createResultIntent.
     */
    @Override
    public void onBackPressed() {
        mPresenter.onBackPress();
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
    }

    /* Presenter communication */
    @Override
    public void updateCartView(float count) {
        LogManager.print(TAG, "updateCartView");

        if (count == 0) {
            mCartCountView.setVisibility(View.GONE);
        } else {
            mCartCountView.setVisibility(View.VISIBLE);
        }

        mCartCountView.setText(mStringUtils.getFormattedString2(count));
    }

    @Override
    public void exit() {
        LogManager.print(TAG, "exit");
        createResultIntent();
    }

    @Override
    public void showActivatedActions(ArrayList<UIAction> actionList) {
        LogManager.print(TAG, "showActivatedActions");
        showActionSelectDialog(actionList);
    }

    @Override
    public void showLoading(boolean createIfNeeded) {
    }

    @Override
    public void showResult(ArrayList<UICourse> resultCourses,
                           HashMap<String, UICourseInCart> coursesFromCart,
                           String requestedText) {
        LogManager.print(TAG, "showResult");
        showLoading(false);
        setAdapter(resultCourses, coursesFromCart, requestedText);
    }

    /**
     * Only the loading state is cleared; the error code is not shown, and the current list stays
     * as it was.
     */
    @Override
    public void showError(int errorCode) {
        showLoading(false);
    }

    @Override
    public void onRecyclerViewItemClick(View view, int position, int eventType, Bundle data) {
        // Only the position is used, so the presenter resolves it against the result list it last
        // sent to showResult.
        mPresenter.addCourseToCart(position);
    }

    @Override
    public void onDialogCallback(int dialogId, Bundle args) {
        LogManager.print(TAG, "onDialogCallback => " + dialogId);

        switch (dialogId) {
            // Action selection dialog
            case RequestCodes.ACTION_LIST_DIALOG:
                // The dialog returns the chosen action id and the ignored ids, and both go to the
                // presenter. The keyboard is then shown through a 50 ms delayed post on a view
                // instead of immediately, so it runs after this callback has returned.
                String actionId = args.getString("action_id");
                ArrayList<String> ignoredActionIds = args.getStringArrayList("ignored_action_ids");
                mPresenter.handleActionSelection(actionId, ignoredActionIds);

                mCartCountView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSoftKeyBoard(SearchMenuActivity.this, mSearchView);
                    }
                }, 50);
                break;
        }
    }

    /**
     * The first call sets up the RecyclerView; setHasFixedSize tells it that content changes do
     * not change its own size.
     */
    public void setAdapter(ArrayList<UICourse> resultCourses,
                           HashMap<String, UICourseInCart> coursesFromCart,
                           String requestedWord) {
        if (mAdapter == null) {
            mAdapter = new SearchMenuAdapter(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(requestedWord, resultCourses, coursesFromCart);
    }

    /* Inner methods */
    private void createResultIntent() {
        // When both the cart and the action courses are empty, the screen finishes with
        // RESULT_CANCELED and no data. Otherwise it finishes with RESULT_OK and all four extras,
        // with a null action_id when no action was selected. The keyboard is hidden before
        // finishing in both branches.
        UIAction selectedAction = mPresenter.getSelectedAction();

        ArrayList<UICourseInCart> coursesFromCart = mPresenter.getCoursesFromCart();
        ArrayList<UIActionCourse> actionCourses = mPresenter.getActionCourses();
        ArrayList<String> ignoredActionIds = mPresenter.getIgnoredActionId();

        if (coursesFromCart.size() == 0 && actionCourses.size() == 0) {
            Utils.hideSoftKeyBoard(this);
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("action_id", (selectedAction != null ? selectedAction.id : null));
            intent.putExtra("cart_courses", coursesFromCart);
            intent.putExtra("action_courses", actionCourses);
            intent.putExtra("ignored_action_ids", ignoredActionIds);

            Utils.hideSoftKeyBoard(this);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private void showActionSelectDialog(ArrayList<UIAction> actionList) {
        if (mActionListDialog == null) {
            mActionListDialog = new ActionListDialog(this, this);
        }

        // The list is replaced on every call before showing, so a reused dialog never shows stale
        // actions.
        mActionListDialog.setValues(actionList);
        mActionListDialog.show();
    }
}
