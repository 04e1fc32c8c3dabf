package com.lorletor.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui.activity.BillDetailActivity;
import com.lorletor.waiter.ui.activity.CourseEditActivity;
import com.lorletor.waiter.ui.activity.SearchMenuActivity;
import com.lorletor.waiter.ui.fragment.BillDetailFragment;
import com.lorletor.waiter.ui.fragment.CourseMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Taking an order in the bill screen against the stand-in: menu, search, line edit, promotion,
 * save, table time, close, leave and the bill's QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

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
        BillDetailActivity activity = openTable(722, 0, 0);
        tapMenu(activity, "Кухня", "Основное меню", "Супы", "Борщ", "Солянка");
        showBillPage(activity);

        Intent edit = clickCartLine(activity, "Борщ", R.id.moreBtn);
        CourseEditActivity editor = Robolectric.buildActivity(CourseEditActivity.class, edit).setup().get();
        click(list(editor.findViewById(R.id.recyclerView)), "Сметана", R.id.checkbox);
        editor.findViewById(R.id.fab).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.input)).setText("Без соли");
        note.findViewById(R.id.okBtn).performClick();
        editor.findViewById(R.id.doneBtn).performClick();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Сметана, Без соли", rowText(activity, "Борщ", R.id.modifier));

        String billId = save(activity, "\"TableId\" = '" + id(722) + "'");
        assertEquals("2", b.query("select count(*) from \"BillCourse\" where \"BillId\" = '" + billId + "'"));
        assertEquals("Сметана,Без соли", b.query("select string_agg(m.\"Title\", ',' order by m.\"Title\" desc)"
                + " from \"BillCourseModifier\" bm join \"Modifier\" m on m.\"Id\" = bm.\"ModifierId\""
                + " join \"BillCourse\" c on c.\"Id\" = bm.\"BillCourseId\" where c.\"BillId\" = '" + billId + "'"));
        // Борщ 350 + Сметана 50, Солянка 420, service 10 %.
        assertEquals("902.00", b.query("select \"Amount\" from \"Bill\" where \"Id\" = '" + billId + "'"));
        assertEquals(902, new RepositoryFactory(b.app).getDbManager().getUIBill(billId).sumAmount, 0.001);
        String number = b.query("select \"Number\" from \"Bill\" where \"Id\" = '" + billId + "'");
        assertEquals(number, ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(rowTitles(activity).containsAll(List.of("Борщ", "Солянка")));
    }

    // ---- helpers ----

    static String id(int n) {
        return String.format("00000000-0000-0000-0000-%012d", n);
    }

    private BillDetailActivity openTable(int table, double pricePerMinute, int minTime) {
        Intent intent = new Intent(b.app, BillDetailActivity.class)
                .putExtra("tableId", id(table)).putExtra("tableNumber", String.valueOf(table - 720))
                .putExtra("hallId", id(701)).putExtra("hallTitle", "Основной зал")
                .putExtra("tableDeposit", 0d).putExtra("service", 10)
                .putExtra("tableMinTime", minTime).putExtra("tablePriceForMinute", pricePerMinute);
        return open(intent);
    }

    private BillDetailActivity openBill(int bill, String number) {
        BillDetailActivity activity = open(new Intent(b.app, BillDetailActivity.class)
                .putExtra("billId", id(bill)).putExtra("billNumber", number));
        Backend.await(() -> rowTitles(activity).size() > 0);
        return activity;
    }

    private BillDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(BillDetailActivity.class, intent).setup().get();
    }

    private static <T extends Fragment> T fragment(BillDetailActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private void tapMenu(BillDetailActivity activity, String... titles) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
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
        RecyclerView list = (RecyclerView) view;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * The row whose title reads the given text, laid out on a tall list so every row is bound.
     */
    private static View row(RecyclerView list, String title) {
        list(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.title);
            if (text == null) text = row.findViewById(R.id.checkbox);
            if (text != null && title.equals(text.getText().toString())) return row;
        }
        return null;
    }

    private static void click(RecyclerView list, String title, int viewId) {
        View row = row(list, title);
        assertNotNull(title, row);
        row.findViewById(viewId).performClick();
        Backend.await(() -> true);
    }

    private static List<String> rowTitles(BillDetailActivity activity) {
        RecyclerView list = billList(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null) titles.add(text.getText().toString());
        }
        return titles;
    }

    private static String rowText(BillDetailActivity activity, String title, int viewId) {
        return ((TextView) row(billList(activity), title).findViewById(viewId)).getText().toString();
    }

    private static Intent clickCartLine(BillDetailActivity activity, String title, int viewId) {
        click(billList(activity), title, viewId);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View saveButton(BillDetailActivity activity) {
        RecyclerView list = billList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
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
        String where = "select \"Id\" from \"Bill\" where \"IsActive\" and " + billCondition;
        Backend.await(() -> b.query(where) != null && fragment(activity, BillDetailFragment.class).getBillNumber() != null);
        return b.query(where);
    }
}
