/*
 * Prepares each test's server and app state. The constructor clears what an earlier test left in
 * the process, clones a template PostgreSQL database under a random name, and stores its address
 * and name in the app's SETTINGS preferences. loggedIn then runs the app's data load against that
 * database, and close releases the app's connections before dropping it. query, execute and
 * connect give tests direct SQL access to the same database. await pumps the Robolectric main
 * looper so that results posted by background work arrive. The order of use is the constructor,
 * optionally loggedIn, then close when the test ends.
 */
package com.lorletor.waiter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletor.waiter.db.DatabaseHandler;
import com.lorletor.waiter.model.DataLoadModel;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.ui_models.UIDataLoad;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test support: a fresh copy of the stand-in's database for each test, the app's settings pointed
 * at it, and the start-up load run through the app's own model, the way the app stands once a
 * terminal is known.
 */
public class Backend {

    /**
     * The stub.address system property overrides the whole server location, and stub.port
     * overrides only the port. Without either, the loopback host is used.
     */
    public final String address = System.getProperty("stub.address",
            "127.0.0.1:" + System.getProperty("stub.port", "55432"));
    /**
     * A UUID without dashes is 32 lower-case hex digits. With the letter prefix this makes a valid
     * unquoted identifier, and no two tests share a database.
     */
    public final String database = "t_" + UUID.randomUUID().toString().replace("-", "");
    public final WaiterApp app = (WaiterApp) RuntimeEnvironment.getApplication();

    public Backend() {
        // Must run before the app is used, so that the singleton helper and bus subscribers of an
        // earlier test cannot reach this one.
        resetProcessState();
        // The new database copies the template named by stub.template, so every test starts from
        // the same seed.
        admin("CREATE DATABASE " + database + " TEMPLATE " + System.getProperty("stub.template", "restaurant"));
        // commit writes synchronously, so the values are in place before any screen or model reads
        // them. SERVICE 10 is the value the service settings screen is later expected to show.
        app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("ADDRESS", address).putString("DB_NAME", database)
                .putBoolean("IS_FIRST_TIME", false).putInt("SERVICE", 10).commit();
    }

    /**
     * Loads every table into SQLite with the app's start-up model and stores the registered
     * terminal and the given user.
     */
    public Backend loggedIn(String userId) {
        AtomicReference<UIDataLoad> loaded = new AtomicReference<>();
        Callback<UIDataLoad> callback = new Callback<UIDataLoad>() {
            @Override
            public void onSuccess(UIDataLoad result) {
                loaded.set(result);
            }
        };
        new DataLoadModel(new RepositoryFactory(app)).loadAllData(null, callback);
        // A failure code of 0 counts as no failure, so a load that fails with code 0 would only
        // end at the await time-out.
        await(() -> loaded.get() != null || callback.failure != 0);
        assertNotNull("load failed with " + callback.failure, loaded.get());
        // TERMINAL_ID comes from the loaded data, so it can only be stored after the load
        // completes.
        app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("TERMINAL_ID", loaded.get().terminalId).putString("USER_ID", userId).commit();
        return this;
    }

    /**
     * Closes the app's connections and drops the database.
     */
    public void close() {
        // The app's connections are closed first. The drop then uses FORCE to end any session
        // still open on the database.
        app.closeModelConnection();
        app.closeSyncConnection();
        app.releaseResources();
        admin("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
        resetProcessState();
    }

    /**
     * The app keeps one SQLite helper and one EventBus per process; each test has a new
     * application, so the helper of an earlier test is closed and dropped, and the screens of
     * earlier tests still subscribed to the bus are unregistered with their sticky events.
     */
    private static void resetProcessState() {
        try {
            Field instance = DatabaseHandler.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            DatabaseHandler handler = (DatabaseHandler) instance.get(null);
            if (handler != null) handler.close();
            instance.set(null, null);
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            // The key set is copied because unregister removes entries from that same map while
            // the loop runs.
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
                EventBus.getDefault().unregister(subscriber);
            }
            EventBus.getDefault().removeAllStickyEvents();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + address + "/" + database + "?user=postgres");
    }

    /**
     * First column of the first row of a query on the test database.
     */
    public String query(String sql) {
        try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Returns null when the query yields no rows, and also when the first column is SQL
            // NULL.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    public void execute(String sql) {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    private void admin(String sql) {
        // Runs against the postgres maintenance database, because a database cannot be dropped
        // while a session is connected to it.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://" + address + "/postgres?user=postgres");
             Statement st = conn.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stand-in's id number n, as the seed writes it.
     */
    public static String id(int n) {
        // Pads n to twelve digits in the last group: id(102) is all zeros ending in 000000000102.
        return String.format("00000000-0000-0000-0000-%012d", n);
    }

    /**
     * Lays the list out at the given size, so every row that fits is bound.
     */
    public static RecyclerView laidOut(RecyclerView list, int width, int height) {
        // EXACTLY specs fix the size regardless of any parent, and the layout call then binds the
        // rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, height);
        return list;
    }

    /**
     * Runs the main looper until the condition holds, so work posted from io threads is delivered.
     */
    public static void await(BooleanSupplier condition) {
        // Fails after 20 seconds. The 5 ms sleep between passes gives background threads time to
        // post their results.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs work posted between the last check and now, so await(() -> true)
        // amounts to a single idle pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An AsyncCallback that keeps the failure code.
     */
    public abstract static class Callback<T> implements AsyncCallback<T> {
        /**
         * Stays 0 until onFailure stores a code.
         */
        public int failure;

        @Override
        public void onStart() {
        }

        @Override
        public void onFailure(int code) {
            failure = code;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void showProgress(int percent) {
        }
    }
}
