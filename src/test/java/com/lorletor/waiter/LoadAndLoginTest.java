/*
 * Tests drive the waiter app through Robolectric: the start-up load of UserListActivity, its error
 * screen and the settings round trip, the back-office account setting, PIN login, remembered
 * users, the presenter's password check and the licence info parsed from JSON. Each test gets a
 * new b and a connected Wi-Fi network in setUp, and tearDown closes b. Tests steer the app through
 * the "SETTINGS" preferences, which HelperFunctions reads for the address and account. The private
 * helpers at the end wait for dialogs and list rows, count rows in the local database and build
 * licence dates.
 */
package com.lorletor.waiter;

import static com.lorletor.waiter.Backend.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lorletor.waiter.crypto.PaymentsAndServicesInfo;
import com.lorletor.waiter.crypto.ServiceErrorCodes;
import com.lorletor.waiter.presenter.UserListPresenter;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui.activity.BillsActivity;
import com.lorletor.waiter.ui.activity.RunnerDashboardActivity;
import com.lorletor.waiter.ui.activity.SettingsActivity;
import com.lorletor.waiter.ui.activity.UserListActivity;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.LoginDialog;
import com.lorletor.waiter.ui_models.UIUser;
import com.lorletor.waiter.view_interactor.UserListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Start-up load against the stand-in (stopping at the licence check), the address change from the
 * load error screen, and the waiter login behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadAndLoginTest {

    private Backend b;
    /**
     * This is the same "SETTINGS" file that getUrl and getConnection read, so a value committed
     * here before an activity is built changes where and as whom the load connects.
     */
    private SharedPreferences mSettings;

    @Before
    public void setUp() {
        b = new Backend();
        mSettings = b.app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // The load runs only on Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) b.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are type TYPE_WIFI, subtype 0 and available true, so the shadow reports a
        // connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        b.close();
    }

    @Test
    public void loadFillsLocalTablesRegistersTerminalAndStopsAtLicence() {
        // The count is read before the activity is built, so the +1 check afterwards counts only
        // the terminal that this load registers.
        String terminals = b.query("SELECT count(*) FROM \"Terminal\"");
        Activity activity = Robolectric.buildActivity(UserListActivity.class,
                new Intent(b.app, UserListActivity.class).putExtra("start_loading", true)).setup().get();

        // The load ends at the licence check, and that check is shown as an ErrorDialog whose
        // message is mobile_waiter_service_not_active.
        ErrorDialog dialog = awaitDialog(ErrorDialog.class);
        assertEquals(activity.getString(R.string.mobile_waiter_service_not_active),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(Integer.parseInt(terminals) + 1, Integer.parseInt(b.query("SELECT count(*) FROM \"Terminal\"")));
        // With the two fixed ids left out, exactly one row must remain, and the query's single
        // value must be its title.
        assertEquals("android_terminal", b.query("SELECT \"Title\" FROM \"Terminal\" WHERE \"Id\" NOT IN "
                + "('00000000-0000-0000-0000-000000000951', '00000000-0000-0000-0000-000000000952')"));
        // Table is a reserved SQL word, so it is passed quoted; SQLite reads a single-quoted
        // string in the FROM clause as a table name.
        for (String table : new String[]{"Setting", "Bill", "BillCourse", "BillCourseModifier", "Stock", "Department",
                "CourseCategory", "CourseCategoryCategory", "Course", "CourseCount", "Modifier", "Client", "ClientCard",
                "ClientRestaurant", "User", "PermissionDefault", "UserPermission", "Permission", "Position",
                "MarketingEvent", "'Table'", "TableReserved", "Hall", "HallPlan", "UserDepartment", "Restaurant"}) {
            assertTrue(table + " is empty", localCount(table) > 0);
        }
        // The load fills every table but still leaves TERMINAL_ID unset while the licence check
        // fails.
        assertNull(mSettings.getString("TERMINAL_ID", null));

        // Confirming the licence dialog must finish the activity, because there is no usable
        // screen behind it.
        dialog.findViewById(R.id.okBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServerShowsErrorAndChangedAddressReloads() {
        mSettings.edit().putString("ADDRESS", "127.0.0.1:1").commit();
        Activity activity = Robolectric.buildActivity(UserListActivity.class,
                new Intent(b.app, UserListActivity.class).putExtra("start_loading", true)).setup().get();
        View errorView = activity.findViewById(R.id.errorView);
        Backend.await(() -> errorView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.repeatBtn).getVisibility());

        // The settings screen must be opened by an intent that the test can capture and start
        // itself.
        activity.findViewById(R.id.settingsBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ((EditText) settings.findViewById(R.id.input)).setText(b.address);
        settings.findViewById(R.id.saveBtn).performClick();
        // Robolectric does not pass a result back on its own, so the saved result is handed to the
        // waiting activity by hand.
        shadowOf(activity).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // The activity stays open and loads again with the new address; reaching the licence
        // dialog with Course rows filled shows that the reload used it.
        assertFalse(activity.isFinishing());
        ErrorDialog dialog = awaitDialog(ErrorDialog.class);
        assertEquals(activity.getString(R.string.mobile_waiter_service_not_active),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertTrue(localCount("Course") > 0);
    }

    @Test
    public void theBackOfficeAccountIsTakenFromTheSettings() {
        // getConnection uses DB_USER in place of the "postgres" default, so a login with an
        // unknown account fails and the error view proves the setting was read.
        mSettings.edit().putString("DB_USER", "no_such_account").commit();
        Activity activity = Robolectric.buildActivity(UserListActivity.class,
                new Intent(b.app, UserListActivity.class).putExtra("start_loading", true)).setup().get();
        View errorView = activity.findViewById(R.id.errorView);
        Backend.await(() -> errorView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void waiterLogsInWithPinAndWrongPinIsRefused() {
        b.loggedIn(null);
        // Without the start_loading extra, the activity goes straight to the user list.
        Activity activity = Robolectric.buildActivity(UserListActivity.class).setup().get();
        Backend.await(() -> userRow(activity, "Иван") != null);

        userRow(activity, "Иван").performClick();
        LoginDialog login = awaitDialog(LoginDialog.class);
        EditText pin = login.findViewById(R.id.input);
        // An empty PIN only keeps the dialog open and shows no error dialog.
        login.findViewById(R.id.okBtn).performClick();
        assertTrue(login.isShowing());
        pin.setText("1234");
        login.findViewById(R.id.okBtn).performClick();
        // A wrong PIN, 1234, shows invalid_password; after it is dismissed, no next screen has
        // been started.
        ErrorDialog error = awaitDialog(ErrorDialog.class);
        assertEquals(activity.getString(R.string.invalid_password),
                ((TextView) error.findViewById(R.id.message)).getText().toString());
        error.findViewById(R.id.okBtn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The earlier dialog and field references are used again, so the test relies on the second
        // click showing the same LoginDialog instance.
        userRow(activity, "Иван").performClick();
        pin.setText("2222");
        login.findViewById(R.id.okBtn).performClick();
        // With the right PIN, the next screen is BillsActivity for that user. The user's id and
        // name are stored, and the list activity finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id(102), next.getStringExtra("waiterId"));
        assertEquals(id(102), mSettings.getString("USER_ID", null));
        assertTrue(mSettings.getString("USER_NAME", "").startsWith("Иван"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runnerAndRememberedUsersGoStraightOn() {
        b.loggedIn(null);
        Activity activity = Robolectric.buildActivity(UserListActivity.class).setup().get();
        Backend.await(() -> userRow(activity, "Пётр") != null);
        userRow(activity, "Пётр").performClick();
        LoginDialog login = awaitDialog(LoginDialog.class);
        ((EditText) login.findViewById(R.id.input)).setText("4444");
        login.findViewById(R.id.okBtn).performClick();
        assertEquals(RunnerDashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // When USER_ID is already stored, a new list activity starts the next screen during setup
        // with no click, and it chooses bills or the runner dashboard by the stored user.
        mSettings.edit().putString("USER_ID", id(102)).commit();
        Intent next = shadowOf(Robolectric.buildActivity(UserListActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(BillsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id(102), next.getStringExtra("waiterId"));

        mSettings.edit().putString("USER_ID", id(104)).commit();
        next = shadowOf(Robolectric.buildActivity(UserListActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(RunnerDashboardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void passwordOrCardCodeOfThatUserMatches() {
        b.loggedIn(null);
        ArrayList<String> answers = new ArrayList<>();
        // Only the two authorization callbacks record anything, so answers lists one entry for
        // each checked id that gave a result.
        UserListPresenter presenter = new UserListPresenter(new RepositoryFactory(b.app), new UserListView() {
            public void showResult(ArrayList<UIUser> userList) { }
            public void requestPassword(UIUser user) { }
            public void userAuthorized(UIUser user) { answers.add("ok " + user.id); }
            public void userNotAuthorized(UIUser user) { answers.add("no " + user.id); }
            public void showLoading(boolean isLoading) { }
            public void showError(int errorCode) { }
        });
        // resume is called before loadUsers, and the users are loaded before the first check.
        presenter.resume();
        presenter.loadUsers();

        // id(101) accepts both "1111" and "9999" as password or card code, and id(102) rejects
        // both. id(999) adds nothing, which leaves four entries in answers.
        presenter.checkUserPassword(id(101), "1111");
        presenter.checkUserPassword(id(101), "9999");
        presenter.checkUserPassword(id(102), "9999");
        presenter.checkUserPassword(id(102), "1111");
        presenter.checkUserPassword(id(999), "2222");
        assertEquals("[ok " + id(101) + ", ok " + id(101) + ", no " + id(102) + ", no " + id(102) + "]",
                answers.toString());
    }

    @Test
    public void licenceInfoDatesAndErrorCodes() {
        String future = day(30);
        String past = day(-1);
        // Gson's fromJson reads leniently, so single-quoted keys and strings parse like
        // double-quoted ones.
        PaymentsAndServicesInfo active = info("{'mobile_waiter':{'date':'" + future + "','count':2},"
                + "'discount':{'date':'" + day(0) + "'},'accumulation':{'date':'" + past + "'}}");
        // A date in the future or today counts as active, and yesterday counts as expired.
        assertTrue(active.isTerminalActive());
        assertTrue(active.isDiscountActive());
        assertFalse(active.isAccumulationActive());
        assertEquals(ServiceErrorCodes.ACCUMULATION_EXPIRED, active.getAccumulationServiceError());

        // Sections missing from the JSON give the NOT_ACTIVATED code for each service.
        PaymentsAndServicesInfo none = info("{}");
        assertFalse(none.isTerminalActive());
        assertFalse(none.isDiscountActive());
        assertEquals(ServiceErrorCodes.MOBILE_WAITER_NOT_ACTIVATED, none.getMobileTerminalErrorCode());
        assertEquals(ServiceErrorCodes.DISCOUNT_NOT_ACTIVATED, none.getDiscountServiceError());
        assertEquals(ServiceErrorCodes.ACCUMULATION_NOT_ACTIVATED, none.getAccumulationServiceError());

        PaymentsAndServicesInfo expired = info("{'mobile_waiter':{'date':'" + past + "','count':2},"
                + "'discount':{'date':'" + past + "'}}");
        assertFalse(expired.isTerminalActive());
        assertEquals(ServiceErrorCodes.MOBILE_WAITER_EXPIRED, expired.getMobileTerminalErrorCode());
        assertEquals(ServiceErrorCodes.DISCOUNT_EXPIRED, expired.getDiscountServiceError());

        // A future date with a count of 0 still fails, with the limit-count code instead of an
        // expiry code.
        PaymentsAndServicesInfo noCount = info("{'mobile_waiter':{'date':'" + future + "','count':0}}");
        assertFalse(noCount.isTerminalActive());
        assertEquals(ServiceErrorCodes.MOBILE_WAITER_LIMIT_COUNT, noCount.getMobileTerminalErrorCode());

        // A date that cannot be parsed is reported like a past date, as expired.
        PaymentsAndServicesInfo unreadable = info("{'mobile_waiter':{'date':'soon','count':2}}");
        assertFalse(unreadable.isTerminalActive());
        assertEquals(ServiceErrorCodes.MOBILE_WAITER_EXPIRED, unreadable.getMobileTerminalErrorCode());
    }

    private static PaymentsAndServicesInfo info(String json) {
        return new Gson().fromJson(json, PaymentsAndServicesInfo.class);
    }

    private static String day(int fromToday) {
        // The long literal keeps the product from overflowing. For day(30) it is 2,592,000,000 ms,
        // which is above the int maximum of 2,147,483,647.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + fromToday * 86_400_000L));
    }

    private int localCount(String table) {
        // The table name is concatenated as it is, which lets the quoted 'Table' through.
        // try-with-resources closes the cursor even when the query fails.
        try (Cursor c = b.app.getDatabaseHandler().getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static <T extends Dialog> T awaitDialog(Class<T> type) {
        // Both the type and isShowing are checked, so an earlier dialog of another type, or one
        // already dismissed, does not end the wait.
        Backend.await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * Only rows that are attached to the RecyclerView are scanned. A row counts only if its title
     * starts with the name and it has a click listener, so a row without a listener yet is
     * skipped. The method returns null, not throwing, so the await conditions can poll it.
     */
    private static View userRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(name) && row.hasOnClickListeners()) return row;
        }
        return null;
    }
}
