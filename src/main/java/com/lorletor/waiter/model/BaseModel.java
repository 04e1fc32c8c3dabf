/*
 * Base for models that run one background task at a time. It holds the repository access, a
 * CompositeSubscription for the active Rx subscriptions, and a running flag that the subclasses
 * shown check before starting and clear when a task ends. Tasks that talk to the server pause sync
 * by posting an EventBus event and resume it when they finish. stopTask cancels every subscription
 * and posts a resume. The result helpers turn a QueryResult into either success or an error code.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.service.SyncStartStopEvent;

import org.greenrobot.eventbus.EventBus;

import rx.subscriptions.CompositeSubscription;

public class BaseModel {
    protected static final int DELAY_TIME = 300;
    protected CompositeSubscription mCompositeSubscription;
    protected RepositoryFactory mRepositoryFactory;
    protected boolean mIsRunning;

    private SyncStartStopEvent mEvent;

    public BaseModel(RepositoryFactory repositoryFactory) {
        mRepositoryFactory = repositoryFactory;
        mCompositeSubscription = new CompositeSubscription();
    }

    // QueryStatus.SUCCESS is the success code, QueryStatus.FAILURE the generic error code
    protected boolean isValidResult(QueryResult queryResult) {
        // A null result counts as invalid, so the callbacks take the failure branch.
        return queryResult != null && queryResult.requestResult == QueryStatus.SUCCESS;
    }

    protected int getErrorCode(QueryResult queryResult) {
        // The error code is the result's own request code when there is one, otherwise FAILURE for
        // a null result.
        return queryResult != null ? queryResult.requestResult : QueryStatus.FAILURE;
    }

    public void stopTask() {
        if (mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }

        // The field is left null rather than replaced, so subclass methods that add subscriptions
        // will find no container after this call.
        mCompositeSubscription = null;
        // Resume is posted even if no task was running, so sync is not left paused after a task
        // whose callbacks were cancelled.
        sendResumeMessageToSync();
    }

    public boolean isTaskRunning() {
        return mIsRunning;
    }

    protected void sendPauseMessageToSync() {
        // One event object is created lazily and reused, and each post sends that same instance
        // with the flag set for the message.
        if (mEvent == null)
            mEvent = new SyncStartStopEvent();

        mEvent.pauseRunning = true;
        EventBus.getDefault().post(mEvent);
    }

    protected void sendResumeMessageToSync() {
        if (mEvent == null)
            mEvent = new SyncStartStopEvent();

        mEvent.pauseRunning = false;
        EventBus.getDefault().post(mEvent);
    }
}
