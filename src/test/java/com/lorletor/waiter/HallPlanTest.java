/*
 * Robolectric tests of choosing a table on the hall plan. HallListActivity runs in two modes:
 * started from the bill list with is_from_bill_list, it opens a bill; otherwise it returns the
 * table as its result. The plan appears as a ZoomAndPanView inside HallPlanFragment. Taps are
 * given in plan pixels and scaled to the screen, then sent as real touch events. The last test
 * drives HallPlanHelper directly, from plan XML through sizing and drawing to hit-testing of
 * tables and chairs.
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
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.ui.activity.BillDetailActivity;
import com.lorletor.waiter.ui.activity.HallListActivity;
import com.lorletor.waiter.ui.dialog.ReserveListDialog;
import com.lorletor.waiter.ui.fragment.HallPlanFragment;
import com.lorletor.waiter.ui_models.UIReserve;
import com.lorletor.waiter.ui_models.UITableState;
import com.lorletor.waiter.views.ZoomAndPanView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Choosing a table on the hall plan, from the bill list and for the bill settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HallPlanTest {

    /**
     * The seed's ids share this prefix, and a table is addressed by its last three digits, e.g.
     * 722.
     */
    private static final String ID = "00000000-0000-0000-0000-000000000";
    // The seed's plan is 340 px square: the largest x or y (240) plus the width of table 3.
    private static final float PLAN_SIDE = 340f;

    private Backend b;

    @Before
    public void setUp() {
        b = new Backend();
        // The booking of table 723 lies ahead at any hour: the work date starts at midnight and
        // the booking is at 23:59 of it.
        b.execute("UPDATE \"Setting\" SET \"TransitionTime\" = '00:00';"
                + "UPDATE \"TableReserved\" SET \"DateTime\" = current_date + time '23:59'");
        // Every test runs logged in as user ID + "102".
        b.loggedIn(ID + "102");
    }

    @After
    public void tearDown() {
        // The IO scheduler hook is static, so it is reset here after the test that makes IO work
        // run immediately.
        RxJavaHooks.reset();
        b.close();
    }

    @Test
    public void hallListShowsLocalHallsAndOpensPlan() {
        // A hall added on the server after the load is not listed: the list is the local copy.
        b.execute("INSERT INTO \"Hall\" (\"Title\") VALUES ('Веранда')");
        HallListActivity activity = start(true).get();
        assertEquals(activity.getString(R.string.title_activity_hall_list), activity.getSupportActionBar().getTitle());
        RecyclerView halls = activity.findViewById(R.id.recyclerView);
        // Only one hall is listed although one more was just inserted.
        assertEquals(1, halls.getAdapter().getItemCount());
        assertEquals("Основной зал", ((TextView) halls.getChildAt(0).findViewById(R.id.title)).getText().toString());

        ZoomAndPanView plan = openPlan(activity);
        assertEquals("Основной зал", activity.getSupportActionBar().getTitle());
        assertTrue(plan.isShown());
    }

    @Test
    public void freeTableFromBillListOpensBill() {
        HallListActivity activity = start(true).get();
        // Point (280, 70) of the plan lies on table 722, number 2, which is free.
        tapTable(openPlan(activity), 280, 70);

        Intent bill = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), bill.getComponent().getClassName());
        assertTable(bill, "722", "2");
        // A free table carries no booking id and an empty description.
        assertNull(bill.getStringExtra("tableReserveId"));
        assertEquals("", bill.getStringExtra("description"));
        // With FLAG_ACTIVITY_FORWARD_RESULT the bill's result goes to whoever started the hall
        // list, which finishes itself.
        assertTrue((bill.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeTableForBillSettingsIsReturned() {
        HallListActivity activity = start(false).get();
        // Point (300, 270) is table 724, number 4. In settings mode it comes back as a result with
        // its price per minute and minimum time, and no activity is started.
        tapTable(openPlan(activity), 300, 270);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTable(result, "724", "4");
        assertEquals(2.5, result.getDoubleExtra("tablePriceForMinute", 0), 0.001);
        assertEquals(30, result.getIntExtra("tableMinTime", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reservedTableOffersItsReservesForABill() {
        HallListActivity activity = start(true).get();
        // Table 723 is reserved, so a tap shows its bookings instead of choosing it.
        ReserveListDialog dialog = tapReservedTable(openPlan(activity));
        // In bill-list mode the dialog's new-bill button is enabled.
        assertTrue(dialog.findViewById(R.id.billBtn).isEnabled());
        // The booking checked here sits at adapter position 1.
        View row = row(dialog, 1);
        assertEquals("Время брони: 23:59:00", ((TextView) row.findViewById(R.id.dateTime)).getText().toString());
        assertEquals("Клиент: Петров Иван", ((TextView) row.findViewById(R.id.client)).getText().toString());

        // Tapping a booking opens a bill for its table, with the booking id ...731 and the
        // description "Из брони", and closes the dialog.
        row.performClick();
        Intent bill = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillDetailActivity.class.getName(), bill.getComponent().getClassName());
        assertTable(bill, "723", "3");
        assertEquals(ID + "731", bill.getStringExtra("tableReserveId"));
        assertEquals("Из брони", bill.getStringExtra("description"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reservedTableForBillSettingsAllowsNoNewBill() {
        HallListActivity activity = start(false).get();
        ReserveListDialog dialog = tapReservedTable(openPlan(activity));
        // For bill settings the new-bill button is disabled, and tapping a booking does nothing:
        // the dialog stays and the activity keeps running.
        assertFalse(dialog.findViewById(R.id.billBtn).isEnabled());

        row(dialog, 1).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void planLoadedWhilePausedIsShownOnResume() {
        // Makes the plan load run synchronously on the calling thread, so it completes while the
        // activity is paused.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        ActivityController<HallListActivity> controller = start(true);
        HallListActivity activity = controller.get();
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        controller.pause();
        // Runs the pending main-thread work; while paused it still adds no plan view.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(plan(activity));

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The plan loaded during the pause is put on screen only after resume.
        assertTrue(plan(activity).isShown());
    }

    @Test
    public void planRulesTablesChairsRotationAndState() {
        Context context = RuntimeEnvironment.getApplication();
        HallPlanHelper helper = new HallPlanHelper();
        helper.init(context);
        // Items of type 1 are tables and type 2 is a chair. The type 3 item, though far out at
        // 900, counts neither for size nor for touch.
        helper.parseXml("<plan>"
                + "<item type=\"1\" id=\"a\" number=\"1\" x=\"0\" y=\"0\" angle=\"0\" picture=\"tables/table1.png\"/>"
                + "<item type=\"1\" id=\"b\" number=\"2\" x=\"200\" y=\"0\" angle=\"90\" picture=\"table3.png\"/>"
                + "<item type=\"1\" id=\"c\" number=\"3\" x=\"0\" y=\"200\" angle=\"0\" picture=\"table1.png\"/>"
                + "<item type=\"2\" x=\"100\" y=\"100\" angle=\"0\" picture=\"chairs/chair1.png\"/>"
                + "<item type=\"3\" id=\"d\" number=\"4\" x=\"900\" y=\"900\" picture=\"table1.png\"/>"
                + "</plan>");
        // Only the keys matter here: a table listed in reserves counts as reserved, and one listed
        // in bills has an open bill, even with empty lists.
        HashMap<String, ArrayList<UIReserve>> reserves = new HashMap<>();
        reserves.put("b", new ArrayList<>());
        HashMap<String, ArrayList<UITableState>> bills = new HashMap<>();
        bills.put("c", new ArrayList<>());
        helper.setTableValues(reserves, bills);

        Bitmap bitmap = helper.getBitmap(context);
        // The largest x or y (200) plus the width of table 3; the item of type 3 is left out.
        assertEquals(300, helper.getBitmapWidth());
        ArrayList<String[]> touched = new ArrayList<>();
        // Each tapped table reports its data as a String[], which is collected for the checks
        // below.
        ZoomAndPanView view = new ZoomAndPanView(context, object -> touched.add((String[]) object));
        // Every size is given as the bitmap's 300, so the taps below use plan pixels as they are.
        view.initialize(300, 300, 300, 300, 300, 300, bitmap);
        helper.drawChairs(view);
        helper.drawTables(view, null);

        // Table a is free, b reserved, c has an open bill.
        assertTouched(tap(view, touched, 30, 30), "a", "1", "0");
        assertTouched(tap(view, touched, 250, 70), "b", "2", "2");
        assertTouched(tap(view, touched, 30, 230), "c", "3", "2");
        // Turned by 90 degrees about its centre, table b no longer covers its unturned corner.
        assertNull(tap(view, touched, 210, 30));
        // Chairs are drawn but cannot be chosen.
        assertNull(tap(view, touched, 110, 110));
    }

    /**
     * The extra is put only for the bill-list mode; without it the activity works for the bill
     * settings.
     */
    private ActivityController<HallListActivity> start(boolean fromBillList) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HallListActivity.class);
        if (fromBillList) intent.putExtra("is_from_bill_list", true);
        return Robolectric.buildActivity(HallListActivity.class, intent).setup();
    }

    private static ZoomAndPanView openPlan(HallListActivity activity) {
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The plan is built in the background, so the test waits until the fragment has added the
        // view.
        Backend.await(() -> plan(activity) != null);
        return plan(activity);
    }

    private static ZoomAndPanView plan(HallListActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(HallPlanFragment.TAG);
        // Returns null while the fragment is missing, has no view, or has not yet added the plan
        // to it.
        ViewGroup root = fragment == null ? null : (ViewGroup) fragment.getView();
        return root == null || root.getChildCount() == 0 ? null : (ZoomAndPanView) root.getChildAt(0);
    }

    /**
     * Taps the plan at a point given in plan pixels; the fragment fits the plan to the screen.
     */
    private static void tapTable(ZoomAndPanView plan, float x, float y) {
        DisplayMetrics metrics = plan.getResources().getDisplayMetrics();
        // The plan is fitted to the shorter side of the display. For example, on a 320 by 470
        // pixel display the scale is 320 / 340 ≈ 0.94, so (280, 70) becomes about (263.5, 65.9).
        float scale = Math.min(metrics.widthPixels, metrics.heightPixels) / PLAN_SIDE;
        tap(plan, x * scale, y * scale);
    }

    private static ReserveListDialog tapReservedTable(ZoomAndPanView plan) {
        // Point (90, 270) is table 723, the reserved one.
        tapTable(plan, 90, 270);
        // The reserve dialog is taken as the latest dialog shown, so no other dialog may open in
        // between.
        ReserveListDialog dialog = (ReserveListDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static View row(ReserveListDialog dialog, int position) {
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        // Works only once the row is laid out; otherwise findViewHolderForAdapterPosition returns
        // null and this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String[] tap(View view, ArrayList<String[]> touched, float x, float y) {
        // The list is cleared first, so only this tap counts; null means the tap hit no table.
        touched.clear();
        tap(view, x, y);
        return touched.isEmpty() ? null : touched.get(0);
    }

    /**
     * A single tap through the view's own touch handling, confirmed once the double-tap time has
     * passed.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up come 50 ms apart at the same point, so the view sees a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Time is moved 50 ms past the double-tap timeout, so the single tap is confirmed rather
        // than held for a possible second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    private static void assertTable(Intent intent, String table, String number) {
        assertEquals(ID + table, intent.getStringExtra("tableId"));
        assertEquals(number, intent.getStringExtra("tableNumber"));
        // Every table in the seed belongs to hall ...701.
        assertEquals(ID + "701", intent.getStringExtra("hallId"));
        assertEquals("Основной зал", intent.getStringExtra("hallTitle"));
    }

    private static void assertTouched(String[] data, String id, String name, String status) {
        // Touched data is laid out as id, number and status.
        assertEquals(id, data[0]);
        assertEquals(name, data[1]);
        assertEquals(status, data[2]);
    }
}
