/*
 * Callbacks for an async task: start, progress, typed success, int failure code, cancel.
 */
package com.lorletor.waiter;

public interface AsyncCallback<T>
{
    void onStart();
    void showProgress(int progress);
    void onSuccess(T result);
    void onFailure(int result);
    void onCancel();
}
