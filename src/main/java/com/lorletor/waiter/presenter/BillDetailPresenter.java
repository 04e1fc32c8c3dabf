/*
 * Drives a bill screen. It keeps the saved bill, its saved course and table rows, and an unsaved
 * cart of courses, promotion bonus courses and time-billed tables, and it redraws BillDetailView
 * through showResult and updateCountView after it changes them. User edits change the cart in
 * place and then re-check promotions through ActionManager, which can add, replace or drop bonus
 * courses. Loading, saving, closing and table timers go to BillDetailModel with an AsyncCallback
 * whose success and failure lead into handleResult and handleError, which cache the latest outcome
 * while the view is paused. loadBillDetail or updateBillSettings has to run first, since most
 * operations read mBillSettings.
 */
package com.lorletor.waiter.presenter;

import android.util.Pair;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.marketing.ActionManager;
import com.lorletor.waiter.marketing.prize.InfoActionPrize1;
import com.lorletor.waiter.model.BillDetailModel;
import com.lorletor.waiter.model.PermissionModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIAction;
import com.lorletor.waiter.ui_models.UIActionContainer;
import com.lorletor.waiter.ui_models.UIActionCourse;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillDetailHolder;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.ui_models.UICourse;
import com.lorletor.waiter.ui_models.UICourseInCart;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.BillDetailView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The UIBillDetailHolder result carries a numeric type that handleResult dispatches on; that
 * method shows which state each type replaces.
 */
public class BillDetailPresenter extends BasePresenter<UIBillDetailHolder> {

    private BillDetailModel mModel;
    private PermissionModel mPermissionModel;
    /**
     * Unsaved regular course lines; increment and updateCourseInCart merge lines that have the
     * same course and the same modifier set into one line.
     */
    private ArrayList<UICourseInCart> mCoursesInCart;

    /**
     * Bonus lines granted by the selected promotion; they are cleared whenever that promotion
     * stops applying or is client-only and the client is unbound.
     */
    private ArrayList<UIActionCourse> mActionCoursesInCart;
    /**
     * Modifiers of saved bill courses, keyed by bill course id; increment copies them when a saved
     * course is ordered again.
     */
    private HashMap<String, ArrayList<UIBillCourseModifier>> mModifiersInBillCourses;
    private ArrayList<UITable> mTablesInCart;
    /**
     * Saved rows in display order; each container holds either a billCourse (isBillCourse true) or
     * a billTable. Positions from the view index this list, so handleResult clears and refills it
     * rather than replacing it.
     */
    private ArrayList<UIBillCourseContainer> mBillCourses;
    private ArrayList<UIBillCourse> mActionBillCourses;
    /**
     * Editable bill header; null until loadBillDetail, loadBillDetails or updateBillSettings
     * creates it. A null billId means the bill is not saved yet.
     */
    private UIBillSettings mBillSettings;
    private UIBill mBill;
    private BillDetailView mView;
    private String mReserveTableId;
    /**
     * Reserve of a new bill, set in loadBillDetail and written into the settings on save.
     */
    private String mReserveId;
    private String mNextBillId;
    /**
     * Course catalogue, loaded once on first use; increment resolves course ids only against it.
     */
    private ArrayList<UICourse> mCourses;
    /**
     * Promotion bound to the saved bill through mBillSettings.actionId, looked up lazily and
     * cached; it takes precedence over mAction.
     */
    private UIAction mBillAction;
    /**
     * Promotion picked for the cart; it applies only when the bill has none of its own.
     */
    private UIAction mAction;
    /**
     * Shared promotion service from the repository factory; it also keeps the promotions the user
     * chose to ignore.
     */
    private ActionManager mActionManager;

    private int TABLE_RESIGN = 1; // to handle case where, user opens resign table view
    private int COURSE_RESIGN = 2; // to handle case where, user opens resign course view
    /**
     * Item type for the close-bill permission prompt; all three values go to the view and come
     * back through checkPermissionWithPassword as itemType.
     */
    private int BILL_CLOSE = 3;


    private static final String TAG = "BillDetailPresenter";

    /**
     * The row and cart lists start empty rather than null, so the count and amount methods work
     * before any load; mBill, mBillSettings and mCourses stay null until loaded.
     */
    public BillDetailPresenter(RepositoryFactory repoFactory, BillDetailView view) {
        super(repoFactory);
        LogManager.print(TAG, "new instance");
        mView = view;
        mModel = new BillDetailModel(repoFactory);
        mPermissionModel = new PermissionModel(repoFactory);
        mActionManager = repoFactory.getActionManager();

        mBillCourses = new ArrayList<>();
        mActionBillCourses = new ArrayList<>();
        mTablesInCart = new ArrayList<>();
        mCoursesInCart = new ArrayList<>();
        mActionCoursesInCart = new ArrayList<>();
        mModifiersInBillCourses = new HashMap<>();
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;
        // Before the first callback has cleared mIsFirstTime there is nothing to replay. After
        // that, the cached error (-1 when none) and cached result (null when none) are dispatched
        // again, and each handler ignores its empty value.
        if(mIsFirstTime) return;

        handleLastError(mLastCachedError);
        handleLastResult(mLastCachedResult);
    }

    @Override
    public void pause() {
        LogManager.print(TAG, "pause");
        mIsViewActive = false;
    }

    @Override
    public void destroy() {
        LogManager.print(TAG, "destroy");
        mIsViewActive = false;
        // Asks the model to stop its running task; mIsViewActive is already false, so a result
        // that still arrives is only cached.
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int errorCode) {
        LogManager.print(TAG, "handleLastError");
        // Reads the field rather than the parameter; resume passes that same field, so both hold
        // the same value there.
        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UIBillDetailHolder result) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(result);
    }

    public void loadBillDetail(String billRef, String terminalId, String userId, String userName,
                               int service, String tableNumber, String tableName, double tableDeposit,
                               String hallNumber, String hallTitle, double timePrice, int minTime,
                               String reserveId, String description) {
        // The catalogue is fetched once per presenter and reused by later calls.
        if(mCourses == null) mCourses = mModel.loadCourses();

        // A null billRef opens a new bill: nothing is loaded, and the settings are built from the
        // table data with no bill id, no client, a clientDeposit of -1, one guest, and
        // shouldAddToCart set when timePrice is positive so that the time table enters the cart.
        if(billRef == null) {
            mReserveId = reserveId;
            mReserveTableId = tableNumber;
            updateBillSettings(terminalId, null, userId, userName,
                    null, null, null, -1, service, 0, 0, 0,
                    tableNumber, tableName, tableDeposit, hallNumber, hallTitle, description,
                    1, timePrice, minTime, null, null, timePrice > 0,
                    null, null);
        } else {
            // Settings for an existing bill are read synchronously, so mBillSettings is set before
            // the asynchronous course load returns and handleResult reads its terminalId.
            loadBillDetails(billRef, terminalId);
            updateBillCourses(billRef, userId);
        }
    }

    public void updateBillData(String userId) {
        // Reloads the saved rows of the current bill; mBillSettings must already exist.
        updateBillCourses(mBillSettings.billId, userId);
    }

    public void addCoursesToCart(String billRef, String groupId, ArrayList<UICourseInCart> newCourses,
                                 ArrayList<UIActionCourse> actionCourses, ArrayList<String> affectedActions) {
        // Unlike loadBillDetail, this path loads the catalogue for the given bill reference.
        if(mCourses == null) mCourses = mModel.loadCourses(billRef);

        // A group id means a promotion was chosen: the bill's own promotion wins, otherwise the
        // promotion with that id becomes mAction.
        if(groupId != null) {
            UIAction action = getBillAction();
            mBillAction = action;
            if(mBillAction != null) {
                mAction = action;
            } else {
                mAction = mActionManager.getAction(groupId);
            }
        }
        if(affectedActions != null) mActionManager.addToIgnoreList(affectedActions);
        // A null list leaves that part of the cart as it is; a non-null one replaces it as a
        // whole, and an empty one clears it.
        if(newCourses != null) {
            mCoursesInCart.clear();
            mCoursesInCart.addAll(newCourses);
        }

        if(actionCourses != null) {
            mActionCoursesInCart.clear();
            mActionCoursesInCart.addAll(actionCourses);
        }

        mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                mActionBillCourses, mActionCoursesInCart);
        mView.updateCountView(getCartCoursesCount());
    }

    public void handleClosedBillRelatedAction(String actionId, int actionType, String prizeId, int prizeType) {
        // Reached after attemptToCloseBill offered closed-bill prizes and the user picked one; the
        // terminal id is null while settings are absent.
        String terminalId = mBillSettings != null ? mBillSettings.terminalId : null;
        mModel.closeBill(mBill, terminalId, actionId, actionType, prizeId, prizeType, new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {
            }
        });
    }

    public void closeBillAfterUserAllow() {
        // Called once the user confirms the dialog opened by showCloseBillMessage.
        attemptToCloseBill();
    }

    public void checkPermissionWithPassword(String password, String permission, int itemType, int position) {
        // Second step of a permission prompt: the model returns the id of the user whose password
        // carries the permission, and handleNavigation resumes the blocked step under that user.
        // With no match, the view lists the users who hold the permission.
        String userId = mPermissionModel.hasPermissionWithPasswordAnGetId(password, permission);
        if(userId != null) {
            handleNavigation(permission, userId, itemType, position);
        } else {
            mView.showUsersWithCurrentPermission(mPermissionModel.getUsersWithPermission(permission));
        }
    }

    public void handleActionSelection(String prizeId, ArrayList<String> ignoredActions) {
        // A null prizeId only updates the ignore list and redraws. For eventType 2 the counts map
        // includes the current bonus lines and the prize container replaces both the cart and the
        // bonus lines; eventType 1 replaces only the bonus lines; any other type changes neither
        // list.
        if(prizeId != null) {
            // The cached promotion is reused when its id matches, so repeating a selection does
            // not look it up again.
            if(mAction == null || !mAction.id.equals(prizeId)) mAction = mActionManager.getAction(prizeId);

            boolean actionGlob = mAction.eventType == 2;
            UIActionContainer prizeContainer = mActionManager.addPrizes(prizeId, getNonBonusCoursesMap(actionGlob), getNonBonusCourseSum(),
                    getNonBonusCourses(), getActionCourses());

            if (mAction.eventType == 1) {
                mActionCoursesInCart.clear();
                mActionCoursesInCart.addAll(prizeContainer.coursesInAction);
            } else if (mAction.eventType == 2) {
                mCoursesInCart.clear();
                mCoursesInCart.addAll(prizeContainer.courseInCarts);

                mActionCoursesInCart.clear();
                mActionCoursesInCart.addAll(prizeContainer.coursesInAction);
            }
        }
        // Ignored ids are recorded even when no prize was applied.
        mActionManager.addToIgnoreList(ignoredActions);

        mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                mActionBillCourses, mActionCoursesInCart);
        mView.updateCountView(getCartCoursesCount());
    }

    public void saveBill(String billRef) {
        // Nothing is sent while the settings are missing or the cart holds no course, bonus course
        // or time table.
        if(mBillSettings == null || !isAnyCourseOrTimeTableInCart()) return;

        // The reserve id from loadBillDetail goes into the settings before the save, and it is
        // also passed as its own argument.
        mBillSettings.reserveId = mReserveId;
        // The bill's own promotion has priority over the one picked for the cart.
        UIAction action = getBillAction() == null ? mAction : getBillAction();
        mModel.saveBill(mBillSettings, getCartCourses(), getActionCourses(), mTablesInCart, action, getBonusCount(), billRef,
                mBillSettings.clientDeposit, mBillSettings.restaurants, mBillSettings.deposits,
                mBillSettings.guestHostessId, mReserveId,
                new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {
            }
        });
    }

    public void closeBill() {
        // Only a saved bill can be closed.
        if(mBillSettings == null || mBillSettings.billId == null) return;

        // Without the close permission the view asks for another user's password; the BILL_CLOSE
        // item type brings that answer back to handleNavigation.
        if(!mPermissionModel.hasPermission(mBillSettings.userId, "bill_close_waiter")) {
            mView.showNoPermissionMessage("bill_close_waiter", BILL_CLOSE, 0);
            return;
        }

        // A bill without a client counts as deposit-updated; with a client, it counts only when
        // clientDeposit is not -1.
        boolean isDepositUpdated = mBillSettings.clientId != null ? mBillSettings.clientDeposit != -1 : true;
        mView.showCloseBillMessage(isDepositUpdated, mBillSettings.billId, mBillSettings.clientId, mBillSettings.clientCardId);
    }

    public boolean checkIfAnyCourseInCart() {
        return isAnyCourseOrTimeTableInCart();
    }

    public void checkForBillDetails() {
        // When leaving, a saved bill with no saved rows and no saved bonus rows goes to the model
        // to check and delete; otherwise the view exits at once.
        if(mBill != null && mBill.id != null && mBillCourses.isEmpty() && mActionBillCourses.isEmpty()) {
            mModel.checkAndDeleteEmptyBill(mBill.waiterId, mBill.id, new AsyncCallback<UIBillDetailHolder>() {
                @Override
                public void onStart() {
                    mView.showLoading(true);
                }

                @Override
                public void onSuccess(UIBillDetailHolder result) {
                    handleResult(result);
                    mIsFirstTime = false;
                }

                @Override
                public void onFailure(int errorCode) {
                    handleError(errorCode);
                    mIsFirstTime = false;
                }

                @Override
                public void onCancel() {
                    mView.showLoading(false);
                }

                @Override
                public void showProgress(int progress) {
                }
            });
        } else {
            mView.exitFromBillView(mBill);
        }
    }

    public void triggerCourseDetails(int position) {
        // Out-of-range positions are ignored, as in the other trigger and remove methods, so a
        // stale position from the view does nothing.
        if(isValidPosition(position, mCoursesInCart.size())) {
            UICourseInCart uiCourseInCart = mCoursesInCart.get(position);
            mView.openCourseEditView(uiCourseInCart, getModifiers(),
                    uiCourseInCart.count, position);
        }
    }

    public void triggerTimeTableDetails(int position) {
        if(isValidPosition(position, mTablesInCart.size())) {
            mView.openTimeTableDetailsView(mTablesInCart.get(position), position);
        }
    }

    public void triggerBillTableDetails(int position) {
        if(isValidPosition(position, mBillCourses.size())) {
            UIBillTable uiBillTable = mBillCourses.get(position).billTable;
            // A table row that has both a start and an end time is finished and is not opened.
            if(uiBillTable.timeStart != null && uiBillTable.timeEnd
                    != null) return;

            mView.openBillTableView(uiBillTable);
        }
    }

    public void removeTimeTable(int position) {
        if(isValidPosition(position, mTablesInCart.size())) {
            mTablesInCart.remove(position);
            mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                    mActionBillCourses, mActionCoursesInCart);
        }
    }

    public void removeActionCourseInCart(int position) {
        // eventType 1 bonuses are removed one whole prize at a time, whatever the position;
        // eventType 2 bonuses lose one unit from the line at position.
        if(isValidPosition(position, mActionCoursesInCart.size())) {
            UIAction action = getSelectedAction();
            if(action == null) return;

            if(action.eventType == 1) {
                // With a single prize granted, removing one leaves no bonus at all.
                if(getBonusCount() == 1) {
                    mActionCoursesInCart.clear();
                } else {
                    // Otherwise one prize's worth is subtracted from each matching bonus line.
                    // Example: the prize is course A ×2 and the cart holds A at 6, three prizes,
                    // so A drops to 4. If any line reaches zero or less, the whole bonus set is
                    // cleared rather than keeping a partial prize.
                    Pair<ArrayList<String>, ArrayList<Integer>> coursePair =
                            mActionManager.getRawPrizeForAction1(action);
                    ArrayList<String> courseIds = coursePair.first;
                    ArrayList<Integer> courseCounts = coursePair.second;

                    boolean shouldRemoveAll = false;
                    for(int i=0 ; i<mActionCoursesInCart.size() ; i++) {
                        UIActionCourse actionCourse = mActionCoursesInCart.get(i);
                        for(int j=0 ; j<courseIds.size() ; j++) {
                            if(courseIds.get(j).equals(actionCourse.course.id)) {
                                actionCourse.count -= courseCounts.get(j);
                                if(actionCourse.count <= 0) {
                                    shouldRemoveAll = true;
                                    break;
                                }
                            }
                        }
                    }

                    if(shouldRemoveAll) mActionCoursesInCart.clear();
                }

            } else if(action.eventType == 2) {
                UIActionCourse actionCourse = mActionCoursesInCart.get(position);
                actionCourse.count--;
                if(actionCourse.count <= 0) mActionCoursesInCart.remove(position);
            }

            // Once no bonus is left the cart promotion is dropped; a bill-level promotion in
            // mBillAction is kept.
            if(mActionCoursesInCart.isEmpty()) mAction = null;

            mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                    mActionBillCourses, mActionCoursesInCart);
            mView.updateCountView(getCartCoursesCount());
        }
    }

    public UIBill getBill() {
        return mBill;
    }

    public ArrayList<UICourseInCart> getCartCourses() {
        return mCoursesInCart;
    }

    public ArrayList<UIActionCourse> getActionCourses() {
        return mActionCoursesInCart;
    }

    public UIBillSettings getBillSettings() {
        return mBillSettings;
    }

    public String getBillNumber() {
        return mBillSettings != null ? mBillSettings.billNumber : null;
    }

    /**
     * Counts are fractional, so the total is a float. Example: cart lines of 2 and 1.5 plus a
     * bonus line of 1 give 4.5. Saved rows are not counted.
     */
    public float getCartCoursesCount() {
        float count = 0;

        for(UICourseInCart uiCourseInCart : mCoursesInCart) {
            count += uiCourseInCart.count;
        }

        for(UIActionCourse uiActionCourse : mActionCoursesInCart) {
            count += uiActionCourse.count;
        }

        return count;
    }

    public double getCourseAmount() {
        double result = 0;

        for(int i=0 ; i<mBillCourses.size() ; i++) {
            UIBillCourseContainer uiBillCourseContainer = mBillCourses.get(i);
            if(uiBillCourseContainer.isBillCourse && !uiBillCourseContainer.billCourse.isException)
                result += uiBillCourseContainer.billCourse.courseSale * uiBillCourseContainer.billCourse.courseCount;
        }

        for(int i=0 ; i<mActionBillCourses.size() ; i++) {
            UIBillCourse uiBillCourse = mActionBillCourses.get(i);
            if(!uiBillCourse.isException)
                result += uiBillCourse.courseSale * uiBillCourse.courseCount;
        }

        for(int i=0 ; i<mCoursesInCart.size() ; i++) {
            UICourseInCart uiCourseInCart = mCoursesInCart.get(i);
            if(!uiCourseInCart.course.isException)
                result += uiCourseInCart.count * uiCourseInCart.course.courseSale;
        }

        for(int i=0 ; i<mActionCoursesInCart.size() ; i++) {
            UIActionCourse actionCourse = mActionCoursesInCart.get(i);
            if(!actionCourse.course.isException)
                result += actionCourse.count * actionCourse.course.courseSale;
        }

        return result;
    }

    public UIAction getSelectedAction() {
        // For a saved bill with an actionId this returns the bill's promotion, looked up once and
        // cached; otherwise it returns the cart promotion mAction, which may be null.
        if(mBillSettings != null && mBillSettings.actionId != null && mBillSettings.billId != null) {
            if(mBillAction == null) mBillAction = mActionManager.getAction(mBillSettings.actionId);
            return mBillAction;
        }
        return mAction;
    }

    public ArrayList<String> getIgnoredActionIds() {
        return mActionManager.getIgnoredActionIds();
    }
    
    public boolean isClientBoundToBill() {
        // Requires mBillSettings to be set.
        return mBillSettings.clientId != null;
    }

    public void triggerBillDetailsOpen(String restaurantId) {
        mView.openBillDetailsView(restaurantId, mBillSettings == null ? null : mBillSettings.billId);
    }

    public void triggerSearchViewOpen(String restrauntId) {
        mView.openSearchView(restrauntId);
    }

    public void triggerCourseResign(String billCourseId, int position) {
        // The id is checked against the row at position, so a position that no longer points at
        // the tapped row is ignored.
        if(billCourseId == null || !isValidPosition(position, mBillCourses.size())) return;

        UIBillCourseContainer uiBillCourseContainer = mBillCourses.get(position);
        if(uiBillCourseContainer == null || uiBillCourseContainer.billCourse == null
                || !uiBillCourseContainer.billCourse.id.equals(billCourseId)) return;

        // Without permission the view asks for a password, and COURSE_RESIGN with the position
        // comes back through checkPermissionWithPassword. With permission the view opens with no
        // authorising user id, whereas handleNavigation passes the id of the user who entered the
        // password.
        if(!mPermissionModel.hasPermission(mBillSettings.userId, "resign_course")) {
            mView.showNoPermissionMessage("resign_course", COURSE_RESIGN, position);
            return;
        } else {
            mView.openResignCourseView(uiBillCourseContainer.billCourse, null);
        }
    }

    public void triggerTableResign(int position) {
        if(!isValidPosition(position, mBillCourses.size())) return;
        UIBillCourseContainer uiBillCourseContainer = mBillCourses.get(position);
        if(uiBillCourseContainer == null || uiBillCourseContainer.billTable == null) return;


        // Table rows use the same resign_course permission as courses and are told apart by
        // TABLE_RESIGN.
        if(!mPermissionModel.hasPermission(mBillSettings.userId, "resign_course")) {
            mView.showNoPermissionMessage("resign_course", TABLE_RESIGN, position);
        } else {
            mView.openResignTableView(uiBillCourseContainer.billTable, null);
        }

    }

    public void handleBillTable(String tableId, boolean stop) {
        // Finds the table row by id, skipping course rows, then starts or stops its timer; an
        // unknown id does nothing.
        int position = -1;
        for(int i = 0; i< mBillCourses.size(); i++) {
            UIBillCourseContainer uiBillCourseContainer = mBillCourses.get(i);
            if(uiBillCourseContainer.isBillCourse) continue;

            if(uiBillCourseContainer.billTable.id.equals(tableId)) {
                position = i;
                break;
            }
        }

        if(position == -1) return;

        if(stop) {
            stopTableTime(position);
        } else {
            startTableTime(position);
        }
    }

    private void startTableTime(int position) {
        UIBillTable uiBillTable = mBillCourses.get(position).billTable;
        // The model changes the table timer, and the reloaded rows come back through handleResult,
        // which redraws.
        mModel.startTableTime(uiBillTable, new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void showProgress(int progress) {
                mView.showLoading(false);
            }
        });
    }

    private void stopTableTime(int position) {
        UIBillTable uiBillTable = mBillCourses.get(position).billTable;
        mModel.stopTableTime(uiBillTable, new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void showProgress(int progress) {
                mView.showLoading(false);
            }
        });
    }

    private ArrayList<UIModifier> getModifiers() {
        return mModel.getModifiers();
    }

    /**
     * The actions the cart activates, or null when there are none or the bill has its own action.
     */
    public ArrayList<UIAction> getAllAffectedActions() {
        // The counts map leaves out bonus lines here; the true flag and the client binding go to
        // ActionManager as in checkActionState.
        if(mBillSettings == null || getBillAction() != null) return null;
        ArrayList<UIAction> actions = mActionManager.getAllActivatedActions(getNonBonusCoursesMap(false),
                getNonBonusCourseSum(), true, isClientBoundToBill());
        return actions.isEmpty() ? null : actions;
    }

    private UIAction getBillAction() {
        // Unlike getSelectedAction this never falls back to mAction, yet it returns whatever
        // mBillAction holds, even when the bill has no actionId.
        if(mBillSettings != null && mBillSettings.billId != null && mBillSettings.actionId != null) {
            if(mBillAction == null) mBillAction = mActionManager.getAction(mBillSettings.actionId);
        }
        return mBillAction;
    }

    /**
     * Sums counts per course id, so lines that differ only in modifiers add up. Example: A×1 with
     * a modifier and A×2 without give A→3.0; with includeActionCourses, a bonus line A×1 makes it
     * 4.0.
     */
    private HashMap<String, Double> getNonBonusCoursesMap(boolean includeActionCourses) {
        HashMap<String, Double> coursesMap = new HashMap<>();
        for(int i=0 ; i<mCoursesInCart.size() ; i++) {
            UICourseInCart uiCourseInCart = mCoursesInCart.get(i);
            double count = uiCourseInCart.count;
            if (coursesMap.get(uiCourseInCart.course.id) != null) {
                count += coursesMap.get(uiCourseInCart.course.id);
            }
            coursesMap.put(uiCourseInCart.course.id, count);
        }

        if(includeActionCourses) {
            for(int i=0 ; i<mActionCoursesInCart.size() ; i++) {
                UIActionCourse actionCourse = mActionCoursesInCart.get(i);
                double count = actionCourse.count;
                if (coursesMap.get(actionCourse.course.id) != null) {
                    count += coursesMap.get(actionCourse.course.id);
                }
                coursesMap.put(actionCourse.course.id, count);
            }
        }
        return coursesMap;
    }

    /**
     * Adds coursePrice times the line count for each line.
     */
    private double getNonBonusCourseSum() {
        double sum = 0;
        for(int i=0 ; i<mCoursesInCart.size() ; i++) {
            sum += mCoursesInCart.get(i).course.coursePrice * mCoursesInCart.get(i).count;
        }

        return sum;
    }

    private ArrayList<UICourseInCart> getNonBonusCourses() {
        return mCoursesInCart;
    }

    public void updateBillSettings(String terminalId, String billId, String userId, String userName,
                                   String clientId, String clientName, String clientCardId, double clientDeposit,
                                   int service, int discount, double sumDiscount, int accumulation,
                                   String tableId, String tableName, double tableDeposit,
                                   String hallId, String hallTitle, String description, int peopleCount,
                                   double timePrice, int minTime, double[] deposits, String[] restaurants,
                                   boolean shouldAddToCart, String guestHostessId, String guestHostessName) {
        // Overwrites every settings field from the arguments, creating the object on first use,
        // then reacts to changes of client and user.
        if(mBillSettings == null) {
            mBillSettings = new UIBillSettings();
        }

        // The old ids are read before the overwrite; they are the only record of what changed.
        String clientIdBeforeChange = mBillSettings.clientId;
        String userIdBeforeChange = mBillSettings.userId;
        mBillSettings.terminalId = terminalId;
        mBillSettings.billId = billId;
        mBillSettings.userId = userId;
        mBillSettings.userName = userName;
        mBillSettings.clientId = clientId;
        mBillSettings.clientName = clientName;
        mBillSettings.clientDeposit = clientDeposit;
        mBillSettings.service = service;
        mBillSettings.discount = discount;
        mBillSettings.sumDiscount = sumDiscount;
        mBillSettings.accumulation = accumulation;
        mBillSettings.tableId = tableId;
        mBillSettings.hallId = hallId;
        mBillSettings.tableName = tableName;
        mBillSettings.hallTitle = hallTitle;
        mBillSettings.tableDeposit = tableDeposit;
        mBillSettings.description = description;
        mBillSettings.peopleCount = peopleCount;
        mBillSettings.clientCardId = clientCardId;
        mBillSettings.minTime = minTime;
        mBillSettings.timePrice = timePrice;
        mBillSettings.restaurants = restaurants;
        mBillSettings.deposits = deposits;
        // -1 marks a client deposit that is not yet known.
        mBillSettings.isDepositUpdated = mBillSettings.clientDeposit != -1 ? true : false;
        mBillSettings.guestHostessId = guestHostessId;
        mBillSettings.guestHostessName = guestHostessName;

        // A new waiter on a saved bill closes the view; the settings stay overwritten and nothing
        // is reloaded.
        if(mBillSettings.billId != null && userIdBeforeChange != null && !userIdBeforeChange.equals(userId)) {
            mView.exitViewByWaiterChange();
            return;
        }

        boolean billNeedsUpdate = false;
        boolean tableTimeNeedsUpdate = false;

        // Unbinding a client drops client-only promotions; for a saved bill this asks for a
        // reload.
        if(clientIdBeforeChange != null && clientId == null) {
            billNeedsUpdate = removeClientRelatedActions();
        }

        // A time-billed table enters the cart of a new bill; a saved bill is reloaded instead.
        if(timePrice > 0 && tableId != null) {
            if(shouldAddToCart) {
                // a new bill gets the time table in the cart, an existing one is reloaded
                if(mBillSettings.billId == null) {
                    addBillTableToCart(tableId);
                } else {
                    tableTimeNeedsUpdate = true;
                }
            }
        }

        // At most one reload runs, even when both a client removal and a time table call for it.
        if(billNeedsUpdate || tableTimeNeedsUpdate) updateBillCourses(billId, userId);
    }

    private void updateBillCourses(String billRef, String userId) {
        // The current cart and bonus lists are passed to the model; a type 2 result replaces them,
        // while a type 3 result keeps them.
        mModel.loadBillCourses(billRef, userId, getCartCourses(), getActionCourses(), new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {

            }
        });
    }

    private void loadBillDetails(String billRef, String terminalId) {
        // Synchronous; replaces the whole settings object, so local edits are discarded, and
        // terminalId is set from the argument after loading.
        mBillSettings = mModel.loadBillDetails(billRef);
        mBillSettings.terminalId = terminalId;
    }

    public void loadData(String id, int queryType) {
        // A null id is ignored; queryType goes back to the view with a DATA_LOAD_ERROR result.
        if(id == null) return;

        mModel.loadData(id, queryType, new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {

            }
        });
    }

    private int getBonusCount() {
        // How many times the eventType 1 prize is granted, read from the first bonus line: its
        // count divided by the prize count for that course, truncated. Example: prize course A ×2
        // and a bonus line A at 6 give 3, at 5 it gives 2. Other event types, no promotion or no
        // bonus lines give 0.
        if(getSelectedAction() ==  null) return 0;
        if(getSelectedAction().eventType != 1) return 0;

        if(mActionCoursesInCart.isEmpty()) return 0;

        UIAction action = getSelectedAction();
        InfoActionPrize1 info1 = new InfoActionPrize1(action.id, action.conditions);

        ArrayList<String> courseIds = info1.getCourseIds();
        ArrayList<Integer> courseCounts = info1.getCourseCounts();
        UIActionCourse uiActionCourse = mActionCoursesInCart.get(0);

        LogManager.print(TAG, courseIds.toString());
        LogManager.print(TAG, courseCounts.toString());
        int foundAtIndex = courseIds.indexOf(uiActionCourse.course.id);
        return (int) (uiActionCourse.count/courseCounts.get(foundAtIndex));
    }

    private void checkActionState(float count) {
        // Re-checks promotions after a cart edit. Activated promotions come from the cart counts,
        // plus bonus lines when the current promotion is eventType 2, and from the cart sum. If
        // the current promotion is still activated its prizes are recomputed; otherwise its
        // bonuses are removed and, when the bill has no promotion of its own, the activated ones
        // are offered.
        UIAction currentAction = getSelectedAction();
        boolean isGlob = currentAction == null ? false :  currentAction.eventType == 2;
        ArrayList<UIAction> activatedActions = mActionManager.getAllActivatedActions(getNonBonusCoursesMap(isGlob),
                getNonBonusCourseSum(), true, isClientBoundToBill());

        // decrement and addCourseToCart pass 0 when they removed a line; this branch offers
        // promotions only if some are activated and updates the count view itself, while the other
        // path updates it once at the end.
        if(count == 0) {
            if(isActionValid(currentAction, activatedActions)) {
                handleActionSelection(currentAction.id, new ArrayList<>());
            } else {
                removeActionBonuses();
                mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                        mActionBillCourses, mActionCoursesInCart);
                mView.updateCountView(getCartCoursesCount());

                if(getBillAction() == null) {
                    if(activatedActions.size() > 0) mView.showActivatedActions(activatedActions);
                }
            }
            return;
        }

        // With no activated promotion at all, bonuses go and nothing is offered.
        if(activatedActions.size() > 0) {
            if(isActionValid(currentAction, activatedActions)) {
                handleActionSelection(currentAction.id, new ArrayList<>());
            } else {
                removeActionBonuses();
                mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                        mActionBillCourses, mActionCoursesInCart);

                if(getBillAction() == null) mView.showActivatedActions(activatedActions);
            }
        } else {
            removeActionBonuses();
            mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                    mActionBillCourses, mActionCoursesInCart);
        }

        mView.updateCountView(getCartCoursesCount());
    }

    private boolean isActionValid(UIAction currentAction, ArrayList<UIAction> actions) {
        // Matching is by id, not by reference; a null current promotion is never valid.
        if(currentAction == null) return false;

        for(UIAction action : actions) {
            if(action.id.equals(currentAction.id)) return true;
        }

        return false;
    }

    private void removeActionBonuses() {
        // Only eventType 1 and 2 promotions carry bonus lines; only for them are the lines cleared
        // and the cart promotion dropped. A bill-level mBillAction is left as is.
        if(getSelectedAction() == null) return;

        UIAction selectedAction = getSelectedAction();
        if(selectedAction.eventType == 1
                || selectedAction.eventType == 2) {
            mActionCoursesInCart.clear();
            mAction = null;
        }
    }

    private boolean removeClientRelatedActions() {
        // Drops bonuses when the selected promotion is client-only: the bill's promotion if there
        // is one, otherwise the cart's. It returns true for a saved bill, whose caller then
        // reloads; for an unsaved bill the view is redrawn here.
        if(getSelectedAction() == null) return false;

        boolean isActionEvent = getSelectedAction().eventType == 1
                || getSelectedAction().eventType == 2;

        boolean willBillBeUpdated = mBillSettings != null && mBillSettings.billId != null;
        mBillAction = getBillAction();
        if(mBillAction != null && isActionEvent) {
            if (mBillAction.isClientOnly) {
                mActionCoursesInCart.clear();
                mBillAction = null;
            }
        } else {
            if(isActionEvent && (mAction.eventType == 1 ||
                    mAction.eventType == 2)) {
                if(mAction.isClientOnly) {
                    mActionCoursesInCart.clear();
                    mAction = null;
                }
            }
        }

        if(!willBillBeUpdated) {
            mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                    mActionBillCourses, mActionCoursesInCart);
        }

        return willBillBeUpdated;
    }

    public void increment(String courseId, float countToIncrement, int position, boolean shouldPickModifiersFromBill) {
        // Adds countToIncrement of a catalogue course to the cart, taking its modifiers from a
        // saved row or from a cart line at position.
        UICourse course = null;
        for(int i = 0; i< mCourses.size(); i++) {
            if(mCourses.get(i).id.equals(courseId)) {
                course = mCourses.get(i);
                break;
            }
        }

        // An id that is not in the catalogue changes nothing.
        if(course == null) return;

        boolean courseFound = false;
        UICourseInCart courseToUpdate = new UICourseInCart();
        courseToUpdate.count = countToIncrement;
        courseToUpdate.course = course;

        // When shouldPickModifiersFromBill holds and position indexes a saved row, that row's
        // saved modifiers are copied with id and title only; if position is out of range for saved
        // rows, the else branch treats it as a cart position instead.
        if(shouldPickModifiersFromBill && isValidPosition(position, mBillCourses.size())) {
            UIBillCourse billCourse = mBillCourses.get(position).billCourse;
            // A table row at that position has no bill course, so nothing is added.
            if(billCourse == null) return;

            ArrayList<UIBillCourseModifier> uiBillCourseModifiers = mModifiersInBillCourses.get(billCourse.id);
            ArrayList<UIModifier> uiModifiers = new ArrayList<>();
            if(uiBillCourseModifiers != null) {
                for(UIBillCourseModifier uiBillCourseModifier : uiBillCourseModifiers) {
                    UIModifier uiModifier = new UIModifier();
                    uiModifier.id = uiBillCourseModifier.modifierId;
                    uiModifier.title = uiBillCourseModifier.title;
                    uiModifiers.add(uiModifier);
                }
            }

            courseToUpdate.modifiers = uiModifiers;
        } else {
            if(isValidPosition(position, mCoursesInCart.size())) {
                courseToUpdate.modifiers = mCoursesInCart.get(position).modifiers;
            }
        }

        // Merges into a line with the same course and modifier set, otherwise appends a new line.
        // Example: adding 1 of plain A to a cart that holds plain A×2 gives A×3.
        for(int i=0 ; i<mCoursesInCart.size() ; i++) {
            UICourseInCart courseInCart = mCoursesInCart.get(i);
            if(isCoursesEqual(courseInCart, courseToUpdate)) {
                courseInCart.count += countToIncrement;
                courseFound = true;
                break;
            }
        }
        if(!courseFound) {
            courseToUpdate.count = countToIncrement;
            mCoursesInCart.add(courseToUpdate);
        }

        checkActionState(countToIncrement);
    }

    public void decrement(String courseId, int countToDecrement, int position) {
        UICourseInCart courseInCart = null;
        if(isValidPosition(position, mCoursesInCart.size())) courseInCart = mCoursesInCart.get(position);

        if(courseInCart == null) return;

        courseInCart.count -= countToDecrement;
        // Removing the line passes 0 on, so checkActionState takes its removed-line branch.
        if(courseInCart.count <= 0) {
            mCoursesInCart.remove(position);
            countToDecrement = 0;
        } else {
            mCoursesInCart.set(position, courseInCart);
        }

        checkActionState(countToDecrement);
    }

    public void addCourseToCart(String courseId, float count, int position, final ArrayList<UIModifier> selectedModifiers) {
        // Applies an edit from the course edit view; a null result, when the course id at position
        // differs, skips the promotion check.
        UICourseInCart updatedCourse = updateCourseInCart(courseId, count, position, selectedModifiers);
        if(updatedCourse == null) return;

        checkActionState(count);
    }

    private void addBillTableToCart(String tableId) {
        // Adds the time-billed table to the cart and redraws; it is used only for an unsaved bill.
        UITable billTable = mModel.getTable(tableId);
        mTablesInCart.add(billTable);
        mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                mActionBillCourses, mActionCoursesInCart);
    }

    private boolean isAnyCourseOrTimeTableInCart() {
        return !mCoursesInCart.isEmpty() || !mTablesInCart.isEmpty() || !mActionCoursesInCart.isEmpty();
    }

    private void attemptToCloseBill() {
        // Promotions are checked against the saved bill amount, not the cart, and only when the
        // bill has no promotion of its own. If an activated promotion offers closed-bill prizes,
        // the view lets the user pick one and closing goes on in handleClosedBillRelatedAction.
        if (getBillAction() == null) {
            boolean isClientBound = mBillSettings.clientId != null ? true : false;
            double billAmount = mModel.getBillAmount(mBill.id);
            ArrayList<UIAction> activatedActions = mActionManager.getAllActivatedActions(null, billAmount, false, isClientBound);

            if (activatedActions.size() > 0) {
                ArrayList<UIActionContainer> prizeContainers = mActionManager.getClosedBillActionPrizes(isClientBound, activatedActions);

                if (prizeContainers.size() > 0) {
                    mView.showClosedBillRelatedActions(prizeContainers, mBill);
                    return;
                }
            }
        }

        String terminalId = mBillSettings != null ? mBillSettings.terminalId : null;
        // No promotion applies here, so the ids are null and the types -1.
        mModel.closeBill(mBill, terminalId, null, -1, null, -1, new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }

            @Override
            public void showProgress(int progress) {
            }
        });
    }

    private boolean isCoursesEqual(UICourseInCart courseInCart, UICourseInCart courseToUpdate) {
        // True for the same course id and the same set of modifier ids in any order. Example:
        // modifiers [b, a] and [a, b] match; [a] and [a, b] fail on size.
        if(!courseInCart.course.id.equals(courseToUpdate.course.id)) return false;

        if(courseInCart.getModifierIds().size() != courseToUpdate.getModifierIds().size()) return false;

        boolean identical = true;

        ArrayList<String> sortedCartModifiers = courseInCart.getSortedModifiersIds();
        ArrayList<String> sortedUpdateModifiers = courseToUpdate.getSortedModifiersIds();

        for(int i=0 ; i<courseInCart.getModifierIds().size() ; i++) {
            String cartModifierId = sortedCartModifiers.get(i);
            String updateModifierId = sortedUpdateModifiers.get(i);

            if(!cartModifierId.equals(updateModifierId)) {
                identical = false;
                break;
            }
        }

        return identical;
    }

    private UICourseInCart updateCourseInCart(String courseId, float countToUpdate, int position, ArrayList<UIModifier> updatedSelectedModifiers) {
        UICourseInCart updatedCourse = null;
        // countToUpdate is the new total for the line, not a delta; 0 removes the line.
        if(countToUpdate == 0) {
            updatedCourse = mCoursesInCart.remove(position);
        } else {
            UICourseInCart uiCourseInCart = mCoursesInCart.get(position);
            uiCourseInCart.modifiers = updatedSelectedModifiers;
            if(!uiCourseInCart.course.id.equals(courseId)) return null;

            boolean removedDublicate = false;
            for(int i=0 ; i<mCoursesInCart.size() ; i++) {
                UICourseInCart courseInCart = mCoursesInCart.get(i);
                if(i != position && isCoursesEqual(courseInCart, uiCourseInCart)) {
                    courseInCart.count += countToUpdate;
                    updatedCourse = courseInCart;
                    mCoursesInCart.remove(position);
                    removedDublicate = true;
                    break;
                }
            }
            if(!removedDublicate) {
                uiCourseInCart.count = countToUpdate;
                mCoursesInCart.set(position, uiCourseInCart);
                updatedCourse = uiCourseInCart;
            }
        }
        
        return updatedCourse;
    }

    private void handleNavigation(String permission, String userId, int itemType, int position) {
        // Resumes the step a permission prompt blocked, under the user who entered the password.
        // position is not range-checked here, so it must still index mBillCourses.
        if(permission == null) return;
        switch (permission) {
            case "resign_course":
                if(itemType == TABLE_RESIGN) {
                    UIBillTable table = mBillCourses.get(position).billTable;
                    mView.openResignTableView(table, userId);
                } else if(itemType == COURSE_RESIGN) {
                    UIBillCourse selectedBillCourse = mBillCourses.get(position).billCourse;
                    mView.openResignCourseView(selectedBillCourse, userId);
                }
                break;
            case "bill_close_waiter":
                // Unlike closeBill, this reads the stored isDepositUpdated flag, and it takes the
                // card id from the bill rather than from the settings.
                boolean isDepositUpdated = mBillSettings.clientId != null ? mBillSettings.isDepositUpdated : true;
                mView.showCloseBillMessage( isDepositUpdated, mBillSettings.billId, mBillSettings.clientId, mBill.clientCardId);
                break;
        }
    }

    private void handleResult(UIBillDetailHolder result) {
        if(result == null) return;
        // While paused only the newest result is kept; an older cached one is overwritten and
        // never shown.
        if(!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        // type 1 only stores the bill and redraws nothing.
        if(result.type == 1) {
            mBill = result.bill;
        } else if(result.type == 2) {
            // bill courses and the whole cart are replaced
            mBillCourses.clear();
            mBillCourses.addAll(result.billCourses);
            // Apart from mBillCourses, which is refilled so that its identity never changes, the
            // lists are now the holder's own objects.
            mModifiersInBillCourses = result.modifiers;
            mActionBillCourses = result.actionBillCourses;
            mCoursesInCart = result.courseInCarts;
            mTablesInCart = result.tablesInCart;
            mActionCoursesInCart = result.actionCourses;

            // A bill id means the bill exists on the server; settings are reloaded synchronously
            // with the current terminalId, which requires mBillSettings to be set.
            if(result.billId != null) {
                mBill = result.bill;
                loadBillDetails(result.billId, mBillSettings.terminalId);
            }
            mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                    mActionBillCourses, mActionCoursesInCart);
            mView.updateCountView(getCartCoursesCount());
        } else if(result.type == 8) {
            // type 8 carries an error code; NO_ENOUGH_COUNT also names the course through
            // courseData, and DATA_LOAD_ERROR gives the view the bill id and query type before it
            // leaves.
            if(result.errorCode == QueryStatus.NO_ENOUGH_COUNT) {
                mView.showBillErrorMessage(result.errorCode, result.courseData.first, result.courseData.second);
            } else if(result.errorCode == QueryStatus.NO_ENOUGH_COUNT_IN_BONUS) {
                mView.showBillErrorMessage(result.errorCode, null, null);
            } else if(result.errorCode == QueryStatus.EMPTY_BILL) {
                mView.exitFromBillView(mBill);
            } else if(result.errorCode == QueryStatus.DATA_LOAD_ERROR) {
                mView.showDataLoadErrorAndExit(result.billId, result.queryType);
            } else  {
                mView.showBillErrorMessage(result.errorCode, null, null);
            }
        } else if(result.type == 3) {
            // only bill courses are replaced, the cart is kept
            mBillCourses.clear();
            mBillCourses.addAll(result.billCourses);
            mModifiersInBillCourses = result.modifiers;
            mActionBillCourses = result.actionBillCourses;

            if(result.billId != null) {
                mBill = result.bill;
                loadBillDetails(result.billId, mBillSettings.terminalId);
            }
            mView.showResult(mBill, mBillCourses, mModifiersInBillCourses, mCoursesInCart, mTablesInCart,
                    mActionBillCourses, mActionCoursesInCart);

            mView.updateCountView(getCartCoursesCount());
        } else if(result.type == 4) {
            // type 4 leaves with the bill from the result, type 7 leaves because the waiter
            // changed.
            mView.exitFromBillView(result.bill);
        } else if(result.type == 7) {
            mView.exitViewByWaiterChange();
        }

        // Reached only with an active view, so a handled result is not replayed on resume.
        mLastCachedResult = null;
    }

    private void handleError(int errorCode) {
        // -1 means no error, matching the reset value below; a paused view caches only the last
        // error for resume.
        if(errorCode == -1) return;
        if(!mIsViewActive) {
            mLastCachedError = errorCode;
            return;
        }

        mView.showError(errorCode);

        mLastCachedError = -1;
    }

    private boolean isValidPosition(int position, int size) {
        // True for 0 to size-1; every position on an empty list is rejected.
        return position >= 0 && position < size;
    }
}
