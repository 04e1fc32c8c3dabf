/*
 * Lists the slips for one user and acts as the view for ActiveSlipsPresenter. The user id and
 * runner flag come from the arguments set in newInstance. onViewCreated triggers the first load,
 * and the presenter answers through the show methods, which either fill the adapter or drive the
 * shared progress dialog from BaseFragment. A slip is handled either by tapping a row or by
 * scanning a QR code, and both paths end in the presenter's handleItemClick. Resume, pause and
 * destroy are forwarded to the presenter.
 */
package com.lorletor.waiter.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.ActiveSlipsPresenter;
import com.lorletor.waiter.ui.activity.ScanSlipActivity;
import com.lorletor.waiter.ui.adapter.SlipAdapter;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.NotificationUtils;
import com.lorletor.waiter.view_interactor.ActiveSlipsView;

import java.util.List;

public class ActiveSlipsFragment extends BaseFragment implements ActiveSlipsView, DialogCallback {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ActiveSlipsPresenter mPresenter;

    public static final String TAG = "ActiveSlipsFragment";

    private String mUserId;
    private boolean mIsRunner;

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private View mScanContainer;

    private SlipAdapter mAdapter;
    private String mSuccessMessage;

    public ActiveSlipsFragment() {
    }

    /**
     * Use this instead of the constructor so the user id and runner flag survive fragment
     * recreation through the arguments Bundle.
     */
    public static ActiveSlipsFragment newInstance(String userId, boolean isRunner) {
        ActiveSlipsFragment fragment = new ActiveSlipsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, userId);
        args.putBoolean(ARG_PARAM2, isRunner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserId = getArguments().getString(ARG_PARAM1);
            mIsRunner = getArguments().getBoolean(ARG_PARAM2);
        }

        mSuccessMessage = getString(R.string.request_finished_successfully);
        // The presenter is built here, before onViewCreated calls loadSlips. It needs the activity
        // attached, since getRepositoryFactory reads the application from it.
        mPresenter = new ActiveSlipsPresenter(getRepositoryFactory(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mPresenter != null)
            mPresenter.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mPresenter != null)
            mPresenter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mPresenter != null)
            mPresenter.pause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_slips, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeView);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        mScanContainer = view.findViewById(R.id.scanView);
        View scanBtn = view.findViewById(R.id.saveBtn);

        scanBtn.setOnClickListener(v -> {
            openScanView();
        });

        // Pull-to-refresh is turned off, but the layout still shows its spinner through
        // showLoading. The refresh listener only takes effect if the layout is enabled again.
        mSwipeLayout.setEnabled(false);
        mSwipeLayout.setOnRefreshListener(() -> mPresenter.loadSlips(mUserId, mIsRunner));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        
        // Initial load; results arrive through showLoading and showSlips.
        mPresenter.loadSlips(mUserId, mIsRunner);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult: " + requestCode);

        // Only a successful scan that returns data is handled, and the scan activity puts the
        // scanned slip id under slip_id.
        if (requestCode == RequestCodes.SCAN_QR_CODE_ACTIVITY && resultCode == Activity.RESULT_OK && data != null) {
            String slipID = data.getStringExtra("slip_id");
            UISlip slip = mPresenter.getSlip(slipID);
            // An id the presenter does not know is ignored silently.
            if(slip != null)
                mPresenter.handleItemClick(mUserId, slip, mIsRunner);
        }
    }

    @Override
    public void showLoading(final boolean isLoading) {
        LogManager.print(TAG,"showLoading: " + isLoading);
        // Posted through the view's message queue, so setRefreshing runs on the UI thread.
        mSwipeLayout.post(() -> mSwipeLayout.setRefreshing(isLoading));
    }

    @Override
    public void showError(int error) {
        LogManager.print(TAG,"showError: " + error);
    }

    @Override
    public void showSlips(List<UISlip> items) {
        LogManager.print(TAG,"showSlips: " + items.size());
        setAdapter(items);
    }

    @Override
    public void showTakeSlipLoading(boolean isLoading) {
        LogManager.print(TAG,"showTakeSlipLoading: " + isLoading);
        // Take and cancel share one progress dialog. Passing loading true shows it, false
        // dismisses it, and -1 means there is no error code.
        showProgressDialog(getActivity(), this, mSuccessMessage, isLoading, false, -1);
    }

    @Override
    public void showTakeSlipError(int errorCode) {
        LogManager.print(TAG,"showTakeSlipError: " + errorCode);
        // isLoading is passed as true so the dialog stays open and switches to error mode showing
        // errorCode instead of closing.
        showProgressDialog(getActivity(), this, mSuccessMessage, true, true, errorCode);
    }

    @Override
    public void showTakeSlipSuccess() {
        LogManager.print(TAG,"showTakeSlipSuccess");
    }

    @Override
    public void showCancelSlipLoading(boolean isLoading) {
        LogManager.print(TAG,"showCancelSlipLoading: " + isLoading);
        showProgressDialog(getActivity(), this, mSuccessMessage, isLoading, false, -1);
    }

    @Override
    public void showCancelSlipError(int errorCode) {
        LogManager.print(TAG,"showCancelSlipError: " + errorCode);
        showProgressDialog(getActivity(), this, mSuccessMessage, true, true, errorCode);
    }

    @Override
    public void showCancelSlipSuccess() {
        LogManager.print(TAG,"showCancelSlipSuccess");
    }

    @Override
    public void showRunnerShouldTakeFirst() {
        LogManager.print(TAG,"showRunnerShouldTakeFirst");

        // A modal alert whose OK button just closes it. The user must press OK because it cannot
        // be cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogNoTitle);
        builder.setMessage(getString(R.string.course_is_not_takken_yet));
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onDialogCallback(int status, Bundle result) {
        LogManager.print(TAG,"onDialogCallback: " + status);
    }

    @Override
    public boolean shouldCreateFragment() {
        return false;
    }

    @Override
    public void updateContent() {
    }

    private void setAdapter(List<UISlip> items) {
        // The scan area is shown only in runner mode, and this is re-evaluated on every update.
        mScanContainer.setVisibility(mIsRunner ? View.VISIBLE : View.GONE);
        NotificationUtils notificationUtils = ((WaiterApp)getActivity().getApplication()).getNotificationUtils();
        // The adapter is created once with the click callbacks and the runner flag. Later calls
        // reuse it and only replace its content.
        if(mAdapter == null) {
            mAdapter = new SlipAdapter(new SlipAdapter.Callback() {
                @Override
                public void onSlipClicked(UISlip slip) {
                    LogManager.print(TAG,"onSlipClicked: " + slip.courseName);
                    mPresenter.handleItemClick(mUserId, slip, mIsRunner);
                }

                @Override
                public void onScanBtnClicked() {
                    LogManager.print(TAG,"onScanBtnClicked");
                    openScanView();
                }
            },notificationUtils,mIsRunner);
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(items);
    }

    /**
     * Starts the scanner for a result, which comes back in onActivityResult under
     * SCAN_QR_CODE_ACTIVITY.
     */
    private void openScanView() {
        LogManager.print(TAG,"openScanView");
        Intent intent = new Intent(getActivity(), ScanSlipActivity.class);
        startActivityForResult(intent, RequestCodes.SCAN_QR_CODE_ACTIVITY);
    }
}
