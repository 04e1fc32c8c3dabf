/*
 * Callbacks that each of the other view interfaces extends: an integer error code and a boolean
 * loading toggle.
 */
package com.lorletor.waiter.view_interactor;

public interface BaseView {
    void showError(int errorCode);
    void showLoading(boolean show);
}
