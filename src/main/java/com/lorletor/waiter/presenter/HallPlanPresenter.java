/*
 * Shows the plan of one hall with its reservations and table states, and handles table taps.
 * loadHallPlan fetches a UIHallPlanHolder through HallPlanModel, unless the requested hall is the
 * one already shown, in which case it redraws from the kept plan, reserves and states.
 * handleResult stores those three pieces only when the view is active; while paused, the holder is
 * cached and resume applies it. selectTable uses the kept maps to decide whether a table is busy
 * before asking the model for the table's details.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.HallPlanModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIHallPlan;
import com.lorletor.waiter.ui_models.UIHallPlanHolder;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITable;
import com.lorletor.waiter.ui_models.UITableState;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.HallPlanView;

import java.util.ArrayList;
import java.util.HashMap;

public class HallPlanPresenter extends BasePresenter<UIHallPlanHolder> {

    private final static String TAG = "HallPlanPresenter";

    private HallPlanModel mModel;
    private HallPlanView mView;

    private UIHallPlan mPlan;
    /**
     * Reservations keyed by table id, as received with the last shown plan; read by selectTable.
     */
    private HashMap<String, ArrayList<UIReserve>> mReserves;
    /**
     * Table states, passed to the view as bills, keyed by table id and taken from the last shown
     * plan.
     */
    private HashMap<String, ArrayList<UITableState>> mTableStates;

    public HallPlanPresenter(RepositoryFactory factory, HallPlanView view) {
        super(factory);
        LogManager.print(TAG, "new instance");
        mModel = new HallPlanModel(factory);
        mView = view;
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;

        // Unlike the other presenters this one has no first-time check; a result or error cached
        // while paused is shown here.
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
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int errorCode) {
        LogManager.print(TAG, "handleLastError");
        handleError(errorCode);
    }

    @Override
    protected void handleLastResult(UIHallPlanHolder result) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(result);
    }

    public void loadHallPlan(String hallId) {
        // A repeat call for the hall already shown skips the model and the loading state. A
        // different hall, or no plan yet, triggers a new fetch. A plan cached while paused is not
        // yet stored in mPlan, so it does not count here.
        if (mPlan == null || !mPlan.hallId.equals(hallId)) {
            mModel.loadHallPlan(hallId, new AsyncCallback<UIHallPlanHolder>() {
                @Override
                public void onStart() {
                    mView.showLoading(true);
                }

                @Override
                public void onSuccess(UIHallPlanHolder result) {
                    handleResult(result);
                    mIsFirstTime = false;
                }

                @Override
                public void onFailure(int error) {
                    handleError(error);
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
            mView.showHallPlan(mPlan, mReserves, mTableStates);
        }
    }

    public void selectTable(String tableId, String guestsCount, boolean isForceExecute) {

        if (tableId == null) return;

        // Unless forced, a table with at least one reservation or table state opens the busy-table
        // view with those lists and stops. Passing true for isForceExecute skips this check and
        // selects the table directly.
        if (!isForceExecute) {
            ArrayList<UIReserve> reserves = getReservesForCurrentTable(tableId);
            ArrayList<UITableState> bills = getBillsForCurrentTable(tableId);

            if (!reserves.isEmpty() || !bills.isEmpty()) {
                mView.showBusyTableView(reserves, bills, tableId);
                return;
            }
        }

        // Table details come from the model by id. An id that does not resolve to a table is
        // ignored without feedback.
        UITable table = mModel.getTable(tableId);
        if (table != null) {
            mView.onTableSelection(table.tableId, table.tableNumber, table.hallId,
                    table.hallTitle, table.deposit, table.service, table.timePrice,
                    table.timeMinimum, guestsCount);
        }
    }

    private ArrayList<UIReserve> getReservesForCurrentTable(String tableId) {
        // Returns the map's own list when the table has entries, otherwise a fresh empty list, so
        // callers always get a non-null list.
        if (mReserves == null || mReserves.isEmpty()) {
            return new ArrayList<>();
        }

        if (!mReserves.containsKey(tableId)) {
            return new ArrayList<>();
        }

        return mReserves.get(tableId);
    }

    private ArrayList<UITableState> getBillsForCurrentTable(String tableId) {
        // The same lookup as for reservations, applied to table states, with the same empty-list
        // fallback.
        if (mTableStates == null || mTableStates.isEmpty()) {
            return new ArrayList<>();
        }

        if (!mTableStates.containsKey(tableId)) {
            return new ArrayList<>();
        }

        return mTableStates.get(tableId);
    }

    private void handleError(int errorCode) {
        if (errorCode == -1) return;

        if (!mIsViewActive) {
            mLastCachedError = errorCode;
            return;
        }

        mView.showError(errorCode);
        mLastCachedError = -1;
    }

    private void handleResult(UIHallPlanHolder result) {
        if (result == null) return;

        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        // The three pieces are assigned only here and replaced together, so the busy check in
        // selectTable uses the maps that came with the plan now on screen.
        mPlan = result.hallPlan;
        mReserves = result.reserves;
        mTableStates = result.tableStates;

        mView.showHallPlan(mPlan, mReserves, mTableStates);

        mLastCachedResult = null;
    }
}
