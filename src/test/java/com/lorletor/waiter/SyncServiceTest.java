/*
 * Runs one pass of SyncService while a logged-in screen is open and checks what that pass changed.
 * The checks cover refreshed bill data on screen, the notifications, server flags, the terminal's
 * activity stamp, tab counts and the licence dialog. open records the screen and asserts that it
 * started the service. pass builds the service directly, waits out the first pass, then idles the
 * main looper so posted UI work runs. tearDown destroys the service, then the screen, and closes
 * the backend last.
 */
package com.lorletor.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorletor.waiter.service.SyncService;
import com.lorletor.waiter.service.TerminalStatusCheck;
import com.lorletor.waiter.service.UpdateEvent;
import com.lorletor.waiter.ui.activity.BillsActivity;
import com.lorletor.waiter.ui.activity.RunnerDashboardActivity;
import com.lorletor.waiter.ui.dialog.TerminalStateCheckDialog;
import com.lorletor.waiter.ui.fragment.BillListFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * One pass of the background sync service against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private static final String WAITER = "00000000-0000-0000-0000-000000000102";
    private static final String RUNNER = "00000000-0000-0000-0000-000000000104";
    /**
     * Already wrapped in single quotes so they can be placed straight into SQL.
     */
    private static final String BORSCH_SLIP = "'00000000-0000-0000-0000-000000001031'";
    private static final String TEA_SLIP = "'00000000-0000-0000-0000-000000001032'";

    private final Backend b = new Backend();
    private ActivityController<? extends Activity> mScreen;
    private ServiceController<SyncService> mService;

    @After
    public void tearDown() {
        if (mService != null) mService.destroy();
        if (mScreen != null) mScreen.pause().stop().destroy();
        b.close();
    }

    @Test
    public void waiterPassSyncsNotifiesOnceAndKeepsLicenceCheck() {
        b.loggedIn(WAITER);
        // The terminal id the app stored in its settings, quoted for use in SQL.
        String terminal = "'" + b.app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("TERMINAL_ID", null) + "'";
        // Snapshot taken before the pass, so the pass's update to LastActivity can be detected
        // afterwards.
        String lastActivity = b.query("SELECT \"LastActivity\" FROM \"Terminal\" WHERE \"Id\" = " + terminal);
        b.execute("UPDATE \"SlipData\" SET \"IsDone\" = true, \"TimeEnd\" = now() WHERE \"Id\" = " + TEA_SLIP);
        // The runner takes the "Борщ" slip before any screen opens, so the pass finds it taken.
        b.execute("SELECT \"slip_runner_take\"(" + BORSCH_SLIP + ", '" + RUNNER + "')");
        BillsActivity bills = open(BillsActivity.class, WAITER);
        RecyclerView open = list(bills.getSupportFragmentManager().getFragments().get(0));
        Backend.await(() -> open.getChildCount() == 1);
        // The description changes after the list has loaded, so only the sync pass can bring it to
        // the screen.
        b.execute("UPDATE \"Bill\" SET \"Description\" = 'У окна' WHERE \"Number\" = 1");

        pass();

        assertEquals("У окна", ((TextView) open.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // Exactly one notification per event is expected; both slips and the bill call are
        // reported.
        assertEquals(List.of("Борщ|Блюдо готово, Стол 1", "Борщ|Пётр взял,  1", "Стол 1|Гость просит счёт", "Чай|Блюдо готово, Стол 1"),
                notifications());
        // After notifying, the pass marks both slips as shown and the bill calls as no longer
        // active for mobile.
        assertEquals("t", b.query("SELECT bool_and(\"IsShow\") FROM \"SlipData\" WHERE \"Id\" IN (" + BORSCH_SLIP + ", " + TEA_SLIP + ")"));
        assertEquals("f", b.query("SELECT bool_or(\"IsActiveMobile\") FROM \"BillCall\""));
        assertFalse(lastActivity.equals(b.query("SELECT \"LastActivity\" FROM \"Terminal\" WHERE \"Id\" = " + terminal)));
        // The tab at index 2 counts the two slips.
        assertEquals("Заказы (2)", ((TabLayout) bills.findViewById(R.id.tabLayout)).getTabAt(2).getText().toString());

        // The sticky TerminalStatusCheck reports the service inactive, and the licence dialog that
        // follows can't be dismissed with back.
        assertFalse(EventBus.getDefault().getStickyEvent(TerminalStatusCheck.class).isTerminalServiceActive);
        TerminalStateCheckDialog licence = (TerminalStateCheckDialog) ShadowDialog.getLatestDialog();
        licence.onBackPressed();
        assertTrue(licence.isShowing());
        assertEquals(bills.getString(R.string.mobile_waiter_service_not_active),
                ((TextView) licence.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void runnerIsNotifiedOfAcceptedSlipAndLeavingStopsService() {
        b.loggedIn(RUNNER);
        // Take and confirm run in one statement, so the slip is accepted before the runner's
        // screen opens.
        b.execute("SELECT \"slip_runner_take\"(" + BORSCH_SLIP + ", '" + RUNNER + "'), \"slip_waiter_confirm\"(" + BORSCH_SLIP + ", '" + WAITER + "')");
        RunnerDashboardActivity dashboard = open(RunnerDashboardActivity.class, RUNNER);

        pass();
        assertEquals(List.of("Борщ|Официант принял,  1"), notifications());
        // On the runner's dashboard the slip count is on the first tab.
        assertEquals("Заказы (1)", ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(0).getText().toString());

        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        // Logging out stops the sync service.
        assertEquals(SyncService.class.getName(), shadowOf(b.app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Opens a logged-in screen, which starts the service; the service is then created by hand and
     * its thread runs one pass (it waits 15 s before the first), which ends by posting UpdateEvent.
     */
    private <T extends Activity> T open(Class<T> type, String userId) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent().putExtra("waiterId", userId)).setup();
        mScreen = controller;
        assertEquals(SyncService.class.getName(), shadowOf(b.app).getNextStartedService().getComponent().getClassName());
        return controller.get();
    }

    private void pass() {
        mService = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        long start = System.currentTimeMillis();
        // Waits more than 14 s of real time before looking for the pass's event.
        Backend.await(() -> System.currentTimeMillis() - start > 14_000);
        // The event is sticky, so it is found even if it was posted before this check.
        Backend.await(() -> EventBus.getDefault().getStickyEvent(UpdateEvent.class) != null);
        // Runs main-looper tasks due within 100 ms, so UI updates posted by the pass take effect
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RecyclerView list(Fragment fragment) {
        // Assumes the first fragment of the bills screen is its bill list.
        assertTrue(fragment instanceof BillListFragment);
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    private List<String> notifications() {
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) b.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Sorted into natural order so the check does not depend on the order notifications were
        // posted.
        shown.sort(null);
        return shown;
    }
}
