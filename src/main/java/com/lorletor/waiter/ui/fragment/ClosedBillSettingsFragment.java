/*
 * Shows the settings of one closed bill in fixed text views: waiter, table and hall, service
 * percent, guest count, client, discount, deposit, accumulation and description. The bill id comes
 * from the fragment arguments and is passed to a ClosedBillSettingPresenter, which is given this
 * fragment as its view. Since mShouldLoadAtOnce stays false, loading is driven by
 * setUserVisibleHint, and mIsDataLoaded limits it to one request until showError clears the flag.
 * showResult passes the UIBillSettings to setValues, which fills the views and shows or hides the
 * deposit and accumulation rows. The views must be bound by onViewCreated before any result
 * arrives.
 */
package com.lorletor.waiter.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorletor.waiter.R;
import com.lorletor.waiter.presenter.ClosedBillSettingPresenter;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.StringUtils;
import com.lorletor.waiter.view_interactor.ClosedBillSettingView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ClosedBillSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClosedBillSettingsFragment extends BaseFragment implements ClosedBillSettingView {
    private static final String TAG = "ClosedBillSettingsFragment";
    private static final String ARG_PARAM = "param";

    private String mBillId;

    private ClosedBillSettingPresenter mPresenter;
    /**
     * Both flags are reset in onCreate; mIsDataLoaded becomes true when a load is requested and
     * false again on error.
     */
    private boolean mShouldLoadAtOnce;
    private boolean mIsDataLoaded;
    private StringUtils mUtils;

    private TextView mWaiterView;
    private TextView mTableView;
    private TextView mServiceView;
    private TextView mPeopleCountView;
    private TextView mClientView;
    private TextView mDiscountView;
    private TextView mAccumulationView;
    private View mAccumulationDividerView;
    private View mAccumulationContainer;
    private TextView mDiscountTitleView;
    private TextView mDepositView;
    private View mDepositContainer;
    private TextView mDescriptionView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ClosedBillSettingsFragment.
     */
    public static ClosedBillSettingsFragment newInstance(String param) {
        ClosedBillSettingsFragment fragment = new ClosedBillSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    public ClosedBillSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");
        if (getArguments() != null) {
            mBillId = getArguments().getString(ARG_PARAM);
        }

        mUtils = new StringUtils();

        mShouldLoadAtOnce = false;
        mIsDataLoaded = false;
        mPresenter = new ClosedBillSettingPresenter(getRepositoryFactory(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_closed_bill_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.print(TAG, "onViewCreated");
        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // Loads only if an immediate load was requested and no load has been made yet.
        if (mShouldLoadAtOnce && !mIsDataLoaded) {
            mPresenter.loadBillDetails(mBillId);

        }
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
    }

    @Override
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
        // True while any of these views is unbound; the accumulation views are not part of the
        // check.
        return mWaiterView == null ||
                mTableView == null ||
                mServiceView == null ||
                mPeopleCountView == null ||
                mClientView == null ||
                mDiscountView == null ||
                mDiscountTitleView == null ||
                mDepositView == null ||
                mDepositContainer == null ||
                mDescriptionView == null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint == > " + isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            // we check that the fragment is becoming visible
            if (!mShouldLoadAtOnce && !mIsDataLoaded) {
                mPresenter.loadBillDetails(mBillId);
                mIsDataLoaded = true;
            }
        }
    }

    @Override
    public void showResult(UIBillSettings result) {
        LogManager.print(TAG, "showResult");
        setValues(result);
    }

    @Override
    public void showLoading(boolean loading) {
        LogManager.print(TAG, "showLoading");
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError => " + errorCode);
        // Clearing the flag lets the next visible transition retry the load.
        mIsDataLoaded = false;
    }

    /**
     * Binds every view that setValues writes to; setValues dereferences them without null checks.
     */
    private void initViews(View view) {
        mWaiterView = (TextView) view.findViewById(R.id.waiter);
        mTableView = (TextView) view.findViewById(R.id.table);
        mServiceView = (TextView) view.findViewById(R.id.service);
        mPeopleCountView = (TextView) view.findViewById(R.id.peopleCount);
        mClientView = (TextView) view.findViewById(R.id.client);
        mDiscountView = (TextView) view.findViewById(R.id.discount);
        mAccumulationView = (TextView) view.findViewById(R.id.accumulation);
        mAccumulationDividerView = view.findViewById(R.id.accumulationDivider);
        mAccumulationContainer = view.findViewById(R.id.accumulationContainer);
        mDiscountTitleView = (TextView) view.findViewById(R.id.discountTitleView);
        mDepositView = (TextView) view.findViewById(R.id.deposit);
        mDepositContainer = view.findViewById(R.id.depositContainer);
        mDescriptionView = (TextView) view.findViewById(R.id.description);
    }

    private void setValues(UIBillSettings settings) {
        mWaiterView.setText(settings.userName);
        // A null client name or description is shown as an empty string.
        mClientView.setText(settings.clientName != null ? settings.clientName: "");
        mDepositView.setText(String.valueOf(settings.clientDeposit));
        mTableView.setText(settings.getTableAndHallName());
        mPeopleCountView.setText(String.valueOf(settings.peopleCount));
        // The percent sign is appended to the raw number, for example service 10 shows "10 %".
        mServiceView.setText(String.valueOf(settings.service) + " %");
        mDescriptionView.setText(settings.description != null ? settings.description: "");

        // The deposit row is shown only when the bill has a client id.
        if (settings.clientId == null) {
            mDepositContainer.setVisibility(View.GONE);
        } else {
            mDepositContainer.setVisibility(View.VISIBLE);
        }

        // A deposit of -1 means the deposit is not updated; the block further down sets the
        // deposit text again and decides what is finally shown.
        if (settings.clientDeposit == -1) {
            mDepositView.setText(R.string.deposit_is_not_updated);
        }

        // A sum discount replaces the percent only when the percent is zero, e.g. discount 0 with
        // sumDiscount 150 shows the formatted 150 under the sum-discount title, while discount 0
        // with sumDiscount 0 shows "0 %".
        if (settings.discount == 0 && settings.sumDiscount > 0) {
            mDiscountTitleView.setText(R.string.sum_discount);
            String discount = mUtils.getFormattedString(settings.sumDiscount);
            mDiscountView.setText(discount);
        } else {
            mDiscountTitleView.setText(R.string.discount);
            mDiscountView.setText(String.valueOf(settings.discount) + " %");
        }

        if (settings.clientDeposit == -1) {
            mDepositView.setText(R.string.deposit_is_not_updated);
        } else {
            mDepositView.setText(mUtils.getFormattedString(settings.clientDeposit));
        }

        String accumulation = String.valueOf(settings.accumulation) + " %";

        // The accumulation row and its divider are hidden when accumulation is zero or less,
        // though the text is still set below.
        if (settings.accumulation > 0) {
            mAccumulationContainer.setVisibility(View.VISIBLE);
            mAccumulationDividerView.setVisibility(View.VISIBLE);
        } else {
            mAccumulationContainer.setVisibility(View.GONE);
            mAccumulationDividerView.setVisibility(View.GONE);
        }

        mAccumulationView.setText(accumulation);
    }
}
