/*
 * Hosts either a loading fragment or the user list fragment in the container, and sends a
 * logged-in user on to their main screen. With start_loading it shows LoadingFragment, whose
 * onFragmentInteraction callback runs the same routing that onCreate otherwise runs directly. The
 * stored waiter id is checked against the database's users: a match whose position is "runner"
 * goes to RunnerDashboardActivity, any other match goes to BillsActivity, and no match clears the
 * stored user and shows UserListFragment. The toolbar color, shadow and up button change with the
 * fragment shown, and leaving with back also stops the sync service.
 */
package com.lorletor.waiter.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui.fragment.LoadingFragment;
import com.lorletor.waiter.ui.fragment.UserListFragment;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

public class UserListActivity extends BaseActivity
        implements LoadingFragment.OnFragmentInteractionListener {

    private static final String TAG = UserListActivity.class.getSimpleName();

    /**
     * Toolbar color used while the user list is shown; the loading screen uses white.
     */
    private static final int COLOR = Color.parseColor("#00BCD4");

    private Toolbar mToolBar;

    private View mShadowView;

    /* Activity contract and lifecycle */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        LogManager.print(TAG, "onCreate");
        setContentView(R.layout.activity_user_list);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);

        mToolBar = findViewById(R.id.toolbar);
        mShadowView = findViewById(R.id.toolbarShadowView);

        setSupportActionBar(mToolBar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Both SplashScreenActivity and ServiceSettingsActivity set this extra to true.
        boolean startLoading = getIntent().getBooleanExtra("start_loading", false);
        if (startLoading) {
            showLoadingFragment(true);
        } else {
            if (isAnyLoggedInUser()) {
                if (isUserRunner()) {
                    openRunnerDashboard();
                } else {
                    openBillPage();
                }
            } else {
                // A stored id that matches no user in the database is cleared before the list is
                // shown.
                storeCurrentUser(null, null);
                showUserListFragment(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and the sync service is stopped after
        // it.
        super.onBackPressed();
        stopSyncService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loading screen reloads on its own settings result; any other result closes this
        // screen.
        if (getSupportFragmentManager().findFragmentByTag(LoadingFragment.TAG) == null) {
            finish();
        }
    }

    /* Fragment communication */
    @Override
    public void onFragmentInteraction() {
        if (isAnyLoggedInUser()) {
            if (isUserRunner()) {
                openRunnerDashboard();
            } else {
                openBillPage();
            }
        } else {
            storeCurrentUser(null, null);
            showUserListFragment(true);
        }
    }

    /* Inner methods */
    private void showLoadingFragment(boolean create) {
        if (getSupportActionBar() != null) {
            mToolBar.setBackgroundColor(Color.WHITE);
            mShadowView.setVisibility(View.INVISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        String tag = LoadingFragment.TAG;
        FragmentManager fragmentManager = getSupportFragmentManager();
        LoadingFragment fragment = (LoadingFragment) fragmentManager.findFragmentByTag(tag);

        if (!create) {
            if (fragment != null) {
                fragment.updateContent();
            }

            return;
        }

        if (fragment == null) {
            fragment = LoadingFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment, tag);
            transaction.commit();
        } else {
            fragment.updateContent();
        }
    }

    /**
     * Follows the same create-or-refresh rule as showLoadingFragment, but styles the toolbar with
     * COLOR, a visible shadow and the up button.
     */
    private void showUserListFragment(boolean create) {
        if (getSupportActionBar() != null) {
            mToolBar.setBackgroundColor(COLOR);
            mShadowView.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String tag = UserListFragment.TAG;
        FragmentManager fragmentManager = getSupportFragmentManager();
        UserListFragment fragment = (UserListFragment) fragmentManager.findFragmentByTag(tag);

        if (!create) {
            if (fragment != null) {
                fragment.updateContent();
            }

            return;
        }

        if (fragment == null) {
            fragment = UserListFragment.newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment, tag);
            transaction.commit();
        } else {
            fragment.updateContent();
        }
    }

    /**
     * A null or empty stored id returns false without a database query. Otherwise the method scans
     * every user for an exactly equal id; for example, a stored "42" with users "7" and "42"
     * returns true.
     */
    private boolean isAnyLoggedInUser() {
        String userId = getWaiterId();

        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        ArrayList<UIUser> userList = getRepositoryFactory().getDbManager().getUsers();
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).id.equals(userId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * This scan is the same as in isAnyLoggedInUser, but the matching user's position must also
     * equal "runner" exactly, with case counting. The user list is loaded again from the database
     * for this check.
     */
    private boolean isUserRunner() {
        String userId = getWaiterId();

        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        ArrayList<UIUser> userList = getRepositoryFactory().getDbManager().getUsers();
        for (int i = 0; i < userList.size(); i++) {
            UIUser user = userList.get(i);
            if (user.id.equals(userId) && user.position.equals("runner")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The notification flag is forwarded from this activity's own launch intent. Combined with
     * CLEAR_TOP and NEW_TASK, and with finish called, back from the bills screen does not return
     * here.
     */
    private void openBillPage() {
        Intent intent = new Intent(this, BillsActivity.class);
        intent.putExtra("waiterId", getWaiterId());
        intent.putExtra("is_from_notification", getIntent().getBooleanExtra("is_from_notification", false));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Same as openBillPage, but it opens the runner dashboard and adds is_runner set to true.
     */
    private void openRunnerDashboard() {
        Intent intent = new Intent(this, RunnerDashboardActivity.class);
        intent.putExtra("waiterId", getWaiterId());
        intent.putExtra("is_from_notification", getIntent().getBooleanExtra("is_from_notification", false));
        intent.putExtra("is_runner", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
