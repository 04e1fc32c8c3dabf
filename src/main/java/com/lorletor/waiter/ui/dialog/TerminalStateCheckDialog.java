/*
 * Checks whether this device may run as a mobile waiter terminal and keeps a non-cancelable dialog
 * up until it may. The active-terminal count comes either straight from setValue or from an
 * asynchronous query started by checkTerminalStatus, which shows a progress view while it runs.
 * setMessage then reads the stored settings and decodes the terminal information from the auth key
 * and device id. It either dismisses the dialog or shows why the terminal cannot be used, and the
 * exit and repeat buttons hand control back to the caller.
 */
package com.lorletor.waiter.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.crypto.CryptoUtils;
import com.lorletor.waiter.crypto.PaymentsAndServicesInfo;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.db_tables.local_scheme.SettingTable;
import com.lorletor.waiter.model.DataLoadModel;
import com.lorletor.waiter.service.TerminalStatusCheck;
import com.lorletor.waiter.ui_models.UIDataLoad;
import com.lorletor.waiter.utils.LogManager;

public class TerminalStateCheckDialog extends AppCompatDialog {

    private static final String TAG = TerminalStateCheckDialog.class.getSimpleName();

    private Activity mContext;
    private Callback mListener;
    private DataLoadModel mDataLoadModel;

    private TextView mMessageView;
    private View mResultView;
    private View mProgressView;

    /**
     * Takes an Activity rather than a Context because setMessage needs its Application to reach
     * the database.
     */
    public TerminalStateCheckDialog(Activity context, DataLoadModel model, Callback listener) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_terminal_state_check);

        mContext = context;
        mListener = listener;
        mDataLoadModel = model;

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mMessageView = findViewById(R.id.message);
        mResultView = findViewById(R.id.resultView);
        mProgressView = findViewById(R.id.progressView);

        // Exit notifies the caller and closes; repeat only notifies, leaving the dialog open so
        // the caller can run another check.
        findViewById(R.id.exitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onExitClicked();
                }
                dismiss();
            }
        });

        findViewById(R.id.repeatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRepeatClicked();
                }
            }
        });
    }

    public void setValue(TerminalStatusCheck check) {
        setMessage(check.totalActive);
    }

    /**
     * A failure replaces the message with a network error instead of a terminal verdict; cancel
     * and progress updates change nothing on screen.
     */
    public void checkTerminalStatus(String msc) {
        mDataLoadModel.checkTerminalStatus(msc, new AsyncCallback<UIDataLoad>() {
            @Override
            public void onStart() {
                LogManager.print(TAG, "onStart");
                showProgressView(true);
            }

            @Override
            public void onSuccess(UIDataLoad result) {
                LogManager.print(TAG, "onSuccess");
                showProgressView(false);
                showResultView(result);
            }

            @Override
            public void onFailure(int code) {
                LogManager.print(TAG, "onFailure -> " + code);
                showProgressView(false);
                showErrorCode();
            }

            @Override
            public void onCancel() {
                LogManager.print(TAG, "onCancel");
                // no implementation required
            }

            @Override
            public void showProgress(int percentage) {
                LogManager.print(TAG, "showProgress");
                // no implementation required
            }
        });
    }

    /**
     * The progress view is removed from layout while hidden, but the result view keeps its space
     * while the check runs.
     */
    private void showProgressView(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mResultView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void showResultView(UIDataLoad result) {
        setMessage(result.totalMobileTerminalsCount);
    }

    private void showErrorCode() {
        mMessageView.setText(R.string.error_network);
    }

    /**
     * Hides the progress view itself, so the setValue path also reveals the result view.
     */
    private void setMessage(int totalActive) {
        showProgressView(false);

        WaiterApp mWaiterApp = (WaiterApp) mContext.getApplication();

        InfoSettings info = SettingTable.getSetting(mWaiterApp.getDatabaseHandler());
        // Missing settings and an auth key that fails to decode both show the not-active text.
        if (info == null) {
            mMessageView.setText(R.string.mobile_waiter_service_not_active);
            return;
        }

        PaymentsAndServicesInfo terminal = CryptoUtils.decodeAuthKey(info.authKey, info.deviceId);
        if (terminal == null) {
            mMessageView.setText(R.string.mobile_waiter_service_not_active);

        } else {
            if (terminal.isTerminalActive()) {
                String text;

                // Adds one for this device. With totalActive 3 and an allowed count of 3, the
                // total is 4, which exceeds the limit, so "#" becomes 3 and "@" becomes 4 in the
                // message; a total of 3 or less dismisses the dialog.
                int otherTerminals = totalActive + 1;

                if (otherTerminals > terminal.mobileWaiter.count) {
                    // limit exceed
                    text = mMessageView.getContext().getString(R.string.mobile_waiter_service_limit_exceed);
                    text = text.replace("#", String.valueOf(terminal.mobileWaiter.count));
                    text = text.replace("@", String.valueOf(otherTerminals));

                    mMessageView.setText(text);

                } else {
                    // Within the limit, the dialog closes and no callback is made.
                    dismiss();
                }

            } else {
                // Inactive terminals pick their text by error code: 6, 5 and 7 each map to a
                // specific message, with 7 filling the same placeholders as the over-limit case,
                // and any other code falls back to the not-active text.
                if (terminal.getMobileTerminalErrorCode() == 6) {
                    mMessageView.setText(R.string.mobile_waiter_service_expired);

                } else if (terminal.getMobileTerminalErrorCode() == 5) {
                    mMessageView.setText(R.string.mobile_waiter_service_not_active);

                } else if (terminal.getMobileTerminalErrorCode() == 7) {
                    String text;

                    text = mMessageView.getContext().getString(R.string.mobile_waiter_service_limit_exceed);
                    text = text.replace("#", String.valueOf(terminal.mobileWaiter.count));
                    int otherTerminals = totalActive + 1;
                    text = text.replace("@", String.valueOf(otherTerminals));

                    mMessageView.setText(text);

                } else {
                    mMessageView.setText(R.string.mobile_waiter_service_not_active);
                }
            }
        }
    }

    public interface Callback {
        void onExitClicked();

        void onRepeatClicked();
    }

}
