/*
 * Shows one switch controlling whether the bill sum is displayed, starting from the stored value
 * returned by showBillSum(). The switch state is written back through setBillSumSetting only when
 * back is pressed. Leaving by back always reports RESULT_OK.
 */
package com.lorletor.waiter.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.lorletor.waiter.R;

public class BillSumVisibilitySettingActivity extends BaseActivity {

    private SwitchCompat mSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_sum_visibility_setting);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        boolean showBillSum = showBillSum();

        mSwitch = (SwitchCompat) findViewById(R.id.switcher);
        mSwitch.setChecked(showBillSum);

    }

    @Override
    public void onBackPressed() {

        // The setting is saved only on this back path; toggling the switch itself stores nothing.
        setBillSumSetting(mSwitch.isChecked());

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.onBackPressed();

    }

}
