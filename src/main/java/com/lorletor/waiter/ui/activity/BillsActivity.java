/*
 * Hosts four tabs: two bill lists (open and closed, by the tab titles) and the waiter's active and
 * finished slips, all built for the "waiterId" extra. Bills picked in a list come back through
 * onFragmentBillInteraction, which opens the matching detail screen or, with no bill, the hall
 * plan. Results from detail and bill-sum screens, and UpdateEvent from the bus, refresh the two
 * bill lists. Printer and bill-sum settings need a permission: the current waiter's is checked
 * first, otherwise a password dialog answers through onDialogCallback. The sticky
 * NotificationStatusEvent keeps the unread count in the slips tab title.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.model.PermissionModel;
import com.lorletor.waiter.service.NotificationStatusEvent;
import com.lorletor.waiter.service.UpdateEvent;
import com.lorletor.waiter.ui.dialog.PermissionLoginDialog;
import com.lorletor.waiter.ui.dialog.UserWithPermissionDialog;
import com.lorletor.waiter.ui.fragment.ActiveSlipsFragment;
import com.lorletor.waiter.ui.fragment.BaseFragment;
import com.lorletor.waiter.ui.fragment.BillListFragment;
import com.lorletor.waiter.ui.fragment.FinishedSlipsFragment;
import com.lorletor.waiter.ui_models.UIBill;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The waiter's main screen: open and closed bills and the waiter's slips as tabs. A new bill
 * starts from the hall plan; the menu leads to the settings screens and logs out.
 */
public class BillsActivity extends BaseActivity
        implements BillListFragment.OnFragmentInteractionListener, DialogCallback {

    /**
     * Index of ActiveSlipsFragment in mFragments and of its tab.
     */
    private static final int SLIPS_TAB = 2;

    /**
     * Order matters: indexes 0 and 1 are the bill lists refreshed by updateBills, and each index
     * matches a title in setTabTitles.
     */
    private ArrayList<BaseFragment> mFragments;
    private TabLayout mTabLayout;
    private PermissionModel mPermissionModel;
    private PermissionLoginDialog mLoginDialog;
    private UserWithPermissionDialog mUserWithPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mPermissionModel = new PermissionModel(getRepositoryFactory());

        String userId = getIntent().getStringExtra("waiterId");
        mFragments = new ArrayList<>();
        mFragments.add(BillListFragment.newInstance(userId, 0));
        mFragments.add(BillListFragment.newInstance(userId, 1));
        mFragments.add(ActiveSlipsFragment.newInstance(userId, false));
        mFragments.add(FinishedSlipsFragment.newInstance(userId, false));

        ViewPager viewPager = findViewById(R.id.container);
        mTabLayout = findViewById(R.id.tabLayout);
        // Reuses the pager adapter defined in ClosedBillDetailActivity.
        viewPager.setAdapter(new ClosedBillDetailActivity.SectionsPagerAdapter(getSupportFragmentManager(), mFragments));
        // A limit of 3 with four pages keeps every fragment alive once created, so updateBills
        // never reaches a page that was dropped.
        viewPager.setOffscreenPageLimit(3);
        mTabLayout.setupWithViewPager(viewPager);
        // Starts with no unread count; the sticky NotificationStatusEvent delivered after
        // registration in onStart sets the real one.
        setTabTitles(0);

        if (getIntent().getBooleanExtra("is_from_notification", false)) {
            // Opening from a notification lands on the active slips tab.
            viewPager.setCurrentItem(SLIPS_TAB);
        }

        findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null bill opens the hall plan to start a new bill, under the changeable
                // request code, so its OK result refreshes the bills.
                onFragmentBillInteraction(null, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        checkServiceState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bills, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_server_address) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Asks the settings screens to report back, which onActivityResult reads.
            intent.putExtra("need_return_result", true);
            startActivityForResult(intent, RequestCodes.SETTINGS_ACTIVITY);
        } else if (id == R.id.action_service) {
            Intent intent = new Intent(this, ServiceSettingsActivity.class);
            intent.putExtra("need_return_result", true);
            startActivityForResult(intent, RequestCodes.SERVICE_SETTINGS_ACTIVITY);
        } else if (id == R.id.action_bill_sum) {
            openWithPermission("bill_sum", RequestCodes.BILL_SUM_ACTIVITY);
        } else if (id == R.id.action_printer_settings) {
            openWithPermission("set_setup_print", RequestCodes.PRINTER_SETTINGS_ACTIVITY);
        } else if (id == R.id.action_logout) {
            // Logging out ends this screen, so nothing follows the call.
            logOut(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * An open bill opens for editing, a closed one read-only; no bill starts a new one at a table.
     */
    @Override
    public void onFragmentBillInteraction(UIBill bill, boolean billChangeable) {
        Intent intent;
        if (bill == null) {
            intent = new Intent(this, HallListActivity.class);
            intent.putExtra("is_from_bill_list", true);
        } else {
            intent = new Intent(this, billChangeable ? BillDetailActivity.class : ClosedBillDetailActivity.class);
            intent.putExtra("billId", bill.id);
            intent.putExtra("billNumber", bill.billNumber);
        }
        // Example: an open bill uses BILL_DETAIL_ACTIVITY and its OK result refreshes the lists; a
        // closed bill uses CLOSED_BILL_DETAIL_ACTIVITY, which onActivityResult ignores.
        startActivityForResult(intent, billChangeable ? RequestCodes.BILL_DETAIL_ACTIVITY : RequestCodes.CLOSED_BILL_DETAIL_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed screens change nothing.
        if (resultCode != Activity.RESULT_OK) return;

        // A settings change that asks for loading restarts at the user list with loading on, and
        // this screen closes.
        if (requestCode == RequestCodes.SETTINGS_ACTIVITY && data != null && data.getBooleanExtra("start_loading", false)) {
            Intent intent = new Intent(this, UserListActivity.class);
            intent.putExtra("start_loading", true);
            startActivity(intent);
            finish();
        } else if (requestCode == RequestCodes.BILL_DETAIL_ACTIVITY || requestCode == RequestCodes.BILL_SUM_ACTIVITY) {
            updateBills();
        }
    }

    @Override
    public void onDialogCallback(int action, Bundle result) {
        // Only the permission login dialog is handled here.
        if (action != RequestCodes.PERMISSION_LOGIN_DIALOG) return;

        String permission = result.getString("permission");
        // Looks up the user whose password grants the permission; null means no such user.
        String userId = mPermissionModel.hasPermissionWithPasswordAnGetId(result.getString("password"), permission);
        if (userId != null) {
            // "type" is read as the request code, since openPermittedScreen branches on it.
            openPermittedScreen(result.getInt("type"), userId);
        } else {
            if (mUserWithPermissionDialog == null) {
                // On a wrong password the dialog lists the users who hold the permission.
                mUserWithPermissionDialog = new UserWithPermissionDialog(this);
            }
            mUserWithPermissionDialog.setValues(mPermissionModel.getUsersWithPermission(permission));
            mUserWithPermissionDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateEvent event) {
        updateBills();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NotificationStatusEvent event) {
        // The event carries no count; the current unread count is read from the app's notification
        // utils.
        setTabTitles(((WaiterApp) getApplication()).getNotificationUtils().getUnreadCount());
    }

    /**
     * Log out clears the stored user, stops the sync and returns to the user list.
     */
    static void logOut(BaseActivity activity) {
        // Nulls remove the stored user id and name from settings.
        activity.storeCurrentUser(null, null);
        activity.stopSyncService();
        activity.startActivity(new Intent(activity, UserListActivity.class));
        activity.finish();
    }

    /**
     * Titles the tabs; the slips tab carries the count of unread slips.
     */
    private void setTabTitles(int unreadCount) {
        int[] titles = {R.string.open_bills, R.string.closed_bills, R.string.active_slips, R.string.finished_slips};
        for (int i = 0; i < titles.length; i++) {
            String title = getString(titles[i]);
            // Example: with 3 unread slips the slips tab reads its title followed by " (3)"; at 0
            // the plain title is shown.
            mTabLayout.getTabAt(i).setText(i == SLIPS_TAB && unreadCount > 0 ? title + " (" + unreadCount + ")" : title);
        }
    }

    private void updateBills() {
        // Only the two bill lists refresh; the slip tabs are not touched.
        mFragments.get(0).updateContent();
        mFragments.get(1).updateContent();
    }

    private void openWithPermission(String permission, int requestCode) {
        // Uses the waiter id stored in settings, not the intent extra.
        if (mPermissionModel.hasPermission(getWaiterId(), permission)) {
            openPermittedScreen(requestCode, getWaiterId());
            return;
        }
        if (mLoginDialog == null) {
            mLoginDialog = new PermissionLoginDialog(this, this);
        }
        // The request code goes into the dialog, so it comes back with the password result.
        mLoginDialog.setValues(permission, requestCode, 0, true);
        mLoginDialog.show();
    }

    private void openPermittedScreen(int requestCode, String userId) {
        Intent intent;
        // Only the printer screen gets the user who granted access; every other code opens the
        // bill-sum screen.
        if (requestCode == RequestCodes.PRINTER_SETTINGS_ACTIVITY) {
            intent = new Intent(this, PrinterSettingsActivity.class);
            intent.putExtra("access_user_id", userId);
        } else {
            intent = new Intent(this, BillSumVisibilitySettingActivity.class);
        }
        startActivityForResult(intent, requestCode);
    }
}
