/*
 * Shows two pager pages for the user whose id arrives in the "waiterId" extra: the active slips
 * and the finished slips. The tab labels follow the unread notification count. onCreate builds
 * both fragments for that one user and hands them to the pager adapter. setupWithViewPager creates
 * the tabs from that adapter, so the titles can only be set after it runs. Each
 * NotificationStatusEvent reads the unread count from the application's notification utilities and
 * relabels the first tab.
 */
package com.lorletor.waiter.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorletor.waiter.R;
import com.lorletor.waiter.WaiterApp;
import com.lorletor.waiter.service.NotificationStatusEvent;
import com.lorletor.waiter.ui.fragment.ActiveSlipsFragment;
import com.lorletor.waiter.ui.fragment.BaseFragment;
import com.lorletor.waiter.ui.fragment.FinishedSlipsFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The runner's main screen: the slips to take and the finished ones, as tabs.
 */
public class RunnerDashboardActivity extends BaseActivity {

    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_runner_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This may be null when the extra is absent, and it is passed as is to both fragments.
        String userId = getIntent().getStringExtra("waiterId");
        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(ActiveSlipsFragment.newInstance(userId, true));
        fragments.add(FinishedSlipsFragment.newInstance(userId, true));

        ViewPager viewPager = findViewById(R.id.container);
        mTabLayout = findViewById(R.id.tabLayout);
        viewPager.setAdapter(new ClosedBillDetailActivity.SectionsPagerAdapter(getSupportFragmentManager(), fragments));
        mTabLayout.setupWithViewPager(viewPager);
        // The count starts at 0 so the tabs have labels before any status event arrives; a later
        // event replaces it.
        setTabTitles(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkServiceState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_runner_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            BillsActivity.logOut(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The event is sticky, so the latest status posted before this subscriber registered is still
     * delivered. MAIN keeps the tab update on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NotificationStatusEvent event) {
        setTabTitles(((WaiterApp) getApplication()).getNotificationUtils().getUnreadCount());
    }

    private void setTabTitles(int unreadCount) {
        String title = getString(R.string.active_slips);
        // With 3 unread, the first tab reads the active title followed by " (3)"; with 0 or fewer
        // it shows the bare title.
        mTabLayout.getTabAt(0).setText(unreadCount > 0 ? title + " (" + unreadCount + ")" : title);
        mTabLayout.getTabAt(1).setText(R.string.finished_slips);
    }
}
