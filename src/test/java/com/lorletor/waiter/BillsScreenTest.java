/*
 * Covers the waiter's bill list screen against a database holding one open bill and one closed
 * bill. It tests the list rows and the screens they open, reloads after new bills, the settings
 * screens reached from the menu, printer access by permission, log out and the licence dialog.
 * setUp changes the server data before loggedIn, so the app's initial load already contains both
 * bills. Screens started from the bills screen are built separately with Robolectric, and their
 * results are handed back with receiveResult. The lists are reached through the pager's fragments.
 */
package com.lorletor.waiter;

import static com.lorletor.waiter.Backend.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.service.TerminalStatusCheck;
import com.lorletor.waiter.service.UpdateEvent;
import com.lorletor.waiter.ui.activity.BillDetailActivity;
import com.lorletor.waiter.ui.activity.BillSumVisibilitySettingActivity;
import com.lorletor.waiter.ui.activity.BillsActivity;
import com.lorletor.waiter.ui.activity.ClosedBillDetailActivity;
import com.lorletor.waiter.ui.activity.HallListActivity;
import com.lorletor.waiter.ui.activity.PrinterSettingsActivity;
import com.lorletor.waiter.ui.activity.ServiceSettingsActivity;
import com.lorletor.waiter.ui.activity.SettingsActivity;
import com.lorletor.waiter.ui.activity.UserListActivity;
import com.lorletor.waiter.ui.dialog.PermissionLoginDialog;
import com.lorletor.waiter.ui.dialog.TerminalStateCheckDialog;
import com.lorletor.waiter.ui.dialog.UserWithPermissionDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The waiter's main screen behind the licence check: bill lists, a closed bill, preferences, log
 * out and the runtime licence dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BillsScreenTest {

    /**
     * id(102) is the user every test logs in as, unless the test changes USER_ID.
     */
    private static final String WAITER = id(102);

    private Backend b;
    private SharedPreferences mSettings;
    private String mOpenBill;

    @Before
    public void setUp() {
        b = new Backend();
        // Creates the open bill at table id(722). The server's billClose then closes seeded bill
        // 1001, leaving one bill in each list.
        mOpenBill = newBill(722);
        b.execute("SELECT \"billClose\"('" + id(1001) + "', '" + WAITER + "')");
        // Must follow the server changes, because the load copies the current server state into
        // SQLite.
        b.loggedIn(WAITER);
        mSettings = b.app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        b.close();
    }

    @Test
    public void listsShowOpenAndClosedBillsOpenTheRightScreenAndRefresh() {
        BillsActivity activity = startBills();
        RecyclerView open = list(activity, 0);
        // Lists fill asynchronously, so the row count is awaited rather than read once.
        Backend.await(() -> open.getChildCount() == 1);
        String row = texts(open.getChildAt(0));
        assertTrue(row, row.contains("Счёт № 2") && row.contains("Основной зал, 2"));
        // Bill sums stay hidden while SHOW_BILL_SUM is unset; the preferences test turns it on.
        assertEquals(View.GONE, open.getChildAt(0).findViewById(R.id.billSum).getVisibility());

        open.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only newer
        // starts.
        Intent billIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), billIntent.getComponent().getClassName());
        assertEquals(mOpenBill, billIntent.getStringExtra("billId"));
        assertEquals("2", billIntent.getStringExtra("billNumber"));

        activity.findViewById(R.id.addBtn).performClick();
        Intent hall = shadowOf(activity).getNextStartedActivity();
        assertEquals(HallListActivity.class.getName(), hall.getComponent().getClassName());
        assertTrue(hall.getBooleanExtra("is_from_bill_list", false));

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Page 1 holds the closed bills.
        RecyclerView closed = list(activity, 1);
        Backend.await(() -> closed.getChildCount() == 1);
        assertTrue(texts(closed.getChildAt(0)).contains("Счёт № 1"));
        closed.getChildAt(0).performClick();
        Intent closedIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClosedBillDetailActivity.class.getName(), closedIntent.getComponent().getClassName());
        assertEquals(id(1001), closedIntent.getStringExtra("billId"));
        assertEquals("1", closedIntent.getStringExtra("billNumber"));

        newBill(723);
        // Pulls the new bill from the server into SQLite before the event that makes the lists
        // reload.
        new RepositoryFactory(b.app).getSyncManager().updateBillData();
        EventBus.getDefault().postSticky(new UpdateEvent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the lists reload 50 ms later
        Backend.await(() -> open.getChildCount() == 2);

        newBill(721);
        new RepositoryFactory(b.app).getSyncManager().updateBillData();
        // An OK result from the hall screen is a second reload trigger, checked here with a third
        // bill.
        shadowOf(activity).receiveResult(hall, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.await(() -> open.getChildCount() == 3);
    }

    @Test
    public void closedBillShowsItsLinesAndSettings() {
        Activity activity = Robolectric.buildActivity(ClosedBillDetailActivity.class,
                new Intent(b.app, ClosedBillDetailActivity.class).putExtra("billId", id(1001)).putExtra("billNumber", "1"))
                .setup().get();
        // The action bar title comes from the billNumber extra.
        assertEquals("1", ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
        View pager = activity.findViewById(R.id.container);
        Backend.await(() -> texts(pager).contains("Борщ"));
        String lines = texts(pager);
        assertTrue(lines, lines.contains("Чай") && lines.contains("Сметана"));

        ((ViewPager) pager).setCurrentItem(1);
        // Page 1 shows the bill's settings.
        Backend.await(() -> texts(activity.findViewById(R.id.waiter)).startsWith("Иван"));
        assertEquals("Основной зал, 1", ((TextView) activity.findViewById(R.id.table)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.peopleCount)).getText().toString());
    }

    @Test
    public void preferencesAreStoredAndShown() {
        BillsActivity activity = startBills();
        RecyclerView open = list(activity, 0);
        Backend.await(() -> open.getChildCount() == 1);

        shadowOf(activity).clickMenuItem(R.id.action_service);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceSettingsActivity.class.getName(), started.getComponent().getClassName());
        ServiceSettingsActivity service = Robolectric.buildActivity(ServiceSettingsActivity.class, started).setup().get();
        EditText percent = service.findViewById(R.id.input);
        // 10 is the SERVICE value that Backend stores.
        assertEquals("10", percent.getText().toString());
        percent.setText("15");
        service.findViewById(R.id.saveBtn).performClick();
        assertEquals(15, mSettings.getInt("SERVICE", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(service).getResultCode());
        // Saving the service percent leaves the bills screen open.
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_bill_sum);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillSumVisibilitySettingActivity.class.getName(), started.getComponent().getClassName());
        BillSumVisibilitySettingActivity sum = Robolectric.buildActivity(BillSumVisibilitySettingActivity.class, started).setup().get();
        SwitchCompat switcher = sum.findViewById(R.id.switcher);
        assertFalse(switcher.isChecked());
        switcher.setChecked(true);
        // The switch state is stored on back press.
        sum.onBackPressed();
        assertTrue(mSettings.getBoolean("SHOW_BILL_SUM", false));
        // The result is handed over by hand because the two screens are built separately. It makes
        // the open rows show their sum.
        shadowOf(activity).receiveResult(started, shadowOf(sum).getResultCode(), shadowOf(sum).getResultIntent());
        // This is the same 100 ms step as in the list test, covering the delayed reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.await(() -> open.getChildAt(0).findViewById(R.id.billSum).getVisibility() == View.VISIBLE);

        shadowOf(activity).clickMenuItem(R.id.action_server_address);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity address = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        EditText input = address.findViewById(R.id.input);
        assertEquals(b.address, input.getText().toString());
        input.setText("127.0.0.1:5999");
        address.findViewById(R.id.saveBtn).performClick();
        assertEquals("127.0.0.1:5999", mSettings.getString("ADDRESS", null));
        shadowOf(activity).receiveResult(started, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        // A new server address makes the bills screen start a full reload from the user list and
        // then finish.
        Intent reload = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue(reload.getBooleanExtra("start_loading", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printerSettingsNeedSetupPrintPermission() {
        BillsActivity own = startBills();
        shadowOf(own).clickMenuItem(R.id.action_printer_settings);
        Intent printers = shadowOf(own).getNextStartedActivity();
        assertEquals(PrinterSettingsActivity.class.getName(), printers.getComponent().getClassName());
        // The logged-in user reaches the printer screen directly, and their own id is passed as
        // access_user_id.
        assertEquals(WAITER, printers.getStringExtra("access_user_id"));

        // After switching to user id(103), the next bills screen asks for a PIN instead of
        // starting the printer screen.
        mSettings.edit().putString("USER_ID", id(103)).commit();
        BillsActivity activity = startBills();
        shadowOf(activity).clickMenuItem(R.id.action_printer_settings);
        assertNull(shadowOf(activity).getNextStartedActivity());
        PermissionLoginDialog login = shownDialog(PermissionLoginDialog.class);
        ((EditText) login.findViewById(R.id.input)).setText("3333");
        login.findViewById(R.id.okBtn).performClick();
        // PIN 3333 does not grant access, so the holders dialog opens and no screen starts.
        assertTrue(shownDialog(UserWithPermissionDialog.class).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // PIN 1111 then opens the printer screen with access_user_id id(101), the user that PIN is
        // accepted for.
        shadowOf(activity).clickMenuItem(R.id.action_printer_settings);
        ((EditText) login.findViewById(R.id.input)).setText("1111");
        login.findViewById(R.id.okBtn).performClick();
        printers = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrinterSettingsActivity.class.getName(), printers.getComponent().getClassName());
        assertEquals(id(101), printers.getStringExtra("access_user_id"));
    }

    @Test
    public void logOutClearsTheUserAndReturnsToTheUserList() {
        BillsActivity activity = startBills();
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Log out removes USER_ID before starting the user list.
        assertNull(mSettings.getString("USER_ID", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runtimeLicenceEventBlocksWithTheDialog() {
        BillsActivity activity = startBills();
        // The event carries the terminal id that loggedIn stored.
        TerminalStatusCheck check = new TerminalStatusCheck();
        check.terminalId = mSettings.getString("TERMINAL_ID", null);
        EventBus.getDefault().postSticky(check);
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof TerminalStateCheckDialog);
        TerminalStateCheckDialog dialog = (TerminalStateCheckDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.message);
        assertEquals(activity.getString(R.string.mobile_waiter_service_not_active), message.getText().toString());

        // Blanking the message shows that repeat really rechecks: the text only returns from a new
        // check, and the dialog stays while the service remains inactive.
        message.setText("");
        dialog.findViewById(R.id.repeatBtn).performClick();
        Backend.await(() -> message.getText().length() > 0);
        assertEquals(activity.getString(R.string.mobile_waiter_service_not_active), message.getText().toString());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.exitBtn).performClick();
        // Exit finishes the bills screen.
        assertTrue(activity.isFinishing());
    }

    private BillsActivity startBills() {
        // Passes the stored USER_ID as waiterId, so a test that changes USER_ID gets a screen for
        // the new user.
        return Robolectric.buildActivity(BillsActivity.class,
                new Intent(b.app, BillsActivity.class).putExtra("waiterId", mSettings.getString("USER_ID", null))).setup().get();
    }

    private String newBill(int table) {
        // Creates a bill through the server's setBill function for WAITER at table id(table) and
        // returns its id. The other arguments are fixed.
        return b.query("SELECT \"Id\" FROM \"setBill\"('" + WAITER + "', '" + id(table) + "', NULL, NULL, '" + id(952)
                + "', 10, 0, 0, 3, NULL, NULL, 0, 0, NULL, NULL, NULL)");
    }

    private static RecyclerView list(BillsActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.container);
        // Reaches the list through the adapter's fragment for that page, so the fragment's view
        // must already exist.
        return (RecyclerView) ((com.lorletor.waiter.ui.fragment.BaseFragment) ((androidx.fragment.app.FragmentStatePagerAdapter)
                pager.getAdapter()).getItem(page)).getView().findViewById(R.id.recyclerView);
    }

    private static <T extends Dialog> T shownDialog(Class<T> type) {
        // Searches all shown dialogs, not only the latest, and returns the first one of the type
        // that is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) return type.cast(dialog);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String texts(View view) {
        // Collects TextView texts depth first, each followed by '|', so a row's fields can be
        // matched with contains. Other leaf views add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
