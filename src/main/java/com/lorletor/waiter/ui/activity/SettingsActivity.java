/*
 * Edits the server address, prefilled from storage when one is stored. The only check is that the
 * trimmed input is non-empty. When launched for a result, the screen reports through start_loading
 * whether the address changed, so the caller can decide whether to reload. During first-run setup
 * it continues to ServiceSettingsActivity without need_return_result, so that screen takes its own
 * setup path. The screen finishes in both cases.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.lorletor.waiter.R;

public class SettingsActivity extends BaseActivity {

    private EditText mInput;

    private boolean mNeedToReturnResult;

    /* Activity contract and lifecycle */
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_settings);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_white);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        mNeedToReturnResult = intent.getBooleanExtra("need_return_result", false);

        mInput = findViewById(R.id.input);

        String serverAddress = getServerAddress();
        if (!TextUtils.isEmpty(serverAddress)) {
            mInput.setText(serverAddress);
            mInput.setSelectAllOnFocus(true);
            mInput.setSelection(serverAddress.length());
        }

        findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptToSaveServerAddress();
            }
        });
    }

    /* Inner methods */
    private void attemptToSaveServerAddress() {
        mInput.setError(null);
        String input = mInput.getText().toString().trim();

        if (TextUtils.isEmpty(input)) {
            mInput.setError(getText(R.string.enter_value));
        } else {
            boolean isChanged = true;

            String serverAddress = getServerAddress();
            if (!TextUtils.isEmpty(serverAddress)) {
                if (serverAddress.equals(input)) {
                    isChanged = false;
                }
            }

            // The address is stored even when it is unchanged.
            storeServerAddress(input);

            if (mNeedToReturnResult) {
                Intent intent = new Intent();
                intent.putExtra("start_loading", isChanged);
                setResult(Activity.RESULT_OK, intent);
            } else {
                Intent intent = new Intent(this, ServiceSettingsActivity.class);
                startActivity(intent);
            }

            finish();
        }
    }
}
