/*
 * Startup data-load screen that reports device-check loading and service states (expiry date, not
 * activated, count limit, web block). It also offers an update by URL, shows integer progress and
 * ends with a result message.
 */
package com.lorletor.waiter.view_interactor;

public interface DataLoadView extends BaseView {
    void showDeviceStatusCheckLoading(boolean loading);
    void showMobileWaiterServiceExpired(String expiredDate);
    void showMobileWaiterServiceIsNotActivated();
    void showMobileWaiterCountLimitExceed(int currentCount, int countLimit);
    void showDeviceIsBlockedFromWeb(String comment);
    void showUpdateView(String url);
    void updateProgress(int count);
    void showResult(String message);
}
