/*
 * Drives the bill screen through whole order flows and checks both what it shows and the rows the
 * server ends up with. Each test opens BillDetailActivity for a table through openTable or for a
 * seeded bill through openBill, then switches pager pages and taps menu and cart rows. A child
 * screen's result is often handed back through parcelled copies of intents. The row helpers find a
 * list child by the exact text of a title view, and save waits until both the server row and the
 * screen's bill number exist. Totals checked on the server include the service percentage passed
 * in the intent.
 */
package com.lorletor.waiter;

import static com.lorletor.waiter.Backend.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui.activity.BillDetailActivity;
import com.lorletor.waiter.ui.activity.CourseEditActivity;
import com.lorletor.waiter.ui.activity.SearchMenuActivity;
import com.lorletor.waiter.ui.dialog.StopListDialog;
import com.lorletor.waiter.ui.fragment.BillDetailFragment;
import com.lorletor.waiter.ui.fragment.CourseMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;


/**
 * Taking an order in the bill screen against the stand-in: menu, search, line edit, promotion,
 * save, table time, close, leave and the bill's QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Logged in as id(102) in setUp and closed in tearDown.
     */
    private Backend b;

    @Before
    public void setUp() {
        b = new Backend().loggedIn(id(102));
    }

    @After
    public void tearDown() {
        b.close();
    }

    @Test
    public void newBillWithModifierAndNoteIsSavedWithItsTotal() {
        // Table 722 with no time charge; openTable sends table number 2 and 10 % service.
        BillDetailActivity activity = openTable(722, 0, 0);
        // The first three titles drill down through the menu categories, and the last two add one
        // of each course.
        tapMenu(activity, "Кухня", "Основное меню", "Супы", "Борщ", "Солянка");
        showBillPage(activity);

        // Ticks the Сметана modifier, then adds a note through the dialog the fab opens, and both
        // end up on the Борщ line.
        editLine(activity, "Борщ", editor -> {
            click(list(editor.findViewById(R.id.recyclerView)), "Сметана", R.id.checkbox);
            editor.findViewById(R.id.fab).performClick();
            Dialog note = ShadowDialog.getLatestDialog();
            ((EditText) note.findViewById(R.id.input)).setText("Без соли");
            note.findViewById(R.id.okBtn).performClick();
        });
        assertEquals("Сметана, Без соли", rowText(activity, "Борщ", R.id.modifier));

        String billId = save(activity, "\"TableId\" = '" + id(722) + "'");
        // Two course rows; the modifier and the note are stored as BillCourseModifier rows under
        // them.
        assertEquals("2", b.query("select count(*) from \"BillCourse\" where \"BillId\" = '" + billId + "'"));
        // Ordering the titles descending puts Сметана before Без соли, because С sorts after Б,
        // which gives a fixed string to compare.
        assertEquals("Сметана,Без соли", b.query("select string_agg(m.\"Title\", ',' order by m.\"Title\" desc)"
                + " from \"BillCourseModifier\" bm join \"Modifier\" m on m.\"Id\" = bm.\"ModifierId\""
                + " join \"BillCourse\" c on c.\"Id\" = bm.\"BillCourseId\" where c.\"BillId\" = '" + billId + "'"));
        // Борщ 350 + Сметана 50, Солянка 420, service 10 %.
        assertEquals("902.00", b.query("select \"Amount\" from \"Bill\" where \"Id\" = '" + billId + "'"));
        // The local total must agree: 350 + 50 + 420 = 820, plus 10 % gives 902, compared within
        // 0.001.
        assertEquals(902, new RepositoryFactory(b.app).getDbManager().getUIBill(billId).sumAmount, 0.001);
        String number = b.query("select \"Number\" from \"Bill\" where \"Id\" = '" + billId + "'");
        // The screen title switches to the number the server gave the bill.
        assertEquals(number, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(rowTitles(activity).containsAll(List.of("Борщ", "Солянка")));
    }


    @Test
    public void coursesAreAddedToASavedBill() {
        // Bill 1001 already has two active lines.
        BillDetailActivity activity = openBill(1001);
        tapMenu(activity, "Бар", "Напитки", "Морс");
        showBillPage(activity);
        saveButton(activity).performClick();
        // The save is complete once the cart count is 0 and Морс is shown among the saved lines.
        Backend.await(() -> fragment(activity, BillDetailFragment.class).getCourseCountInCart() == 0
                && rowTitles(activity).contains("Морс"));
        // The two earlier lines plus Морс.
        assertEquals("3", b.query("select count(*) from \"BillCourse\" where \"IsActive\" and \"BillId\" = '" + id(1001) + "'"));
        // 800 + 100 + Морс 120; the seeded bill has no service.
        assertEquals("1020.00", b.query("select \"Amount\" from \"Bill\" where \"Id\" = '" + id(1001) + "'"));
    }

    @Test
    public void aSoldOutCourseIsRefusedWithTheStopList() {
        BillDetailActivity activity = openTable(722, 0, 0);
        // Four Солянка are more than the three left, as the CountLeft check below shows.
        tapMenu(activity, "Кухня", "Основное меню", "Супы", "Солянка", "Солянка", "Солянка", "Солянка");
        showBillPage(activity);
        saveButton(activity).performClick();
        Dialog stopList = BillSettingsTest.latest(StopListDialog.class);
        assertNotNull(row(list(stopList.findViewById(R.id.recyclerView)), "Солянка"));
        // The refused save creates no bill for the table and leaves the count left at 3.
        assertEquals("0", b.query("select count(*) from \"Bill\" where \"TableId\" = '" + id(722) + "'"));
        assertEquals("3", b.query("select \"CountLeft\"::int from \"CourseCount\" where \"CourseId\" = '" + id(402) + "'"));
    }

    @Test
    public void searchFindsACourseByPartOfItsNameAndReturnsItToTheCart() {
        BillDetailActivity activity = openTable(722, 0, 0);
        activity.findViewById(R.id.searchView).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The search screen gets a parcelled copy of the intent, the way a real start would
        // deliver it.
        SearchMenuActivity search = Robolectric.buildActivity(SearchMenuActivity.class, parcelled(started)).setup().get();
        ((EditText) search.findViewById(R.id.searchBar)).setText("сол");
        RecyclerView results = list(search.findViewById(R.id.recyclerView));
        // Results update asynchronously after the text changes, and "сол" matches only Солянка, so
        // there is one item.
        Backend.await(() -> row(results, "Солянка") != null);
        assertEquals(1, results.getAdapter().getItemCount());
        row(results, "Солянка").performClick();
        search.findViewById(R.id.backBtn).performClick();
        assertTrue(search.isFinishing());
        // Tapping the result adds it, back finishes the search, and its result is handed back
        // parcelled.
        shadowOf(activity).receiveResult(started, shadowOf(search).getResultCode(), parcelled(shadowOf(search).getResultIntent()));
        // Called with a condition that already holds; the count check below relies on what
        // Backend.await does around its check.
        Backend.await(() -> true);
        assertEquals("1", rowText(activity, "Солянка", R.id.count));
    }

    @Test
    public void theMenuCountsOnFromTheCartItIsHandedBack() {
        BillDetailActivity activity = openTable(722, 0, 0);
        tapMenu(activity, "Кухня", "Основное меню", "Супы", "Борщ");
        showBillPage(activity);
        // Back on the menu, with the cart already holding one Борщ.
        tapMenu(activity, "Борщ");
        RecyclerView menu = list(fragment(activity, CourseMenuFragment.class).getView().findViewById(R.id.recyclerView));
        // The menu shows +2, counting on from the 1 in the cart rather than starting again at +1.
        assertEquals("+2", ((TextView) row(menu, "Борщ").findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void aLineCountIsEdited() {
        BillDetailActivity activity = openTable(722, 0, 0);
        tapMenu(activity, "Кухня", "Основное меню", "Супы", "Борщ");
        showBillPage(activity);
        editLine(activity, "Борщ", editor -> {
            // Two presses of plus raise the count from 1 to 3.
            editor.findViewById(R.id.plus).performClick();
            editor.findViewById(R.id.plus).performClick();
        });
        assertEquals("3", rowText(activity, "Борщ", R.id.count));
        // The page's total count follows the line's count.
        assertEquals("3", ((TextView) activity.findViewById(R.id.countView)).getText().toString());
    }

    @Test
    public void aPromotionIsOfferedAppliedAndSavedWithoutATable() {
        // No table extras, so the bill is saved without a table.
        BillDetailActivity activity = open(new Intent(b.app, BillDetailActivity.class));
        // The second Борщ brings up the promotion offer.
        tapMenu(activity, "Кухня", "Основное меню", "Супы", "Борщ", "Борщ");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.okBtn).performClick();
        showBillPage(activity);
        // Accepting puts the promotion's course on the second cart line.
        assertEquals("Морс", rowTitles(activity).get(1));

        // The promotions button of the bill page offers the activated promotion again.
        View actions = activity.findViewById(R.id.actionView);
        assertEquals(View.VISIBLE, actions.getVisibility());
        actions.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        again.findViewById(R.id.okBtn).performClick();
        // The modifier goes on the Борщ line, so the promotion line must stay without modifiers.
        editLine(activity, "Борщ", editor -> {
            // The modifier row as the editor's own layout placed it on the screen.
            View sourCream = shownRow(editor.findViewById(R.id.recyclerView), R.id.checkbox, "Сметана");
            assertNotNull(sourCream);
            sourCream.findViewById(R.id.checkbox).performClick();
        });

        // Excludes bill 1001, the other active bill without a table.
        String billId = save(activity, "\"TableId\" is null and \"Id\" <> '" + id(1001) + "'");
        assertEquals("0.00", b.query("select \"TableDeposit\" from \"Bill\" where \"Id\" = '" + billId + "'"));
        // The promotion line is found by its event id, and it must carry course id(408) at a sale
        // price of 0.00.
        String promo = "from \"BillCourse\" where \"BillId\" = '" + billId + "' and \"MarketingEventId\" = '" + id(901) + "'";
        assertEquals(id(408), b.query("select \"CourseId\" " + promo));
        assertEquals("0.00", b.query("select \"CourseSale\" " + promo));
        assertEquals("0", b.query("select count(*) from \"BillCourseModifier\" where \"BillCourseId\" = (select \"Id\" " + promo + ")"));
        // The accepted promotion also leaves one MarketingBonus row for this bill.
        assertEquals("1", b.query("select count(*) from \"MarketingBonus\" where \"FromBillId\" = '" + billId + "'"));
    }

    @Test
    public void aTimeTableIsStartedStoppedAndBilled() {
        // Table 724, shown as number 4, charged 2.50 a minute with a 30-minute minimum.
        BillDetailActivity activity = openTable(724, 2.5, 30);
        // Saved before any course is added, so the table line is the only thing billed.
        String billId = save(activity, "\"TableId\" = '" + id(724) + "'");
        String billTable = "from \"BillTable\" where \"BillId\" = '" + billId + "'";
        // The table row appears in the bill list once the save is done.
        Backend.await(() -> row(billList(activity), R.id.tableTitle, "4") != null);

        // The first tap on the table row, once confirmed, starts the timer; the start is stored on
        // the server and shown on the row.
        row(billList(activity), R.id.tableTitle, "4").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Backend.await(() -> b.query("select \"TimeStart\" " + billTable) != null
                && !rowText(activity, R.id.tableTitle, "4", R.id.startTime).isEmpty());

        // Moves the start 20 minutes back so the charged time is known when the second tap stops
        // the timer.
        b.execute("update \"BillTable\" set \"TimeStart\" = now() - interval '20 minutes' where \"BillId\" = '" + billId + "'");
        row(billList(activity), R.id.tableTitle, "4").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Backend.await(() -> b.query("select \"TimeEnd\" " + billTable) != null
                && !rowText(activity, R.id.tableTitle, "4", R.id.endTime).isEmpty());
        // 20 minutes are charged as the minimum 30 at 2.50, plus service 10 %.
        assertEquals("75.00", b.query("select \"Amount\" " + billTable));
        // The bill adds service to the table charge: 75 × 1.10 = 82.50.
        assertEquals("82.50", b.query("select \"Amount\" from \"Bill\" where \"Id\" = '" + billId + "'"));
    }

    @Test
    public void theBillIsClosedWithItsClosingPrizeAndLeavesTheOpenList() {
        BillDetailActivity activity = openBill(1001);
        // The item is passed straight to the activity's click handler as a RoboMenuItem, with no
        // menu inflated.
        activity.onMenuItemClick(new RoboMenuItem(R.id.action_close_bill));
        // Confirming the close opens the dialog that lists the closing prizes.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Dialog prizes = ShadowDialog.getLatestDialog();
        // The 10 % prize is found through the value view of its row.
        assertNotNull(row(list(prizes.findViewById(R.id.recyclerView)), R.id.value, "10 %"));
        prizes.findViewById(R.id.okBtn).performClick();
        Backend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(b.query("select \"CloseDate\" from \"Bill\" where \"Id\" = '" + id(1001) + "'"));
        assertEquals("10", b.query("select \"Value\"::int from \"MarketingBonus\" where \"FromBillId\" = '" + id(1001)
                + "' and \"MarketingEventId\" = '" + id(903) + "'"));
        // The closed bill no longer appears among the open bills of id(102).
        assertTrue(new RepositoryFactory(b.app).getDbManager().loadBills(0, id(102)).isEmpty());
    }

    @Test
    public void leavingAnEmptySavedBillDeletesIt() {
        // Deactivates every line on the server with a new UpdatedAt, then runs updateBillData
        // before the bill is opened.
        b.execute("update \"BillCourse\" set \"IsActive\" = false, \"UpdatedAt\" = now() where \"BillId\" = '" + id(1001) + "'");
        new RepositoryFactory(b.app).getSyncManager().updateBillData();
        BillDetailActivity activity = openBill(1001);
        // Leaving asks for confirmation, and confirming deactivates the empty bill.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Backend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server query returns boolean false as f.
        assertEquals("f", b.query("select \"IsActive\" from \"Bill\" where \"Id\" = '" + id(1001) + "'"));
    }

    @Test
    public void theQrDialogShowsTheBill() throws Exception {
        BillDetailActivity activity = openBill(1001);
        activity.onMenuItemClick(new RoboMenuItem(R.id.action_qr_code_bill));
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        // The title carries the billNumber extra that openBill sends.
        assertEquals("Счёт: 1", ((TextView) qr.findViewById(R.id.title)).getText().toString());
        // The QR image is read back pixel by pixel and decoded with ZXing.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // Only the end of the decoded text is checked: it must end with a colon and the bill's id.
        assertTrue(text, text.endsWith(":" + id(1001)));
    }

    // ---- helpers ----

    private BillDetailActivity openTable(int table, double pricePerMinute, int minTime) {
        // tableNumber is the table's number minus 720, so 722 shows as 2 and 724 as 4; the service
        // of 10 is what the totals above add.
        Intent intent = new Intent(b.app, BillDetailActivity.class)
                .putExtra("tableId", id(table)).putExtra("tableNumber", String.valueOf(table - 720))
                .putExtra("hallId", id(701)).putExtra("hallTitle", "Основной зал")
                .putExtra("tableDeposit", 0d).putExtra("service", 10)
                .putExtra("tableMinTime", minTime).putExtra("tablePriceForMinute", pricePerMinute);
        return open(intent);
    }

    private BillDetailActivity openBill(int bill) {
        BillDetailActivity activity = open(new Intent(b.app, BillDetailActivity.class)
                .putExtra("billId", id(bill)).putExtra("billNumber", "1"));
        // The bill list gets its adapter asynchronously, and the helpers below would find no rows
        // before then.
        Backend.await(() -> billList(activity).getAdapter() != null);
        return activity;
    }

    /**
     * An intent as another activity receives it: written to a parcel and read back, so the two
     * screens do not share list objects.
     */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds before reading, because createFromParcel reads from the current position,
            // which is the end of the written data.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Lets the copy read extras whose classes belong to the app and the test code.
            copy.setExtrasClassLoader(OrderTest.class.getClassLoader());
            return copy;
        } finally {
            // Recycled in finally, so the parcel is released even if reading fails.
            parcel.recycle();
        }
    }

    private BillDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(BillDetailActivity.class, intent).setup().get();
    }

    private static <T extends Fragment> T fragment(BillDetailActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // Fails the test with the missing fragment's type instead of returning null.
        throw new AssertionError(type.getSimpleName());
    }

    private void tapMenu(BillDetailActivity activity, String... titles) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // The same list is searched for every title, so each tapped category must show its rows in
        // it.
        RecyclerView menu = list(fragment(activity, CourseMenuFragment.class).getView().findViewById(R.id.recyclerView));
        for (String title : titles) {
            Backend.await(() -> row(menu, title) != null);
            row(menu, title).performClick();
            Backend.await(() -> true);
        }
    }

    private void showBillPage(BillDetailActivity activity) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(0);
        Backend.await(() -> true);
    }

    private static RecyclerView billList(BillDetailActivity activity) {
        return list(fragment(activity, BillDetailFragment.class).getView().findViewById(R.id.recyclerView));
    }

    private static RecyclerView list(View view) {
        return Backend.laidOut((RecyclerView) view, 1080, 4000);
    }

    /**
     * The row whose title reads the given text, laid out on a tall list so every row is bound.
     */
    private static View row(RecyclerView list, String title) {
        View row = row(list, R.id.title, title);
        // Modifier rows show their name on the checkbox instead of a title view, so that id is
        // tried second.
        return row != null ? row : row(list, R.id.checkbox, title);
    }

    private static View row(RecyclerView list, int titleId, String title) {
        // Every lookup goes through list again, so rows reflect data that changed since the
        // previous search.
        return shownRow(list(list), titleId, title);
    }

    /**
     * The row whose title reads the given text among the rows the list holds now, without laying it out again.
     */
    private static View shownRow(RecyclerView list, int titleId, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(titleId);
            // Exact match, unlike the prefix match used for the user rows.
            if (text != null && title.equals(text.getText().toString())) return row;
        }
        return null;
    }

    private static void click(RecyclerView list, String title, int viewId) {
        View row = row(list, title);
        // The title is the failure message when no row shows it.
        assertNotNull(title, row);
        row.findViewById(viewId).performClick();
        Backend.await(() -> true);
    }

    private static List<String> rowTitles(BillDetailActivity activity) {
        RecyclerView list = billList(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            // Rows without a title view, such as the save row, are left out, and the order is the
            // order of the list's children.
            if (text != null) titles.add(text.getText().toString());
        }
        return titles;
    }

    private static String rowText(BillDetailActivity activity, String title, int viewId) {
        return rowText(activity, R.id.title, title, viewId);
    }

    private static String rowText(BillDetailActivity activity, int titleId, String title, int viewId) {
        return ((TextView) row(billList(activity), titleId, title).findViewById(viewId)).getText().toString();
    }

    /**
     * Opens the line's editor from its "more" button, lets the change be made there and hands the
     * editor's result back to the bill page.
     */
    private static void editLine(BillDetailActivity activity, String title, Consumer<CourseEditActivity> change) {
        Intent edit = clickCartLine(activity, title, R.id.moreBtn);
        // The editor is built from a parcelled copy, so its changes reach the bill only through
        // the result.
        CourseEditActivity editor = Robolectric.buildActivity(CourseEditActivity.class, parcelled(edit)).setup().get();
        change.accept(editor);
        editor.findViewById(R.id.doneBtn).performClick();
        // RESULT_OK is passed whatever the editor set; only the editor's result intent is taken
        // from it.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, parcelled(shadowOf(editor).getResultIntent()));
        Backend.await(() -> true);
    }

    private static Intent clickCartLine(BillDetailActivity activity, String title, int viewId) {
        click(billList(activity), title, viewId);
        // The intent the click started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View saveButton(BillDetailActivity activity) {
        RecyclerView list = billList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The save button sits inside one of the list's rows, so each row is searched for it.
            View button = list.getChildAt(i).findViewById(R.id.saveBtn);
            if (button != null) return button;
        }
        throw new AssertionError("no save row");
    }

    /**
     * Taps the save row and waits until the server holds the bill chosen by the condition and the
     * screen shows its saved lines; returns the bill's id.
     */
    private String save(BillDetailActivity activity, String billCondition) {
        saveButton(activity).performClick();
        // Only active bills count, so a bill the screen deactivated does not match.
        String where = "select \"Id\" from \"Bill\" where \"IsActive\" and " + billCondition;
        // Both are needed, since the server may hold the bill before the screen has taken its
        // number.
        Backend.await(() -> b.query(where) != null && fragment(activity, BillDetailFragment.class).getBillNumber() != null);
        // Queried again to return the id now that the row exists.
        return b.query(where);
    }
}
