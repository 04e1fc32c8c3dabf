/*
 * Presents the active slip list for a runner or a waiter and turns item clicks into take, confirm
 * or cancel requests through a SlipsModel. Results and errors from the model and from a polling
 * stream all pass through handleResult and handleError. These update the view while it is active
 * and otherwise cache the outcome for resume to replay. mSlips mirrors the last loaded list and is
 * edited in place after a successful take or cancel. mRequestTimesMap remembers when each slip was
 * taken here, so polled data keeps its cancel timer. loadSlips starts both the first load and the
 * polling, and destroy stops them.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.model.SlipsModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UISlip;
import com.lorletor.waiter.ui_models.UISlipsContainer;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.ActiveSlipsView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ActiveSlipsPresenter extends BasePresenter<UISlipsContainer> {

    private static final String TAG = "SlipsPresenter";

    /**
     * The list shown in the view: replaced whole on each load result, changed in place by take and
     * cancel results, and searched by getSlip.
     */
    private final List<UISlip> mSlips;
    private final SlipsModel mModel;
    private final ActiveSlipsView mView;
    /**
     * Maps a slip id to the millisecond time a take or confirm succeeded here; an entry is removed
     * only when a cancel result for that slip is handled.
     */
    private final Map<String, Long> mRequestTimesMap;
    /**
     * Polling subscription from scheduleUpdates; replaced on each loadSlips call and unsubscribed
     * in destroy.
     */
    private Subscription mDisposable;

    public ActiveSlipsPresenter(RepositoryFactory repositoryFactory, ActiveSlipsView view)
    {
        super(repositoryFactory);

        LogManager.print(TAG, "onCreate");

        mSlips = new ArrayList<>();
        mModel = new SlipsModel(repositoryFactory);
        mView = view;
        mRequestTimesMap = new HashMap<>();
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");

        mIsViewActive = true;

        // Nothing is replayed before the first load finishes, because mIsFirstTime is cleared only
        // in the model callbacks.
        if (mIsFirstTime)
            return;

        // The error is replayed before the result; handleError resets the cached error to NO_ERROR
        // once shown, and handleResult clears the cached result once shown.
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
        // Stops the model's own tasks; the polling stream is separate and needs the unsubscribe
        // below.
        mModel.stopTask();
        // mDisposable is set only by scheduleUpdates, so it is null if loadSlips never ran.
        if (mDisposable != null) {
            mDisposable.unsubscribe();
        }
    }

    @Override
    protected void handleLastError(int error) {
        LogManager.print(TAG, "handle error");

        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UISlipsContainer result) {
        LogManager.print(TAG, "handle result");

        handleResult(result);
    }

    /**
     * Polling is (re)started before the first load; calling this again replaces the earlier
     * interval.
     */
    public void loadSlips(String authToken, boolean isRunner){
        scheduleUpdates(authToken, isRunner);

        // The model ignores this call while another of its tasks runs, so a load started during a
        // take or cancel produces no callback and no spinner.
        mModel.loadActiveSlips(authToken, isRunner, new AsyncCallback<QueryResult<List<UISlip>>>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int percentage) {

            }

            @Override
            public void onSuccess(QueryResult<List<UISlip>> result) {
                mLastCachedResult = new UISlipsContainer();
                mLastCachedResult.isLoad = true;
                // Copied into a new list so later in-place edits to mSlips work on this copy, not
                // on the query's list object.
                mLastCachedResult.slips = new ArrayList<>(result.result);

                handleResult(mLastCachedResult);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int error) {
                handleError(error);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * A runner clicking a slip with runnerStatus 0 sends a take request, and with status 1 or 2
     * sends a cancel only within six seconds of requestTimerStart. A waiter gets a hint at status
     * 0, confirms at 1, and cancels at 2 under the same six-second limit. Other clicks do nothing.
     */
    public void handleItemClick(String authToken, UISlip slip, boolean isRunner){
        if (isRunner){
            // should take the slip
            if (slip.runnerStatus == 0) {
                takeSlip(authToken, slip.id, true);
            }
            // should cancel the request
            else if (slip.runnerStatus == 2 || slip.runnerStatus == 1) {
                // A slip whose requestTimerStart is 0 is never cancelable, since the current time
                // minus 0 far exceeds six seconds.
                if (isRequestCancelable(slip.requestTimerStart))
                    cancelSlip(authToken, slip.id, true);
            }
        }else{ // false - waiter
            if (slip.runnerStatus == 0){
                mView.showRunnerShouldTakeFirst();
            }
            // should confirm the request
            else if (slip.runnerStatus == 1)
                takeSlip(authToken, slip.id, false);

            // should cancel the request
            else if (slip.runnerStatus == 2) {
                if (isRequestCancelable(slip.requestTimerStart))
                    cancelSlip(authToken, slip.id, false);
            }
        }
    }

    private void cancelSlip(String authToken, String id, boolean isRunner){
        mModel.cancelSlip(authToken, id, isRunner, new AsyncCallback<QueryResult<Boolean>>() {
            @Override
            public void onStart() {
                mView.showCancelSlipLoading(true);
            }

            @Override
            public void showProgress(int percentage) {

            }

            @Override
            public void onSuccess(QueryResult<Boolean> result) {
                mLastCachedResult = new UISlipsContainer();
                mLastCachedResult.isCancel = true;
                mLastCachedResult.slipId = id;
                mLastCachedResult.cancelStatus = result.result;
                mLastCachedResult.isRunner = isRunner;

                handleResult(mLastCachedResult);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int error) {
                handleError(error);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void takeSlip(String authToken, String id, boolean isRunner){
        mModel.takeSlip(authToken, id, isRunner, new AsyncCallback<QueryResult<Boolean>>() {
            @Override
            public void onStart() {
                mView.showTakeSlipLoading(true);
            }

            @Override
            public void showProgress(int percentage) {

            }

            @Override
            public void onSuccess(QueryResult<Boolean> result) {
                mLastCachedResult = new UISlipsContainer();
                mLastCachedResult.isConfirm = true;
                mLastCachedResult.slipId = id;
                mLastCachedResult.isRunner = isRunner;
                mLastCachedResult.confirmStatus = result.result;

                handleResult(mLastCachedResult);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int error) {
                handleError(error);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Linear search by id over the last shown list; returns null if no slip matches, including
     * before the first load.
     */
    public UISlip getSlip(String slipId){
        for (UISlip item : mSlips){
            if (item.id.equals(slipId))
                return item;
        }

        return null;
    }

    private void scheduleUpdates(String authToken, boolean isRunner){
        if (mDisposable != null) {
            mDisposable.unsubscribe();
        }
        // The first poll fires 3 seconds after loadSlips, then one every 10 seconds. Each tick
        // subscribes to a fresh deferred getActiveSlips, which bypasses the model's running check,
        // so polls can overlap a take or cancel.
        mDisposable = Observable.interval(3000, 10000, TimeUnit.MILLISECONDS)
                .flatMap(i -> mModel.getActiveSlips(authToken, isRunner))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    LogManager.print(TAG, "onSlipUpdates");

                    // Only results with code QueryStatus.SUCCESS are applied; any other code is silently
                    // ignored.
                    if (result.requestResult == QueryStatus.SUCCESS) {
                        for(UISlip slip : result.result){
                            // restore the request start time of slips taken locally
                            Long value = mRequestTimesMap.get(slip.id);

                            if (value == null)
                                continue;

                            // A slip taken here at time T and polled at T+4s gets
                            // requestTimerStart T, requestStatus 1 because 4s is under 6s, and
                            // runnerStatus 1 for a runner or 2 for a waiter; polled at T+11s, its
                            // requestStatus becomes 0.
                            slip.requestTimerStart = value;
                            slip.requestStatus = isRequestCancelable(slip.requestTimerStart) ? 1 : 0;
                            slip.runnerStatus = !isRunner ? 2 : 1;
                        }

                        UISlipsContainer container = new UISlipsContainer();
                        container.slips = new ArrayList<>(result.result);
                        container.isRunner = isRunner;
                        container.isLoad = true;

                        // Poll results go through the same handleResult as user actions, so while
                        // the view is paused the latest poll replaces any cached take or cancel
                        // result.
                        handleResult(container);
                    }
                });
    }

    /**
     * NO_ERROR is the sentinel that lets resume call this unconditionally; while the view is
     * inactive, only the latest error is kept.
     */
    private void handleError(int error){
        if (error == NO_ERROR)
            return;

        if (!mIsViewActive){
            mLastCachedError = error;
            return;
        }

        // All three spinners are cleared because the error may come from a load, a take or a
        // cancel.
        mView.showLoading(false);
        mView.showCancelSlipLoading(false);
        mView.showTakeSlipLoading(false);
        mView.showError(error);

        mLastCachedError = NO_ERROR;
    }

    /**
     * Null is ignored so resume can pass an empty cache; while the view is inactive, the latest
     * result replaces the cached one.
     */
    private void handleResult(UISlipsContainer result){
        if (result == null)
            return;

        if (!mIsViewActive){
            mLastCachedResult = result;
            return;
        }

        // Load results replace the whole list; any other container carries one action result for
        // slipId.
        if (result.isLoad){
            mSlips.clear();
            mSlips.addAll(result.slips);

            mView.showLoading(false);
            mView.showSlips(mSlips);
        }else{
            if (result.isCancel){
                mView.showCancelSlipLoading(false);

                // The stored take time is dropped whether or not the cancel succeeded.
                mRequestTimesMap.remove(result.slipId);

                if (result.cancelStatus){
                    for(UISlip slip : mSlips){
                        if (slip.id.equals(result.slipId)){
                            slip.requestStatus = 0;
                            // After a cancel the slip returns to status 1 for a waiter and 0 for a
                            // runner, and the zero timer keeps it from being cancelable again
                            // until it is retaken.
                            slip.runnerStatus = !result.isRunner ? 1 : 0;
                            slip.requestTimerStart = 0;
                            break;
                        }
                    }

                    mView.showCancelSlipSuccess();
                    mView.showSlips(mSlips);
                }else{
                    mView.showCancelSlipError(2);
                }
            }else if (result.isConfirm){
                mView.showTakeSlipLoading(false);

                if (result.confirmStatus){
                    for(UISlip slip : mSlips){
                        if (slip.id.equals(result.slipId)) {
                            // The time is kept in mRequestTimesMap as well as on the slip because
                            // polling rebuilds the list from server data and restores the timer
                            // from the map.
                            long time = System.currentTimeMillis();
                            mRequestTimesMap.put(slip.id, time);

                            slip.requestTimerStart = time;
                            // Since start is the time just read, the six-second check passes and
                            // this sets 1.
                            slip.requestStatus = isRequestCancelable(slip.requestTimerStart) ? 1 : 0;
                            slip.runnerStatus = !result.isRunner ? 2 : 1;
                            break;
                        }
                    }

                    mView.showTakeSlipSuccess();
                    mView.showSlips(mSlips);
                }else{
                    mView.showTakeSlipError(2);
                }
            }
        }

        // Clearing here keeps a result that was already shown from being replayed on the next
        // resume.
        mLastCachedResult = null;
    }

    /**
     * True while fewer than 6000 ms have passed since start: a start 5999 ms ago is cancelable,
     * and one 6000 ms ago is not.
     */
    private boolean isRequestCancelable(long start){
        return (System.currentTimeMillis() - start < 1000 * 6);
    }
}
