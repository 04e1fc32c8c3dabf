/*
 * Shared state for presenters that cache their last result or error while the view is inactive and
 * replay it on resume; subclasses supply the lifecycle and replay methods.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.repository.RepositoryFactory;

public abstract class BasePresenter<T> {

    /**
     * Sentinel meaning no pending error; the subclasses' error handlers return early on it.
     */
    protected static final int NO_ERROR = -1;

    protected T mLastCachedResult;
    protected int mLastCachedError;
    protected boolean mIsFirstTime;
    protected boolean mIsViewActive;
    private RepositoryFactory mRepository;

    public BasePresenter(RepositoryFactory repository){
        mRepository = repository;

        mLastCachedResult = null;
        mLastCachedError = NO_ERROR;
        mIsFirstTime = true;
        mIsViewActive = false;
    }

    public abstract void resume();
    public abstract void pause();
    public abstract void destroy();

    protected abstract void handleLastError(int error);
    protected abstract void handleLastResult(T result);
}
