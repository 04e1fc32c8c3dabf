/*
 * Tests the printer settings screen end to end against a Backend: each test seeds or reads rows
 * with SQL, opens PrinterSettingsActivity as the manager, drives its lists and dialogs through the
 * view tree, and then checks both the screen and the printer.PrinterSetting and printer.PrintJob
 * tables. Every open and click is followed by waiting until no ProgressBarDialog is showing, so
 * assertions never run while the screen is still loading or saving. The terminal id is captured on
 * the first open of a test and reused, so a second open and the SQL checks refer to the same
 * terminal.
 */
package com.lorletor.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorletor.waiter.ui.activity.PrinterSettingsActivity;
import com.lorletor.waiter.ui.dialog.ProgressBarDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The terminal's print routes, edited on the printer settings screen against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    /**
     * MANAGER is both the user logged in on first open and the access_user_id extra; KITCHEN_ROUTE
     * is the PrinterSetting row whose columns kitchenRoute reads back.
     */
    private static final String MANAGER = "00000000-0000-0000-0000-000000000101";
    private static final String KITCHEN_ROUTE = "00000000-0000-0000-0000-000000000971";

    private Backend mBackend;
    /**
     * Null until the first open() of a test, so a second open() in the same test skips the login
     * and keeps the terminal id it read.
     */
    private String mTerminalId;

    @Before
    public void setUp() {
        mBackend = new Backend();
    }

    @After
    public void tearDown() {
        mBackend.close();
    }

    /**
     * Opened from the main screen by the manager, who holds set_setup_print.
     */
    private PrinterSettingsActivity open() {
        if (mTerminalId == null) {
            mBackend.loggedIn(MANAGER);
            // The terminal id is read from the SETTINGS preferences only after loggedIn has run.
            mTerminalId = mBackend.app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("TERMINAL_ID", null);
        }
        Intent intent = new Intent().putExtra("access_user_id", MANAGER);
        // setup() takes the activity through create, start and resume, which begins its loading;
        // the next line waits for that to finish.
        PrinterSettingsActivity screen = Robolectric.buildActivity(PrinterSettingsActivity.class, intent).setup().get();
        Backend.await(() -> !progressShowing());
        return screen;
    }

    private static boolean progressShowing() {
        // getLatestDialog gives null when no dialog was ever shown; instanceof is false for null,
        // so no dialog counts as not busy and await returns at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressBarDialog && dialog.isShowing();
    }

    /**
     * The row of a list that shows the given text.
     */
    private static View row(Activity activity, int listId, String text) {
        // Only the list's direct children are tried, each searched in depth by find; the first
        // match wins, and null (no row) is what the tests assert for a removed or filtered row.
        ViewGroup list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // its plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // The instanceof test in the loop condition ends the loop at once for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View view) {
        // performClick runs the listener on this thread; the wait then covers any loading the
        // click started.
        view.performClick();
        Backend.await(() -> !progressShowing());
    }

    /**
     * Picks an option in the OptionSelectDialog now showing.
     */
    private static void choose(String option) {
        View list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Dialog items may appear after the dialog opens, so the option text is awaited before it
        // is looked up.
        Backend.await(() -> find(list, option) != null);
        // find returns the TextView itself; climbing to the list's direct child reaches the item
        // that takes the click, for example from the "58" label up to its item root.
        View item = find(list, option);
        while (item.getParent() != list) item = (View) item.getParent();
        click(item);
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null once the latest dialog is dismissed, which lets tests wait on message() != null for
        // a save result.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.message)).getText().toString() : null;
    }

    private String kitchenRoute(String column) {
        // Returns one column of the kitchen route as text; boolean columns read back as "t" or
        // "f".
        return mBackend.query("SELECT \"" + column + "\" FROM printer.\"PrinterSetting\" WHERE \"Id\" = '" + KITCHEN_ROUTE + "'");
    }

    @Test
    public void listsTheTerminalsRoutesAndTheServersPrinters() {
        // A printer with IsServer false; the test expects it to be left out of the printer list
        // while the seeded kitchen printer is listed.
        mBackend.execute("INSERT INTO printer.\"Printer\" (\"Title\", \"IsServer\") VALUES ('Кассовый принтер', false)");
        PrinterSettingsActivity screen = open();
        View route = row(screen, R.id.printerSettingRecyclerView, "Кухонный принтер");
        assertEquals("Кухня", ((TextView) route.findViewById(R.id.printType)).getText().toString());
        assertEquals("80", ((TextView) route.findViewById(R.id.printSize)).getText().toString());

        // Clicking the printer name of a route switches to printerView to pick a printer for it.
        click(route.findViewById(R.id.printerName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.printerView).getVisibility());
        Backend.await(() -> row(screen, R.id.printerRecyclerView, "Кухонный принтер") != null);
        assertNull(row(screen, R.id.printerRecyclerView, "Кассовый принтер"));
    }

    @Test
    public void anAddedRouteIsSavedAndReadBack() {
        // IsServer true, so this printer is offered in the printer list when a route is added.
        mBackend.execute("INSERT INTO printer.\"Printer\" (\"Title\", \"Model\", \"IsServer\") VALUES ('Барный принтер', 0, true)");
        PrinterSettingsActivity screen = open();
        // Adding runs in steps: the fab shows the type list, a type shows the printer list, and a
        // printer returns to the settings view with the new row.
        click(screen.findViewById(R.id.fab));
        Backend.await(() -> row(screen, R.id.printTypesRecyclerView, "Бар") != null);
        click(row(screen, R.id.printTypesRecyclerView, "Бар"));
        Backend.await(() -> row(screen, R.id.printerRecyclerView, "Барный принтер") != null);
        click(row(screen, R.id.printerRecyclerView, "Барный принтер"));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.printerSettingsView).getVisibility());
        View route = row(screen, R.id.printerSettingRecyclerView, "Барный принтер");
        click(route.findViewById(R.id.printSize));
        choose("58");
        // The row is looked up again rather than reusing the earlier view, since the list may
        // rebind its rows after a change.
        route = row(screen, R.id.printerSettingRecyclerView, "Барный принтер");
        click(route.findViewById(R.id.printOutput));
        choose(screen.getString(R.string.personal));

        click(screen.findViewById(R.id.doneBtn));
        // The save is confirmed by the success message; its OK button then finishes the screen
        // with RESULT_OK.
        Backend.await(() -> screen.getString(R.string.printer_settings_save_success).equals(message()));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // One concatenated string checks the saved size, this terminal and the department the Бар
        // type is saved with, the same department the Бар route seeded in
        // aRouteWithoutAPrinterIsRefused carries.
        assertEquals("58 " + mTerminalId + " 00000000-0000-0000-0000-000000000312", mBackend.query(
                "SELECT \"Size\" || ' ' || \"TerminalId\" || ' ' || \"DepartmentId\" FROM printer.\"PrinterSetting\" WHERE \"PrinterName\" = 'Барный принтер' AND \"IsActive\""));
        // Adding a route leaves the existing kitchen route active.
        assertEquals("t", kitchenRoute("IsActive"));

        // A fresh screen reads the routes back from the Backend, proving the type and size were
        // stored, not just shown.
        PrinterSettingsActivity again = open();
        route = row(again, R.id.printerSettingRecyclerView, "Барный принтер");
        assertEquals("Бар", ((TextView) route.findViewById(R.id.printType)).getText().toString());
        assertEquals("58", ((TextView) route.findViewById(R.id.printSize)).getText().toString());
    }

    @Test
    public void aDeletedRouteIsDeactivatedOnSave() {
        PrinterSettingsActivity screen = open();
        // Clicking the row itself, not its printer name, opens the option dialog offering delete
        // and test print.
        click(row(screen, R.id.printerSettingRecyclerView, "Кухонный принтер"));
        choose(screen.getString(R.string.delete_printer_setting));
        // The row leaves the list at once, but the database changes only on save.
        assertNull(row(screen, R.id.printerSettingRecyclerView, "Кухонный принтер"));

        click(screen.findViewById(R.id.doneBtn));
        Backend.await(() -> screen.getString(R.string.printer_settings_save_success).equals(message()));
        // The deleted route is kept with IsActive false rather than removed.
        assertEquals("f", kitchenRoute("IsActive"));
    }

    @Test
    public void aTestPrintIsQueuedForThisTerminal() {
        PrinterSettingsActivity screen = open();
        click(row(screen, R.id.printerSettingRecyclerView, "Кухонный принтер"));
        choose(screen.getString(R.string.test_print));
        // The job is written in the background, so the count is awaited; query returns text, hence
        // "1".
        Backend.await(() -> mBackend.query("SELECT count(*) FROM printer.\"PrintJob\" WHERE \"Kind\" = 'test'").equals("1"));
        // ->> pulls text fields out of the JSON Payload, so department and printer name compare as
        // plain strings.
        assertEquals(mTerminalId + " 00000000-0000-0000-0000-000000000311 Кухонный принтер", mBackend.query(
                "SELECT \"TerminalId\" || ' ' || (\"Payload\" ->> 'department_id') || ' ' || (\"Payload\" ->> 'printer_name') FROM printer.\"PrintJob\" WHERE \"Kind\" = 'test'"));
    }

    @Test
    public void aRouteWithoutAPrinterIsRefused() {
        // A route with a department and type but no printer name; it is listed under its type
        // title.
        mBackend.execute("INSERT INTO printer.\"PrinterSetting\" (\"DepartmentId\", \"Type\") VALUES ('00000000-0000-0000-0000-000000000312', 1)");
        PrinterSettingsActivity screen = open();
        assertNotNull(row(screen, R.id.printerSettingRecyclerView, "Бар"));

        click(screen.findViewById(R.id.doneBtn));
        // Any message is awaited first, then it must be the network error, and the kitchen route
        // staying active shows the failed save changed nothing there.
        Backend.await(() -> message() != null);
        assertEquals(screen.getString(R.string.error_network), message());
        assertEquals("t", kitchenRoute("IsActive"));
    }
}
