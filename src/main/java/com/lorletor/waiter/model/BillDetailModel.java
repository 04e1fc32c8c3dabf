/*
 * Loads, edits, saves and closes restaurant bills for the bill detail screen, and hands each
 * result back as a UIBillDetailHolder through an AsyncCallback. Every public async method follows
 * one pattern. It runs a guard on isTaskRunning and sets mIsRunning, and most of them pause the
 * sync manager. It then runs a deferred RxJava body on a background scheduler and delivers
 * onSuccess or onFailure on the Android main thread, clearing mIsRunning and resuming sync in both
 * the result and error handlers. The write paths call the ApiManager and then rebuild the holder
 * through updateBillData, which syncs and then reads the local database. The save path reserves
 * course stock first and gives it back on each later failure branch.
 */
package com.lorletor.waiter.model;

import android.util.Pair;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.ApiManager;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIAction;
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

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * All async work shares mIsRunning and mCompositeSubscription from BaseModel, so only one of these
 * operations is started at a time per instance. A call made while a task is flagged as running
 * returns without any callback at all.
 */
public class BillDetailModel extends BaseModel {

    /**
     * Log tag for the messages printed from this class. Several handlers log under "ACTION" and
     * "ERROR" instead.
     */
    private static final String TAG = "BillDetailModel";

    //bill id for new bills
    private String mNextBillId;

    /**
     * Only stores the repository factory through the base constructor and logs the creation. No
     * data is loaded until one of the load methods is called.
     */
    public BillDetailModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    /**
     * Builds the holder from the local database only: there is no sync pause, no sync update and
     * no API call, unlike loadData. The caller's cart and action-course lists are placed in the
     * holder as they are, so the screen keeps unsaved cart items alongside the stored bill lines.
     */
    public void loadBillCourses(final String billId, String userId,
                                final ArrayList<UICourseInCart> courseInCarts,
                                final ArrayList<UIActionCourse> actionCourses,
                                final AsyncCallback<UIBillDetailHolder> callback) {

        // The guard returns before onStart, so a dropped call produces neither a start nor a
        // failure callback.
        if (isTaskRunning()) return;

        // defer delays the database reads until subscription, so they run on the io scheduler
        // chosen below rather than on the calling thread. Any exception thrown inside is routed to
        // errorAction.
        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        // The bill may be null if no local row exists; the holder carries it
                        // through without a check.
                        UIBill bill = mRepositoryFactory.getDbManager().getUIBill(billId);

                        ArrayList<UIBillCourse> billCourses = mRepositoryFactory.getDbManager().loadBillCourses(billId);
                        ArrayList<UIBillTable> billTables = mRepositoryFactory.getDbManager().loadBillTables(billId);
                        HashMap<String, ArrayList<UIBillCourseModifier>> billModifiers = mRepositoryFactory.getDbManager().loadBillCourseModifiers(billId);
                        ArrayList<UIBillCourse> billActionCourses = new ArrayList<>();
                        ArrayList<UIBillCourse> actualBillCourses = new ArrayList<>();
                        // Courses with a marketingEventId go to actionBillCourses and the rest
                        // become display rows. For example, three courses where only the second
                        // has an event id give two rows and one action course.
                        for (int i = 0; i < billCourses.size(); i++) {
                            UIBillCourse course = billCourses.get(i);
                            if (course.marketingEventId == null) {
                                actualBillCourses.add(course);
                            } else {
                                billActionCourses.add(course);
                            }
                        }
                        // Table rows are added before course rows, so in the combined list every
                        // table appears above every course.
                        ArrayList<UIBillCourseContainer> billCourseContainers = new ArrayList<>();
                        billCourseContainers.addAll(convertBillTables(billTables));
                        billCourseContainers.addAll(convertBillCourses(actualBillCourses));
                        UIBillDetailHolder holder = new UIBillDetailHolder();
                        // The type is assigned here and again on the result further down, and both
                        // values are 2.
                        holder.type = 2;
                        holder.billCourses = billCourseContainers;
                        holder.actionBillCourses = billActionCourses;
                        holder.modifiers = billModifiers;
                        holder.billId = billId;
                        holder.bill = bill;
                        holder.actionCourses = actionCourses;
                        holder.courseInCarts = courseInCarts;
                        // Starts with an empty tables-in-cart list, because this read only
                        // reflects tables already stored on the bill.
                        holder.tablesInCart = new ArrayList<>();

                        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
                        result.result = holder;
                        result.requestResult = QueryStatus.SUCCESS;
                        result.result.type = 2;

                        return Observable.just(result);
                    }
                });



        // Runs on the main thread because of observeOn. isValidResult from BaseModel decides
        // between onSuccess with the holder and onFailure with getErrorCode.
        Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
            @Override
            public void call(QueryResult<UIBillDetailHolder> result) {
                LogManager.print(TAG, "onResult");
                if (isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFailure(getErrorCode(result));
                }

                // Clearing the flag after the callback lets a new request start. If the flag stays
                // set, isTaskRunning blocks every later call.
                mIsRunning = false;
            }
        };
        // Any exception thrown in the deferred body, such as a failed database read, ends up here
        // and is reported as a plain FAILURE.
        Action1<Throwable> errorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
            }
        };

        // The flag is set before subscribing, so a second call made from onStart is already
        // blocked by the guard.
        mIsRunning = true;
        callback.onStart();
        // The work runs on the io scheduler and the delivery happens on the main thread, so the
        // callback may safely touch views.
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        // Keeping the subscription in the shared composite lets the base model unsubscribe all
        // pending work together.
        mCompositeSubscription.add(subscription);
    }



    /**
     * Syncs bill data from the server and then reloads the holder from the local database;
     * queryType is passed through as the holder type. A failed reload is still delivered as a
     * result carrying DATA_LOAD_ERROR rather than as a thrown error.
     */
    public void loadData(final String billId, final int queryType, final AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        // Sync is paused before any work starts and resumed in both handlers, so the sync manager
        // does not run alongside this request. Because the pause comes after the guard, a dropped
        // call never leaves sync paused.
        sendPauseMessageToSync();

        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        // updateBillData returns a QueryResult with no holder when the sync step
                        // fails, which is the case handled just below.
                        QueryResult<UIBillDetailHolder> result = updateBillData(billId, queryType);
                        // Replaces a failed load with a holder of type 8 whose errorCode is
                        // DATA_LOAD_ERROR. requestResult is set to SUCCESS, so the failure travels
                        // inside the holder together with the billId and the queryType that was
                        // requested.
                        if (!isValidResult(result)) {
                            result.result = new UIBillDetailHolder();
                            result.requestResult = QueryStatus.SUCCESS;
                            result.result.billId = billId;
                            result.result.type = 8;
                            result.result.errorCode = QueryStatus.DATA_LOAD_ERROR;
                            result.result.queryType = queryType;
                        }
                        return Observable.just(result);
                    }
                });
                // Same delivery as the other handlers, with resumeSync added after mIsRunning is
                // cleared.
                Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
                    @Override
                    public void call(QueryResult<UIBillDetailHolder> result) {
                        LogManager.print("ACTION", "onResult");
                        if (isValidResult(result)) {
                            callback.onSuccess(result.result);
                        } else {
                            callback.onFailure(getErrorCode(result));
                        }

                        mIsRunning = false;

                        // Resume must run on every exit path. It sits in both this handler and
                        // errorAction so that a thrown exception does not leave sync paused.
                        sendResumeMessageToSync();
                    }
                };
                // An exception from the sync or database layer is reported as FAILURE, and sync is
                // still resumed afterwards.
                Action1<Throwable> errorAction = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogManager.print("ERROR", "onError");
                        throwable.printStackTrace();
                        callback.onFailure(QueryStatus.FAILURE);

                        mIsRunning = false;

                        sendResumeMessageToSync();
                    }
                };


        // onStart is called on the caller's thread before the work is subscribed, so it always
        // comes before onSuccess or onFailure.
        mIsRunning = true;
        callback.onStart();

        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        mCompositeSubscription.add(subscription);
    }


    /**
     * Asks the API to cancel marketing bonuses for one course on the bill, then syncs and reloads
     * the bill as type 2. Unlike the table-time paths, this reload gets no retry and no
     * DATA_LOAD_ERROR substitute, so a failed reload reaches the callback as it is.
     */
    public void cancelBonuses1_2(final String billId, final String actionId, final String courseId,
                                 final AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        QueryResult<UIBillDetailHolder> result = new QueryResult<>();

                        // A false return from the API ends the request with FAILURE and no holder,
                        // before any sync is attempted.
                        boolean success = mRepositoryFactory.getApiManager().cancelMarketingBonuses(billId, actionId, courseId);
                        if (!success) {
                            result.result = null;
                            result.requestResult = QueryStatus.FAILURE;
                            return Observable.just(result);
                        }
                        // The cancel has already been applied on the server at this point, so a
                        // failed reload here does not undo it.
                        result = updateBillData(billId, 2);
                        return Observable.just(result);
                    }
                });
        Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
            @Override
            public void call(QueryResult<UIBillDetailHolder> result) {
                LogManager.print("ACTION", "onResult");
                if (isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFailure(getErrorCode(result));
                }
                mIsRunning = false;

                sendResumeMessageToSync();
            }
        };
        Action1<Throwable> errorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;
        callback.onStart();
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        mCompositeSubscription.add(subscription);
    }

    /**
     * Stops time billing for one bill table through the API, then syncs and reloads that table's
     * bill as type 3. It runs on a new thread rather than the io pool.
     */
    public void stopTableTime(final UIBillTable table, final AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        QueryResult<UIBillDetailHolder> result;
                        // Only the null check on the API reply is used. A null reply returns
                        // FAILURE without touching the local data.
                        if (mRepositoryFactory.getApiManager().stopTableTime(table) == null) {
                            result = new QueryResult<>();
                            result.result = null;
                            result.requestResult = QueryStatus.FAILURE;
                            return Observable.just(result);
                        }
                        // table.billId selects the bill to reload, so the UIBillTable passed in
                        // must carry its bill id.
                        result = updateBillData(table.billId, 3);
                        if (!isValidResult(result)) {
                            // The loop starts at 1 and stops at 0, so its body runs exactly once.
                            // That gives at most two reload attempts in total: the one above and
                            // this single retry.
                            for (int i = 1; i != 0; i--) {
                                result = updateBillData(table.billId, 3);
                                if (isValidResult(result)) {
                                    break;
                                }
                            }
                        }
                        // After both attempts fail, a type 8 holder with DATA_LOAD_ERROR and
                        // queryType 3 is returned under SUCCESS, because the time change itself
                        // has already been applied.
                        if (!isValidResult(result)) {
                            result.result = new UIBillDetailHolder();
                            result.requestResult = QueryStatus.SUCCESS;
                            result.result.type = 8;
                            result.result.errorCode = QueryStatus.DATA_LOAD_ERROR;
                            result.result.queryType = 3;
                            result.result.billId = table.billId;
                        }
                        return Observable.just(result);
                    }
                });
        Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
            @Override
            public void call(QueryResult<UIBillDetailHolder> result) {
                LogManager.print("ACTION", "onResult");
                if (isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFailure(getErrorCode(result));
                }
                mIsRunning = false;

                sendResumeMessageToSync();
            }
        };
        Action1<Throwable> errorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;
        callback.onStart();
        // newThread creates a fresh thread for each call instead of reusing the io pool, which the
        // other operations in this class use.
        Subscription subscription = observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        mCompositeSubscription.add(subscription);
    }

    /**
     * Mirrors stopTableTime: it starts the table's time through the API, then reloads the bill as
     * type 3 with one retry and the same DATA_LOAD_ERROR fallback.
     */
    public void startTableTime(final UIBillTable table, final AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
                        // A null reply from startTableTime is treated as a failed call, and
                        // nothing is reloaded.
                        if (mRepositoryFactory.getApiManager().startTableTime(table) == null) {
                            result.result = null;
                            result.requestResult = QueryStatus.FAILURE;
                            return Observable.just(result);
                        }

                        // The reload happens only after the server has accepted the change, so the
                        // holder reflects the new timer state once the sync succeeds.
                        result = updateBillData(table.billId, 3);
                        if (!isValidResult(result)) {
                            for (int i = 1; i != 0; i--) {
                                result = updateBillData(table.billId, 3);
                                if (isValidResult(result)) {
                                    break;
                                }
                            }
                        }
                        // The fallback holder keeps table.billId so the screen can still tell
                        // which bill failed to refresh.
                        if (!isValidResult(result)) {
                            result.result = new UIBillDetailHolder();
                            result.requestResult = QueryStatus.SUCCESS;
                            result.result.type = 8;
                            result.result.errorCode = QueryStatus.DATA_LOAD_ERROR;
                            result.result.queryType = 3;
                            result.result.billId = table.billId;
                        }
                        return Observable.just(result);
                    }
                });

        Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
            @Override
            public void call(QueryResult<UIBillDetailHolder> result) {
                LogManager.print("ACTION", "onResult");
                if (isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFailure(getErrorCode(result));
                }
                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };
        Action1<Throwable> errorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;
        callback.onStart();
        // Same scheduler choice as stopTableTime: a new thread for the work and the main thread
        // for delivery.
        Subscription subscription = observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        mCompositeSubscription.add(subscription);
    }

    /**
     * Saves the cart to a new or existing bill through saveBillAndCourses and delivers the
     * refreshed holder. clientFirstName and clientLastName are accepted here but are not passed on
     * to the save.
     */
    public void saveBill(final UIBillSettings billSettings, final ArrayList<UICourseInCart> courseInCarts,
                         final ArrayList<UIActionCourse> actionCourses,
                         final ArrayList<UITable> billTables,
                         final UIAction events, final int eventId, final String userId,
                         final double clientDeposit, final String[] clientCardNumbers,
                         final double[] clientDepositSums, String clientFirstName, String clientLastName,
                         final AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        // All the steps of the save run inside this one deferred call on the io
                        // thread: stock check, bonus check, bill creation, tables, courses,
                        // deposit and reload.
                        QueryResult<UIBillDetailHolder> result =
                                saveBillAndCourses( billSettings,
                                        billTables, courseInCarts, actionCourses, events, eventId,
                                        userId, clientDeposit, clientCardNumbers,  clientDepositSums );

                        return Observable.just(result);
                    }
                });

        Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
            @Override
            public void call(QueryResult<UIBillDetailHolder> result) {
                LogManager.print(TAG, "onResult");
                if (isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFailure(getErrorCode(result));
                }
                mIsRunning = false;

                sendResumeMessageToSync();
            }
        };
        Action1<Throwable> errorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;

                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;
        callback.onStart();
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        mCompositeSubscription.add(subscription);
    }

    /**
     * Runs the save steps in a fixed order: stop list, marketing bonus, bill creation, bill state,
     * tables, courses, client deposit, then reload. Stock reserved by checkStopList is given back
     * through returnCourseToStock on most failure branches after it. The method never throws by
     * design, but a missing "result" key or a null userId would throw and reach the caller's
     * errorAction.
     */
    private QueryResult<UIBillDetailHolder> saveBillAndCourses( UIBillSettings billSettings,
                                                                ArrayList<UITable> billTables, ArrayList<UICourseInCart> courseInCarts,
                                                                ArrayList<UIActionCourse> actionCourses,
                                                                UIAction events, int eventId, String userId, double clientDeposit,
                                                                String[] clientCardNumbers, double[] clientDepositSums ) {
        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        ApiManager manager = mRepositoryFactory.getApiManager();
        // A null connection ends the save before any stock is reserved or any bill is created, so
        // there is nothing to give back.
        Connection db = manager.getConnection();
        if (db == null) {
            result.requestResult = QueryStatus.FAILURE;
            return result;
        }


        // The stock step is skipped when both lists are empty, for example when only tables are
        // being added to a bill.
        if( !courseInCarts.isEmpty() || !actionCourses.isEmpty() ) {
            QueryResult<UIBillDetailHolder> stopQueryResult = checkStopList(manager, courseInCarts, actionCourses);
            if (!isValidResult(stopQueryResult)) {
                return stopQueryResult;
            }
            // A shortage comes back as a type 8 holder listing the short courses in courseData,
            // and it is returned to the caller as it is.
            if ( stopQueryResult.result.type == 8) {
                return stopQueryResult;
            }
        }

        // The bonus check runs only for a non-null event with a nonzero totalPrizesCount, a
        // positive eventId and at least one action course. All four conditions must hold.
        if ( events != null && events.totalPrizesCount != 0
                && eventId > 0 && actionCourses.size() > 0) {
            QueryResult<UIBillDetailHolder> getBonusResult = getBonusCount(manager, events, eventId, courseInCarts, actionCourses);
            if (!isValidResult(getBonusResult)) {
                // The bonus query failed after stock was reserved, so the reserved counts for both
                // lists are returned before the failure is reported.
                returnCourseToStock(manager, courseInCarts, actionCourses);
                return getBonusResult;
            }
            // getBonusCount already gave the stock back when it built this type 8 holder, so it is
            // returned here without a second return of stock.
            if ( getBonusResult.result.type == 8) {
                return getBonusResult;
            }
        }

        // A null billId in the settings means a new bill must be created. Otherwise the courses
        // and tables are added to the existing bill.
        String billId = billSettings.billId;
        if (billId == null) {
            // generateBillId reuses one cached UUID until resetBillId runs. If creation fails, a
            // later save offers the server the same id again rather than a new one.
            billId = manager.createBill(generateBillId(),
                    billSettings.userId,
                    billSettings.tableId,
                    billSettings.clientId,
                    billSettings.clientCardId,
                    billSettings.terminalId,
                    billSettings.service,
                    billSettings.discount,
                    billSettings.sumDiscount,
                    billSettings.peopleCount,
                    billSettings.description,
                    null,
                    billSettings.tableDeposit,
                    billSettings.accumulation,
                    billSettings.guestHostessId,
                    billSettings.reserveId);
            if (billId == null) {
                returnCourseToStock(manager, courseInCarts, actionCourses);
                releaseTransaction(db);
                result.requestResult = QueryStatus.FAILURE;
                return result;
            }
            // Clears the cached id only after a successful create, so the next new bill gets a
            // fresh UUID.
            resetBillId();
        }

        HashMap<String, Object> stateMap = manager.checkBillState(billId);
        // No state map means the check itself failed: the reserved stock is given back.
        if (stateMap == null) {
            returnCourseToStock(manager, courseInCarts, actionCourses);
            result.requestResult = QueryStatus.FAILURE;
            return result;
        }
        // The state map must contain an Integer under "result". A missing key fails on unboxing,
        // and that exception reaches errorAction.
        int billState = (Integer) stateMap.get("result");
        // A closed bill returns stock and reports type 8 with CLOSED_BILL_ERROR under SUCCESS, so
        // the caller can show why nothing was added.
        if (billState == QueryStatus.CLOSED_BILL_ERROR ) {
            releaseTransaction(db);
            returnCourseToStock(manager, courseInCarts, actionCourses);
            result.result = new UIBillDetailHolder();
            result.result.type = 8;
            result.result.errorCode = QueryStatus.CLOSED_BILL_ERROR;
            result.requestResult = QueryStatus.SUCCESS;
            return result;
        }
        // Tables are added one at a time with their time price and minimum. A null reply from any
        // of them stops the loop and fails the whole save.
        for (UITable billTable : billTables) {
            UIBillTable billTableId = mRepositoryFactory.getApiManager().addBillTable(
                    billId,
                    billTable.tableId,
                    billTable.timePrice,
                    billTable.timeMinimum);

            // Tables added earlier in this loop are not removed here; only the course stock is
            // returned.
            if (billTableId == null) {
                returnCourseToStock(manager, courseInCarts, actionCourses);
                releaseTransaction(db);
                result.requestResult = QueryStatus.FAILURE;
                return result;
            }
        }

        // Adds the cart and action courses in one setBillCourseV2 call, and only when at least one
        // list is non-empty.
        if( !courseInCarts.isEmpty() || !actionCourses.isEmpty() ) {
            QueryResult<UIBillDetailHolder> courseQueryResult = addCourseToBill(manager,
                    billSettings, billId, courseInCarts, actionCourses, events, eventId);
            // Both failure shapes return the reserved stock: a FAILURE request and a SUCCESS
            // request whose holder is type 8, for example a bill closed between the state check
            // and this call.
            if (courseQueryResult.requestResult == QueryStatus.FAILURE) {
                returnCourseToStock(manager, courseInCarts, actionCourses);
                releaseTransaction(db);
                return courseQueryResult;
            }
            // The SUCCESS check comes before reading result.type, which matters because
            // addCourseToBill can return a result with no holder.
            if (courseQueryResult.requestResult == QueryStatus.SUCCESS
                    && courseQueryResult.result.type == 8) {
                returnCourseToStock(manager, courseInCarts, actionCourses);
                releaseTransaction(db);
                return courseQueryResult;
            }
        }



        // The deposit step runs only when the bill has a client and clientDeposit is not -1.
        if (billSettings.clientId != null && clientDeposit != -1) {
            UIBill bill = mRepositoryFactory.getDbManager().getUIBill(billId);
            // The local bill is read, so a bill that already holds a deposit value other than -1
            // is not written again. A bill not yet synced locally counts as having none.
            if (bill == null || bill.clientDeposit == -1) {
                // Both the card numbers and the sums must be non-empty. Otherwise neither the
                // bill's deposit nor the deposit rows are written.
                if (clientCardNumbers != null && clientCardNumbers.length > 0
                        && clientDepositSums != null && clientDepositSums.length > 0) {
                    manager.updateBillClient(billId, clientDeposit);
                    manager.insertClientDeposit(billId, billSettings.clientId, clientCardNumbers, clientDepositSums);
                }
            }
        }

        // Syncs and reloads the saved bill as type 2. As in the table-time paths, the loop below
        // allows exactly one more attempt.
        result = updateBillData(billId, 2);
        if (!isValidResult(result)) {
            // Runs once: i starts at 1 and the loop ends when it reaches 0.
            for (int i = 1; i != 0; i--) {
                result = updateBillData(billId, 2);
                if (isValidResult(result)) {
                    break;
                }
            }
        }

        // The bill has already been saved on the server, so a failed reload is reported as a type
        // 8 holder with DATA_LOAD_ERROR under SUCCESS rather than as a failure, and it keeps the
        // billId.
        if (!isValidResult(result)) {
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.SUCCESS;
            result.result.type = 8;
            result.result.errorCode = QueryStatus.DATA_LOAD_ERROR;
            result.result.queryType = 2;
            result.result.billId = billId;
            return result;
        }

        // When the saving user differs from the bill's owner in the settings, a successful holder
        // is retyped to 7. A null userId throws here and is reported through errorAction.
        if( isValidResult(result) && !userId.equals(billSettings.userId)) {
            result.requestResult = QueryStatus.SUCCESS;
            result.result.type = 7;
        }

        return result;
    }

    /**
     * Converts the reply of setBillCourseV2 into a QueryResult. CLOSED_BILL_ERROR becomes a type 8
     * holder under SUCCESS, FAILURE becomes a type 2 holder under FAILURE, and SUCCESS becomes a
     * type 2 holder under SUCCESS.
     */
    private QueryResult<UIBillDetailHolder> addCourseToBill(ApiManager manager, UIBillSettings billSettings,
                                        String billId, ArrayList<UICourseInCart> courseInCarts,
                                        ArrayList<UIActionCourse> actionCourses,
                                        UIAction events,
                                        int eventId) {

        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        // The terminal and client come from the bill settings and the bill id from the caller, so
        // a newly created bill uses the id that createBill returned.
        HashMap<String, Object> stateMap = manager.setBillCourseV2(billSettings.terminalId, billId,
                billSettings.clientId, courseInCarts, actionCourses, events, eventId);
        // A null map or a missing "result" key throws here, and the exception propagates out of
        // saveBillAndCourses.
        int resultCode = (Integer) stateMap.get("result");
        if (resultCode == QueryStatus.CLOSED_BILL_ERROR) {
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.SUCCESS;
            result.result.type = 8;
            result.result.errorCode = resultCode;
            return result;
        }
        // The holder is filled in even on failure, although saveBillAndCourses checks only
        // requestResult for this case.
        if (resultCode == QueryStatus.FAILURE) {
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.FAILURE;
            result.result.type = 2;
            return result;
        }
        // Any result code other than these three leaves both fields at the defaults of a new
        // QueryResult.
        if (resultCode == QueryStatus.SUCCESS) {
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.SUCCESS;
            result.result.type = 2;
            return result;
        }

        return result;
    }

    /**
     * Sends the ids and counts of every cart and action course to courseCountSetCount in one
     * request. The reply lists the courses that are short, together with their available counts.
     * The stock this request touches is what returnCourseToStock gives back on the later failure
     * paths of saveBillAndCourses.
     */
    private QueryResult<UIBillDetailHolder> checkStopList(ApiManager manager,
                                                          ArrayList<UICourseInCart> courseInCarts,
                                                          ArrayList<UIActionCourse> actionCourses) {
        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        // ids and counts share one index. Cart courses come first and action courses follow: with
        // two cart courses and one action course, indexes 0 and 1 hold the cart items and index 2
        // holds the action course.
        String[] ids = new String[courseInCarts.size() + actionCourses.size()];
        float counts[] = new float[courseInCarts.size() + actionCourses.size()];
        ArrayList<ArrayList<UIModifier>> modifierListList = new ArrayList<>();
        for (int i = 0; i < courseInCarts.size(); i++ ) {
            modifierListList.add(courseInCarts.get(i).modifiers);
        }
        for (int i = 0; i < actionCourses.size(); i++ ) {
            modifierListList.add(new ArrayList<UIModifier>());
        }
        // Each cart line supplies its course id and its count, which may be fractional because
        // counts are floats.
        for (int i = 0; i < courseInCarts.size(); i++) {
            UICourseInCart course = courseInCarts.get(i);
            ids[i] = course.course.id;
            counts[i] = course.count;
            modifierListList.add(course.modifiers);
        }
        // Action courses are written after the cart courses by offsetting the index with
        // courseInCarts.size().
        for (int i = 0; i < actionCourses.size(); i++) {
            UIActionCourse course = actionCourses.get(i);
            ids[courseInCarts.size() + i] = course.course.id;
            counts[courseInCarts.size() + i] = course.count;
            modifierListList.add(new ArrayList<UIModifier>());
        }
        // Any result code other than SUCCESS becomes FAILURE with no holder, which
        // saveBillAndCourses returns as it is.
        HashMap<String, Object> stateMap = manager.courseCountSetCount(ids, counts, modifierListList);
        int resultCode = (Integer) stateMap.get("result");
        if (resultCode != QueryStatus.SUCCESS) {
            result.requestResult = QueryStatus.FAILURE;
            result.result = null;
            return result;
        }
        // "titles" and "counts" are read as parallel lists: each title is paired with the count at
        // the same index.
        ArrayList<String> stopListTitles = (ArrayList<String>) stateMap.get("titles");
        ArrayList<Float> stopListCounts = (ArrayList<Float>) stateMap.get("counts");
        // One or more titles means at least one course is short. Both lists are handed back in
        // courseData as a Pair, under errorCode NO_ENOUGH_COUNT.
        if (stopListTitles.size() > 0) {
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.SUCCESS;
            result.result.type = 8;
            result.result.errorCode = QueryStatus.NO_ENOUGH_COUNT;
            result.result.courseData = new Pair<ArrayList<String>, ArrayList<Float>>(stopListTitles, stopListCounts);
            return result;
        }

        // No shortage: a fresh holder under SUCCESS lets saveBillAndCourses move on to the bonus
        // step.
        result.result = new UIBillDetailHolder();
        result.requestResult = QueryStatus.SUCCESS;
        result.type = 6;
        return result;
    }

    /**
     * Checks how many prizes remain for the marketing event before any bill is written. A count of
     * zero gives the stock back itself and reports NO_ENOUGH_COUNT_IN_BONUS.
     */
    private QueryResult<UIBillDetailHolder> getBonusCount(ApiManager manager, UIAction event,
                                                          int eventId,
                                                          ArrayList<UICourseInCart> courseInCarts,
                                                          ArrayList<UIActionCourse> actionCourses) {
        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        // The query uses both the UIAction's own id and the separate eventId argument.
        HashMap<String, Object> bonusMap = manager.getMarketingBonus(event.id, eventId);
        int resultCode = (Integer) bonusMap.get("result");
        if (resultCode != QueryStatus.SUCCESS) {
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.FAILURE;
            result.result.type = 2;
            return result;
        }
        // The map must also contain an Integer under "count"; it is read only after the result
        // code has passed.
        int bonusCount = (Integer) bonusMap.get("count");
        if (bonusCount == 0) {
            // When the count is zero, the stock reserved by checkStopList is returned here, so the
            // caller does not return it again on this path.
            HashMap<String, Object> stockMap = returnCourseToStock(manager, courseInCarts, actionCourses);
            int stockResult = (Integer) stockMap.get("result");
            // Returning the stock succeeded, so the holder carries NO_ENOUGH_COUNT_IN_BONUS. If
            // the return fails, a different error code is set instead.
            if (stockResult == QueryStatus.SUCCESS) {
                result.result = new UIBillDetailHolder();
                result.requestResult = QueryStatus.SUCCESS;
                result.result.type = 8;
                result.result.errorCode = QueryStatus.NO_ENOUGH_COUNT_IN_BONUS;
                return result;
            }
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.SUCCESS;
            result.result.type = 8;
            result.result.errorCode = resultCode;
            return result;
        }

        // A positive count lets the save continue. saveBillAndCourses checks only that this holder
        // is not type 8.
        result.result = new UIBillDetailHolder();
        result.requestResult = QueryStatus.SUCCESS;
        result.result.type = QueryStatus.SUCCESS;
        return result;
    }

    /**
     * Builds the same ids and counts arrays as checkStopList, with cart courses first and action
     * courses after them, and asks the API to put those amounts back in stock. The reply map is
     * returned so getBonusCount can read its "result"; the other callers ignore it.
     */
    private HashMap<String, Object> returnCourseToStock(ApiManager manager, ArrayList<UICourseInCart> courseInCarts, ArrayList<UIActionCourse> actionCourses) {
        String[] ids = new String[courseInCarts.size() + actionCourses.size()];
        float counts[] = new float[courseInCarts.size() + actionCourses.size()];
        ArrayList<ArrayList<UIModifier>> modifierListList = new ArrayList<>();
        for (int i = 0; i < courseInCarts.size(); i++ ) {
            modifierListList.add(courseInCarts.get(i).modifiers);
        }
        for (int i = 0; i < actionCourses.size(); i++ ) {
            modifierListList.add(new ArrayList<UIModifier>());
        }
        for (int i = 0; i < courseInCarts.size(); i++) {
            UICourseInCart course = courseInCarts.get(i);
            ids[i] = course.course.id;
            counts[i] = course.count;
            modifierListList.add(course.modifiers);
        }
        for (int i = 0; i < actionCourses.size(); i++) {
            UIActionCourse course = actionCourses.get(i);
            ids[courseInCarts.size() + i] = course.course.id;
            counts[courseInCarts.size() + i] = course.count;
            modifierListList.add(new ArrayList<UIModifier>());
        }
        // The reply is passed up unchanged, so a null reply makes getBonusCount throw when it
        // reads "result".
        return manager.returnCoursesToStock(ids, counts, modifierListList);
    }

    private void releaseTransaction(Connection db) {
    }

    /**
     * Closes a bill. When eventId is set, a marketing prize is first recorded through
     * handleAction5 when type is 5, or through handleAction3 for any other type. A failed prize
     * write stops the close before the bill is closed.
     */
    public void closeBill(final UIBill bill, final String terminalId, final String eventId, final int type, final String prizeType, final int prizeCount, final AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
                        // A null eventId skips the prize step completely and goes straight to
                        // closing the bill.
                        if (eventId != null) {
                            //action 5
                            if (type == 5) {
                                result = handleAction5(bill, eventId, prizeCount);
                            } else {
                                //action 3
                                result = handleAction3(bill, eventId, prizeType, prizeCount);
                            }

                            if (!isValidResult(result)) {
                                return Observable.just(result);
                            }
                        }

                        // The close date returned by the API doubles as the success signal: null
                        // means the bill was not closed.
                        String closeDate = mRepositoryFactory.getApiManager().closeBill(bill.id, terminalId);
                        if (closeDate == null) {
                            result.result = null;
                            result.requestResult = QueryStatus.FAILURE;
                            return Observable.just(result);
                        }

                        // The return value of this sync is ignored, so a failed sync does not stop
                        // the closed bill from being reported.
                        mRepositoryFactory.getSyncManager().updateBillData();

                        // The caller's UIBill object is modified in place and handed back in the
                        // holder, so the closeDate set here is visible through the caller's
                        // reference too.
                        bill.closeDate = closeDate;
                        result.result = new UIBillDetailHolder();
                        result.requestResult = QueryStatus.SUCCESS;
                        // Type 4 marks a close; the holder carries only the bill, with no course
                        // or table lists.
                        result.result.type = 4;
                        result.result.bill = bill;

                        return Observable.just(result);

                    }
                });

        Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
            @Override
            public void call(QueryResult<UIBillDetailHolder> result) {
                LogManager.print("ACTION", "onResult");

                if (isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFailure(getErrorCode(result));
                }

                mIsRunning = false;

                sendResumeMessageToSync();
            }
        };
        Action1<Throwable> errorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print("ERROR", "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;
                sendResumeMessageToSync();
            }
        };


        mIsRunning = true;
        callback.onStart();

        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        mCompositeSubscription.add(subscription);
    }

    /**
     * Records a prize for the bill on the server and reports only SUCCESS or FAILURE, with no
     * holder. On success closeBill reuses this same result object and fills in its holder after
     * closing.
     */
    private QueryResult<UIBillDetailHolder> handleAction3(UIBill bill, String eventId, String prizeType, int prizeCount) {
        boolean isPrizeSet = mRepositoryFactory.getApiManager().setMarketingBonus3(eventId,
                bill.terminalId, bill.id, bill.clientId, bill.id, prizeType, prizeCount, bill.sumAmount);
        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        // A failure result has no holder, and closeBill returns it to the callback as it is.
        if (isPrizeSet) {
            result.requestResult = QueryStatus.SUCCESS;
        } else {
            result.requestResult = QueryStatus.FAILURE;
        }

        return result;
    }

    /**
     * Same as handleAction3 but through setMarketingBonus5. It takes no prize type and no bill
     * sum, and needs no terminal id.
     */
    private QueryResult<UIBillDetailHolder> handleAction5(UIBill bill, String eventId, int prizeCount) {

        boolean isPrizeSet = mRepositoryFactory.getApiManager().setMarketingBonus5(eventId, bill.id, bill.clientId, bill.id, prizeCount);
        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        if (isPrizeSet) {
            result.requestResult = QueryStatus.SUCCESS;
        } else {
            result.requestResult = QueryStatus.FAILURE;
        }

        return result;
    }

    /**
     * Asks the server whether the bill is empty for this user, and on a true reply syncs and
     * reports type 8 with EMPTY_BILL. Sync is paused for the duration, as in the write paths.
     */
    public void checkAndDeleteEmptyBill(final String userId, final String billId, final AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        sendPauseMessageToSync();

        Observable<QueryResult<UIBillDetailHolder>> observable =
                Observable.defer(new Func0<Observable<QueryResult<UIBillDetailHolder>>>() {
                    @Override
                    public Observable<QueryResult<UIBillDetailHolder>> call() {
                        // All of the work is in deleteEmptyBill, so the callback receives exactly
                        // the result that method builds.
                        QueryResult<UIBillDetailHolder> result = deleteEmptyBill(userId, billId);
                        return Observable.just(result);
                    }
                });

        Action1<QueryResult<UIBillDetailHolder>> resultAction = new Action1<QueryResult<UIBillDetailHolder>>() {
            @Override
            public void call(QueryResult<UIBillDetailHolder> result) {
                LogManager.print(TAG, "onResult");
                if ( isValidResult(result)) {
                    callback.onSuccess(result.result);
                } else {
                    callback.onFailure(getErrorCode(result));
                }

                mIsRunning = false;

                sendResumeMessageToSync();
            }
        };
        Action1<Throwable> errorAction = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();
                callback.onFailure(QueryStatus.FAILURE);
                mIsRunning = false;

                sendResumeMessageToSync();
            }
        };

        mIsRunning = true;
        callback.onStart();
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultAction, errorAction);

        mCompositeSubscription.add(subscription);
    }

    /**
     * checkIfBillIsEmpty returns a boolean that is treated as "deleted". A true reply leads to a
     * sync and a type 8 holder with EMPTY_BILL under SUCCESS. A false reply gives FAILURE with no
     * holder, so the callback gets onFailure.
     */
    private QueryResult<UIBillDetailHolder> deleteEmptyBill(String userId, String billId) {
        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        ApiManager manager = mRepositoryFactory.getApiManager();
        Connection db = manager.getConnection();
        // The connection is passed to the API without a null check, unlike saveBillAndCourses.
        boolean isDeleted = manager.checkIfBillIsEmpty(db, billId, userId);
        // The sync runs before the result is built, so the local data reflects the deletion when
        // the callback arrives. Its return value is not checked.
        if (isDeleted) {
            mRepositoryFactory.getSyncManager().updateBillData();
            result.requestResult = QueryStatus.SUCCESS;
            result.result = new UIBillDetailHolder();
            result.result.type = 8;
            result.result.errorCode = QueryStatus.EMPTY_BILL;
            return result;
        } else {
            result.requestResult = QueryStatus.FAILURE;
            result.result = null;
            return result;
        }
    }

    /**
     * Returns every active course from the local database, the same list as the overload with no
     * arguments.
     */
    public ArrayList<UICourse> loadCourses(String eventId) {
        return mRepositoryFactory.getDbManager().loadAllActiveCourses();
    }

    /**
     * Runs synchronously on the caller's thread, with no task guard and no sync pause. The same
     * holds for the other getters below.
     */
    public ArrayList<UICourse> loadCourses() {
        return mRepositoryFactory.getDbManager().loadAllActiveCourses();
    }

    /**
     * Reads one table from the local database by its id.
     */
    public UITable getTable(String id) {
        return mRepositoryFactory.getDbManager().getUITable(id);
    }

    /**
     * Returns the stored settings of a bill, which saveBill can pass back so that courses are
     * added to an existing bill instead of a new one.
     */
    public UIBillSettings loadBillDetails(String id) {
        return mRepositoryFactory.getDbManager().getUIBillSettings(id);
    }

    /**
     * Returns the modifiers stored in the local database.
     */
    public ArrayList<UIModifier> getModifiers() {
        return mRepositoryFactory.getDbManager().getUIModifiers();
    }

    /**
     * Reads the bill's sumAmount from the local database.
     */
    public double getBillAmount(String billId) {
        UIBill uiBill = mRepositoryFactory.getDbManager().getUIBill(billId);
        // A bill that is not in the local database reports an amount of 0 instead of failing.
        if (uiBill == null) return 0;

        return uiBill.sumAmount;
    }

    /**
     * Wraps each table in a container flagged isBillTable, keeping the input order, so tables and
     * courses can share one list on screen.
     */
    private ArrayList<UIBillCourseContainer> convertBillTables(ArrayList<UIBillTable> billTables) {
        ArrayList<UIBillCourseContainer> billCourseContainers = new ArrayList<>();
        for (int i = 0; i < billTables.size(); i++) {
            UIBillCourseContainer container = new UIBillCourseContainer();
            container.isBillTable = true;
            container.billTable = billTables.get(i);
            billCourseContainers.add(container);
        }

        return billCourseContainers;
    }

    /**
     * Same as convertBillTables, but the containers are flagged isBillCourse and hold billCourse.
     */
    private ArrayList<UIBillCourseContainer> convertBillCourses(ArrayList<UIBillCourse> billCourses) {
        ArrayList<UIBillCourseContainer> billCourseContainers = new ArrayList<>();
        for (int i = 0; i < billCourses.size(); i++) {
            UIBillCourseContainer container = new UIBillCourseContainer();
            container.isBillCourse = true;
            container.billCourse = billCourses.get(i);
            billCourseContainers.add(container);
        }

        return billCourseContainers;
    }

    /**
     * Runs a full bill sync and then rebuilds the holder from the local database with the given
     * type. If the sync does not return SUCCESS, the QueryResult is returned with no holder and no
     * requestResult set, which the callers treat as an invalid result.
     */
    private QueryResult<UIBillDetailHolder> updateBillData(String billId, int type) {
        QueryResult<UIBillDetailHolder> result = new QueryResult<>();
        // The sync must finish before the reads below, or the holder would show the data from
        // before the change just sent to the server.
        int updateResult = mRepositoryFactory.getSyncManager().updateBillData();
        if (updateResult == QueryStatus.SUCCESS) {
            UIBill bill = mRepositoryFactory.getDbManager().getUIBill(billId);

            ArrayList<UIBillCourse> billCourses = mRepositoryFactory.getDbManager().loadBillCourses(billId);
            ArrayList<UIBillTable> billTables = mRepositoryFactory.getDbManager().loadBillTables(billId);
            HashMap<String, ArrayList<UIBillCourseModifier>> billModifiers = mRepositoryFactory.getDbManager().loadBillCourseModifiers(billId);
            ArrayList<UIBillCourse> billActionCourses = new ArrayList<>();
            ArrayList<UIBillCourse> actualBillCourses = new ArrayList<>();
            // Same split as in loadBillCourses: courses with a marketing event id become action
            // courses, and all the others become display rows after the tables.
            for (int i = 0; i < billCourses.size(); i++) {
                UIBillCourse course = billCourses.get(i);
                if (course.marketingEventId == null) {
                    actualBillCourses.add(course);
                } else {
                    billActionCourses.add(course);
                }
            }
            // Tables first, then the ordinary courses, matching the order used in loadBillCourses.
            ArrayList<UIBillCourseContainer> billCourseContainers = new ArrayList<>();
            billCourseContainers.addAll(convertBillTables(billTables));
            billCourseContainers.addAll(convertBillCourses(actualBillCourses));
            result.result = new UIBillDetailHolder();
            result.requestResult = QueryStatus.SUCCESS;
            // The type comes from the caller: 2 after a save or bonus cancel, 3 after a table-time
            // change, or the queryType given to loadData.
            result.result.type = type;
            result.result.modifiers = billModifiers;
            result.result.billCourses = billCourseContainers;
            result.result.bill = bill;
            result.result.billId = billId;
            result.result.actionBillCourses = billActionCourses;
            // All three cart lists are new and empty, because after a write the cart contents are
            // already stored on the bill.
            result.result.actionCourses = new ArrayList<>();
            result.result.courseInCarts = new ArrayList<>();
            result.result.tablesInCart = new ArrayList<>();
        }

        return result;
    }

    /**
     * Returns one pending id for a new bill and creates it lazily. For example, a failed
     * createBill followed by a second save sends the same UUID twice, and only resetBillId after a
     * successful create lets the next bill get a fresh one.
     */
    private String generateBillId() {
        // Only a null field creates a new UUID, so repeated calls before a reset return the same
        // string.
        if (mNextBillId == null) {
            mNextBillId = UUID.randomUUID().toString();
        }
        return mNextBillId;
    }

    /**
     * Called only after createBill succeeds, so the id just used is not offered for the next bill.
     */
    private void resetBillId() {
        mNextBillId = null;
    }
}
