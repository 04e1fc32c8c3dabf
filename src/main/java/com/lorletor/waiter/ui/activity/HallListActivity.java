/*
 * Lets the user pick a table by showing two fragments in one container: a hall list and, once a
 * hall is tapped, that hall's plan. Pressing back on the plan goes back to the list instead of
 * leaving. A picked table's details either start BillDetailActivity, forwarding the pending
 * result, when the activity was launched with is_from_bill_list, or come back as this activity's
 * own result.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorletor.waiter.R;
import com.lorletor.waiter.ui.fragment.HallListFragment;
import com.lorletor.waiter.ui.fragment.HallPlanFragment;
import com.lorletor.waiter.ui_models.UIHall;
import com.lorletor.waiter.utils.LogManager;

public class HallListActivity
        extends BaseActivity
        implements HallListFragment.OnFragmentInteractionListener,
                   HallPlanFragment.OnFragmentInteractionListener {
    private static final String TAG = HallListActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hall_list);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        showHallListFragment();
    }

    @Override
    public void onBackPressed() {
        // replace without a back stack drops the list fragment while the plan is shown, so the tag
        // lookup finds it only when the list is on screen.
        if (isHallListVisible()) {
            super.onBackPressed();
        } else {
            showHallListFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        checkServiceState();
    }


    @Override
    public void onFragmentHallPlanInteraction(Bundle bundle) {
        String tableId = bundle.getString("tableId");
        String tableNumber = bundle.getString("tableNumber");
        String hallId = bundle.getString("hallId");
        String hallTitle = bundle.getString("hallTitle");
        double tableDeposit = bundle.getDouble("tableDeposit", .0D);
        int service = bundle.getInt("service", 0);
        int tableMinTime = bundle.getInt("tableMinTime", 0);
        double tablePriceForMinute = bundle.getDouble("tablePriceForMinute", .0D);
        String tableReserveId = bundle.getString("tableReserveId");

        boolean isFromBillList = getIntent().getBooleanExtra("is_from_bill_list", false);
        if (isFromBillList) {
            Intent intent = new Intent(this, BillDetailActivity.class);
            // With this flag, the result BillDetailActivity sets goes to whoever started this
            // activity, which finishes at once.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("tableId", tableId);
            intent.putExtra("tableNumber", tableNumber);
            intent.putExtra("hallId", hallId);
            intent.putExtra("hallTitle", hallTitle);
            intent.putExtra("tableDeposit", tableDeposit);
            intent.putExtra("service", service);
            intent.putExtra("tableMinTime", tableMinTime);
            intent.putExtra("tablePriceForMinute", tablePriceForMinute);
            intent.putExtra("is_from_hall_plan", true);
            intent.putExtra("tableReserveId", tableReserveId);
            // The description is the from-reserve string only when the table has a reserve id;
            // otherwise it is empty.
            intent.putExtra("description",
                    TextUtils.isEmpty(tableReserveId) ? "" : getString(R.string.from_reserve));
            startActivity(intent);
            finish();
        } else {
            // The returned result carries the same table fields, but not the reserve id, the
            // description or the hall-plan flag.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("tableId", tableId);
            returnIntent.putExtra("tableNumber", tableNumber);
            returnIntent.putExtra("hallId", hallId);
            returnIntent.putExtra("hallTitle", hallTitle);
            returnIntent.putExtra("tableDeposit", tableDeposit);
            returnIntent.putExtra("service", service);
            returnIntent.putExtra("tableMinTime", tableMinTime);
            returnIntent.putExtra("tablePriceForMinute", tablePriceForMinute);

            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public void onFragmentHallInteraction(UIHall item) {
        LogManager.print(TAG, "onFragmentHallInteraction");
        showHallPlanFragment(item.title, item.id);
    }

    /**
     * Sets the toolbar title, then refreshes an existing list fragment if it says it needn't be
     * recreated. Otherwise it replaces the container's contents with a new one under its tag.
     */
    private void showHallListFragment() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_hall_list);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        HallListFragment fragment =
                (HallListFragment) fragmentManager.findFragmentByTag(HallListFragment.TAG);
        if (fragment != null && !fragment.shouldCreateFragment()) {
            fragment.updateContent();
        } else {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, HallListFragment.newInstance(),
                            HallListFragment.TAG)
                    .commit();
        }
    }

    /**
     * Follows the same reuse-or-replace rule as the list, titling the toolbar with the hall name
     * and passing the hall id and the bill-list flag to newInstance.
     */
    private void showHallPlanFragment(String title, String hallId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        HallPlanFragment fragment =
                (HallPlanFragment) fragmentManager.findFragmentByTag(HallPlanFragment.TAG);
        boolean isFromBillList = getIntent().getBooleanExtra("is_from_bill_list", false);
        if (fragment != null && !fragment.shouldCreateFragment()) {
            fragment.updateContent();
        } else {
            fragmentManager.beginTransaction()
                    .replace(R.id.container,
                            HallPlanFragment.newInstance(hallId, isFromBillList),
                            HallPlanFragment.TAG)
                    .commit();
        }
    }


    /**
     * Reports whether a fragment with the list tag is currently attached.
     */
    private boolean isHallListVisible() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(HallListFragment.TAG);
        return fragment != null ? true : false;
    }
}
