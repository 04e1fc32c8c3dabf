/*
 * Loads the course lines, modifiers and action courses of one closed bill through the model and
 * passes them to the view. A result that arrives while the view is paused is held in the inherited
 * cache field. resume replays it once a load callback has set mIsFirstTime to false. Errors follow
 * the same path, with -1 meaning there is nothing to show.
 */
package com.lorletor.waiter.presenter;

import com.lorletor.waiter.AsyncCallback;
import com.lorletor.waiter.model.ClosedBillDetailModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIBillCourse;
import com.lorletor.waiter.ui_models.UIBillCourseContainer;
import com.lorletor.waiter.ui_models.UIBillCourseModifier;
import com.lorletor.waiter.ui_models.UIBillDetailHolder;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.view_interactor.ClosedBillDetailView;

import java.util.ArrayList;
import java.util.HashMap;

public class ClosedBillDetailPresenter extends BasePresenter<UIBillDetailHolder> {

    private static final String TAG = ClosedBillDetailPresenter.class.getSimpleName();

    private ClosedBillDetailView mView;
    private ClosedBillDetailModel mModel;

    /**
     * Owned by the presenter and refilled in place on each result, so the list reference given to
     * the view stays the same across loads.
     */
    private ArrayList<UIBillCourseContainer> mBillCourses;
    private ArrayList<UIBillCourse> mActionBillCourses;
    /**
     * Maps a string key to that entry's modifiers; replaced by the result's map on each load
     * rather than merged.
     */
    private HashMap<String, ArrayList<UIBillCourseModifier>> mModifiersInBillCourses;

    public ClosedBillDetailPresenter(RepositoryFactory factory, ClosedBillDetailView view) {
        super(factory);
        LogManager.print(TAG, "new instance");
        mView = view;
        mModel = new ClosedBillDetailModel(factory);

        mBillCourses = new ArrayList<>();
        mActionBillCourses = new ArrayList<>();
        mModifiersInBillCourses = new HashMap<>();

    }


    @Override
    public void resume() {
        LogManager.print(TAG, "resume");
        mIsViewActive = true;
        if (mIsFirstTime) {
            return;
        }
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
    protected void handleLastError(int error) {
        LogManager.print(TAG, "handleLastError");
        // The cached field is read instead of the parameter; resume passes that same field, so
        // both give the same value.
        handleError(mLastCachedError);
    }

    @Override
    protected void handleLastResult(UIBillDetailHolder result) {
        LogManager.print(TAG, "handleLastResult");
        handleResult(result);
    }

    /*---public methods----------------------------------------------------------------------------*/

    public void loadBillDetails(String billId) {
        mModel.loadBillCourses(billId, new AsyncCallback<UIBillDetailHolder>() {
            @Override
            public void onStart() {
                mView.showLoading(true);
            }

            @Override
            public void showProgress(int percent) {

            }

            @Override
            public void onSuccess(UIBillDetailHolder result) {
                handleResult(result);
                // mIsFirstTime is cleared after handleResult, so a result cached during this call
                // is still replayed on a later resume.
                mIsFirstTime = false;
            }

            @Override
            public void onFailure(int errorCode) {
                handleError(errorCode);
                mIsFirstTime = false;
            }

            @Override
            public void onCancel() {
                mView.showLoading(false);
            }
        });

    }

    private void handleResult(final UIBillDetailHolder result) {
        if (result == null) return;
        if (!mIsViewActive) {
            mLastCachedResult = result;
            return;
        }

        mBillCourses.clear();
        // Clearing before adding means a second load replaces the courses instead of appending to
        // them.
        mBillCourses.addAll(result.billCourses);
        mModifiersInBillCourses = result.modifiers;
        // The modifiers and action courses are taken by reference from the result, unlike
        // mBillCourses.
        mActionBillCourses = result.actionBillCourses;
        mView.showResult(mBillCourses, mModifiersInBillCourses, mActionBillCourses);
        // The cache is cleared only after the view is updated, so a paused view keeps the result
        // for resume.
        mLastCachedResult = null;
    }

    private void handleError(int error) {
        if (error == -1) return;

        if (!mIsViewActive) {
            mLastCachedError = error;
            return;
        }

        mView.showError(error);
        // Resetting to -1 keeps resume from showing an error the view has already displayed.
        mLastCachedError = -1;
    }

}
