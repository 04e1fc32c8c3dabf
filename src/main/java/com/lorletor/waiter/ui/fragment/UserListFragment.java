/*
 * Lists staff users and logs one of them in, then opens the screen for that user's role. An empty
 * list is shown at once while UserListPresenter loads users. A row tap goes to the presenter,
 * which can call requestPassword to open a login dialog or report the outcome through
 * userAuthorized or userNotAuthorized. The dialog answers through onDialogCallback, whose user id
 * and password go to checkUserPassword. An authorized runner goes to RunnerDashboardActivity, any
 * other position goes to BillsActivity, and the host activity is then finished.
 */
package com.lorletor.waiter.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.RecyclerViewItemClickListener;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.UserListPresenter;
import com.lorletor.waiter.ui.activity.BillsActivity;
import com.lorletor.waiter.ui.activity.RunnerDashboardActivity;
import com.lorletor.waiter.ui.adapter.UserListAdapter;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.LoginDialog;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.Utils;
import com.lorletor.waiter.view_interactor.UserListView;

import java.util.ArrayList;

public class UserListFragment extends BaseFragment
        implements UserListView, DialogCallback, RecyclerViewItemClickListener {
    public static final String TAG = UserListFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;

    /**
     * Created on first use and reused for every later prompt; the error dialog below follows the
     * same pattern.
     */
    private LoginDialog mLoginDialog;
    private ErrorDialog mErrorDialog;
    private UserListAdapter mAdapter;
    private UserListPresenter mPresenter;

    public UserListFragment() {

    }

    public static UserListFragment newInstance() {
        UserListFragment fragment = new UserListFragment();
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets this fragment as its UserListView, so loaded users and login outcomes
        // come back through the view methods below.
        mPresenter = new UserListPresenter(getRepositoryFactory(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.print(TAG, "onViewCreated");
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // The empty adapter makes the list exist before the presenter's users arrive; showResult
        // then only replaces its content.
        setAdapter(new ArrayList<UIUser>());
        mPresenter.loadUsers();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.resume();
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
        // Any dialog still showing is dismissed here, because a dialog left open when its activity
        // goes away leaks its window.
        dismissAnyOpenDialogs();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogManager.print(TAG, "onDetach");
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
    }

    @Override
    public boolean shouldCreateFragment() {
        // True until onViewCreated has bound the list view.
        return mRecyclerView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint");
    }

    /*
     * UserListView methods
     *
     * */

    @Override
    public void onRecyclerViewItemClick(View view, int position, int id, Bundle bundle) {
        // Only the row position is passed on; which user it is and what happens next is left to
        // the presenter.
        mPresenter.handleUserSelection(position);
    }

    @Override
    public void showResult(ArrayList<UIUser> users) {
        LogManager.print(TAG, "showResult");
        setAdapter(users);
    }

    @Override
    public void requestPassword(UIUser user) {
        LogManager.print(TAG, "requestPassword");
        showLoginDialog(user);
    }

    @Override
    public void userAuthorized(UIUser user) {
        LogManager.print(TAG, "userAuthorized");
        // Only the exact, case-sensitive value "runner" opens the runner dashboard; any other
        // position, including "Runner", opens the bills screen. position must be non-null or
        // equals throws.
        if(user.position.equals("runner")) {
            openRunnerDashboard(user);
        } else {
            openBillPage(user);
        }
    }

    @Override
    public void userNotAuthorized(UIUser user) {
        LogManager.print(TAG, "userNotAuthorized");
        showErrorDialog();
    }

    @Override
    public void showLoading(boolean isLoading) {
        LogManager.print(TAG, "showLoading");
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError");
    }

    /*
     *
     * other methods
     *
     * */

    private void setAdapter(ArrayList<UIUser> users) {
        // Built once; the first call comes from onActivityCreated, after onViewCreated has bound
        // mRecyclerView, so the view is never null here.
        if(mAdapter == null) {
            mAdapter = new UserListAdapter(getActivity(), this);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(users);
    }

    private void showLoginDialog(UIUser user) {
        if(mLoginDialog == null) {
            mLoginDialog = new LoginDialog(getActivity(), this);
        }
        // Name and id are set on every call because the same dialog instance is reused for
        // whichever user was tapped.
        mLoginDialog.setValues(user.name, user.id);
        // getWindow may return null, so the soft-input request is guarded; it makes the keyboard
        // show as soon as the password prompt opens.
        if(mLoginDialog.getWindow() != null) {
            mLoginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mLoginDialog.show();
    }

    private void showErrorDialog() {
        if(mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(getActivity(), this);
        }
        // The message is always the invalid-password string, since this dialog is shown only after
        // a failed login.
        mErrorDialog.setValues(getString(R.string.invalid_password), false);
        mErrorDialog.show();
    }

    private void dismissAnyOpenDialogs() {
        if(mLoginDialog != null) {
            if (mLoginDialog.isShowing()) {
                mLoginDialog.dismiss();
            }
        }
        if(mErrorDialog != null) {
            if (mErrorDialog.isShowing()) {
                mErrorDialog.dismiss();
            }
        }
    }

    private void openBillPage(UIUser user) {
        Utils.hideSoftKeyBoard(getActivity());
        Intent intent = new Intent(getActivity(), BillsActivity.class);
        // The id goes under "waiterId" whatever the role, and storeCurrentUser records id and name
        // before the next screen starts.
        intent.putExtra("waiterId", user.id);
        storeCurrentUser(user.id, user.name);
        getActivity().startActivity(intent);
        // Finishing the host takes the user list off the back stack, so going back from the next
        // screen does not return here.
        getActivity().finish();
    }

    private void openRunnerDashboard(UIUser user) {
        Utils.hideSoftKeyBoard(getActivity());
        Intent intent = new Intent(getActivity(), RunnerDashboardActivity.class);
        intent.putExtra("waiterId", user.id);
        storeCurrentUser(user.id, user.name);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onDialogCallback(int requestCode, Bundle bundle) {
        // 2006: result of the login dialog
        if(requestCode == RequestCodes.LOGIN_DIALOG && bundle != null) {
            // Any other request code or a null bundle is ignored; these strings go to the
            // presenter unchecked, even if either is null.
            String password = bundle.getString("password");
            String userId = bundle.getString("waiterId");
            mPresenter.checkUserPassword(userId, password);
        }
    }
}
