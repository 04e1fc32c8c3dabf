/*
 * One continuous pass through the app's first run. The splash screen sends a fresh install to the
 * address settings, and an empty address is refused. A trimmed address is stored in the "SETTINGS"
 * preferences, and then the service percent is asked for. Saving it clears IS_FIRST_TIME and
 * starts the user list with loading. A second splash start then skips straight to the user list.
 */
package com.lorletor.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;


import com.lorletor.waiter.ui.activity.ServiceSettingsActivity;
import com.lorletor.waiter.ui.activity.SettingsActivity;
import com.lorletor.waiter.ui.activity.SplashScreenActivity;
import com.lorletor.waiter.ui.activity.UserListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first run: server address, default service percent, then the user list with loading.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * The same "SETTINGS" preferences file the app writes, read back to check what was saved.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mSettings = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

    @Test
    public void firstRunAsksForAddressAndServiceThenLoads() {
        Intent next = shadowOf(Robolectric.setupActivity(SplashScreenActivity.class)).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        EditText address = settings.findViewById(R.id.input);
        // Saving an empty address sets an error on the field and starts nothing.
        settings.findViewById(R.id.saveBtn).performClick();
        assertEquals(settings.getString(R.string.enter_value), address.getError().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The surrounding spaces are trimmed before the address is stored.
        address.setText(" 127.0.0.1:5432 ");
        settings.findViewById(R.id.saveBtn).performClick();
        assertEquals("127.0.0.1:5432", mSettings.getString("ADDRESS", null));
        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ServiceSettingsActivity.class.getName(), next.getComponent().getClassName());

        ServiceSettingsActivity service = Robolectric.buildActivity(ServiceSettingsActivity.class, next).setup().get();
        EditText percent = service.findViewById(R.id.input);
        assertEquals("", percent.getText().toString());
        // The value is capped while typing, so 250 is shown as 100.
        percent.setText("250");
        assertEquals("100", percent.getText().toString());
        // A leading zero is accepted, and "010" is stored as the integer 10.
        percent.setText("010");
        service.findViewById(R.id.saveBtn).performClick();
        assertEquals(10, mSettings.getInt("SERVICE", -1));
        assertFalse(mSettings.getBoolean("IS_FIRST_TIME", true));
        next = shadowOf(service).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start_loading", false));

        // With IS_FIRST_TIME now false, a new splash start goes directly to the user list, again
        // with loading.
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start_loading", false));
    }
}
