/*
 * Outcome callbacks: a handled error code, a success view and a data-load error.
 */
package com.lorletor.waiter.view_interactor;

public interface ResignView extends BaseView {
    void showHandledError(int err);
    void showSuccessView();
    void showDataLoadError();
}
