/*
 * Runs printer-setup requests: reading a terminal's printer routes, listing departments and
 * categories from the local database, listing printers, saving routes and sending a test print.
 * Each public method follows one pattern. It returns at once if a task of this model is running,
 * otherwise it sets mIsRunning and calls onStart. It then runs a deferred block on a new thread
 * that wraps the repository answer in a QueryResult holding a UIPrinterContainer. The answer is
 * delivered on the Android main thread to onSuccess or onFailure. Each method fills only the
 * container fields for its own request, so callers must read the fields that match the call they
 * made.
 */
package com.lorletor.waiter.model;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.db_models.InfoPrinterSettings;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UICategory;
import com.lorletor.waiter.ui_models.UIDepartment;
import com.lorletor.waiter.ui_models.UIPrinterContainer;
import com.lorletor.waiter.utils.LogManager;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * this class for load and save printer settings
 */
public class PrinterSettingsModel extends BaseModel {
    private static final String TAG = PrinterSettingsModel.class.getSimpleName();

    public PrinterSettingsModel(RepositoryFactory repositoryFactory) {
        super(repositoryFactory);
        LogManager.print(TAG, "new instance");
    }

    /**
     * load printer settings
     *
     * @param terminalId terminal id
     * @param callback   callback
     */
    public void loadPrinterSettings(final String terminalId, final AsyncCallback<UIPrinterContainer> callback) {
        // While a task of this model is running, the call is dropped silently: the callback gets
        // neither onStart nor a result, so a repeated request is ignored rather than queued.
        if (isTaskRunning()) {
            return;
        }

        // The block runs only when subscribed below, on the new thread, so both network calls stay
        // off the main thread. It makes two requests in order: first whether shared printers for
        // mobile are turned off, then, only when that answer is false, the terminal's settings.
        Observable<QueryResult<UIPrinterContainer>> observable = Observable.defer(new Func0<Observable<QueryResult<UIPrinterContainer>>>() {
            @Override
            public Observable<QueryResult<UIPrinterContainer>> call() {
                QueryResult<Boolean> queryResult = mRepositoryFactory.getApiManager().checkPrinterSettingsForMobile();

                if (isValidResult(queryResult)) {
                    // A successful check that returned true ends the chain here: the container
                    // carries only isSharedPrintersForMobileNotEnabled set to true,
                    // printerSettings is left unset and the settings request is skipped.
                    if (queryResult.result) {
                        final QueryResult<UIPrinterContainer> result = new QueryResult<UIPrinterContainer>();
                        result.requestResult = queryResult.requestResult;
                        result.result = new UIPrinterContainer();
                        result.result.isSharedPrintersForMobileNotEnabled = queryResult.result;

                        return Observable.just(result);
                    }
                } else {
                    // A failed check ends the chain with a null container and the check's own
                    // status, which onResult hands to getErrorCode.
                    final QueryResult<UIPrinterContainer> result = new QueryResult<UIPrinterContainer>();
                    result.requestResult = queryResult.requestResult;
                    result.result = null;

                    return Observable.just(result);
                }

                // Reached only when the check succeeded and answered false.
                QueryResult<?> qResult = mRepositoryFactory.getApiManager().loadPrinterSettings(terminalId);

                final QueryResult<UIPrinterContainer> result = new QueryResult<UIPrinterContainer>();
                result.requestResult = qResult.requestResult;

                // The raw cast trusts the API manager to return an ArrayList. Any other type
                // throws ClassCastException inside the deferred block, and RxJava routes that to
                // onError, which reports FAILURE. When the request fails, the container stays null
                // and requestResult keeps the request's status.
                if (isValidResult(qResult)) {
                    result.result = new UIPrinterContainer();
                    result.result.printerSettings = (ArrayList) qResult.result;
                }

                return Observable.just(result);
            }
        });


        // Runs on the main thread. mIsRunning is still true while onSuccess or onFailure runs,
        // because it is cleared only after the callback returns.
        Action1<QueryResult<UIPrinterContainer>> onResult = new Action1<QueryResult<UIPrinterContainer>>() {
            @Override
            public void call(QueryResult<UIPrinterContainer> queryResult) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                mIsRunning = false;
            }
        };

        // Receives any exception thrown in the deferred block, such as a failed cast. It reports
        // the generic FAILURE code and clears mIsRunning so the model accepts new calls again.
        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();

                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
            }
        };

        // The flag is set before onStart and before subscribing, so a call made from inside
        // onStart already meets the guard above.
        mIsRunning = true;
        callback.onStart();
        // subscribeOn gives every call its own fresh thread for the deferred work. observeOn moves
        // onResult and onError to the main thread, so the callbacks may touch views.
        Subscription subscription = observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onResult, onError);
        // Kept in the inherited composite subscription so it can be unsubscribed together with the
        // model's other tasks.
        mCompositeSubscription.add(subscription);
    }

    /**
     * load types for printing
     *
     * @param callback callback
     */
    public void loadPrintTypes(final AsyncCallback<UIPrinterContainer> callback) {
        if (isTaskRunning()) {
            return;
        }

        // Reads only the local database, with no network request, and sets requestResult to
        // SUCCESS without checking the lists. The only way to fail is an exception from a DB call,
        // which goes to onError.
        Observable<QueryResult<UIPrinterContainer>> observable = Observable.defer(new Func0<Observable<QueryResult<UIPrinterContainer>>>() {
            @Override
            public Observable<QueryResult<UIPrinterContainer>> call() {
                ArrayList<UIDepartment> departments = mRepositoryFactory.getDbManager().loadAllDepartments();
                ArrayList<UICategory> categories = mRepositoryFactory.getDbManager().loadAllCategories();

                final QueryResult<UIPrinterContainer> result = new QueryResult<UIPrinterContainer>();
                result.requestResult = QueryStatus.SUCCESS;
                result.result = new UIPrinterContainer();
                result.result.departments = departments;
                result.result.categories = categories;

                return Observable.just(result);
            }
        });


        Action1<QueryResult<UIPrinterContainer>> onResult = new Action1<QueryResult<UIPrinterContainer>>() {
            @Override
            public void call(QueryResult<UIPrinterContainer> queryResult) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                mIsRunning = false;
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();

                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
            }
        };

        mIsRunning = true;
        callback.onStart();
        Subscription subscription = observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onResult, onError);
        mCompositeSubscription.add(subscription);
    }

    /**
     * load printers
     *
     * @param callback callback
     */
    public void loadPrinters(final AsyncCallback<UIPrinterContainer> callback) {
        if (isTaskRunning()) {
            return;
        }

        Observable<QueryResult<UIPrinterContainer>> observable = Observable.defer(new Func0<Observable<QueryResult<UIPrinterContainer>>>() {
            @Override
            public Observable<QueryResult<UIPrinterContainer>> call() {
                // Same shape as the settings load. On failure the container is null and
                // requestResult carries the status; on success printers holds the raw-cast list.
                QueryResult<?> queryResult = mRepositoryFactory.getApiManager().loadPrinters();

                final QueryResult<UIPrinterContainer> result = new QueryResult<UIPrinterContainer>();
                result.requestResult = queryResult.requestResult;

                if (isValidResult(queryResult)) {
                    result.result = new UIPrinterContainer();
                    result.result.printers = (ArrayList) queryResult.result;
                }

                return Observable.just(result);
            }
        });


        Action1<QueryResult<UIPrinterContainer>> onResult = new Action1<QueryResult<UIPrinterContainer>>() {
            @Override
            public void call(QueryResult<UIPrinterContainer> queryResult) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                mIsRunning = false;
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();

                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
            }
        };

        mIsRunning = true;
        callback.onStart();
        Subscription subscription = observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onResult, onError);
        mCompositeSubscription.add(subscription);
    }

    /**
     * save printer settings
     *
     * @param terminalId terminal id
     * @param userId     user id
     * @param settings   printer settings
     * @param callback   callback
     */
    public void savePrinterSettings(final String terminalId, final String userId, final ArrayList<InfoPrinterSettings> settings, final AsyncCallback<UIPrinterContainer> callback) {
        if (isTaskRunning()) {
            return;
        }

        Observable<QueryResult<UIPrinterContainer>> observable = Observable.defer(new Func0<Observable<QueryResult<UIPrinterContainer>>>() {
            @Override
            public Observable<QueryResult<UIPrinterContainer>> call() {
                // The settings list is read on the background thread. Changing it before the
                // request finishes changes what gets sent.
                // The list holds the routes of every department, so no department is given.
                QueryResult<?> queryResult = mRepositoryFactory.getApiManager().savePrinterSettings(terminalId, null, settings);

                // On success the container stays empty, so callers learn only that the save went
                // through. requestResult is copied from the API, so a failed save reaches onResult
                // with the API's own status and a null container.
                final QueryResult<UIPrinterContainer> result = new QueryResult<UIPrinterContainer>();

                if (isValidResult(queryResult)) {
                    result.result = new UIPrinterContainer();
                }

                result.requestResult = queryResult.requestResult;

                return Observable.just(result);
            }
        });


        Action1<QueryResult<UIPrinterContainer>> onResult = new Action1<QueryResult<UIPrinterContainer>>() {
            @Override
            public void call(QueryResult<UIPrinterContainer> queryResult) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                mIsRunning = false;
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();

                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
            }
        };

        mIsRunning = true;
        callback.onStart();
        Subscription subscription = observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onResult, onError);
        mCompositeSubscription.add(subscription);
    }

    /**
     * test printer
     *
     * @param printerSettingId printer setting id
     * @param terminalId       terminal id
     * @param department       department
     * @param categoryId       category id
     * @param printerName      printer name
     * @param paperSize        paper size
     * @param type             type
     * @param printerType      printer type
     * @param printerModel     printer model
     * @param comPort          com port to set
     * @param baundrate        baud rate
     * @param password         password
     * @param callback         callback
     */
    public void testPrint(final String printerSettingId, final String terminalId, final String department,
                          final String categoryId, final String printerName, final int paperSize,
                          final int type, final int printerType, final int printerModel,
                          final String comPort, final int baundrate, final String password,
                          final AsyncCallback<UIPrinterContainer> callback) {
        if (isTaskRunning()) {
            return;
        }

        Observable<QueryResult<UIPrinterContainer>> observable = Observable.defer(new Func0<Observable<QueryResult<UIPrinterContainer>>>() {
            @Override
            public Observable<QueryResult<UIPrinterContainer>> call() {
                // The API manager starts at the terminal and has no slot for the setting id; no
                // cash drawer is sent. Nothing is checked here.
                QueryResult<?> queryResult = mRepositoryFactory.getApiManager().testPrint(terminalId, department,
                        categoryId, null, printerName, paperSize, type,
                        printerType, printerModel, comPort, baundrate, password);

                // On success testPrintSuccess is set to true. On failure the container is null, so
                // this method never hands out a container with testPrintSuccess false.
                final QueryResult<UIPrinterContainer> result = new QueryResult<UIPrinterContainer>();

                result.requestResult = queryResult.requestResult;

                if (isValidResult(queryResult)) {
                    result.result = new UIPrinterContainer();
                    result.result.testPrintSuccess = true;
                }

                return Observable.just(result);
            }
        });


        Action1<QueryResult<UIPrinterContainer>> onResult = new Action1<QueryResult<UIPrinterContainer>>() {
            @Override
            public void call(QueryResult<UIPrinterContainer> queryResult) {
                LogManager.print(TAG, "onResult");

                if (isValidResult(queryResult)) {
                    callback.onSuccess(queryResult.result);

                } else {
                    callback.onFailure(getErrorCode(queryResult));
                }

                mIsRunning = false;
            }
        };

        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogManager.print(TAG, "onError");
                throwable.printStackTrace();

                callback.onFailure(QueryStatus.FAILURE);

                mIsRunning = false;
            }
        };

        mIsRunning = true;
        callback.onStart();
        Subscription subscription = observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(onResult, onError);
        mCompositeSubscription.add(subscription);
    }
}
