/*
 * Drives the bill screen through voiding a course line or a table's timed charge. Each test opens
 * the bill as a logged-in user and picks the only item in a row's popup menu. It then answers the
 * permission PIN prompt and fills in the void screen. Finally it checks both the server rows and
 * how the bill screen reacts to the returned result. One Backend per test is created by openBill,
 * or earlier when a test must seed rows first, and tearDown closes it. The two activities are
 * built separately, so each result is handed back to the bill screen by hand with receiveResult.
 */
package com.lorletor.waiter;

import static com.lorletor.waiter.Backend.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.ui.activity.BillDetailActivity;
import com.lorletor.waiter.ui.activity.ResignActivity;
import com.lorletor.waiter.ui.dialog.UserWithPermissionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Voiding part of a bill course or a table's time from the bill screen, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResignTest {

    /**
     * Ids of rows the backend already holds; the tests expect the "Борщ" line of this bill to
     * start with a count of 2.
     */
    private static final String MANAGER = id(101);
    private static final String WAITER = id(102);
    private static final String BILL = id(1001);
    private static final String LINE = id(1011);

    /**
     * Stays null until openBill or a test creates it, which is why tearDown checks before closing.
     */
    private Backend mBackend;

    @After
    public void tearDown() {
        if (mBackend != null) mBackend.close();
    }

    private BillDetailActivity openBill(String userId) {
        // An existing backend is reused so rows a test inserted before opening the bill are still
        // there; loggedIn returns the backend that is kept.
        mBackend = (mBackend == null ? new Backend() : mBackend).loggedIn(userId);
        Intent intent = new Intent().putExtra("billId", BILL).putExtra("billNumber", 1);
        BillDetailActivity bill = Robolectric.buildActivity(BillDetailActivity.class, intent).setup().get();
        // Returns only once the list has bound the "Борщ" row, so callers can look rows up at
        // once.
        Backend.await(() -> row(bill, "Борщ") != null);
        return bill;
    }

    /**
     * The row of the bill list whose title is the given text.
     */
    private static View row(Activity activity, String title) {
        ViewGroup list = activity.findViewById(R.id.recyclerView);
        // Only children currently attached to the list are scanned; a missing list yields null
        // rather than an exception.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            // Table rows carry their title under tableTitle instead of title, which is how the row
            // "4" for a table is found.
            if (text == null) text = list.getChildAt(i).findViewById(R.id.tableTitle);
            // The title must match exactly; a partial match is not accepted.
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * The row's menu, its only item ("resign") chosen; returns what the bill screen starts.
     */
    private static Intent chooseResign(BillDetailActivity bill, String title) {
        // Throws NullPointerException if the row is not on screen, so callers first wait for it.
        row(bill, title).findViewById(R.id.moreBtn).performClick();
        // The popup's content view need not itself be the list, so the menu list is searched for
        // inside it.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        menu.performItemClick(null, 0, 0);
        // The condition is already true, so this call is made for the waiting it does, not for a
        // check.
        Backend.await(() -> true);
        // Null when the menu choice started nothing, as happens when a PIN prompt is shown first.
        return shadowOf(bill).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the first ListView met, or null if the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /**
     * Returns right after the save click without waiting, so callers then wait for the screen to
     * finish or for a dialog.
     */
    private static ResignActivity resign(Intent intent, String count, String reason) {
        ResignActivity resign = Robolectric.buildActivity(ResignActivity.class, intent).setup().get();
        ((EditText) resign.findViewById(R.id.countInput)).setText(count);
        ((EditText) resign.findViewById(R.id.reasonInput)).setText(reason);
        resign.findViewById(R.id.saveBtn).performClick();
        return resign;
    }

    private static String dialogText() {
        // Assumes the latest dialog has a TextView with id message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /**
     * The PIN typed into the bill screen's permission prompt.
     */
    private static void typePin(String pin) {
        // Assumes the latest dialog is the PIN prompt, an AppCompatDialog with input and okBtn
        // views.
        AppCompatDialog prompt = (AppCompatDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input)).setText(pin);
        prompt.findViewById(R.id.okBtn).performClick();
        Backend.await(() -> true);
    }

    /**
     * The bill's waiter lacks resign_course, so the manager's PIN opens the void.
     */
    private Intent resignLine(BillDetailActivity bill) {
        // Null because choosing the menu item raises the PIN prompt instead of starting the void
        // screen.
        assertNull(chooseResign(bill, "Борщ"));
        typePin("1111");
        return shadowOf(bill).getNextStartedActivity();
    }

    private double count() {
        // CourseCount is parsed as a double and compared with a delta of 0, so it must equal the
        // expected whole number exactly.
        return Double.parseDouble(mBackend.query("SELECT \"CourseCount\" FROM \"BillCourse\" WHERE \"Id\" = '" + LINE + "'"));
    }

    @Test
    public void voidingPartOfACourseLowersItsCount() {
        BillDetailActivity bill = openBill(WAITER);
        Intent intent = resignLine(bill);
        assertEquals(ResignActivity.class.getName(), intent.getComponent().getClassName());
        // The void screen is told which bill line to void through the id extra.
        assertEquals(LINE, intent.getStringExtra("id"));

        ResignActivity resign = resign(intent, "1", "Гость передумал");
        Backend.await(resign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(resign).getResultCode());
        // The default true makes a missing exit_view extra fail the check; false means the bill
        // screen stays open.
        assertFalse(shadowOf(resign).getResultIntent().getBooleanExtra("exit_view", true));
        // The line held 2, and voiding 1 leaves 2 − 1 = 1 on the server.
        assertEquals(1, count(), 0);

        shadowOf(bill).receiveResult(intent, Activity.RESULT_OK, shadowOf(resign).getResultIntent());
        // After the result, the bill screen reloads until the "Борщ" row's count reads "1".
        Backend.await(() -> "1".contentEquals(((TextView) row(bill, "Борщ").findViewById(R.id.count)).getText()));
        assertFalse(bill.isFinishing());
    }

    @Test
    public void voidingMoreThanAllowedIsRefused() {
        ResignActivity resign = Robolectric.buildActivity(ResignActivity.class, resignLine(openBill(WAITER))).setup().get();
        EditText count = resign.findViewById(R.id.countInput);
        EditText reason = resign.findViewById(R.id.reasonInput);
        // The count field opens pre-filled with the line's full count of 2.
        assertEquals("2", count.getText().toString());
        count.setText("3");
        reason.setText("Ошибка");
        resign.findViewById(R.id.saveBtn).performClick();
        // Asking for 3 of 2 is refused on the field itself, before anything reaches the server.
        assertEquals("Можно списать не более 2", count.getError().toString());
        count.setText("1");
        reason.setText("");
        resign.findViewById(R.id.saveBtn).performClick();
        // With a valid count, an empty reason is refused on the reason field.
        assertEquals(resign.getString(R.string.enter_value), reason.getError().toString());

        // Another terminal voids one meanwhile: the server refuses the other two.
        mBackend.execute("SELECT \"set_course_resign\"('" + id(951) + "', '" + MANAGER + "', NULL, false, '" + LINE + "', 1, 'касса')");
        // The screen still allows up to 2, so this amount passes the local check and is refused
        // only by the server, which now holds 1.
        count.setText("2");
        reason.setText("Ошибка");
        resign.findViewById(R.id.saveBtn).performClick();
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Нельзя списать столько", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        // After the refusal is dismissed the screen stays open with save enabled again, and the
        // line keeps the 1 left by the other void.
        assertFalse(resign.isFinishing());
        assertTrue(resign.findViewById(R.id.saveBtn).isEnabled());
        assertEquals(1, count(), 0);
    }

    @Test
    public void voidingATablesTime() {
        // Created before openBill so the table row below exists when the bill loads; openBill then
        // reuses this backend.
        mBackend = new Backend();
        String billTable = id(1051);
        // Links a table to the bill with a time price of 2.5 and a minimum of 30, then starts its
        // timer so the bill shows a table row.
        mBackend.execute("INSERT INTO \"BillTable\" (\"Id\", \"BillId\", \"TableId\", \"TimePrice\", \"TimeMinimum\") VALUES ('"
                + billTable + "', '" + BILL + "', '" + id(724) + "', 2.5, 30)");
        mBackend.execute("SELECT \"start_table_time\"('" + billTable + "')");
        BillDetailActivity bill = openBill(WAITER);
        Backend.await(() -> row(bill, "4") != null);

        assertNull(chooseResign(bill, "4"));
        typePin("1111");
        Intent intent = shadowOf(bill).getNextStartedActivity();
        assertEquals(billTable, intent.getStringExtra("id"));
        // A table void is sent with count −1 rather than a course count; the default 0 makes a
        // missing extra fail.
        assertEquals(-1F, intent.getFloatExtra("count", 0), 0);

        ResignActivity resign = Robolectric.buildActivity(ResignActivity.class, intent).setup().get();
        // Voiding a table's time has no amount, so the count field is hidden and only a reason is
        // entered.
        assertEquals(View.GONE, resign.findViewById(R.id.countInput).getVisibility());
        ((EditText) resign.findViewById(R.id.reasonInput)).setText("Стол не занят");
        resign.findViewById(R.id.saveBtn).performClick();
        Backend.await(resign::isFinishing);
        // Postgres prints false as "f"; the void deactivates the bill's table row.
        assertEquals("f", mBackend.query("SELECT \"IsActive\" FROM \"BillTable\" WHERE \"Id\" = '" + billTable + "'"));

        shadowOf(bill).receiveResult(intent, Activity.RESULT_OK, shadowOf(resign).getResultIntent());
        // Once the result is handed back, the reloaded bill no longer lists the table.
        Backend.await(() -> row(bill, "4") == null);
    }

    @Test
    public void aBillNoLongerOpenClosesTheBillScreen() {
        BillDetailActivity bill = openBill(WAITER);
        Intent intent = resignLine(bill);
        // The bill is closed on the server after the void screen was started but before it saves.
        mBackend.execute("SELECT \"billClose\"('" + BILL + "', '" + MANAGER + "')");

        ResignActivity resign = resign(intent, "1", "Ошибка");
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Счёт уже закрыт", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        // Dismissing the message finishes the void screen with exit_view true, and the count stays
        // at 2 because nothing was voided.
        assertTrue(resign.isFinishing());
        assertTrue(shadowOf(resign).getResultIntent().getBooleanExtra("exit_view", false));
        assertEquals(2, count(), 0);

        shadowOf(bill).receiveResult(intent, Activity.RESULT_OK, shadowOf(resign).getResultIntent());
        // On exit_view the bill screen closes itself too, reporting RESULT_OK.
        assertTrue(bill.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bill).getResultCode());
    }

    @Test
    public void anotherUsersPinGrantsTheVoid() {
        BillDetailActivity bill = openBill(WAITER);
        assertNull(chooseResign(bill, "Борщ"));
        // The waiter's own PIN lacks the permission: the users who have it are listed instead.
        typePin("2222");
        // The waiter's own PIN starts nothing; the dialog shown lists the users who may grant the
        // void.
        assertNull(shadowOf(bill).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserWithPermissionDialog);

        // The first try ended in the list dialog, so the menu item is chosen again before entering
        // the manager's PIN.
        assertNull(chooseResign(bill, "Борщ"));
        typePin("1111");
        Intent intent = shadowOf(bill).getNextStartedActivity();
        // The id of the user whose PIN granted access travels to the void screen as
        // access_user_id.
        assertEquals(MANAGER, intent.getStringExtra("access_user_id"));
        Backend.await(resign(intent, "2", "Ошибка")::isFinishing);
        // The query expects exactly one log row, with the acting waiter first and the granting
        // manager second.
        assertEquals(WAITER + " " + MANAGER, mBackend.query("SELECT \"UserId\" || ' ' || \"AccessUserId\" FROM \"ResignLog\""));
        // Voiding the whole count of 2 deactivates the line instead of leaving it with a count of
        // 0.
        assertEquals("f", mBackend.query("SELECT \"IsActive\" FROM \"BillCourse\" WHERE \"Id\" = '" + LINE + "'"));
    }
}
