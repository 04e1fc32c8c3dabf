/*
 * Presents the settings of one bill (waiter, client, table, discount, service, guest count,
 * description, hostess) and keeps two copies of them: a working copy that the edit methods change
 * and redraw, and a snapshot taken after a load that isSettingChanged compares against. Data
 * arrives either from the caller through updateBillSettings or from the model through loadData.
 * Edits from the view go into the working copy, and updateBill sends it to the model only when it
 * differs from the snapshot. Asynchronous results and errors pass through handleResult and
 * handleError, which cache them while the view is paused so resume can replay them. Client
 * deposits are refreshed through a separate deposit model and merged into the working copy by the
 * same result handler.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.crypto.CryptoUtils;
import com.lorletor.waiter.crypto.PaymentsAndServicesInfo;
import com.lorletor.waiter.crypto.ServiceErrorCodes;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.model.BillSettingsModel;
import com.lorletor.waiter.model.DepositModel;
import com.lorletor.waiter.model.PermissionModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.table_models.UIClientDepositInfo;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIBillSettingsContainer;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.BillSettingsView;

/**
 * The bill load, the bill update and the converted deposit refresh all deliver the same container
 * type, so one handler serves them and the container's flags pick the branch.
 */
public class BillSettingsPresenter extends BasePresenter<UIBillSettingsContainer> {
    private static final String TAG = "BillSettingsPresenter";

    /**
     * Loads and updates the bill and supplies the sync id, settings and user list; its running
     * task is the one stopped in destroy.
     */
    private BillSettingsModel mModel;
    private BillSettingsView mView;
    /**
     * Checks permissions either by user id or by password, and lists the users who hold a
     * permission.
     */
    private PermissionModel mPermissionModel;
    /**
     * Runs the client deposit refresh; its isTaskRunning state lets handleDeposit act as a
     * start/stop toggle and makes updateDeposit skip a second request.
     */
    private DepositModel mDepositModel;

    /**
     * Working copy edited by the view; replaced as a whole when a load or update result arrives.
     */
    private UIBillSettings mBillSettings;
    /**
     * Snapshot of the settings at load time, written only by copyPreviousSettings and used as the
     * baseline for isSettingChanged and isTableNew.
     */
    private UIBillSettings mPrevBillSettings;
    /**
     * Set by addTableToBill when a table with a positive time price is chosen; makes isTableNew
     * report true even if the table id did not change.
     */
    private boolean mIsTableChanged;

    public BillSettingsPresenter(RepositoryFactory factory, BillSettingsView view) {
        super(factory);

        LogManager.print(TAG, "new instance");

        mView = view;
        mModel = new BillSettingsModel(factory);
        mPermissionModel = new PermissionModel(factory);
        mDepositModel = new DepositModel(factory);

        // Both settings objects start empty and non-null, so the edit methods and comparisons can
        // read them before any data has arrived.
        mBillSettings = new UIBillSettings();
        mPrevBillSettings = new UIBillSettings();
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;

        // Until the first settings are applied (updateBillSettings clears this flag) nothing is
        // replayed; afterwards any cached error and cached result are handled now that the view is
        // active.
        if (mIsFirstTime) {
            return;
        }

        // handleError ignores -1 and handleResult ignores null, so replaying when nothing was
        // cached has no effect.
        handleLastError(mLastCachedError);
        handleLastResult(mLastCachedResult);
    }

    @Override
    public void pause() {
        LogManager.print(TAG, "pause");
        // Results and errors that arrive while paused are cached instead of touching the view.
        mIsViewActive = false;
    }

    @Override
    public void destroy() {
        LogManager.print(TAG, "destroy");
        mIsViewActive = false;
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int errorId) {
        LogManager.print(TAG, "handleLastError");
        handleError(errorId);
    }

    @Override
    protected void handleLastResult(UIBillSettingsContainer data) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(data);
    }

    public void updateBill() {
        // A bill without an id is not sent to the model; the working copy goes straight back to
        // the view with the table-new flag. For an existing bill the model is called only when
        // isSettingChanged finds a difference from the snapshot.
        if (mBillSettings.billId == null) {
            mView.exitView(mBillSettings, isTableNew());
            return;
        }

        if (!isSettingChanged()) {
            mView.exitView(mBillSettings, isTableNew());
            return;
        }

        // On success the container goes through handleResult, whose isBillUpdate branch replaces
        // the working copy and exits; onCancel is the only callback here that hides the loading
        // indicator.
        AsyncCallback<UIBillSettingsContainer> callback = new AsyncCallback<UIBillSettingsContainer>() {

            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillSettingsContainer data) {
                handleResult(data);
            }

            @Override
            public void onFailure(int errorId) {
                handleError(errorId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {

            }

        };

        // The table-new flag is sent with the settings. For example, table 5 replaced by table 7,
        // or table 5 kept after addTableToBill with time price 200, both send true.
        mModel.updateBill(mBillSettings.billId, mBillSettings.userId, mBillSettings.clientId,
                mBillSettings.clientCardId,mBillSettings.tableId, mBillSettings.terminalId,
                mBillSettings.service, mBillSettings.discount, mBillSettings.sumDiscount,
                mBillSettings.peopleCount, mBillSettings.description,
                mBillSettings.tableDeposit, mBillSettings.clientDeposit, mBillSettings.restaurants,
                mBillSettings.deposits,
                isTableNew(), mBillSettings.actionId, mBillSettings.accumulation,
                mBillSettings.guestHostessId, mBillSettings.reserveId, callback);
    }

    public void exitView() {
        // Unsaved edits make the view ask the user whether to save instead of leaving.
        if (isSettingChanged()) {
            mView.askUserToSaveSettings();
        } else {
            // With no changes the working copy is returned; it holds the same compared fields as
            // the snapshot at this point, plus any refreshed deposit data.
            mView.exitView(mBillSettings, isTableNew());
        }
    }

    /**
     * The password and permission id alone decide the check; the user id is not checked and only
     * travels on to the screen that opens. On failure the view is given the users who hold that
     * permission.
     */
    public void checkPermissionWithPassword(String userId, String password, String permissionId) {
        boolean isSuccess = mPermissionModel.hasPermissionWithPassword(password, permissionId);
        if (isSuccess) {
            handleNavigation(userId, permissionId);
        } else {
            mView.showUsersWithCurrentPermission(mPermissionModel.getUsersWithPermission(permissionId));
        }
    }

    /**
     * Maps a permission id to the screen it unlocks; a null or unknown id opens nothing. Three of
     * these screens are also opened by openUserListView, openDiscountView and openServiceView,
     * which check the permission by user id instead.
     */
    private void handleNavigation(String userId, String permissionId) {
        if (permissionId == null) {
            return;
        }

        switch (permissionId) {
            case "set_client": {
                mView.openClientListView(userId, mBillSettings.clientId);
                break;
            }
            case "set_new_waiter": {
                mView.openWaiterListView(mModel.getUserList(), userId, mBillSettings.billId);
                break;
            }
            case "set_discount": {
                mView.openDiscountView(mBillSettings.discount, mBillSettings.sumDiscount,
                        mBillSettings.courseAmount);
                break;
            }
            case "set_service": {
                mView.openServiceView(mBillSettings.service);
                break;
            }
        }
    }

    /**
     * A null bill id is ignored. A successful result that is not a deposit, update or load-error
     * container reaches the last branch of handleResult, which replaces the working copy and takes
     * a new snapshot.
     */
    public void loadData(String billId) {
        if (billId == null) {
            return;
        }

        AsyncCallback<UIBillSettingsContainer> callback = new AsyncCallback<UIBillSettingsContainer>() {

            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillSettingsContainer data) {
                handleResult(data);
            }

            @Override
            public void onFailure(int errorId) {
                handleError(errorId);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {

            }

        };

        mModel.loadData(billId, callback);
    }

    private void updateDeposit(String clientId, String clientCardId) {
        // Does nothing while a refresh is already running or when either the client id or the card
        // id is missing, so a second request is not started while one runs.
        if (mDepositModel.isTaskRunning()) {
            return;
        }

        if (clientId == null || clientCardId == null) {
            return;
        }

        String syncId = getSyncId();
        // For card 42 the extra parameter is "client_card_id=42"; the card id is also passed on
        // its own.
        String extraParam = "client_card_id=" + clientCardId;

        // Start, failure and cancel all call showDepositUpdateProgress; only success changes data,
        // by converting the deposit info to a deposit container for handleResult.
        AsyncCallback<UIClientDepositInfo> callback = new AsyncCallback<UIClientDepositInfo>() {

            @Override
            public void onStart() {
                mView.showDepositUpdateProgress();
            }

            @Override
            public void onSuccess(UIClientDepositInfo data) {
                handleResult(convert(data));
            }

            @Override
            public void onFailure(int errorId) {
                mView.showDepositUpdateProgress();
            }

            @Override
            public void onCancel() {
                mView.showDepositUpdateProgress();
            }

            @Override
            public void showProgress(int progress) {

            }

        };

        mDepositModel.updateDeposit(clientId, clientCardId, syncId, extraParam, callback);
    }

    public void handleDeposit() {
        // Acts as a toggle: a running refresh is stopped, and the view is told it was cancelled
        // and redrawn with the unchanged working copy; otherwise a refresh starts for the current
        // client and card, subject to updateDeposit's guards.
        if (mDepositModel.isTaskRunning()) {
            mDepositModel.stopDepositUpdate();
            mView.showDepositUpdateCancel();
            mView.showResult(mBillSettings);
        } else {
            updateDeposit(mBillSettings.clientId, mBillSettings.clientCardId);
        }
    }

    private String getSyncId() {
        // The sync id comes from the bill model and is sent with each deposit request.
        return mModel.getSyncId();
    }

    public void updateBillSettings(String terminalId, String billId, String userId, String userName,
                                   String clientId, String clientName, String clientCardId,
                                   double deposit, int service, int discount, double sumDiscount,
                                   int accumulation, String tableId, String tableName,
                                   double tableDeposit, String hallId, String hallName, String description,
                                   int peopleCount, double timePrice, int minTime,
                                   String[] restaurants, double[] deposits, double courseAmount,
                                   String actionId, String guestHostessId, String guestHostessName) {
        // Fills the working copy from the caller's values, then snapshots it, so later edits are
        // measured against these values. The deposit argument becomes clientDeposit and hallName
        // becomes hallTitle.
        if (mBillSettings == null) {
            mBillSettings = new UIBillSettings();
        }

        mBillSettings.terminalId = terminalId;
        mBillSettings.billId = billId;
        mBillSettings.userId = userId;
        mBillSettings.userName = userName;
        mBillSettings.clientId = clientId;
        mBillSettings.clientName = clientName;
        mBillSettings.clientDeposit = deposit;
        mBillSettings.service = service;
        mBillSettings.discount = discount;
        mBillSettings.sumDiscount = sumDiscount;
        mBillSettings.accumulation = accumulation;
        mBillSettings.tableId = tableId;
        mBillSettings.hallId = hallId;
        mBillSettings.tableName = tableName;
        mBillSettings.hallTitle = hallName;
        mBillSettings.tableDeposit = tableDeposit;
        mBillSettings.description = description;
        mBillSettings.peopleCount = peopleCount;
        mBillSettings.clientCardId = clientCardId;
        mBillSettings.minTime = minTime;
        mBillSettings.timePrice = timePrice;
        mBillSettings.deposits = deposits;
        mBillSettings.restaurants = restaurants;
        mBillSettings.courseAmount = courseAmount;
        mBillSettings.actionId = actionId;
        mBillSettings.guestHostessId = guestHostessId;
        mBillSettings.guestHostessName = guestHostessName;

        // The snapshot is taken before showing, so the view starts in an unchanged state and
        // exitView leaves without asking.
        copyPreviousSettings();

        mView.showResult(mBillSettings);
        // Clearing this flag lets later resume calls replay cached errors and results.
        mIsFirstTime = false;
    }

    public void addTableToBill(String tableId, String tableName, String hallId, String hallName,
                               double tableDeposit, double timePrice, int minTime, int service) {
        // Changes only the table fields and service and leaves the snapshot alone, so a different
        // table id shows up both as a change and as a new table.
        if (mBillSettings == null) {
            mBillSettings = new UIBillSettings();
        }

        mBillSettings.tableId = tableId;
        mBillSettings.hallId = hallId;
        mBillSettings.tableName = tableName;
        mBillSettings.hallTitle = hallName;
        mBillSettings.tableDeposit = tableDeposit;
        mBillSettings.timePrice = timePrice;
        mBillSettings.minTime = minTime;
        mBillSettings.service = service;

        // Example: table 7 with time price 150 sets the flag, so isTableNew is true even if table
        // 7 was already on the bill; a null table or a price of 0 clears it.
        if (tableId == null || timePrice <= 0) {
            mIsTableChanged = false;
        } else {
            mIsTableChanged = true;
        }

        mView.showResult(mBillSettings);
    }

    public void addClientToBill(String userId, String clientId, String clientName,
                                String clientCardId, int discount, int accumulation, double deposit) {
        InfoSettings info = mModel.getSettings();
        // Discount and accumulation for a client are applied only when the decoded payment info
        // enables them; if it cannot be decoded both are treated as inactive and set to 0, and a
        // card value dropped this way is reported to the view.
        PaymentsAndServicesInfo payments = CryptoUtils.decodeAuthKey(info.authKey, info.deviceId);

        boolean isDiscountActive = false;
        if (payments != null) {
            isDiscountActive = payments.isDiscountActive();
        }

        boolean isAccumulationActive = false;
        if (payments != null) {
            isAccumulationActive = payments.isAccumulationActive();
        }

        if (mBillSettings == null) {
            mBillSettings = new UIBillSettings();
        }

        // The previous client id and deposit flag are read before being overwritten, so choosing
        // the same client again can restore the flag below.
        String prevClientId = mBillSettings.clientId;
        boolean isDepositUpdated = mBillSettings.isDepositUpdated;

        mBillSettings.clientDeposit = deposit;
        mBillSettings.isDepositUpdated = false;
        mBillSettings.clientId = clientId;
        mBillSettings.clientName = clientName;
        mBillSettings.clientCardId = clientCardId;

        // Example: discount 10 while discounts are not enabled stores 0 and, because 10 > 0,
        // reports an error, DISCOUNT_NOT_ACTIVATED when nothing was decoded or the decoded info's
        // own code otherwise; a discount of 0 is stored with no error.
        if (isDiscountActive) {
            mBillSettings.discount = discount;
        } else {
            mBillSettings.discount = 0;
            if (discount > 0) mView.showDiscountServiceError(payments == null
                    ? ServiceErrorCodes.DISCOUNT_NOT_ACTIVATED : payments.getDiscountServiceError(), payments);
        }

        if (isAccumulationActive) {
            mBillSettings.accumulation = accumulation;
        } else {
            mBillSettings.accumulation = 0;
            if (accumulation > 0) mView.showAccumulationServiceError(payments == null
                    ? ServiceErrorCodes.ACCUMULATION_NOT_ACTIVATED : payments.getAccumulationServiceError(), payments);
        }

        // The view is redrawn before any deposit refresh starts; a null client stops here, so
        // clearing the client never triggers a refresh.
        mView.showResult(mBillSettings);

        if (clientId == null) {
            return;
        }

        // Same client selected again: keep the previous deposit state
        if (clientId.equals(prevClientId)) {
            mBillSettings.isDepositUpdated = isDepositUpdated;
        }

        // A new client, or the same client whose deposit was not yet refreshed, triggers a refresh
        // through updateDeposit.
        if (!mBillSettings.isDepositUpdated) {
            updateDeposit(clientId, clientCardId);
        }
    }

    /**
     * These edit methods change only the working copy and redraw; the snapshot is left alone, so
     * isSettingChanged sees each edit.
     */
    public void changeUser(String userId, String userName) {
        mBillSettings.userId = userId;
        mBillSettings.userName = userName;
        mView.showResult(mBillSettings);
    }

    public void addBillDescription(String description) {
        mBillSettings.description = description;
        mView.showResult(mBillSettings);
    }

    public void changePeopleCount(int peopleCount) {
        mBillSettings.peopleCount = peopleCount;
        mView.showResult(mBillSettings);
    }

    /**
     * The percentage and the money discount are both stored, and isSettingChanged compares each of
     * them separately.
     */
    public void setDiscount(int discount, double sumMoneyDiscount) {
        mBillSettings.sumDiscount = sumMoneyDiscount;
        mBillSettings.discount = discount;
        mView.showResult(mBillSettings);
    }

    public void setService(int service) {
        mBillSettings.service = service;
        mView.showResult(mBillSettings);
    }

    public void changeHostess(String guestHostessId, String guestHostessName) {
        mBillSettings.guestHostessId = guestHostessId;
        mBillSettings.guestHostessName = guestHostessName;
        mView.showResult(mBillSettings);
    }

    /**
     * Opens the client list without a permission check, unlike the waiter, discount and service
     * screens.
     */
    public void openClientView(String userId) {
        mView.openClientListView(userId, mBillSettings.clientId);
    }

    public void openHallListView() {
        mView.openHallPlanView(mBillSettings.hallId);
    }

    public void openUserListView(String userId) {
        // Permission is checked for the given user id; without it the view gets the permission id
        // and 0 instead of the screen.
        boolean isSuccess = mPermissionModel.hasPermission(
                userId, "set_new_waiter");

        if (isSuccess) {
            mView.openWaiterListView(mModel.getUserList(), userId, mBillSettings.billId);
        } else {
            mView.showNoPermissionMessage("set_new_waiter", 0);
        }
    }

    public void openPeopleCountView() {
        mView.openPeopleCountView(mBillSettings.peopleCount);
    }

    public void openDiscountView(String userId) {
        boolean isSuccess = mPermissionModel.hasPermission(
                userId, "set_discount");

        if (isSuccess) {
            mView.openDiscountView(mBillSettings.discount, mBillSettings.sumDiscount,
                    mBillSettings.courseAmount);
        } else {
            mView.showNoPermissionMessage("set_discount", 0);
        }
    }

    public void openServiceView(String userId) {
        boolean isSuccess = mPermissionModel.hasPermission(
                userId, "set_service");

        if (isSuccess) {
            mView.openServiceView(mBillSettings.service);
        } else {
            mView.showNoPermissionMessage("set_service", 0);
        }
    }

    public void openDescriptionView() {
        mView.openDescriptionView(mBillSettings.description);
    }

    public void openHostessName() {
        mView.openHostessView(mModel.getUserList(), mBillSettings.guestHostessId);
    }

    private void copyPreviousSettings() {
        // Copies field by field into the existing snapshot object instead of replacing it.
        // Deposits, restaurants, course amount and the deposit-updated flag are not copied, and
        // isSettingChanged does not compare them either.
        if (mPrevBillSettings == null) {
            mPrevBillSettings = new UIBillSettings();
        }

        mPrevBillSettings.terminalId = mBillSettings.terminalId;
        mPrevBillSettings.billId = mBillSettings.billId;
        mPrevBillSettings.userId = mBillSettings.userId;
        mPrevBillSettings.userName = mBillSettings.userName;
        mPrevBillSettings.clientId = mBillSettings.clientId;
        mPrevBillSettings.clientName = mBillSettings.clientName;
        mPrevBillSettings.clientDeposit = mBillSettings.clientDeposit;
        mPrevBillSettings.service = mBillSettings.service;
        mPrevBillSettings.discount = mBillSettings.discount;
        mPrevBillSettings.sumDiscount = mBillSettings.sumDiscount;
        mPrevBillSettings.accumulation = mBillSettings.accumulation;
        mPrevBillSettings.tableId = mBillSettings.tableId;
        mPrevBillSettings.hallId = mBillSettings.hallId;
        mPrevBillSettings.tableName = mBillSettings.tableName;
        mPrevBillSettings.hallTitle = mBillSettings.hallTitle;
        mPrevBillSettings.tableDeposit = mBillSettings.tableDeposit;
        mPrevBillSettings.description = mBillSettings.description;
        mPrevBillSettings.peopleCount = mBillSettings.peopleCount;
        mPrevBillSettings.clientCardId = mBillSettings.clientCardId;
        mPrevBillSettings.timePrice = mBillSettings.timePrice;
        mPrevBillSettings.minTime = mBillSettings.minTime;
        mPrevBillSettings.actionId = mBillSettings.actionId;
        mPrevBillSettings.guestHostessId = mBillSettings.guestHostessId;
        mPrevBillSettings.guestHostessName = mBillSettings.guestHostessName;
    }

    private boolean isSettingChanged() {
        // Each nullable id or text field counts as changed when exactly one side is null or both
        // are set and differ; two nulls count as equal. Example: snapshot description null and
        // working copy "window" returns true at the second description check. Display names,
        // terminal id, deposits, time price and minimum time are not compared directly.
        if (mPrevBillSettings.billId != null && mBillSettings.billId == null) {
            return true;
        }
        if (mPrevBillSettings.billId == null && mBillSettings.billId != null) {
            return true;
        }
        if (mPrevBillSettings.billId != null && !mBillSettings.billId.equals(mPrevBillSettings.billId)) {
            return true;
        }

        if (mPrevBillSettings.clientId != null && mBillSettings.clientId == null) {
            return true;
        }
        if (mPrevBillSettings.clientId == null && mBillSettings.clientId != null) {
            return true;
        }
        if (mPrevBillSettings.clientId != null && !mBillSettings.clientId.equals(mPrevBillSettings.clientId)) {
            return true;
        }

        if (mPrevBillSettings.clientCardId != null && mBillSettings.clientCardId == null) {
            return true;
        }
        if (mPrevBillSettings.clientCardId == null && mBillSettings.clientCardId != null) {
            return true;
        }
        if (mPrevBillSettings.clientCardId != null && !mBillSettings.clientCardId.equals(mPrevBillSettings.clientCardId)) {
            return true;
        }

        if (mPrevBillSettings.tableId != null && mBillSettings.tableId == null) {
            return true;
        }
        if (mPrevBillSettings.tableId == null && mBillSettings.tableId != null) {
            return true;
        }
        if (mPrevBillSettings.tableId != null && !mBillSettings.tableId.equals(mPrevBillSettings.tableId)) {
            return true;
        }

        if (mPrevBillSettings.hallId != null && mBillSettings.hallId == null) {
            return true;
        }
        if (mPrevBillSettings.hallId == null && mBillSettings.hallId != null) {
            return true;
        }
        if (mPrevBillSettings.hallId != null && !mBillSettings.hallId.equals(mPrevBillSettings.hallId)) {
            return true;
        }

        if (mPrevBillSettings.description != null && mBillSettings.description == null) {
            return true;
        }
        if (mPrevBillSettings.description == null && mBillSettings.description != null) {
            return true;
        }
        if (mPrevBillSettings.description != null && !mBillSettings.description.equals(mPrevBillSettings.description)) {
            return true;
        }

        if (mPrevBillSettings.actionId != null && mBillSettings.actionId == null) {
            return true;
        }
        if (mPrevBillSettings.actionId == null && mBillSettings.actionId != null) {
            return true;
        }
        if (mPrevBillSettings.actionId != null && !mBillSettings.actionId.equals(mPrevBillSettings.actionId)) {
            return true;
        }

        if (mPrevBillSettings.guestHostessId != null && mBillSettings.guestHostessId == null) {
            return true;
        }
        if (mPrevBillSettings.guestHostessId == null && mBillSettings.guestHostessId != null) {
            return true;
        }
        if (mPrevBillSettings.guestHostessId != null && !mBillSettings.guestHostessId.equals(mPrevBillSettings.guestHostessId)) {
            return true;
        }


        // Numeric fields use plain equality; the money discount is a double compared the same way.
        if (mPrevBillSettings.accumulation != mBillSettings.accumulation) {
            return true;
        }
        if (mPrevBillSettings.discount != mBillSettings.discount) {
            return true;
        }
        if (mPrevBillSettings.sumDiscount != mBillSettings.sumDiscount) {
            return true;
        }
        if (mPrevBillSettings.service != mBillSettings.service) {
            return true;
        }
        if (mPrevBillSettings.peopleCount != mBillSettings.peopleCount) {
            return true;
        }
        // equals is called on the snapshot's user id, so that value must be non-null when this
        // runs.
        if (!mPrevBillSettings.userId.equals(mBillSettings.userId)) {
            return true;
        }
        // A new or timed table counts as a change even when every compared field matches.
        if (isTableNew()) {
            return true;
        }

        return false;
    }

    private boolean isTableNew() {
        // No table means not new. Otherwise the table is new when its id differs from the
        // snapshot's or addTableToBill flagged a timed table. Example: snapshot table 5, working
        // table 5 and flag false give false; working table 7 gives true.
        if (mBillSettings.tableId == null) {
            return false;
        }

        if (mPrevBillSettings == null) {
            return true;
        }

        return !mBillSettings.tableId.equals(mPrevBillSettings.tableId) || isTimeTable();
    }

    private boolean isTimeTable() {
        return mIsTableChanged;
    }

    private UIBillSettingsContainer convert(UIClientDepositInfo depositInfo) {
        // Wraps deposit info so it can travel through handleResult; isDeposit selects the deposit
        // branch there.
        UIBillSettingsContainer container = new UIBillSettingsContainer();
        container.deposit = depositInfo.deposit;
        container.isDeposit = true;
        container.depositInfo = depositInfo;
        return container;
    }

    private void handleError(int errorId) {
        // -1 means no error and is ignored. While the view is paused only the latest error is
        // kept; once shown, the cache is reset to -1 so resume does not show it again.
        if (errorId == -1) {
            return;
        }

        if (!mIsViewActive) {
            mLastCachedError = errorId;
            return;
        }

        mView.showError(errorId);
        mLastCachedError = -1;
    }

    private void handleResult(UIBillSettingsContainer container) {
        if (container == null) {
            return;
        }
        // While paused only the latest container is kept, replacing an earlier one; resume passes
        // it back here.
        if (!mIsViewActive) {
            mLastCachedResult = container;
            return;
        }

        // For a deposit result the client deposit always updates, but per-restaurant deposits and
        // restaurants are kept only for a bill without an id and with deposit info present;
        // otherwise they are cleared.
        if (container.isDeposit) {
            mBillSettings.clientDeposit = container.deposit.deposit;

            if (mBillSettings.billId == null && container.depositInfo != null) {
                mBillSettings.deposits = container.depositInfo.deposits;
                mBillSettings.restaurants = container.depositInfo.restaurants;
            } else {
                mBillSettings.deposits = null;
                mBillSettings.restaurants = null;
            }

            mView.showDepositUpdateFinish();
            mView.showResult(mBillSettings);
        } else if (container.isBillUpdate) {
            // For an update result the model's settings replace the working copy and the view
            // exits with the table-new flag computed against the old snapshot.
            mBillSettings = container.settings;
            mView.exitView(mBillSettings, isTableNew());
        } else if (container.isDataLoadError) {
            mView.showDataLoadErrorAndExit();
        } else {
            // Any other container is a fresh load: the working copy is replaced and snapshotted,
            // so it starts unchanged.
            mBillSettings = container.settings;

            copyPreviousSettings();
            mView.showResult(mBillSettings);
        }

        // Cleared after handling so a later resume does not apply the same container twice.
        mLastCachedResult = null;
    }

}
