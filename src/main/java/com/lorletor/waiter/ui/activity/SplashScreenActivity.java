/*
 * Routes each launch. The screen finishes at once when this activity is not the task root, unless
 * it was opened from a notification. On first run it opens SettingsActivity; otherwise it opens
 * UserListActivity with loading started and forwards the notification flag. In every path this
 * screen finishes itself.
 */
package com.lorletor.waiter.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lorletor.waiter.R;

public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        boolean isFromNotification = getIntent().getBooleanExtra("is_from_notification", false);

        if (!isTaskRoot() && !isFromNotification) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash_screen);

        if (isFirstTime()) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra("start_loading", true);
        intent.putExtra("is_from_notification", isFromNotification);
        startActivity(intent);
        finish();
    }
}
