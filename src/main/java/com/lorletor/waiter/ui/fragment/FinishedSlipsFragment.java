/*
 * Shows a list of slips for one user, loaded by DoneSlipsPresenter and refreshed through the
 * DoneSlipsView callbacks showLoading, showSlips and showError. The user id and runner flag come
 * from the arguments set in newInstance and are passed to every loadSlips call. Loading starts in
 * onViewCreated. Swiping is disabled, so the refresh indicator only mirrors the presenter's
 * loading state. Tapping a slip hands it to the presenter.
 */
package com.lorletor.waiter.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.presenter.DoneSlipsPresenter;
import com.lorletor.waiter.ui.adapter.SlipAdapter;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.NotificationUtils;
import com.lorletor.waiter.view_interactor.DoneSlipsView;

import java.util.List;

public class FinishedSlipsFragment extends BaseFragment
        implements DoneSlipsView, DialogCallback {
    /**
     * Bundle key for the user id; ARG_PARAM2 holds the runner flag.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = "FinishedSlipsFragment";

    private String mUserId;
    private boolean mIsRunner;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private SlipAdapter mAdapter;
    private DoneSlipsPresenter mPresenter;

    public FinishedSlipsFragment() {
        // Required empty public constructor
    }

    public static FinishedSlipsFragment newInstance(String userId, boolean isRunner) {
        FinishedSlipsFragment fragment = new FinishedSlipsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, userId);
        args.putBoolean(ARG_PARAM2, isRunner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mUserId stays null and mIsRunner false, and both are still passed to
        // loadSlips.
        if (getArguments() != null) {
            mUserId = getArguments().getString(ARG_PARAM1);
            mIsRunner = getArguments().getBoolean(ARG_PARAM2);
        }
        mPresenter = new DoneSlipsPresenter(getRepositoryFactory(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.pause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finished_slips, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mSwipeLayout = view.findViewById(R.id.swipeView);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The refresh listener below only runs if swiping is enabled again, because the gesture is
        // off here.
        mSwipeLayout.setEnabled(false); // Disable swiping
        mSwipeLayout.setOnRefreshListener(() -> {
            mPresenter.loadSlips(mUserId, mIsRunner);
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Slips load every time the view is created, so a rebuilt view fetches them again.
        mPresenter.loadSlips(mUserId, mIsRunner);
    }

    @Override
    public boolean shouldCreateFragment() {
        return false;
    }

    @Override
    public void updateContent() {
    }

    @Override
    public void showLoading(boolean loading) {
        LogManager.print(TAG, "showLoading: " + loading);
        // Posting runs setRefreshing from the view's message queue, so the indicator changes on
        // the UI thread even when the presenter calls from elsewhere.
        mSwipeLayout.post(() -> mSwipeLayout.setRefreshing(loading));
    }

    @Override
    public void showError(int resId) {
        LogManager.print(TAG, "showError: "+resId);
        // Reports the error through a dialog built from the resource id, with this fragment as
        // callback; onDialogCallback only logs the result.
        showProgressDialog(getActivity(), this, "", true, true, resId);
    }

    @Override
    public void showSlips(List<UISlip> uiSlips) {
        LogManager.print(TAG, "showSlips: " + uiSlips.size());
        setAdapter(uiSlips);
    }

    @Override
    public void onDialogCallback(int requestCode, Bundle arg) {
        LogManager.print(TAG, "onDialogCallback: " + requestCode);
    }

    private void setAdapter(final List<UISlip> slipList) {
        // The adapter is built once, on the first result, and needs the fragment attached because
        // it reads NotificationUtils from the WaiterApp application object.
        if (mAdapter == null) {
            NotificationUtils notificationUtils = ((WaiterApp) getActivity().getApplication())
                    .getNotificationUtils();
            mAdapter = new SlipAdapter(new SlipAdapter.Callback() {
                @Override
                public void onSlipClicked(UISlip slip) {
                    LogManager.print(TAG, "onSlipClicked: "+slip.courseName);
                    mPresenter.handleItemClick(slip);
                }

                @Override
                public void onScanBtnClicked() {
                    LogManager.print(TAG, "onScanBtnClicked");
                }
            }, notificationUtils, mIsRunner);
            mRecyclerView.setAdapter(mAdapter);
        }

        mAdapter.updateContent(slipList);
    }
}
