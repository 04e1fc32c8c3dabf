/*
 * Confirms closing a bill and, when the client's deposit is not yet current, lets the user refresh
 * it first. setValues must be called before showing: it stores the bill, client and card ids and
 * decides whether the update button and warning appear. Pressing update runs two chained async
 * requests through DepositModel. updateDeposit fetches the deposit info, and on success
 * startBillUpdate passes its totals to updateBill; any failure or cancel ends in
 * setDepositUpdateFails. While requests run, OK and Cancel are disabled, and the update button's
 * caption doubles as the state flag. OK reports CLOSE_BILL_DIALOG with no data, while Cancel only
 * dismisses.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.model.DepositModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.table_models.UIClientDepositInfo;
import com.lorletor.waiter.ui_models.UIBillSettingsContainer;
import com.lorletor.waiter.utils.StringUtils;

public class CloseBillDialog extends AppCompatDialog {
    private static final String TAG = "CloseBillDialog";

    /**
     * Set from setValues; when true, the update button is hidden and clicks on it do nothing.
     */
    private boolean mIsDepositUpdated;
    private String mBillId;
    private String mCardId;
    private String mClientId;
    /**
     * Sync key read once from stored settings at construction and sent with every deposit update
     * request.
     */
    private String mSyncId;
    /**
     * Localized captions are cached at construction; mUpdateTitle is compared against the button
     * text to tell the idle state from the in-progress state.
     */
    private String mDepositPlaceHolder;
    private String mUpdateTitle;

    private DialogCallback mListener;
    private Button mUpdateBtn;
    private TextView mMessageView;
    private Button mOkBtn;
    private Button mCancelBtn;
    private DepositModel mModel;

    public CloseBillDialog(Context context, DialogCallback listener, RepositoryFactory repoFactory) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_close_bill);

        this.mListener = listener;
        this.mModel = new DepositModel(repoFactory);
        this.mSyncId = repoFactory.getDbManager().getSettings().syncKey;
        this.mDepositPlaceHolder = context.getString(R.string.deposit);
        this.mUpdateTitle = context.getString(R.string.update);

        // The back key and outside touches are ignored so the dialog ends only through its
        // buttons, which matters while an update is in flight and those buttons are disabled.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        this.mUpdateBtn = (Button) findViewById(R.id.updateBtn);
        this.mMessageView = (TextView) findViewById(R.id.message);
        this.mOkBtn = (Button) findViewById(R.id.okBtn);
        this.mCancelBtn = (Button) findViewById(R.id.cancelBtn);

        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogCallback(RequestCodes.CLOSE_BILL_DIALOG, null);
                }
                dismiss();
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caption acts as the state. Showing the update text means idle, so a click
                // starts the update. Any other text (the cancel caption set in
                // setDepositUpdateStarts) means a request is running, and the click resets the
                // dialog to the not-updated state.
                if (mUpdateBtn.getText().equals(mUpdateTitle)) {
                    if (!mIsDepositUpdated) {
                        setDepositUpdateStarts();
                        updateDeposit();
                    }
                } else {
                    setDepositUpdateFails();
                }
            }
        });
    }

    public void setValues(boolean isDepositUpdated, String billId, String clientId, String cardId) {
        this.mBillId = billId;
        this.mCardId = cardId;
        this.mClientId = clientId;
        this.mIsDepositUpdated = isDepositUpdated;

        // The update button and the warning are both shown only when the deposit is stale.
        int visibility = isDepositUpdated ? View.GONE : View.VISIBLE;
        mUpdateBtn.setVisibility(visibility);

        visibility = isDepositUpdated ? View.GONE : View.VISIBLE;
        mMessageView.setVisibility(visibility);
        String message = getContext().getString(R.string.deposit_is_not_updated);
        mMessageView.setText(message);

        // The caption is reset to the update text so the click handler treats the dialog as idle,
        // even if a previous showing left it mid-update.
        message = getContext().getString(R.string.update);
        mUpdateBtn.setText(message);
    }

    private void updateDeposit() {
        // The body is form-encoded with the card id only; the client id and sync key go as
        // separate arguments.
        String postData = "client_card_id=" + mCardId;
        mModel.updateDeposit(mClientId, mCardId, mSyncId, postData, new AsyncCallback<UIClientDepositInfo>() {
            @Override
            public void onStart() {}

            @Override
            public void showProgress(int value) {}

            @Override
            public void onSuccess(UIClientDepositInfo uiModel) {
                // Success does not finish the flow; the deposit info is wrapped and passed on to
                // the bill update.
                startBillUpdate(convert(uiModel));
            }

            @Override
            public void onFailure(int type) {
                setDepositUpdateFails();
            }

            @Override
            public void onCancel() {
                setDepositUpdateFails();
            }
        });
    }


    /**
     * Second step of the chain: writes the fetched deposit total and the per-item amounts and
     * names to the bill. The UI switches to success only after this request succeeds.
     */
    private void updateBill(double deposit, double[] addDep, String[] deps) {
        mModel.updateBill(mBillId, mClientId, deposit, deps, addDep, new AsyncCallback<Boolean>() {
            @Override
            public void onStart() {}

            @Override
            public void showProgress(int value) {}

            @Override
            public void onSuccess(Boolean uiModel) {
                // The value displayed is the total passed in; the Boolean result is ignored.
                setDepositUpdateSuccess(deposit);
            }

            @Override
            public void onFailure(int type) {
                setDepositUpdateFails();
            }

            @Override
            public void onCancel() {
                setDepositUpdateFails();
            }
        });
    }

    private void startBillUpdate(UIBillSettingsContainer bsc) {
        // Missing deposit info counts as a failure, so updateBill never receives null arrays from
        // here.
        if (bsc.depositInfo == null) {
            setDepositUpdateFails();
            return;
        }
        // updateBill takes the amounts and then the names, and hands them to the model in the
        // opposite order, names first.
        updateBill(bsc.deposit.deposit, bsc.depositInfo.deposits, bsc.depositInfo.restaurants);
    }

    /**
     * Wraps the deposit info in a bill-settings container marked as a deposit; only deposit,
     * isDeposit and depositInfo are filled.
     */
    private UIBillSettingsContainer convert(UIClientDepositInfo info) {
        UIBillSettingsContainer billSettings = new UIBillSettingsContainer();
        billSettings.deposit = info.deposit;
        billSettings.isDeposit = true;
        billSettings.depositInfo = info;

        return billSettings;
    }

    /**
     * Idle state: the warning text and update caption are restored and OK/Cancel are re-enabled,
     * so the user can retry or close without updating.
     */
    private void setDepositUpdateFails() {
        String message = getContext().getString(R.string.deposit_is_not_updated);
        mMessageView.setText(message);

        message = getContext().getString(R.string.update);
        mUpdateBtn.setText(message);
        mCancelBtn.setEnabled(true);
        mOkBtn.setEnabled(true);
    }

    /**
     * Busy state: the update button now reads cancel, and OK/Cancel are disabled so the bill
     * cannot be closed mid-update.
     */
    private void setDepositUpdateStarts() {
        String message = getContext().getString(R.string.deposit_is_updating);
        mMessageView.setText(message);

        message = getContext().getString(R.string.cancel);
        mUpdateBtn.setText(message);
        mCancelBtn.setEnabled(false);
        mOkBtn.setEnabled(false);
    }

    /**
     * Shows the deposit caption, then " : ", then the formatted total, and hides the update button
     * so no second update can start during this showing.
     */
    private void setDepositUpdateSuccess(double deposit) {
        StringUtils util = new StringUtils();
        String message = mDepositPlaceHolder + " : " + util.getFormattedString(deposit);
        mMessageView.setText(message);
        mUpdateBtn.setVisibility(View.GONE);
        mCancelBtn.setEnabled(true);
        mOkBtn.setEnabled(true);
    }
}
