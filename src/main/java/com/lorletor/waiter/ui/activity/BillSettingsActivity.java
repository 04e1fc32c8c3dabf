/*
 * Runs the screen for editing one bill's settings: waiter, table and hall, service percent, people
 * count, client with deposit and discount, accumulation, description and hostess. Launch-intent
 * extras seed a BillSettingsPresenter in onCreate, and from then on the presenter holds the state.
 * Each tapped row asks the presenter, which answers through the BillSettingsView methods by
 * opening a dialog or a picker activity. Dialog answers come back through onDialogCallback and
 * picker answers through onActivityResult, and both are forwarded to presenter setters. The
 * presenter pushes merged state back through showResult, and exitView packs the final settings
 * into result extras under the keys onCreate reads, then finishes.
 */
package com.lorletor.waiter.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.crypto.PaymentsAndServicesInfo;
import com.lorletor.waiter.presenter.BillSettingsPresenter;
import com.lorletor.waiter.ui.dialog.DataLoadErrorDialog;
import com.lorletor.waiter.ui.dialog.DescriptionDialog;
import com.lorletor.waiter.ui.dialog.DiscountDialog;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.OkCancelDialog;
import com.lorletor.waiter.ui.dialog.PermissionLoginDialog;
import com.lorletor.waiter.ui.dialog.UserListDialog;
import com.lorletor.waiter.ui.dialog.UserWithPermissionDialog;
import com.lorletor.waiter.ui.dialog.ValueDialog;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.StringUtils;
import com.lorletor.waiter.view_interactor.BillSettingsView;

import java.util.ArrayList;

/**
 * Serves both as the presenter's view and as the DialogCallback for most dialogs, so a single
 * onDialogCallback routes their answers by action id.
 */
public class BillSettingsActivity extends BaseActivity implements BillSettingsView, DialogCallback {
    private static final String TAG = BillSettingsActivity.class.getSimpleName();

    //view
    private TextView mWaiterView, mClientView, mTableView, mPeopleCountView, mServiceView, mDiscountView, mDiscountTitleView,
            mDepositView, mDescriptionView, mHostessNameView, mAccumulationView;
    /**
     * Kept as a field because setValues shows or hides the whole deposit row depending on whether
     * a client is attached.
     */
    private View mDepositContainer;

    /**
     * Resolved once in onCreate and passed to every progress dialog call made by showLoading and
     * showError.
     */
    private String mSuccessMessage;
    /**
     * The dialog fields below are created on first use and then reused, so each later open only
     * resets the values and shows the dialog again; dismissAnyOpenedDialog closes them on destroy.
     */
    private DescriptionDialog mDescriptionDialog;
    private DiscountDialog mDiscountDialog;
    /**
     * Both hold the same dialog class; the waiter list reports to this activity's USER_LIST_DIALOG
     * branch, while the hostess list gets its own lambda that calls changeHostess.
     */
    private UserListDialog mUserListDialog, mHostessListDialog;
    private OkCancelDialog mOkCancelDialog;
    private DataLoadErrorDialog mDataLoadErrorDialog;
    /**
     * Shared by the service and people count pickers; the type passed to setValue (0 service, 1
     * people) comes back in the "type" key and decides which presenter setter runs.
     */
    private ValueDialog mValueDialog;
    private ErrorDialog mErrorDialog;
    private PermissionLoginDialog mLoginDialog;
    private UserWithPermissionDialog mUserWithPermissionDialog;

    /**
     * Owns the bill state; it is assigned in onCreate, and every click listener, lifecycle method
     * and callback below calls into it.
     */
    private BillSettingsPresenter mPresenter;
    /**
     * Used to format money values (discount sum and client deposit) for display.
     */
    private StringUtils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_bill_settings);
        this.getWindow().setBackgroundDrawableResource(R.drawable.bg_ligh_gray);

        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // Wrapped through DrawableCompat so the white tint is applied on every supported API level
        // before the icon is set.
        final Drawable upArrow = DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_close));
        DrawableCompat.setTint(upArrow, Color.WHITE);
        toolbar.setNavigationIcon(upArrow);
        // The close icon goes through onBackPressed, so closing takes the same presenter exit path
        // as the system back button.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Listeners bound here read mPresenter only when a row is tapped, so binding them before
        // the presenter exists is fine.
        this.initViews();

        // Each setting arrives as an extra; returnResult writes back under the same keys, so a
        // caller can relaunch this screen with the returned intent's values.
        final String billId = this.getIntent().getStringExtra("billId");
        final String terminalId = this.getIntent().getStringExtra("terminal_id");
        final String waiterId = this.getIntent().getStringExtra("waiterId");
        final String userName = this.getIntent().getStringExtra("user_name");
        final String clientId = this.getIntent().getStringExtra("clientId");
        final String clientName = this.getIntent().getStringExtra("clientName");
        // A default of -1 marks a deposit that was never loaded; setValues shows the
        // deposit_is_not_updated text for it.
        final double deposit = this.getIntent().getDoubleExtra("deposit", -1);
        final String tableId = this.getIntent().getStringExtra("tableId");
        final String tableNumber = this.getIntent().getStringExtra("tableNumber");
        final double tableDeposit = this.getIntent().getDoubleExtra("tableDeposit", 0);
        final String hallId = this.getIntent().getStringExtra("hallId");
        final String hallTitle = this.getIntent().getStringExtra("hallTitle");
        final int discount = this.getIntent().getIntExtra("discount", 0);
        final double discountSum = this.getIntent().getDoubleExtra("discount_sum", 0);
        final int service = this.getIntent().getIntExtra("service", 0);
        final String description = this.getIntent().getStringExtra("description");
        final String clientCardId = this.getIntent().getStringExtra("clientCardId");
        // A missing people count is treated as one guest, while the other numeric settings default
        // to 0.
        final int peopleCount = this.getIntent().getIntExtra("people_count", 1);
        final double tablePriceForMinute = this.getIntent().getDoubleExtra("tablePriceForMinute", 0);
        final int tableMinTime = this.getIntent().getIntExtra("tableMinTime", 0);
        // Array extras are null when the caller did not put them, and they reach the presenter as
        // null.
        final double[] deposits = this.getIntent().getDoubleArrayExtra("deposits");
        final String[] restaurantIds = this.getIntent().getStringArrayExtra("restaurantIds");
        final double amount = this.getIntent().getDoubleExtra("course_amount", 0);
        final String actId = this.getIntent().getStringExtra("action_id");
        final int accumulation = this.getIntent().getIntExtra("accumulation", 0);
        final String hostessId = this.getIntent().getStringExtra("hostessId");
        final String hostessName = this.getIntent().getStringExtra("hostessName");

        this.initViews();

        // Read here, before any presenter callback can ask for the progress dialog.
        mSuccessMessage = this.getString(R.string.request_finished_successfully);

        mUtils = new StringUtils();

        // Gets its repositories from the BaseActivity factory and reports back to this activity
        // through BillSettingsView.
        mPresenter = new BillSettingsPresenter(this.getRepositoryFactory(), this);
        // The argument order must match the presenter's signature exactly; many neighbours are
        // Strings or doubles, so a swap would still compile and silently mix up fields.
        mPresenter.updateBillSettings(terminalId, billId, waiterId, userName, clientId, clientName,
                clientCardId, deposit, service, discount, discountSum, accumulation, tableId, tableNumber, tableDeposit,
                hallId, hallTitle, description, peopleCount, tablePriceForMinute, tableMinTime, restaurantIds, deposits, amount, actId, hostessId, hostessName);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the activity stays open here; it finishes only through
        // returnResult or the dialog branches that call finish.
        mPresenter.exitView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult => " + requestCode);

        // A cancelled picker leaves the bill unchanged, because nothing is forwarded to the
        // presenter.
        if (resultCode != RESULT_OK) return;

        if (requestCode == RequestCodes.CLIENT_LIST_ACTIVITY) {

            // Client pick: the deposit again defaults to -1 so a missing value keeps the "not
            // updated" marker instead of showing a zero balance.
            final String clientId = data.getStringExtra("clientId");
            final String clientName = data.getStringExtra("clientName");
            final String clientCardId = data.getStringExtra("clientCardId");
            final int discount = data.getIntExtra("discount", 0);
            final int accumulation = data.getIntExtra("accumulation", 0);
            final double deposit = data.getDoubleExtra("deposit", -1);

            // The acting waiter comes from BaseActivity, not from the bill's stored waiter.
            mPresenter.addClientToBill(getWaiterId(), clientId, clientName, clientCardId, discount, accumulation, deposit);

        } else if (requestCode == RequestCodes.HALL_PLAN_ACTIVITY) {

            final String tableId = data.getStringExtra("tableId");
            final String tableNumber = data.getStringExtra("tableNumber");
            final String hallId = data.getStringExtra("hallId");
            final String hallTitle = data.getStringExtra("hallTitle");
            // -1 means the hall picker sent no service percent for the table.
            final int service = data.getIntExtra("service", -1);
            final double tablePriceForMinute = data.getDoubleExtra("tablePriceForMinute", 0);
            final double tableDeposit = data.getDoubleExtra("tableDeposit", 0);
            final int tableMinTime = data.getIntExtra("tableMinTime", 0);

            final int opening_service;

            // Falls back to the BaseActivity default only for the -1 marker; a table with service
            // 10 opens at 10 %, and a table sending 0 keeps 0 rather than the default.
            if (service == -1) opening_service = this.getDefaultServicePercent();
            else opening_service = service;

            mPresenter.addTableToBill(tableId, tableNumber, hallId, hallTitle, tableDeposit, tablePriceForMinute,
                    tableMinTime, opening_service);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter resumes before checkServiceState runs.
        mPresenter.resume();
        this.checkServiceState();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Showing dialogs are dismissed on destroy, because Android reports a leaked window when
        // an activity is destroyed with a dialog still attached.
        mPresenter.destroy();
        this.dismissAnyOpenedDialog();
    }

    @Override
    public void showResult(UIBillSettings uiBillSettings) {
        LogManager.print(TAG, "showResult");
        // Every presenter update rewrites all rows from the full settings object, not just the
        // changed field.
        this.setValues(uiBillSettings);
    }

    @Override
    public void showNoPermissionMessage(String password, int code) {
        LogManager.print(TAG, "showNoPermissionMessage");
        // The first argument is passed to the login dialog as its permission value; the entered
        // password returns through the PERMISSION_LOGIN_DIALOG branch to
        // checkPermissionWithPassword.
        this.openLoginDialog(password, code);
    }

    @Override
    public void showUsersWithCurrentPermission(ArrayList<UIUser> uiUsers) {
        LogManager.print(TAG, "showUsersWithCurrentPermission");
        // Nothing is shown if the list is empty.
        this.openAuthorizedClientsLists(uiUsers);
    }

    @Override
    public void openHallPlanView(String hallId) {
        LogManager.print(TAG, "openHallPlanView");
        // The hall id is not passed on: HallListActivity starts with no extras, and its pick
        // returns through the HALL_PLAN_ACTIVITY branch of onActivityResult.
        this.openHallView();
    }

    @Override
    public void openClientListView(String waiterId, String clientId) {
        LogManager.print(TAG, "openClientListView");
        // The chosen client returns through the CLIENT_LIST_ACTIVITY branch of onActivityResult.
        this.openClientView(waiterId, clientId);
    }

    @Override
    public void openWaiterListView(ArrayList<UIUser> list, String currentId, String name) {
        LogManager.print(TAG, "openWaiterListView");
        // The chosen waiter returns through the USER_LIST_DIALOG branch, which calls changeUser.
        this.openWaiterList(list, currentId, name);
    }

    @Override
    public void openPeopleCountView(int value) {
        LogManager.print(TAG, "openPeopleCountView");
        // Opens the shared value dialog as type 1, so its answer goes to changePeopleCount.
        openPeopleCountDialog(value);
    }

    @Override
    public void openDiscountView(int discountType, double value, double sum) {
        LogManager.print(TAG, "openDiscountView");
        // The answer returns through the DISCOUNT_DIALOG branch with a percent and a sum,
        // forwarded together to setDiscount.
        this.openDiscountDialog(discountType, value, sum);
    }

    @Override
    public void openServiceView(int value) {
        LogManager.print(TAG, "openServiceView");
        // Opens the shared value dialog as type 0, so its answer goes to setService.
        this.openServiceDialog(value);
    }

    @Override
    public void openDescriptionView(String value) {
        LogManager.print(TAG, "openDescriptionView");
        // The edited text returns through the DESCRIPTION_DIALOG branch to addBillDescription.
        this.openDescriptionDialog(value);
    }

    @Override
    public void openHostessView(ArrayList<UIUser> uiUsers, String waiterId) {
        LogManager.print(TAG, "openHostessView");
        // The hostess pick is handled by the hostess dialog's own lambda, not by onDialogCallback.
        this.openHostessList(uiUsers, waiterId, waiterId);
    }

    @Override
    public void exitView(UIBillSettings uiBillSettings, boolean timeOrderIsMade) {
        LogManager.print(TAG, "exitView");
        // The progress dialog is hidden before returnResult finishes the activity.
        this.showLoading(false);
        this.returnResult(uiBillSettings, timeOrderIsMade);
    }

    @Override
    public void askUserToSaveSettings() {
        LogManager.print(TAG, "askUserToSaveSettings");
        // The answer arrives as OK_CANCEL_DIALOG: OK saves through updateBill, while cancel
        // finishes with no result set, so the caller receives RESULT_CANCELED.
        this.showMessageDialog();
    }

    @Override
    public void showDataLoadErrorAndExit() {
        LogManager.print(TAG, "askUserToSaveSettings");
        // OK retries loading the bill id from the launch intent; cancel returns RESULT_OK carrying
        // only the exit_view flag.
        this.showDataLoadErrorDialog();
    }

    @Override
    public void showLoading(boolean isLoading) {
        LogManager.print(TAG, "showLoading");
        // Uses the same BaseActivity progress dialog as showError; here it passes isLoading, false
        // and -1, where showError passes true, true and the error code.
        this.showProgressDialog(this, this, mSuccessMessage, isLoading, false, -1);
    }

    @Override
    public void showError(int errorCode) {
        LogManager.print(TAG, "showError");
        this.showProgressDialog(this, this, mSuccessMessage, true, true, errorCode);
    }

    @Override
    public void showDepositUpdateProgress() {
        LogManager.print(TAG, "showDepositUpdateProgress");
        // Replaces the deposit text with the loading string while a refresh runs.
        mDepositView.setText(R.string.loading);
        this.disableAllViews(true);
    }

    @Override
    public void showDepositUpdateFinish() {
        LogManager.print(TAG, "showDepositUpdateFinish");
        // Clears the loading text; only setValues writes an actual deposit amount into this view.
        mDepositView.setText("");
        this.disableAllViews(false);
    }

    @Override
    public void showDepositUpdateCancel() {
        LogManager.print(TAG, "showDepositUpdateCancel");
        this.disableAllViews(false);
    }

    @Override
    public void showDiscountServiceError(int errorCode, PaymentsAndServicesInfo paymentsAndServicesInfo) {
        LogManager.print(TAG, "showDiscountServiceError -> " + errorCode);
        // The discount and accumulation errors both open the same error dialog, and only the error
        // code is shown.
        this.openErrorDialog(errorCode, paymentsAndServicesInfo);
    }

    @Override
    public void showAccumulationServiceError(int errorCode, PaymentsAndServicesInfo paymentsAndServicesInfo) {
        LogManager.print(TAG, "showAccumulationServiceError -> " + errorCode);
        this.openErrorDialog(errorCode, paymentsAndServicesInfo);
    }

    /**
     * Each row's container takes the tap while the TextView inside it shows the value; every tap
     * is delegated to the presenter, which decides what opens next.
     */
    private void initViews() {
        //waiter
        final View waiterContainer = this.findViewById(R.id.waiterContainer);
        mWaiterView = this.findViewById(R.id.waiter);
        // Rows that pass getCurrentUser hand the presenter the logged-in waiter id along with the
        // request.
        waiterContainer.setOnClickListener(v -> mPresenter.openUserListView(this.getCurrentUser()));

        //table
        final View tableContainer = this.findViewById(R.id.tableContainer);
        mTableView = this.findViewById(R.id.table);
        tableContainer.setOnClickListener(v -> mPresenter.openHallListView());

        //service
        final View serviceContainer = this.findViewById(R.id.serviceContainer);
        mServiceView = this.findViewById(R.id.service);
        serviceContainer.setOnClickListener(v -> mPresenter.openServiceView(this.getCurrentUser()));

        //people count
        final View peopleCountContainer = this.findViewById(R.id.peopleCountContainer);
        mPeopleCountView = this.findViewById(R.id.peopleCount);
        peopleCountContainer.setOnClickListener(v -> mPresenter.openPeopleCountView());

        //client
        final View clientContainer = this.findViewById(R.id.clientContainer);
        mClientView = this.findViewById(R.id.client);
        clientContainer.setOnClickListener(v -> mPresenter.openClientView(this.getCurrentUser()));

        //discount
        final View discountContainer = this.findViewById(R.id.discountContainer);
        mDiscountView = this.findViewById(R.id.discount);
        mDiscountTitleView = this.findViewById(R.id.discountTitleView);
        discountContainer.setOnClickListener(v -> mPresenter.openDiscountView(this.getCurrentUser()));

        //deposit
        mDepositContainer = this.findViewById(R.id.depositContainer);
        mDepositView = this.findViewById(R.id.deposit);
        // The deposit row is visible only while a client is attached (see setValues), so this
        // handler runs only for a bill that has a client.
        mDepositContainer.setOnClickListener(v -> mPresenter.handleDeposit());

        //description
        final View descriptionContainer = this.findViewById(R.id.descriptionContainer);
        mDescriptionView = this.findViewById(R.id.description);
        descriptionContainer.setOnClickListener(v -> mPresenter.openDescriptionView());

        //hostess
        final View hostessContainer = this.findViewById(R.id.hostessContainer);
        mHostessNameView = this.findViewById(R.id.hostess);
        hostessContainer.setOnClickListener(v -> mPresenter.openHostessName());

        //done button
        this.findViewById(R.id.doneBtn).setOnClickListener(v -> mPresenter.updateBill());

        // The accumulation row has no click listener; it only displays the client's value.
        mAccumulationView = this.findViewById(R.id.accumulation);
    }

    private void setValues(UIBillSettings uiBillSettings) {
        // Percent values get a " %" suffix, e.g. a service of 10 shows as "10 %".
        final String service = uiBillSettings.service + " %";
        final String accumulation = uiBillSettings.accumulation + " %";
        final String discount = uiBillSettings.discount + " %";

        mWaiterView.setText(uiBillSettings.userName);
        // A null client name, description or hostess shows as an empty row.
        mClientView.setText(uiBillSettings.clientName == null ? "" : uiBillSettings.clientName);
        mDepositView.setText(String.valueOf(uiBillSettings.clientDeposit));
        mTableView.setText(uiBillSettings.getTableAndHallName());
        mPeopleCountView.setText(String.valueOf(uiBillSettings.peopleCount));
        mServiceView.setText(service);
        mDescriptionView.setText(uiBillSettings.description == null ? "" : uiBillSettings.description);
        mHostessNameView.setText(uiBillSettings.guestHostessName == null ? "" : uiBillSettings.guestHostessName);

        // The deposit row is hidden whenever no client is attached.
        if (uiBillSettings.clientId == null) {
            mDepositContainer.setVisibility(View.GONE);
        } else {
            mDepositContainer.setVisibility(View.VISIBLE);
        }

        if (uiBillSettings.clientDeposit == -1) {
            mDepositView.setText(R.string.deposit_is_not_updated);
        }

        // A sum discount is shown only when the percent is 0: percent 0 with sum 50 shows the
        // sum_discount title and the formatted 50, percent 5 shows "5 %" even if a sum is set, and
        // both zero show "0 %".
        if (uiBillSettings.discount == 0 && uiBillSettings.sumDiscount > 0) {
            mDiscountTitleView.setText(R.string.sum_discount);
            mDiscountView.setText(mUtils.getFormattedString(uiBillSettings.sumDiscount));
        } else {
            mDiscountTitleView.setText(R.string.discount);
            mDiscountView.setText(discount);
        }

        // Final deposit text: -1 shows the not-updated message, and any other value, including 0,
        // is formatted as money.
        if (uiBillSettings.clientDeposit == -1) {
            mDepositView.setText(R.string.deposit_is_not_updated);
        } else {
            mDepositView.setText(mUtils.getFormattedString(uiBillSettings.clientDeposit));
        }

        //accumulation
        if (uiBillSettings.accumulation > 0) {
            this.findViewById(R.id.accumulationContainer).setVisibility(View.VISIBLE);
            this.findViewById(R.id.accumulationDivider).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.accumulationContainer).setVisibility(View.GONE);
            this.findViewById(R.id.accumulationDivider).setVisibility(View.GONE);
        }
        mAccumulationView.setText(accumulation);
    }

    /**
     * Writes the settings back under the launch keys, plus is_time_table from the presenter, so
     * the caller can apply them or pass them into this screen again.
     */
    private void returnResult(UIBillSettings uiBillSettings, boolean timeOrderIsMade) {
        final Intent result = new Intent();

        result.putExtra("billId", uiBillSettings.billId);
        result.putExtra("waiterId", uiBillSettings.userId);
        result.putExtra("user_name", uiBillSettings.userName);
        result.putExtra("clientId", uiBillSettings.clientId);
        result.putExtra("clientName", uiBillSettings.clientName);
        result.putExtra("clientCardId", uiBillSettings.clientCardId);
        result.putExtra("deposit", uiBillSettings.clientDeposit);
        result.putExtra("tableId", uiBillSettings.tableId);
        result.putExtra("tableNumber", uiBillSettings.tableName);
        result.putExtra("tableDeposit", uiBillSettings.tableDeposit);
        result.putExtra("hallId", uiBillSettings.hallId);
        result.putExtra("hallTitle", uiBillSettings.hallTitle);
        result.putExtra("discount", uiBillSettings.discount);
        result.putExtra("discount_sum", uiBillSettings.sumDiscount);
        result.putExtra("service", uiBillSettings.service);
        result.putExtra("description", uiBillSettings.description);
        result.putExtra("people_count", uiBillSettings.peopleCount);
        result.putExtra("tablePriceForMinute", uiBillSettings.timePrice);
        result.putExtra("tableMinTime", uiBillSettings.minTime);
        result.putExtra("deposits", uiBillSettings.deposits);
        result.putExtra("restaurantIds", uiBillSettings.restaurants);
        result.putExtra("deposit", uiBillSettings.clientDeposit);
        result.putExtra("is_time_table", timeOrderIsMade);
        result.putExtra("accumulation", uiBillSettings.accumulation);
        result.putExtra("hostessId", uiBillSettings.guestHostessId);
        result.putExtra("hostessName", uiBillSettings.guestHostessName);

        // RESULT_OK is set before finish so the caller receives the extras.
        this.setResult(RESULT_OK, result);
        this.finish();
    }

    /**
     * Only dialogs that were created and are showing get dismissed; untouched fields are still
     * null and are skipped.
     */
    private void dismissAnyOpenedDialog() {
        if (mValueDialog != null && mValueDialog.isShowing()) mValueDialog.dismiss();
        if (mDescriptionDialog != null && mDescriptionDialog.isShowing()) mDescriptionDialog.dismiss();
        if (mDiscountDialog != null && mDiscountDialog.isShowing()) mDiscountDialog.dismiss();
        if (mUserListDialog != null && mUserListDialog.isShowing()) mUserListDialog.dismiss();
        if (mHostessListDialog != null && mHostessListDialog.isShowing()) mHostessListDialog.dismiss();
        if (mLoginDialog != null && mLoginDialog.isShowing()) mLoginDialog.dismiss();
        if (mUserWithPermissionDialog != null && mUserWithPermissionDialog.isShowing()) mUserWithPermissionDialog.dismiss();
        if (mUserListDialog != null && mUserListDialog.isShowing()) mUserListDialog.dismiss();
        if (mDataLoadErrorDialog != null && mDataLoadErrorDialog.isShowing()) mDataLoadErrorDialog.dismiss();
        if (mErrorDialog != null && mErrorDialog.isShowing()) mErrorDialog.dismiss();
    }

    /**
     * The current user for permission-sensitive taps is the waiter id held by BaseActivity.
     */
    private String getCurrentUser() {
        return this.getWaiterId();
    }

    /**
     * The soft-input mode asks for the keyboard as soon as the dialog shows, and the value is set
     * before show so the old text appears at once.
     */
    private void openDescriptionDialog(String value) {
        if (mDescriptionDialog == null)
            mDescriptionDialog = new DescriptionDialog(this, this);
        if (mDescriptionDialog.getWindow() != null)
            mDescriptionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mDescriptionDialog.setValue(value);
        mDescriptionDialog.show();
    }

    private void openDiscountDialog(int discountType, double discount, double sumDiscount) {
        if (mDiscountDialog == null)
            mDiscountDialog = new DiscountDialog(this, this);
        if (mDiscountDialog.getWindow() != null)
            mDiscountDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mDiscountDialog.setValue(discountType, discount, sumDiscount);
        mDiscountDialog.show();
    }

    /**
     * Service and people count share one dialog instance; the first setValue argument is the type
     * that the VALUE_DIALOG branch reads back.
     */
    private void openServiceDialog(int value) {
        if (mValueDialog == null)
            mValueDialog = new ValueDialog(this, this);
        if (mValueDialog.getWindow() != null)
            mValueDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mValueDialog.setValue(0, value);
        mValueDialog.show();
    }

    private void openPeopleCountDialog(int value) {
        if (mValueDialog == null)
            mValueDialog = new ValueDialog(this, this);
        if (mValueDialog.getWindow() != null)
            mValueDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mValueDialog.setValue(1, value);
        mValueDialog.show();
    }

    /**
     * This dialog's callback only logs, so dismissing an error never changes the bill settings.
     */
    private void openErrorDialog(int errorCode, PaymentsAndServicesInfo paymentsAndServicesInfo) {
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(this, new DialogCallback() {
                @Override
                public void onDialogCallback(int actionId, Bundle data) {
                    LogManager.print(BillSettingsActivity.TAG, "onDialogCallback -> " + actionId);
                }
            });
        }
        mErrorDialog.setValues(errorCode);
        mErrorDialog.show();
    }

    private void openHallView() {
        // The result arrives in onActivityResult under HALL_PLAN_ACTIVITY.
        this.startActivityForResult(new Intent(this, HallListActivity.class), RequestCodes.HALL_PLAN_ACTIVITY);
    }

    private void openWaiterList(ArrayList<UIUser> list, String currentId, String name) {
        if (mUserListDialog == null)
            mUserListDialog = new UserListDialog(this, this);
        // Values are reset on every open because the dialog instance is reused.
        mUserListDialog.setValues(list, currentId, name);
        mUserListDialog.show();
    }

    private void openHostessList(ArrayList<UIUser> list, String currentId, String name) {
        if (mHostessListDialog == null)
            mHostessListDialog = new UserListDialog(this, (actionId, data) -> {
                final String hostessId = data.getString("waiterId");
                final String hostessName = data.getString("user_name");
                mPresenter.changeHostess(hostessId, hostessName);
            });
        mHostessListDialog.setValues(list, currentId, name);
        mHostessListDialog.show();
    }

    private void openClientView(String waiterId, String clientId) {
        // Passes the acting waiter and the currently attached client id; the pick returns under
        // CLIENT_LIST_ACTIVITY.
        final Intent intent = new Intent(this, ClientListActivity.class);
        intent.putExtra("waiterId", waiterId);
        intent.putExtra("clientId", clientId);
        this.startActivityForResult(intent, RequestCodes.CLIENT_LIST_ACTIVITY);
    }

    private void openLoginDialog(String permission, int permissionType) {
        if (mLoginDialog == null)
            mLoginDialog = new PermissionLoginDialog(this, this);
        // The keyboard is requested up front for password entry; the answer comes back as
        // PERMISSION_LOGIN_DIALOG with "password" and "permission".
        if (mLoginDialog.getWindow() != null)
            mLoginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mLoginDialog.setValues(permission, permissionType, 0, true);
        mLoginDialog.show();
    }

    private void openAuthorizedClientsLists(ArrayList<UIUser> users) {
        if (mUserWithPermissionDialog == null)
            mUserWithPermissionDialog = new UserWithPermissionDialog(this);
        if (users.size() > 0) {
            mUserWithPermissionDialog.setValues(users);
            mUserWithPermissionDialog.show();
        }
    }

    private void showMessageDialog() {
        if (mOkCancelDialog == null)
            mOkCancelDialog = new OkCancelDialog(this, this);
        // The second argument is passed as null; OK or cancel returns through OK_CANCEL_DIALOG.
        mOkCancelDialog.setValues(this.getString(R.string.bill_settings_save_message), null);
        mOkCancelDialog.show();
    }

    private void showDataLoadErrorDialog() {
        if (mDataLoadErrorDialog == null)
            mDataLoadErrorDialog = new DataLoadErrorDialog(this, this);
        // Retry or exit returns through DATA_LOAD_ERROR_DIALOG.
        mDataLoadErrorDialog.setValues(this.getString(R.string.error_in_loading_data_after_query), null);
        mDataLoadErrorDialog.show();
    }

    @Override
    public void onDialogCallback(int actionId, Bundle data) {
        // Routes each dialog answer to the presenter by action id; unknown ids are only logged.
        LogManager.print(TAG, "onDialogCallback => " + actionId);

        if (actionId == RequestCodes.PERMISSION_LOGIN_DIALOG) {
            final String password = data.getString("password");
            final String permission = data.getString("permission");
            mPresenter.checkPermissionWithPassword(this.getWaiterId(), password, permission);
        } else if (actionId == RequestCodes.VALUE_DIALOG) {
            final String result = data.getString("result");
            final int valueType = data.getInt("type");
            // The result must be an integer string, since Integer.parseInt throws
            // NumberFormatException otherwise; types other than 0 and 1 are ignored.
            if (valueType == 0) mPresenter.setService(Integer.parseInt(result));
            else if (valueType == 1) mPresenter.changePeopleCount(Integer.parseInt(result));
        } else if (actionId == RequestCodes.DESCRIPTION_DIALOG) {
            final String value = data.getString("result");
            mPresenter.addBillDescription(value);
        } else if (actionId == RequestCodes.USER_LIST_DIALOG) {
            final String waiterId = data.getString("waiterId");
            final String waiterName = data.getString("user_name");
            mPresenter.changeUser(waiterId, waiterName);
        } else if (actionId == RequestCodes.DISCOUNT_DIALOG) {
            final int discount = data.getInt("discount");
            final double discountSum = data.getDouble("discount_sum");
            mPresenter.setDiscount(discount, discountSum);
        } else if (actionId == RequestCodes.OK_CANCEL_DIALOG) {
            // Cancel finishes without setting a result, so the caller gets RESULT_CANCELED and
            // none of the edits are returned.
            if (data.getBoolean("ok")) mPresenter.updateBill();
            else this.finish();
        } else if (actionId == RequestCodes.DATA_LOAD_ERROR_DIALOG) {
            if (data.getBoolean("ok")) {
                // Retry reloads the bill whose id came in the launch intent.
                final String billId = this.getIntent().getStringExtra("billId");
                mPresenter.loadData(billId);
            }
            else {
                // Exit returns RESULT_OK with only the exit_view flag and no settings extras,
                // which lets the caller tell it apart from a normal save.
                final Intent intent = new Intent();
                intent.putExtra("exit_view", true);
                this.setResult(RESULT_OK, intent);
                this.finish();
            }
        }
    }

    private void disableAllViews(boolean disabled) {
    }

}
