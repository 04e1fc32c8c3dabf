/*
 * Drives the startup data-load screen: loadData and checkTerminalData ask DataLoadModel for a
 * UIDataLoad and route each outcome through handleResult, handleDeviceStatusCheckResult or
 * handleError to DataLoadView. Results and error codes that arrive while the view is paused are
 * parked in the inherited cache fields, and resume replays them once the first request has
 * reported success or failure. Both result handlers decode the stored auth key with the device id
 * and check the licence data before letting the view proceed with a terminal id. The terminal id
 * from the last handled result is kept so that checkTerminalData can recheck that same terminal.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.crypto.CryptoUtils;
import com.lorletor.waiter.crypto.PaymentsAndServicesInfo;
import com.lorletor.waiter.db_models.InfoSettings;
import com.lorletor.waiter.model.DataLoadModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIDataLoad;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.DataLoadView;

public class DataLoadPresenter extends BasePresenter<UIDataLoad> {

    private static final String TAG = "DataLoadPresenter";

    private DataLoadModel mModel;
    private DataLoadView mView;
    /**
     * Terminal id taken from the most recent result that carried one. checkTerminalData sends it
     * to the model, so it stays null until such a result has been handled while the view was
     * active.
     */
    private String mTempTerminalId;

    public DataLoadPresenter(RepositoryFactory factory, DataLoadView view) {
        super(factory);
        LogManager.print(TAG, "new instance");
        mModel = new DataLoadModel(factory);
        mView = view;
    }

    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;

        if (mIsFirstTime) return;

        // The error is replayed before the result. handleError ignores -1, which is the value it
        // leaves once an error has been shown, so an error already shown is not shown again.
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
        // Besides marking the view inactive, so that later outcomes are only cached, this also
        // stops the model's running task.
        mModel.stopTask();
    }

    @Override
    protected void handleLastError(int errorCode) {
        LogManager.print(TAG, "handleLastError");
        handleError(errorCode);
    }

    @Override
    protected void handleLastResult(UIDataLoad result) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(result);
    }

    public void loadData(String key) {
        mModel.loadAllData(key, new AsyncCallback<UIDataLoad>() {
            @Override
            public void onStart() {
                // Loading is switched on here. The success and failure paths make no showLoading
                // call of their own, and only cancel turns it off explicitly.
                mView.showLoading(true);
            }

            @Override
            public void onSuccess(UIDataLoad result) {
                handleResult(result);
                // The flag is cleared only once an outcome has arrived, so a resume before the
                // first load finishes does not replay the cache.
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
                mView.updateProgress(progress);
            }
        });
    }

    public void checkTerminalData() {
        // Uses the terminal id saved from the last handled result. Unlike loadData, every outcome
        // here turns off the status-check spinner before anything else is handled.
        mModel.checkTerminalStatus(mTempTerminalId, new AsyncCallback<UIDataLoad>() {
            @Override
            public void onStart() {
                mView.showDeviceStatusCheckLoading(true);
            }

            @Override
            public void onSuccess(UIDataLoad result) {
                mView.showDeviceStatusCheckLoading(false);
                handleDeviceStatusCheckResult(result);
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int error) {
                mView.showDeviceStatusCheckLoading(false);
                handleError(error);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showDeviceStatusCheckLoading(false);
            }

            @Override
            public void showProgress(int progress) {
            }
        });
    }

    private void handleResult(UIDataLoad result) {
        // A null result is dropped without touching the cache, so any earlier cached result stays
        // in place.
        if (result == null) return;

        // While paused, the result replaces any earlier cached one; only the newest survives for
        // resume.
        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        InfoSettings settings = mModel.getSettings();
        // The licence data is decoded before any branching. A null return leads to the
        // not-activated view below.
        PaymentsAndServicesInfo paymentsAndServicesInfo = CryptoUtils.decodeAuthKey(settings.authKey, settings.deviceId);

        // A version check with a new URL takes priority. A result that is neither this nor a data
        // load with a terminal id changes nothing on screen.
        if (result.isVersionCheck && result.newVersionUrl != null) {
            mView.showUpdateView(result.newVersionUrl);
        } else if (result.isDataLoad && result.terminalId != null) {
            mLastCachedResult = null;
            mTempTerminalId = result.terminalId;

            if (!result.terminalIsActive) {
                mView.showDeviceIsBlockedFromWeb(result.deviceName);
            } else {
                // checking authorization codes
                if(paymentsAndServicesInfo == null){
                    mView.showMobileWaiterServiceIsNotActivated();
                    return;
                }

                // With an active licence, the count check allows one terminal beyond the licensed
                // count. With a licensed count of 3, a total of 4 terminals still reaches
                // showResult, while 5 shows the limit-exceeded view.
                if (paymentsAndServicesInfo.isTerminalActive()) {
                    // check if license device count is exceeded
                    if (result.totalMobileTerminalsCount > paymentsAndServicesInfo.mobileWaiter.count + 1) {
                        mView.showMobileWaiterCountLimitExceed(result.totalMobileTerminalsCount, paymentsAndServicesInfo.mobileWaiter.count);
                    } else {
                        mView.showResult(result.terminalId);
                    }
                } else {
                    // With the licence inactive, the error code picks the view: 5 shows not
                    // activated, 6 shows expiry with the licence date, and 7 shows the count
                    // limit. Any other code leaves the screen unchanged.
                    int errorCode = paymentsAndServicesInfo.getMobileTerminalErrorCode();
                    if (5 == errorCode) {
                        mView.showMobileWaiterServiceIsNotActivated();
                    } else if (6 == errorCode) {
                        mView.showMobileWaiterServiceExpired(paymentsAndServicesInfo.mobileWaiter.date);
                    } else if (7 == errorCode) {
                        mView.showMobileWaiterCountLimitExceed(result.totalMobileTerminalsCount, paymentsAndServicesInfo.mobileWaiter.count);
                    }
                }
            }
        }
    }

    /**
     * Applies the same licence checks as handleResult, but only needs a terminal id. It does not
     * require isDataLoad and never shows the update view.
     */
    private void handleDeviceStatusCheckResult(UIDataLoad result) {
        if (result == null) return;

        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        InfoSettings settings = mModel.getSettings();
        PaymentsAndServicesInfo paymentsAndServicesInfo = CryptoUtils.decodeAuthKey(settings.authKey, settings.deviceId);

        if (result.terminalId != null) {
            mLastCachedResult = null;
            mTempTerminalId = result.terminalId;

            if (!result.terminalIsActive) {
                mView.showDeviceIsBlockedFromWeb(result.deviceName);
            } else {
                // checking authorization codes
                if(paymentsAndServicesInfo == null){
                    mView.showMobileWaiterServiceIsNotActivated();
                    return;
                }

                if (paymentsAndServicesInfo.isTerminalActive()) {
                    // check if license device count is exceeded
                    if (result.totalMobileTerminalsCount > paymentsAndServicesInfo.mobileWaiter.count + 1) {
                        mView.showMobileWaiterCountLimitExceed(result.totalMobileTerminalsCount, paymentsAndServicesInfo.mobileWaiter.count);
                    } else {
                        mView.showResult(result.terminalId);
                    }
                } else {
                    int errorCode = paymentsAndServicesInfo.getMobileTerminalErrorCode();
                    if (5 == errorCode) {
                        mView.showMobileWaiterServiceIsNotActivated();
                    } else if (6 == errorCode) {
                        mView.showMobileWaiterServiceExpired(paymentsAndServicesInfo.mobileWaiter.date);
                    } else if (7 == errorCode) {
                        mView.showMobileWaiterCountLimitExceed(result.totalMobileTerminalsCount, paymentsAndServicesInfo.mobileWaiter.count);
                    }
                }
            }
        }
    }

    private void handleError(int errorCode) {
        // -1 means no error. It is also what this method stores after showing an error, so that
        // error is not repeated on resume.
        if (errorCode == -1) return;

        if (!mIsViewActive) {
            mLastCachedError = errorCode;
            return;
        }

        mView.showError(errorCode);
        mLastCachedError = -1;
    }
}
