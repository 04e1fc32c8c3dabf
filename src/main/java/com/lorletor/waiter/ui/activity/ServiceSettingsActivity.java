/*
 * Edits the default service percentage as a whole number and saves it through BaseActivity
 * storage. The field is prefilled with the stored value unless that value is -1, and a
 * PercentInputFormatter watches the typing. On a valid save the screen either returns RESULT_OK to
 * a caller that passed need_return_result, or, during first-run setup, clears the first-time flag
 * and opens the user list with loading started.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.lorletor.waiter.PercentInputFormatter;
import com.lorletor.waiter.R;

public class ServiceSettingsActivity extends BaseActivity {

    private EditText mInput;

    /**
     * True when the screen was launched for a result; it decides between returning to the caller
     * and continuing setup.
     */
    private boolean mNeedToReturnResult;

    /* Activity contract and lifecycle */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_service_settings);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        mNeedToReturnResult = intent.getBooleanExtra("need_return_result", false);

        mInput = findViewById(R.id.input);
        mInput.addTextChangedListener(new PercentInputFormatter());

        // -1 means no stored value, so the field stays empty. Otherwise the cursor goes to the end
        // of the text, and the whole value is selected when the field later gains focus.
        int value = getDefaultServicePercent();
        if (value != -1) {
            mInput.setText(String.valueOf(value));
            mInput.setSelectAllOnFocus(true);
            mInput.setSelection(String.valueOf(value).length());
        }

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptToSaveServicePercent();
            }
        });
    }

    /* Inner methods */
    private void attemptToSaveServicePercent() {
        // The previous error is cleared so that only the current problem is shown.
        mInput.setError(null);
        String input = mInput.getText().toString().trim();

        if (TextUtils.isEmpty(input)) {
            mInput.setError(getText(R.string.enter_value));
        } else if (!TextUtils.isDigitsOnly(input)) {
            mInput.setError(getText(R.string.incorrect_input));
        } else {
            storeServicePercent(Integer.parseInt(input));

            if (mNeedToReturnResult) {
                setResult(Activity.RESULT_OK, new Intent());
            } else {
                // The first-time flag is cleared only on the setup path, before moving on to the
                // user list.
                disableFirstTimeFlag();
                Intent intent = new Intent(ServiceSettingsActivity.this, UserListActivity.class);
                intent.putExtra("start_loading", true);
                startActivity(intent);
            }

            // The screen finishes in both branches, so it does not stay on the back stack.
            finish();
        }
    }
}
