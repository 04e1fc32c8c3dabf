/*
 * Base for the app's activities, giving subclasses lazily created access to the repository factory
 * and the "SETTINGS" preferences. It registers with the default EventBus between onStart and
 * onStop, so the sticky licence-check event reaches whichever activity is visible and opens a
 * blocking dialog there. Subclasses call checkServiceState on resume to start the sync service
 * when it is not running, and stopSyncService on exit or logout. One progress/error dialog is
 * reused for all loading states, and both dialogs are dismissed in onDestroy.
 */
package com.lorletor.waiter.ui.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.model.DataLoadModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.service.SyncService;
import com.lorletor.waiter.service.TerminalStatusCheck;
import com.lorletor.waiter.ui.dialog.ProgressAndErrorDialog;
import com.lorletor.waiter.ui.dialog.TerminalStateCheckDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shared base for activities: the repository factory, settings access, the sync service, one
 * progress/error dialog and the blocking dialog for the sync service's licence check.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created on first use by getRepositoryFactory and kept for the activity's lifetime.
     */
    private RepositoryFactory mRepositoryFactory;
    private SharedPreferences mSharedPreferences;
    /**
     * Created once by the first showProgressDialog call; its context and listener then stay fixed.
     */
    private ProgressAndErrorDialog mDialog;
    private TerminalStateCheckDialog mTerminalStateCheckDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that ViewPump can step into view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus rejects a second registration of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Paired with the registration in onStart; a sticky event posted in between is delivered
        // again on the next registration.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing showing dialogs before the window goes away keeps them from outliving the
        // activity.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        if (mTerminalStateCheckDialog != null && mTerminalStateCheckDialog.isShowing()) mTerminalStateCheckDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted by the sync service when this terminal is over the licensed count or the service is
     * not active. The dialog blocks the screen until a repeated check passes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(TerminalStatusCheck check) {
        // Built once; later events only update and reshow the same dialog.
        if (mTerminalStateCheckDialog == null) {
            mTerminalStateCheckDialog = new TerminalStateCheckDialog(this, new DataLoadModel(getRepositoryFactory()),
                    new TerminalStateCheckDialog.Callback() {
                        @Override
                        public void onExitClicked() {
                            // Exit stops the sync service and closes every activity in the task.
                            stopSyncService();
                            finishAffinity();
                        }

                        @Override
                        public void onRepeatClicked() {
                            // The repeat check uses the terminal id stored in settings.
                            mTerminalStateCheckDialog.checkTerminalStatus(getTerminalId());
                        }
                    });
        }
        // Shown first, then given the new status, so a repeated event refreshes an open dialog
        // rather than stacking another one.
        if (!mTerminalStateCheckDialog.isShowing()) mTerminalStateCheckDialog.show();
        mTerminalStateCheckDialog.setValue(check);
    }

    protected RepositoryFactory getRepositoryFactory() {
        if (mRepositoryFactory == null) {
            mRepositoryFactory = new RepositoryFactory((WaiterApp) getApplication());
        }
        return mRepositoryFactory;
    }

    private SharedPreferences getSettings() {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        }
        return mSharedPreferences;
    }

    protected String getWaiterId() {
        return getSettings().getString("USER_ID", null);
    }

    protected String getTerminalId() {
        return getSettings().getString("TERMINAL_ID", null);
    }

    protected void storeCurrentUser(String userId, String userName) {
        getSettings().edit().putString("USER_ID", userId).putString("USER_NAME", userName).apply();
    }

    protected String getServerAddress() {
        return getSettings().getString("ADDRESS", null);
    }

    /**
     * Written synchronously: the connection is opened from another thread right after.
     */
    protected void storeServerAddress(String address) {
        // Unlike most setters here, commit writes synchronously.
        getSettings().edit().putString("ADDRESS", address).commit();
    }

    /**
     * -1 means no percent is stored yet.
     */
    protected int getDefaultServicePercent() {
        return getSettings().getInt("SERVICE", -1);
    }

    protected void storeServicePercent(int percent) {
        getSettings().edit().putInt("SERVICE", percent).apply();
    }

    protected boolean showBillSum() {
        return getSettings().getBoolean("SHOW_BILL_SUM", false);
    }

    protected void setBillSumSetting(boolean showBillSum) {
        // Also written with commit, so the value is on disk when this returns.
        getSettings().edit().putBoolean("SHOW_BILL_SUM", showBillSum).commit();
    }

    protected boolean isFirstTime() {
        // Defaults to true until disableFirstTimeFlag stores false.
        return getSettings().getBoolean("IS_FIRST_TIME", true);
    }

    protected void disableFirstTimeFlag() {
        getSettings().edit().putBoolean("IS_FIRST_TIME", false).apply();
    }

    /**
     * Starts the sync service when it is not running yet.
     */
    protected void checkServiceState() {
        // Safe to call on every resume: the service is started only when not found running.
        if (!isMyServiceRunning()) {
            startService(new Intent(this, SyncService.class));
        }
    }

    public void stopSyncService() {
        ((WaiterApp) getApplication()).serviceStoppedCorrectly();
        stopService(new Intent(this, SyncService.class));
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched by class name against the running list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SyncService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same contract as BaseFragment.showProgressDialog: one dialog per activity, shown while
     * loading and dismissed otherwise.
     */
    protected void showProgressDialog(Context context, DialogCallback listener, String successMessage, boolean isLoading, boolean isError, int message) {
        // A listener or context passed on later calls is ignored, because the dialog already
        // exists.
        if (mDialog == null) mDialog = new ProgressAndErrorDialog(context, listener);

        if (isLoading) {
            // The loading state and message are updated even while the dialog is showing.
            mDialog.startLoading(!isError, message);

            // prepareDialog runs only when the dialog is first shown, not on every update.
            if (!mDialog.isShowing()) {
                mDialog.prepareDialog(successMessage, RequestCodes.PROGRESS_DIALOG, null);
                mDialog.show();
            }
        } else
            mDialog.dismiss();
    }
}
