/*
 * Runs the terminal's startup load and shows its progress, error and Wi-Fi panels from one layout.
 * A load starts only when a connected Wi-Fi network is active; DataLoadPresenter then loads data
 * for the stored terminal id and reports back through the DataLoadView callbacks. Progress fills a
 * bar and percent labels. Device and service check failures open modal dialogs that end the
 * activity, except the waiter-count limit, which offers a retry of the terminal check. An update
 * prompt sends the user to the app store. Success stores the terminal id and notifies the host
 * activity. A settings screen opened for result can start the load again, and every dialog is
 * created lazily and dismissed in onDestroy.
 */
package com.lorletor.waiter.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.DataLoadPresenter;
import com.lorletor.waiter.ui.activity.BaseActivity;
import com.lorletor.waiter.ui.activity.SettingsActivity;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.ExitRepeatDialog;
import com.lorletor.waiter.ui.dialog.ProgressBarDialog;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.DataLoadView;

/**
 * loading fragment is responsible for terminal initial setup
 * it shows data loading progress and checks the device and service status
 */
public class LoadingFragment extends BaseFragment implements DataLoadView {

    public static final String TAG = "LoadingFragment";

    private ProgressBar mProgressBar;
    private TextView mCurrentProgressView;
    private TextView mMaxProgressView;
    private DataLoadPresenter mPresenter;
    private OnFragmentInteractionListener mListener;
    /**
     * Three panels share the screen: progress, general error and Wi-Fi error. showWifiError hides
     * the other two, while showLoading switches the first two against each other.
     */
    private View mProgressView;
    private View mErrorView;
    private View mWifiErrorView;
    /**
     * These three dialogs are created on first use and reused for later messages.
     */
    private ErrorDialog mErrorDialog;
    private ExitRepeatDialog mExitRepeatDialog;
    private ProgressBarDialog mProgressBarDialog;

    public LoadingFragment() {
        // Required empty public constructor
    }

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here with this fragment as its view, before onActivityCreated
        // starts the first load.
        mPresenter = new DataLoadPresenter(getRepositoryFactory(), this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogManager.print(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogManager.print(TAG, "onViewCreated");

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mCurrentProgressView = (TextView) view.findViewById(R.id.currentPercentView);
        mMaxProgressView = (TextView) view.findViewById(R.id.maxPercentView);
        mProgressView = view.findViewById(R.id.progressView);
        mErrorView = view.findViewById(R.id.errorView);
        mWifiErrorView = view.findViewById(R.id.wifiView);

        // Opens settings for a result; onActivityResult decides whether to reload.
        view.findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingPage();
            }
        });

        // The Wi-Fi panel is hidden first, which also resets the progress labels. It comes back
        // only if the connection check still fails; otherwise the load restarts.
        view.findViewById(R.id.repeatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiError(false);
                if (checkWifiConnection()) {
                    mPresenter.loadData(getTerminalId());
                } else {
                    showWifiError(true);
                }
            }
        });
        view.findViewById(R.id.wifiSettingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWifiSettings();
            }
        });
        // Behaves the same as the general repeat button.
        view.findViewById(R.id.wifiRepeatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiError(false);
                if (checkWifiConnection()) {
                    mPresenter.loadData(getTerminalId());
                } else {
                    showWifiError(true);
                }
            }
        });

        // Labels start at zero and match what the reset helpers write.
        mCurrentProgressView.setText("0");
        mMaxProgressView.setText("0/100");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");

        // The first load is triggered here. Without Wi-Fi only the Wi-Fi panel is shown and
        // nothing is requested.
        if (checkWifiConnection()) {
            mPresenter.loadData(getTerminalId());
        } else {
            showWifiError(true);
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

        // Dialogs still showing are dismissed so none remains attached to the window of an
        // activity being destroyed.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }

        if (mExitRepeatDialog != null && mExitRepeatDialog.isShowing()) {
            mExitRepeatDialog.dismiss();
        }

        if (mProgressBarDialog != null && mProgressBarDialog.isShowing()) {
            mProgressBarDialog.dismiss();
        }
    }

    // Loading fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at once for any host activity that does not implement the listener.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogManager.print(TAG, "onDetach");
        mListener = null;
    }

    @Override
    public void updateContent() {
        LogManager.print(TAG, "updateContent");
    }

    @Override
    public boolean shouldCreateFragment() {
        // Always false, so this fragment never asks to be recreated.
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogManager.print(TAG, "setUserVisibleHint");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "" + requestCode);
        // A reload happens only when settings returns RESULT_OK with data and start_loading set to
        // true; every other result is ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == RequestCodes.SETTINGS_ACTIVITY && data.getBooleanExtra(
                    "start_loading", false)) {
                mPresenter.loadData(getTerminalId());
            }
        }
    }

    // Data load view callbacks
    @Override
    public void updateProgress(int progress) {
        LogManager.print(TAG, "updateProgress ==> " + progress);
        updateProgressBarPercent(progress);
    }

    @Override
    public void showUpdateView(String appMarketVersion) {
        LogManager.print(TAG, "showUpdateView ==> " + appMarketVersion);
        showUpdateDialog(appMarketVersion);
    }

    @Override
    public void showResult(String terminalId) {
        LogManager.print(TAG, "showResult");
        // The id is stored before the host is notified, so the host can already read it.
        setTerminalId(terminalId);
        onButtonPressed();
    }

    @Override
    public void showDeviceStatusCheckLoading(boolean isLoading) {
        LogManager.print(TAG, "showDeviceStatusCheckLoading -> " + isLoading);
        showProgressBarDialog(isLoading);
    }

    @Override
    public void showDeviceIsBlockedFromWeb(String message) {
        LogManager.print(TAG, "showDeviceIsBlockedFromWeb -> " + message);
        // A non-empty message is wrapped in quotes and replaces every "@" in the resource text.
        // For example, the message maintenance becomes "maintenance" inside that text. An empty or
        // null message just removes the marker.
        String additional = "";
        if (!TextUtils.isEmpty(message)) {
            additional = "\"" + message + "\"";
        }
        String textWithMessage = getString(R.string.device_blocked_placeholder).replace("@", additional);
        showErrorDialog(textWithMessage);
    }

    @Override
    public void showMobileWaiterServiceIsNotActivated() {
        LogManager.print(TAG, "showMobileWaiterServiceIsNotActivated");
        String errorMessage = getString(R.string.mobile_waiter_service_not_active);
        showErrorDialog(errorMessage);
    }

    @Override
    public void showMobileWaiterServiceExpired(String expiredAt) {
        LogManager.print(TAG, "showMobileWaiterServiceExpired -> " + expiredAt);
        // The expiry value is only logged; the dialog shows fixed resource text.
        String errorMessage = getString(R.string.mobile_waiter_service_expired);
        showErrorDialog(errorMessage);
    }

    @Override
    public void showMobileWaiterCountLimitExceed(int realCount, int allowedCount) {
        LogManager.print(TAG, "showMobileWaiterCountLimitExceed -> " + allowedCount);
        String errorMessage = getString(R.string.mobile_waiter_service_limit_exceed);
        // "#" takes the allowed count and "@" the real count. For example, realCount 7 and
        // allowedCount 5 put 5 in place of every "#" and 7 in place of every "@". This case uses
        // the retry dialog instead of the exit-only one.
        errorMessage = errorMessage.replace("#", String.valueOf(allowedCount));
        errorMessage = errorMessage.replace("@", String.valueOf(realCount));
        showTerminalErrorDialog(errorMessage);
    }

    @Override
    public void showLoading(boolean show) {
        LogManager.print(TAG, "showLoading");
        // The two panels are switched against each other: true shows progress and hides the error
        // panel, and false hides progress and shows the error panel. Both paths reset the progress
        // to zero.
        showProgressView(show);
        showErrorView(!show, 0);
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError ==> " + errorCode);
        // The error code is only logged; showErrorView does not change the panel based on it.
        showLoading(false);
        showErrorView(true, errorCode);
    }

    // Onbutton pressed (return result)
    public void onButtonPressed() {
        // After onDetach the listener is null and the result is not delivered.
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    // setting page open (terminal setup)
    private void openSettingPage() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        // This extra goes to SettingsActivity, and the reload depends on the start_loading result
        // handled in onActivityResult.
        intent.putExtra("need_return_result", true);
        startActivityForResult(intent, RequestCodes.SETTINGS_ACTIVITY);
    }

    private void showProgressView(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showErrorView(boolean show, int apiCode) {
        // Every call resets the bar and labels to zero, whether the panel is being shown or
        // hidden.
        mProgressBar.setProgress(0);
        mCurrentProgressView.setText("0");
        mMaxProgressView.setText("0/100");

        mErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showWifiError(boolean show) {
        mProgressBar.setProgress(0);
        mCurrentProgressView.setText("0");
        mMaxProgressView.setText("0/100");

        // The progress and error panels are hidden in both cases; only the Wi-Fi panel follows the
        // flag.
        mProgressView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mWifiErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateProgressBarPercent(int progress) {
        // For example, 42 sets the bar to 42 and the labels to "42" and "42/100".
        mProgressBar.setProgress(progress);
        mCurrentProgressView.setText(String.valueOf(progress));
        mMaxProgressView.setText(String.valueOf(progress) + "/100");
    }

    private void showUpdateDialog(String marketVersion) {
        // The dialog cannot be cancelled, so the user must choose. Both buttons stop the sync
        // service if it is running and then finish the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogNoTitle);
        builder.setMessage(R.string.update_message);
        builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String appPackageName = getActivity().getPackageName();
                // The market: link is tried first. If no app can handle it,
                // ActivityNotFoundException falls back to the web store page for the same package.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                if (isMyServiceRunning()) {
                    ((BaseActivity) getActivity()).stopSyncService();
                }
                getActivity().finish();
            }
        });
        builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isMyServiceRunning()) {
                    ((BaseActivity) getActivity()).stopSyncService();
                }
                getActivity().finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private boolean checkWifiConnection() {
        // With no activity attached, the check reports connected, so callers go on to the load.
        if (getActivity() == null) {
            return true;
        }

        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns true only when an active network exists, is of Wi-Fi type and is connected;
        // mobile data counts as no connection.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        if (!isWiFi) {
            return false;
        }

        boolean isConnected = activeNetwork.isConnected();
        if (!isConnected) {
            return false;
        }

        return true;
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }

    private void showErrorDialog(String message) {
        // Whatever code the dialog reports, its callback finishes the activity if one is attached.
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(getContext(), new DialogCallback() {
                @Override
                public void onDialogCallback(int code, Bundle data) {
                    LogManager.print(TAG, "onDialogCallback");
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
        mErrorDialog.setValues(message, true);
        mErrorDialog.show();
    }

    private void showTerminalErrorDialog(String message) {
        if (mExitRepeatDialog == null) {
            // Retry calls checkTerminalData on the presenter, not the full loadData.
            mExitRepeatDialog = new ExitRepeatDialog(getContext(), new ExitRepeatDialog.Callback() {
                @Override
                public void onRepeatClicked() {
                    LogManager.print(TAG, "onRepeatClicked");
                    if (mPresenter != null) {
                        mPresenter.checkTerminalData();
                    }
                }

                @Override
                public void onExitClicked() {
                    LogManager.print(TAG, "onExitClicked");
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }
        mExitRepeatDialog.setMessage(message);
        mExitRepeatDialog.show();
    }

    private void showProgressBarDialog(boolean show) {
        // A single dialog instance is shown or dismissed as the device status check starts and
        // ends.
        if (mProgressBarDialog == null) {
            mProgressBarDialog = new ProgressBarDialog(getContext());
        }
        if (show) {
            mProgressBarDialog.show();
        } else {
            mProgressBarDialog.dismiss();
        }
    }

    /**
     * Implemented by the host activity and called once loading has succeeded.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }
}
