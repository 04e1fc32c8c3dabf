/*
 * Shows one closed bill in two tabs: its details and its settings. Both fragments are built from
 * the same billId extra. The toolbar title is the billNumber extra, or a fixed title when that
 * extra is missing or empty. A FragmentStatePagerAdapter over a fixed list feeds the ViewPager,
 * and the TabLayout mirrors it with icon-only tabs.
 */
package com.lorletor.waiter.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorletor.waiter.R;
import com.lorletor.waiter.ui.fragment.BaseFragment;
import com.lorletor.waiter.ui.fragment.ClosedBillDetailFragment;
import com.lorletor.waiter.ui.fragment.ClosedBillSettingsFragment;

import java.util.ArrayList;

public class ClosedBillDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed_bill_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String billNumber = getIntent().getStringExtra("billNumber");
        // A null or empty bill number falls back to the activity's title string.
        if(TextUtils.isEmpty(billNumber)) {
            billNumber = getString(R.string.title_activity_closed_bill_detail);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(billNumber);
        }

        setUpViewPager();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkServiceState();
    }


    private void setUpViewPager() {

        // Both fragments receive this id unchanged, including when it is null.
        String billId = getIntent().getStringExtra("billId");

        ArrayList<BaseFragment> fragments = new ArrayList<>();
        fragments.add(ClosedBillDetailFragment.
                newInstance(billId));

        fragments.add(ClosedBillSettingsFragment.
                newInstance(billId));


        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager(),
                fragments);
        ViewPager viewPager = findViewById(R.id.container);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // A limit of 3 is above the two pages, so both fragments stay alive while the user swaps
        // tabs.
        viewPager.setOffscreenPageLimit(3);

        Drawable receiptIcon = ContextCompat.getDrawable(this, R.drawable.vector_ic_receipt);
        Drawable settingsIcon = ContextCompat.getDrawable(this, R.drawable.vector_ic_settings);
        // Tab positions follow the fragment order: 0 is the detail fragment with the receipt icon,
        // and 1 is the settings fragment with the gear icon.
        tabLayout.getTabAt(0).setIcon(receiptIcon);
        tabLayout.getTabAt(1).setIcon(settingsIcon);
    }


    /**
     * Serves fragments from a list fixed at construction; the page count is the list size.
     */
    public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<BaseFragment> mFragments;

        SectionsPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {

            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every title is empty, so the tabs show only the icons set in setUpViewPager.
            return "";
        }
    }
}
