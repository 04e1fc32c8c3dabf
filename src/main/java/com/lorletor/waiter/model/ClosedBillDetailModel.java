/*
 * Builds the detail data for a closed bill from the local database on the io scheduler: the bill,
 * its courses, its tables and its course modifiers. Courses with a marketingEventId go to
 * actionBillCourses. The rest are wrapped, after the bill's tables, into a single container list.
 * The holder is returned with type 2 and SUCCESS on the main thread, and sync is not paused
 * because only local reads happen.
 */
package com.lorletor.waiter.model;

import android.util.Log;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIBill;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillDetailHolder;
import com.lorletor.waiter.ui_models.UIBillTable;
import com.lorletor.waiter.ui_models.UIModifier;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ClosedBillDetailModel extends BaseModel {
    private static final String TAG = "BillDetailModel";

    public ClosedBillDetailModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    public void loadBillCourses(final String billId, AsyncCallback<UIBillDetailHolder> callback) {
        if (isTaskRunning()) return;

        Observable<QueryResult<UIBillDetailHolder>> queryResultObservable = Observable.defer(() -> {
            UIBill currentBill = mRepositoryFactory.getDbManager().getUIBill(billId);
            ArrayList<UIBillCourse> billCourses = mRepositoryFactory.getDbManager().loadBillCourses(billId);
            ArrayList<UIBillTable> billTables = mRepositoryFactory.getDbManager().loadBillTables(billId);
            HashMap<String, ArrayList<UIBillCourseModifier>> modifiers = mRepositoryFactory.getDbManager().loadBillCourseModifiers(billId);

            ArrayList<UIBillCourse> actionBillCourses = new ArrayList<>();
            ArrayList<UIBillCourse> nonActionBillCourses = new ArrayList<>();

            // Example: courses A with no event id and B with event id e1 give containers [tables…,
            // A] and actionBillCourses [B].
            for (int i = 0; i < billCourses.size(); i++) {
                UIBillCourse billCourse = billCourses.get(i);
                if (billCourse.marketingEventId != null) {
                    actionBillCourses.add(billCourse);
                } else {
                    nonActionBillCourses.add(billCourse);
                }
            }

            ArrayList<UIBillCourseContainer> containers = new ArrayList<>();
            // Tables are added before courses, so the list shows every table entry first.
            containers.addAll(convertBillTables(billTables));
            containers.addAll(convertBillCourses(nonActionBillCourses));

            UIBillDetailHolder billDetailHolder = new UIBillDetailHolder();
            billDetailHolder.type = 2;
            billDetailHolder.billCourses = containers;
            billDetailHolder.actionBillCourses = actionBillCourses;
            billDetailHolder.modifiers = modifiers;
            billDetailHolder.billId = billId;
            billDetailHolder.bill = currentBill;
            // An empty list rather than null is given for tablesInCart.
            billDetailHolder.tablesInCart = new ArrayList<>();

            QueryResult<UIBillDetailHolder> queryResult = new QueryResult<>();
            queryResult.result = billDetailHolder;
            queryResult.requestResult = QueryStatus.SUCCESS;
            queryResult.result.type = 2;
            return Observable.just(queryResult);
        });

        Action1<QueryResult<UIBillDetailHolder>> onResult = queryResult -> {
            LogManager.print(TAG, "onResult");
            // The result built above is always non-null and SUCCESS, so failure reaches the caller
            // only through onError.
            if (isValidResult(queryResult)) {
                callback.onSuccess(queryResult.result);
            } else {
                callback.onFailure(getErrorCode(queryResult));
            }

            mIsRunning = false;
        };

        // After an exception the caller gets onFailure.
        Action1<Throwable> onError = throwable -> {
            Log.e(TAG, "onError");
            throwable.printStackTrace();
            // The flag is cleared before onFailure, so a retry started from onFailure is not
            // rejected; on success it is cleared after the callback.
            mIsRunning = false;
            callback.onFailure(QueryStatus.FAILURE);
        };

        mIsRunning = true;
        callback.onStart();

        Subscription subscription = queryResultObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onResult, onError);

        mCompositeSubscription.add(subscription);
    }

    /**
     * Reads modifiers synchronously on the calling thread, outside the running-flag guard.
     */
    public ArrayList<UIModifier> getModifiers() {
        return mRepositoryFactory.getDbManager().getUIModifiers();
    }

    /**
     * Wraps each table in a container flagged isBillTable, keeping input order; an empty input
     * gives an empty list.
     */
    private ArrayList<UIBillCourseContainer> convertBillTables(ArrayList<UIBillTable> billTables) {
        ArrayList<UIBillCourseContainer> todoItems = new ArrayList<>();
        for (int i = 0; i < billTables.size(); i++) {
            UIBillCourseContainer entry = new UIBillCourseContainer();
            entry.isBillTable = true;
            entry.billTable = billTables.get(i);
            todoItems.add(entry);
        }

        return todoItems;
    }

    /**
     * Wraps each course in a container flagged isBillCourse, keeping input order; an empty input
     * gives an empty list.
     */
    private ArrayList<UIBillCourseContainer> convertBillCourses(ArrayList<UIBillCourse> billCourses) {
        ArrayList<UIBillCourseContainer> todoItems = new ArrayList<>();
        for (int i = 0; i < billCourses.size(); i++) {
            UIBillCourseContainer entry = new UIBillCourseContainer();
            entry.isBillCourse = true;
            entry.billCourse = billCourses.get(i);
            todoItems.add(entry);
        }

        return todoItems;
    }
}
