/*
 * Drives the bill settings screen for the seeded open bill through its dialogs. It checks both the
 * result intent the screen finishes with and the Bill row written on the server, along with the
 * permission model behind the protected fields. Each test instance gets its own Backend and
 * therefore a fresh database. open builds the screen from the app's own settings query. The static
 * helpers latest, enter and pick wait for dialogs and rows before touching them, because those
 * appear only after posted work runs.
 */
package com.lorletor.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.model.PermissionModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui.activity.BillSettingsActivity;
import com.lorletor.waiter.ui.dialog.DescriptionDialog;
import com.lorletor.waiter.ui.dialog.DiscountDialog;
import com.lorletor.waiter.ui.dialog.PermissionLoginDialog;
import com.lorletor.waiter.ui.dialog.UserListDialog;
import com.lorletor.waiter.ui.dialog.UserWithPermissionDialog;
import com.lorletor.waiter.ui.dialog.ValueDialog;
import com.lorletor.waiter.ui_models.UIBillSettings;
import com.lorletor.waiter.ui_models.UIUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Bill settings of the open bill 1001 and the permission checks behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class BillSettingsTest {

    /**
     * These equal Backend.id(1001), id(101), id(102) and id(103).
     */
    static final String BILL = "00000000-0000-0000-0000-000000001001";
    static final String MARIA = "00000000-0000-0000-0000-000000000101";
    static final String IVAN = "00000000-0000-0000-0000-000000000102";
    static final String OLEG = "00000000-0000-0000-0000-000000000103";

    /**
     * JUnit creates a new instance for each test method, so each test creates, and later drops,
     * its own database.
     */
    private final Backend b = new Backend();

    @After
    public void tearDown() {
        b.close();
    }

    @Test
    public void settingsChangedOnTheBillReachTheServer() {
        BillSettingsActivity activity = open(b.loggedIn(IVAN));

        // Each container click opens its dialog; enter then waits for that dialog, types the value
        // and presses OK.
        activity.findViewById(R.id.serviceContainer).performClick();
        enter(ValueDialog.class, "15");
        activity.findViewById(R.id.peopleCountContainer).performClick();
        enter(ValueDialog.class, "4");
        activity.findViewById(R.id.discountContainer).performClick();
        enter(DiscountDialog.class, "7");
        assertEquals("7 %", text(activity, R.id.discount));
        activity.findViewById(R.id.discountContainer).performClick();
        // changeBtn switches the discount dialog from percent to sum before the value is entered.
        latest(DiscountDialog.class).findViewById(R.id.changeBtn).performClick();
        enter(DiscountDialog.class, "120.5");
        assertEquals(activity.getString(R.string.sum_discount), text(activity, R.id.discountTitleView));
        activity.findViewById(R.id.descriptionContainer).performClick();
        enter(DescriptionDialog.class, "У окна");
        activity.findViewById(R.id.hostessContainer).performClick();
        pick(latest(UserListDialog.class), "Мария");
        assertEquals("Мария", text(activity, R.id.hostess));

        activity.findViewById(R.id.doneBtn).performClick();
        Backend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(15, result.getIntExtra("service", 0));
        assertEquals(4, result.getIntExtra("people_count", 0));
        // A sum discount replaces the percent, so the earlier 7 comes back as 0 next to
        // discount_sum 120.5.
        assertEquals(0, result.getIntExtra("discount", -1));
        assertEquals(120.5, result.getDoubleExtra("discount_sum", 0), 0.001);
        assertEquals("У окна", result.getStringExtra("description"));
        assertEquals(MARIA, result.getStringExtra("hostessId"));
        // concat_ws joins the columns with '|' and skips NULLs, so a missing column would shorten
        // the string. DiscountSum reads back with two decimals, as 120.50.
        assertEquals("15|4|0|120.50|У окна|" + MARIA, b.query("SELECT concat_ws('|', \"Service\", \"PeopleCount\", "
                + "\"Discount\", \"DiscountSum\", \"Description\", \"GuestHostessId\") FROM \"Bill\" WHERE \"Id\" = '" + BILL + "'"));
    }

    @Test
    public void waiterChangeNeedsAManagersPinAndRefusesAWrongOne() {
        BillSettingsActivity activity = open(b.loggedIn(IVAN));
        activity.findViewById(R.id.waiterContainer).performClick();
        // The click asks for a PIN first, and the login dialog's message names set_new_waiter.
        Dialog login = latest(PermissionLoginDialog.class);
        assertTrue(((TextView) login.findViewById(R.id.message)).getText().toString().contains("set_new_waiter"));
        // PIN 2222 passes set_discount but not set_new_waiter, so the holders dialog opens instead
        // of the user list, listing one user. Pressing OK there leaves the waiter unchanged.
        enter(PermissionLoginDialog.class, "2222");
        Dialog holders = latest(UserWithPermissionDialog.class);
        assertEquals(1, ((RecyclerView) holders.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        holders.findViewById(R.id.okBtn).performClick();
        assertEquals("Иван", text(activity, R.id.waiter));

        activity.findViewById(R.id.waiterContainer).performClick();
        // PIN 1111 passes set_new_waiter, so the user list opens and the picked row becomes the
        // waiter.
        enter(PermissionLoginDialog.class, "1111");
        pick(latest(UserListDialog.class), "Олег");
        assertEquals("Олег", text(activity, R.id.waiter));
        activity.findViewById(R.id.doneBtn).performClick();
        Backend.await(activity::isFinishing);
        assertEquals(OLEG, shadowOf(activity).getResultIntent().getStringExtra("waiterId"));
        // The new waiter reaches the server row as well as the result intent.
        assertEquals(OLEG, b.query("SELECT \"WaiterId\" FROM \"Bill\" WHERE \"Id\" = '" + BILL + "'"));
    }

    @Test
    public void permissionsPassForHoldersAndTheAdminAndForTheirPinOrCard() {
        // loggedIn loads the user and permission data into the app before the model is queried; no
        // screen is opened in this test.
        b.loggedIn(OLEG);
        PermissionModel permissions = new PermissionModel(new RepositoryFactory(b.app));
        assertTrue(permissions.hasPermission(IVAN, "set_discount"));
        assertFalse(permissions.hasPermission(IVAN, "set_new_waiter"));
        assertFalse(permissions.hasPermission(OLEG, "set_service"));
        assertTrue(permissions.hasPermission(MARIA, "set_new_waiter"));

        // PINs are checked for the named permission only. 9999 passes set_new_waiter even though
        // the holders list below contains only MARIA, and 0000 fails set_service.
        assertTrue(permissions.hasPermissionWithPassword("2222", "set_discount"));
        assertFalse(permissions.hasPermissionWithPassword("2222", "set_new_waiter"));
        assertTrue(permissions.hasPermissionWithPassword("1111", "set_new_waiter"));
        assertTrue(permissions.hasPermissionWithPassword("9999", "set_new_waiter"));
        assertFalse(permissions.hasPermissionWithPassword("0000", "set_service"));
        ArrayList<UIUser> holders = permissions.getUsersWithPermission("set_new_waiter");
        assertEquals(1, holders.size());
        assertEquals(MARIA, holders.get(0).id);
    }

    @Test
    public void discountDialogKeepsPercentToHundredAndSumToTheBill() {
        BillSettingsActivity activity = open(b.loggedIn(IVAN));
        activity.findViewById(R.id.discountContainer).performClick();
        Dialog dialog = latest(DiscountDialog.class);
        EditText input = dialog.findViewById(R.id.input);
        // The percent field starts at the bill's current discount of 0 and caps at 100, so typing
        // 250 leaves 100.
        assertEquals("0", input.getText().toString());
        input.setText("250");
        assertEquals("100", input.getText().toString());
        // A leading zero and a trailing comma are dropped, so "05," becomes 5.
        input.setText("05,");
        assertEquals("5", input.getText().toString());

        // Switching to sum mode resets the field to 0. Sums cap at 900, which is the course_amount
        // that open passes, and keep two decimals, so 12.345 becomes 12.34.
        dialog.findViewById(R.id.changeBtn).performClick();
        assertEquals("0", input.getText().toString());
        input.setText("5000");
        assertEquals("900", input.getText().toString());
        input.setText("12.345");
        assertEquals("12.34", input.getText().toString());
        input.setText("12.");
        // A dangling point is dropped on OK, and the screen then shows 12 under the sum title.
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals("12", text(activity, R.id.discount));
        assertEquals(activity.getString(R.string.sum_discount), text(activity, R.id.discountTitleView));

        // Reopened with a sum, the dialog starts in sum mode; back to percent the sum is dropped.
        activity.findViewById(R.id.discountContainer).performClick();
        assertEquals("12", input.getText().toString());
        dialog.findViewById(R.id.changeBtn).performClick();
        // Entering 10 in percent mode brings back the percent title and the "10 %" form.
        enter(DiscountDialog.class, "10");
        assertEquals("10 %", text(activity, R.id.discount));
        assertEquals(activity.getString(R.string.discount), text(activity, R.id.discountTitleView));
    }

    /**
     * Starts the settings screen with the extras BillDetailFragment.openBillDetailsView puts for
     * the seeded open bill, read through the app's own bill settings query.
     */
    static BillSettingsActivity open(Backend b) {
        // Reads the bill from the app's SQLite, so loggedIn must have run first.
        UIBillSettings settings = new RepositoryFactory(b.app).getDbManager().getUIBillSettings(BILL);
        // course_amount is fixed at 900.0 rather than read from the bill, and it is the cap the
        // sum discount test expects. The cast on the null action_id selects the String overload of
        // putExtra; without it the call would be ambiguous.
        Intent intent = new Intent(b.app, BillSettingsActivity.class)
                .putExtra("billId", settings.billId).putExtra("waiterId", settings.userId)
                .putExtra("user_name", settings.userName).putExtra("clientId", settings.clientId)
                .putExtra("clientName", settings.clientName).putExtra("clientCardId", settings.clientCardId)
                .putExtra("deposit", settings.clientDeposit).putExtra("tableId", settings.tableId)
                .putExtra("tableNumber", settings.tableName).putExtra("tableDeposit", settings.tableDeposit)
                .putExtra("hallId", settings.hallId).putExtra("hallTitle", settings.hallTitle)
                .putExtra("discount", settings.discount).putExtra("discount_sum", settings.sumDiscount)
                .putExtra("service", settings.service).putExtra("description", settings.description)
                .putExtra("people_count", settings.peopleCount).putExtra("tablePriceForMinute", settings.timePrice)
                .putExtra("tableMinTime", settings.minTime).putExtra("terminal_id", settings.terminalId)
                .putExtra("course_amount", 900.0).putExtra("accumulation", settings.accumulation)
                .putExtra("deposits", settings.deposits).putExtra("restaurantIds", settings.restaurants)
                .putExtra("hostessId", settings.guestHostessId).putExtra("hostessName", settings.guestHostessName)
                .putExtra("action_id", (String) null);
        // setup runs the screen through create, start and resume and makes it visible, so its
        // views can be clicked at once.
        return Robolectric.buildActivity(BillSettingsActivity.class, intent).setup().get();
    }

    static Dialog latest(Class<? extends Dialog> type) {
        // Only the most recent dialog is checked, so an older dialog of the same type stops
        // counting once another one has opened.
        Backend.await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the latest dialog of the type and presses its OK.
     */
    static void enter(Class<? extends Dialog> type, String value) {
        // Every dialog passed to enter must have its field at R.id.input and its confirm button at
        // R.id.okBtn.
        Dialog dialog = latest(type);
        ((EditText) dialog.findViewById(R.id.input)).setText(value);
        // The single idle pass that follows delivers what OK posted before the next step reads the
        // screen.
        dialog.findViewById(R.id.okBtn).performClick();
        Backend.await(() -> true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row of the dialog's or screen's list that shows the text.
     */
    static void pick(Dialog dialog, String text) {
        pick((RecyclerView) dialog.findViewById(R.id.recyclerView), text);
    }

    static void pick(RecyclerView list, String text) {
        // Rows load asynchronously, so the search is repeated until the text appears.
        Backend.await(() -> row(list, text) != null);
        row(list, text).performClick();
        Backend.await(() -> true);
    }

    private static View row(RecyclerView list, String text) {
        // The list is laid out again on every call so that rows bound since the last pass are
        // seen. The 4000 px height keeps many rows as children at once.
        Backend.laidOut(list, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches case-insensitive containment, so the first row whose
            // text includes the given text is taken.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }
}
