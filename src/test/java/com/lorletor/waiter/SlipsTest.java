/*
 * Follows kitchen slips through the runner and waiter screens. A runner taps a ready slip to take
 * it and taps again to put it back. A waiter taps a taken slip to accept it and taps again to undo
 * that, and accepted slips appear in the finished lists. Each test logs a user into one Backend
 * and opens screens through open, which keeps their controllers so tearDown can destroy them
 * before the backend closes. Rows are found in a fragment's RecyclerView by course title. Server
 * state is read with slip: "0 " before a take, "1 <runner>" after it and "2 <runner>" after
 * acceptance. Presenter polling is checked directly against a proxy view.
 */
package com.lorletor.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.lorletor.waiter.presenter.ActiveSlipsPresenter;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui.activity.BillsActivity;
import com.lorletor.waiter.ui.activity.RunnerDashboardActivity;
import com.lorletor.waiter.ui.activity.ScanSlipActivity;
import com.lorletor.waiter.ui.activity.UserListActivity;
import com.lorletor.waiter.ui.fragment.ActiveSlipsFragment;
import com.lorletor.waiter.ui.fragment.FinishedSlipsFragment;
import com.lorletor.waiter.view_interactor.ActiveSlipsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ready courses handed from the kitchen through a runner to the waiter.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    /**
     * Ids of rows the backend already holds; the two slips are the "Борщ" and "Чай" courses the
     * tests look for.
     */
    private static final String WAITER = "00000000-0000-0000-0000-000000000102";
    private static final String RUNNER = "00000000-0000-0000-0000-000000000104";
    private static final String BORSCH_SLIP = "00000000-0000-0000-0000-000000001031";
    private static final String TEA_SLIP = "00000000-0000-0000-0000-000000001032";

    /**
     * JUnit makes a new instance per test, so each test gets its own backend.
     */
    private final Backend b = new Backend();
    /**
     * Every screen opened through open, kept so tearDown can take it through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @After
    public void tearDown() {
        // Screens are destroyed before the backend is closed.
        for (ActivityController<?> controller : mOpened) controller.pause().stop().destroy();
        b.close();
    }

    @Test
    public void readyCourseIsTakenByRunnerAndConfirmedByWaiter() {
        b.loggedIn(RUNNER);
        // The tests expect the "Борщ" slip to be done already, and this makes the tea slip done as
        // well, so both start as ready.
        b.execute("UPDATE \"SlipData\" SET \"IsDone\" = true, \"TimeEnd\" = now() WHERE \"Id\" = '" + TEA_SLIP + "'");

        RecyclerView runner = list(open(RunnerDashboardActivity.class, RUNNER), ActiveSlipsFragment.class);
        Backend.await(() -> "Готово".equals(status(runner, "Борщ")) && "Готово".equals(status(runner, "Чай")));
        // Tap one takes the slip, tap two puts it back with the runner cleared, and tap three
        // takes it again.
        click(runner, "Борщ");
        Backend.await(() -> ("1 " + RUNNER).equals(slip(BORSCH_SLIP)) && "Взял".equals(status(runner, "Борщ")));
        click(runner, "Борщ");
        Backend.await(() -> "0 ".equals(slip(BORSCH_SLIP)) && "Готово".equals(status(runner, "Борщ")));
        click(runner, "Борщ");
        Backend.await(() -> ("1 " + RUNNER).equals(slip(BORSCH_SLIP)));

        // The waiter's bills screen hosts the same active-slips fragment, which shows the runner's
        // take.
        RecyclerView waiter = list(open(BillsActivity.class, WAITER), ActiveSlipsFragment.class);
        Backend.await(() -> "Взял".equals(status(waiter, "Борщ")) && "Готово".equals(status(waiter, "Чай")));
        // A slip no runner has taken can't be accepted: the tap only shows a notice, and the slip
        // stays at "0 ".
        click(waiter, "Чай");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(waiter.getContext().getString(R.string.course_is_not_takken_yet),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0 ", slip(TEA_SLIP));
        click(waiter, "Борщ");
        // Accepting moves the slip from 1 to 2 and keeps the runner; the next tap returns it to 1
        // and the one after accepts it again.
        Backend.await(() -> ("2 " + RUNNER).equals(slip(BORSCH_SLIP)) && "Принял".equals(status(waiter, "Борщ")));
        click(waiter, "Борщ");
        Backend.await(() -> ("1 " + RUNNER).equals(slip(BORSCH_SLIP)) && "Взял".equals(status(waiter, "Борщ")));
        click(waiter, "Борщ");
        Backend.await(() -> ("2 " + RUNNER).equals(slip(BORSCH_SLIP)));

        // The accepted slip shows in both finished lists, and the tea slip, never taken, is in
        // neither.
        RecyclerView runnerDone = list(open(RunnerDashboardActivity.class, RUNNER), FinishedSlipsFragment.class);
        RecyclerView waiterDone = list(open(BillsActivity.class, WAITER), FinishedSlipsFragment.class);
        Backend.await(() -> "Принял".equals(status(runnerDone, "Борщ")) && "Принял".equals(status(waiterDone, "Борщ")));
        assertNull(status(runnerDone, "Чай"));
    }

    @Test
    public void aTapOnASlipRightAfterTheListIsRefreshedIsIgnored() {
        b.loggedIn(RUNNER);
        RecyclerView runner = list(open(RunnerDashboardActivity.class, RUNNER), ActiveSlipsFragment.class);
        Backend.await(() -> status(runner, "Борщ") != null);
        // The row view is captured before the refresh, so the click below lands on a row the
        // adapter has not yet re-bound.
        View borsch = row(runner, "Борщ");

        // A refresh re-binds the rows on the next layout; until then a row has no position.
        runner.getAdapter().notifyDataSetChanged();
        borsch.performClick();
        Backend.await(() -> true);
        // The tap was dropped, so the slip is still free on the server.
        assertEquals("0 ", slip(BORSCH_SLIP));
    }

    @Test
    public void scannedSlipIsTakenByRunner() {
        b.loggedIn(RUNNER);
        RunnerDashboardActivity dashboard = open(RunnerDashboardActivity.class, RUNNER);
        RecyclerView runner = list(dashboard, ActiveSlipsFragment.class);
        Backend.await(() -> status(runner, "Борщ") != null);

        ((View) runner.getParent().getParent()).findViewById(R.id.saveBtn).performClick();
        // The scanner is started for a result, so its intent is taken from the for-result queue.
        Intent scan = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(ScanSlipActivity.class.getName(), scan.getComponent().getClassName());
        // Answers every media source with an empty MediaInfo; under Robolectric a MediaPlayer
        // needs one to prepare a source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ScanSlipActivity scanner = Robolectric.buildActivity(ScanSlipActivity.class, scan).setup().get();
        // A decoded QR result of the form "slip:<id>" is fed in directly, with no camera involved.
        scanner.barcodeResult(new BarcodeResult(new Result("slip:" + BORSCH_SLIP, null, null, BarcodeFormat.QR_CODE), null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(BORSCH_SLIP, shadowOf(scanner).getResultIntent().getStringExtra("slip_id"));

        // The dashboard acts on the returned slip_id by taking that slip for the runner.
        shadowOf(dashboard).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Backend.await(() -> ("1 " + RUNNER).equals(slip(BORSCH_SLIP)) && "Взял".equals(status(runner, "Борщ")));
    }

    @Test
    public void runnerReachesDashboardRememberedOrFresh() {
        b.loggedIn(RUNNER);
        // With a user already remembered, the user list starts the runner's dashboard at once with
        // that user as waiterId.
        Intent next = shadowOf(Robolectric.setupActivity(UserListActivity.class)).getNextStartedActivity();
        assertEquals(RunnerDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RUNNER, next.getStringExtra("waiterId"));

        // Removing USER_ID makes the user list wait for a choice; commit writes the change before
        // the next screen reads it.
        b.app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().remove("USER_ID").commit();
        UserListActivity users = Robolectric.setupActivity(UserListActivity.class);
        Backend.await(() -> row(users.findViewById(R.id.recyclerView), "Пётр") != null);
        // Choosing the runner and entering PIN 4444 leads to the same dashboard for the same user.
        row(users.findViewById(R.id.recyclerView), "Пётр").performClick();
        android.app.Dialog login = ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.input)).setText("4444");
        login.findViewById(R.id.okBtn).performClick();
        next = shadowOf(users).getNextStartedActivity();
        assertEquals(RunnerDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RUNNER, next.getStringExtra("waiterId"));
    }

    /**
     * A second load replaces the polling interval instead of adding one, and a presenter that
     * never loaded can be destroyed.
     */
    @Test
    public void reloadKeepsOnePollAndDestroyNeedsNoLoad() throws InterruptedException {
        b.loggedIn(RUNNER);
        // Destroying a presenter that never resumed or loaded must not throw.
        new ActiveSlipsPresenter(new RepositoryFactory(b.app), view(new AtomicInteger())).destroy();

        AtomicInteger shown = new AtomicInteger();
        ActiveSlipsPresenter presenter = new ActiveSlipsPresenter(new RepositoryFactory(b.app), view(shown));
        presenter.resume();
        presenter.loadSlips(RUNNER, true);
        // The first load shows the slips once; after the second load the count reaches 3 and must
        // then stay there for 1.5 s.
        Backend.await(() -> shown.get() == 1);
        presenter.loadSlips(RUNNER, true);
        Backend.await(() -> shown.get() == 3);
        long end = System.currentTimeMillis() + 1500;
        Backend.await(() -> System.currentTimeMillis() > end);
        assertEquals(3, shown.get());
        presenter.destroy();
    }

    private static ActiveSlipsView view(AtomicInteger shown) {
        // A dynamic proxy whose handler counts showSlips and returns null for every call; that
        // fits void methods, but a method returning a primitive would throw NullPointerException.
        return (ActiveSlipsView) Proxy.newProxyInstance(SlipsTest.class.getClassLoader(), new Class<?>[]{ActiveSlipsView.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("showSlips")) shown.incrementAndGet();
                    return null;
                });
    }

    private <T extends Activity> T open(Class<T> type, String userId) {
        // Screens read the logged-in user from the waiterId extra.
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent().putExtra("waiterId", userId)).setup();
        mOpened.add(controller);
        return controller.get();
    }

    private static RecyclerView list(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // Returns the list from the first fragment of the given type; if none is attached, the
            // AssertionError names that type.
            if (type.isInstance(fragment)) return fragment.getView().findViewById(R.id.recyclerView);
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * "RunerStatus RunerId" of a slip on the server.
     */
    private String slip(String id) {
        // COALESCE turns a null runner into an empty string, so a free slip reads as status plus a
        // trailing space, for example "0 ".
        return b.query("SELECT \"RunerStatus\" || ' ' || COALESCE(\"RunerId\"::text, '') FROM \"SlipData\" WHERE \"Id\" = '" + id + "'");
    }

    private static View row(RecyclerView list, String text) {
        // The list is laid out at 1080 by 1920 before its children are read, so freshly bound rows
        // are present.
        Backend.laidOut(list, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Slip rows show the course under tvCourseName and user-list rows under title.
            TextView title = row.findViewById(R.id.tvCourseName) != null ? row.findViewById(R.id.tvCourseName) : row.findViewById(R.id.title);
            // Matches by prefix, so a title that continues past the given text still counts.
            if (title != null && title.getText().toString().startsWith(text)) return row;
        }
        return null;
    }

    private static String status(RecyclerView list, String course) {
        View row = row(list, course);
        // Null when no row matches, which lets callers wait for a row to appear or assert that it
        // is absent.
        return row == null ? null : ((TextView) row.findViewById(R.id.tvStatus)).getText().toString();
    }

    private static void click(RecyclerView list, String course) {
        row(list, course).performClick();
        // The condition is already true, so this call is made for the waiting it does after the
        // click.
        Backend.await(() -> true);
    }
}
