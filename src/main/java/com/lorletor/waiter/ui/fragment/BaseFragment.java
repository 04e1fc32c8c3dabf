/*
 * Gives fragments on-demand access to the repository factory, a private SETTINGS preferences file
 * and one shared progress-and-error dialog. Subclasses read and write the terminal id, current
 * user, default service and bill-sum flag through typed helpers. They drive the dialog through
 * showProgressDialog and can check whether the sync service is running. The settings, repository
 * and service helpers reach the activity through getActivity, so they work only while the fragment
 * is attached. The dialog is dismissed whenever the fragment attaches or detaches.
 */
package com.lorletor.waiter.ui.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui.dialog.ProgressAndErrorDialog;

public abstract class BaseFragment extends Fragment {

    private static final String LOG_TAG = "BaseFragment";

    private RepositoryFactory mRepositoryFactory;
    private SharedPreferences mSharedPreferences;
    private ProgressAndErrorDialog mDialog;

    @Override
    public void onDetach() {
        super.onDetach();

        // Closes a still-visible dialog so that a dialog shown by this fragment is not left on
        // screen after the fragment leaves its activity.
        if(mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The same check on attach closes a dialog left showing from an earlier attachment.
        if(mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    public abstract boolean shouldCreateFragment();

    public abstract void updateContent();

    protected RepositoryFactory getRepositoryFactory() {
        if (mRepositoryFactory == null) {
            mRepositoryFactory = new RepositoryFactory(getAppController());
        }

        return mRepositoryFactory;
    }

    private SharedPreferences getSettings() {
        if (mSharedPreferences == null) {
            // Mode 0 is Context.MODE_PRIVATE, and the preferences object is cached after the first
            // call.
            mSharedPreferences = getActivity().getSharedPreferences("SETTINGS", 0);
        }
        return mSharedPreferences;
    }

    private WaiterApp getAppController() {
        return (WaiterApp) getActivity().getApplication();
    }

    protected String getTerminalId() {

        SharedPreferences settings = getSettings();
        if(settings == null) return null;

        return settings.getString("TERMINAL_ID", null);
    }

    protected String getWaiterId() {
        SharedPreferences settings = getSettings();
        if(settings == null) return null;

        return settings.getString("USER_ID", null);
    }

    protected String getWaiterName() {
        SharedPreferences settings = getSettings();
        if(settings == null) return null;

        // Falls back to Waiter when no name has been stored.
        return settings.getString("USER_NAME", "Waiter");
    }

    protected int getDefaultService() {
        SharedPreferences settings = getSettings();
        if(settings == null) return 0;

        return settings.getInt("SERVICE", 0);
    }

    protected boolean showBillSum() {
        SharedPreferences settings = getSettings();

        return settings.getBoolean("SHOW_BILL_SUM", false);
    }

    protected void setTerminalId(String id) {
        SharedPreferences.Editor editor = getSettings().edit();

        editor.putString("TERMINAL_ID", id);

        editor.apply();
    }

    protected void storeCurrentUser(String userID, String userName) {
        SharedPreferences.Editor editor = getSettings().edit();

        editor.putString("USER_ID", userID);
        editor.putString("USER_NAME", userName);

        editor.apply();
    }

    protected void setDefaultService(int service) {
        SharedPreferences.Editor editor = getSettings().edit();

        editor.putInt("SERVICE", service);

        editor.apply();
    }

    protected void setBillSumSetting(boolean showBillSum) {
        SharedPreferences.Editor editor = getSettings().edit();

        editor.putBoolean("SHOW_BILL_SUM", showBillSum);

        // Unlike the other setters, this one writes synchronously with commit, so the value is
        // persisted before the method returns.
        editor.commit();
    }

    /**
     * The dialog is created once with the first context and listener. Later calls return it
     * unchanged, even if they pass different ones.
     */
    private ProgressAndErrorDialog getProgressDialog(Context context, DialogCallback listener) {
        if(mDialog == null)
            mDialog = new ProgressAndErrorDialog(context, listener);
        return mDialog;
    }

    protected void showProgressDialog(Context context, DialogCallback listener, String successMessage, boolean isLoading, boolean isError, int message) {
        mDialog = getProgressDialog(context, listener);

        // For loading, startLoading receives the inverse of isError plus the message code. The
        // dialog is prepared with the success text and PROGRESS_DIALOG only when it is not already
        // visible, so repeated loading calls just update it.
        if(isLoading) {
            mDialog.startLoading(!isError, message);

            if(!mDialog.isShowing()) {
                mDialog.prepareDialog(successMessage, RequestCodes.PROGRESS_DIALOG, null);
                mDialog.show();
            }

        } else
            mDialog.dismiss();
    }

    protected boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every running service, and the match is on the
        // exact class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.lorletor.waiter.service.SyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
