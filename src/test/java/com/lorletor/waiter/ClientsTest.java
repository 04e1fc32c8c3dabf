/*
 * Robolectric tests that walk the bill settings screen through the client list, client cards and
 * QR scanner screens, then read the stored bill back with SQL. Each screen is built from the
 * intent the previous one started, taken with getNextStartedActivity. Its result is passed back
 * with receiveResult, which plays out the Android start-for-result round trip without a real
 * activity stack. clientList and back cover the two legs of the trip from the settings screen.
 * decoded reaches the scanner's armed callback so a scan can be fed in without a camera. The last
 * test calls the deposit web query directly and checks its statuses.
 */
package com.lorletor.waiter;

import static com.lorletor.waiter.BillSettingsTest.BILL;
import static com.lorletor.waiter.BillSettingsTest.IVAN;
import static com.lorletor.waiter.BillSettingsTest.latest;
import static com.lorletor.waiter.BillSettingsTest.open;
import static com.lorletor.waiter.BillSettingsTest.pick;
import static com.lorletor.waiter.BillSettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorletor.waiter.repository.DBManager;
import com.lorletor.waiter.repository.RepositoryFactory;
import com.lorletor.waiter.table_models.UIClientDepositInfo;
import com.lorletor.waiter.QueryResult;
import com.lorletor.waiter.ui.activity.BillSettingsActivity;
import com.lorletor.waiter.ui.activity.ClientCardsActivity;
import com.lorletor.waiter.ui.activity.ClientListActivity;
import com.lorletor.waiter.ui.activity.ScanQrCodeActivity;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui.dialog.OkCancelDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * A loyalty client on the open bill 1001: found by name or personal code, one of its cards chosen,
 * and removed again. No licence key exists, so the card's discount and accumulation are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * Seeded client ids. PETROV is found by the name prefix and owns card ...821, which has a 5%
     * discount and a deposit of 1500. SMIRNOVA is reached by personal code 123456 and owns card
     * ...822, which has an accumulation of 3 and a deposit of 300.
     */
    static final String PETROV = "00000000-0000-0000-0000-000000000801";
    static final String SMIRNOVA = "00000000-0000-0000-0000-000000000802";

    /**
     * JUnit builds a fresh test instance for every test method, so each test gets its own instance
     * of this field, which tearDown closes.
     */
    private final Backend b = new Backend();

    @After
    public void tearDown() {
        b.close();
    }

    @Test
    public void clientFoundByNameComesBackWithTheChosenCardAndDeposit() {
        // Gives PETROV a second card with discount 10. The card list then has a "-10%" row to
        // pick, and its id ...823 is what must end up on the bill.
        b.execute("INSERT INTO \"ClientCard\" (\"Id\", \"ClientId\", \"RestaurantId\", \"FromRestaurantId\", \"CardCode\", "
                + "\"CardNumber\", \"Discount\") VALUES ('00000000-0000-0000-0000-000000000823', '" + PETROV + "', "
                + "'00000000-0000-0000-0000-000000000001', '00000000-0000-0000-0000-000000000001', '100003', '0003', 10)");
        BillSettingsActivity settings = open(b.loggedIn(IVAN));
        ClientListActivity clients = clientList(settings);

        // The search button is pressed before typing. The three-letter prefix then matches this
        // client by surname, as the loadClients test below also shows.
        clients.findViewById(R.id.searchBtn).performClick();
        Backend.await(() -> true);
        ((EditText) clients.findViewById(R.id.searchBar)).setText("Пет");
        pick((RecyclerView) clients.findViewById(R.id.recyclerView), "Петров");
        // Picking a client that has cards does not finish the list; it starts the cards screen,
        // whose intent is reused both to build it and to return its result.
        Intent cardsIntent = shadowOf(clients).getNextStartedActivity();
        assertEquals(ClientCardsActivity.class.getName(), cardsIntent.getComponent().getClassName());
        ClientCardsActivity cards = Robolectric.buildActivity(ClientCardsActivity.class, cardsIntent).setup().get();
        // Choosing a card finishes the cards screen at once, with the card as its result.
        pick((RecyclerView) cards.findViewById(R.id.recyclerView), "-10%");
        assertTrue(cards.isFinishing());

        // The cards result goes back to the client list, which then finishes with the client; back
        // waits for that before forwarding it.
        shadowOf(clients).receiveResult(cardsIntent, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        Intent chosen = back(clients, settings);
        // The result still carries the card's discount of 10; it is dropped only on the settings
        // screen, which shows 0 %.
        assertEquals("00000000-0000-0000-0000-000000000823", chosen.getStringExtra("clientCardId"));
        assertEquals(10, chosen.getIntExtra("discount", 0));

        // The card's discount needs a licence for discounts; without one it is dropped and said so.
        assertEquals(settings.getString(R.string.discount_service_not_active),
                ((TextView) latest(ErrorDialog.class).findViewById(R.id.message)).getText().toString());
        assertEquals("Петров Иван", text(settings, R.id.client));
        assertEquals("0 %", text(settings, R.id.discount));
        // The deposit arrives later than the client label, so the test polls. The expected text "1
        // 500" carries a grouping space.
        Backend.await(() -> text(settings, R.id.deposit).equals("1 500"));

        // Done saves the bill and finishes with the client id as its result.
        settings.findViewById(R.id.doneBtn).performClick();
        Backend.await(settings::isFinishing);
        assertEquals(PETROV, shadowOf(settings).getResultIntent().getStringExtra("clientId"));
        // The discount and accumulation are added into one field, so 0 here matches both being
        // dropped for lack of a licence.
        assertEquals(PETROV + "|00000000-0000-0000-0000-000000000823|0|1500.00", billClient());
    }

    @Test
    public void clientWithoutAnActiveRestaurantLinkIsNotFoundByNameAndNoOtherClientInstead() {
        b.loggedIn(IVAN);
        // Reads the local copy of the data, not the server.
        DBManager db = new RepositoryFactory(b.app).getDbManager();
        // Before the change the prefix finds this client first.
        assertEquals("Петров Иван", db.loadClients("Пет", 0).get(0).fullName);

        // Switches off only this client's restaurant link, writing straight to the local database
        // with a bound argument.
        b.app.getDatabaseHandler().getWritableDatabase().execSQL(
                "UPDATE ClientRestaurant SET IsActive = 0 WHERE ClientId = ?", new Object[]{PETROV});
        // The list is empty afterwards, so no other client takes the first place.
        assertTrue(db.loadClients("Пет", 0).isEmpty());
    }

    @Test
    public void refreshedDepositIsHandedBackWhenTheSettingsAreLeftUnchanged() {
        // The bill starts out already holding PETROV and card ...821, so the settings screen opens
        // with a client and nothing is changed on it.
        b.execute("UPDATE \"Bill\" SET \"ClientId\" = '" + PETROV + "', \"ClientCardId\" = "
                + "'00000000-0000-0000-0000-000000000821' WHERE \"Id\" = '" + BILL + "'");
        BillSettingsActivity settings = open(b.loggedIn(IVAN));
        // Tapping the deposit row asks for the deposit again; the test waits until 1500 is shown.
        settings.findViewById(R.id.depositContainer).performClick();
        Backend.await(() -> text(settings, R.id.deposit).equals("1 500"));

        // Leaving by back with no changes still hands the refreshed deposit to the caller.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The deposit is a double, so it is compared within 0.001.
        assertEquals(1500, shadowOf(settings).getResultIntent().getDoubleExtra("deposit", 0), 0.001);
    }

    @Test
    public void clientFoundByScannedPersonalCodeIsAddedAndRemoved() {
        BillSettingsActivity settings = open(b.loggedIn(IVAN));
        ClientListActivity clients = clientList(settings);

        // The QR icon starts the scanner for a result rather than scanning inside the list.
        clients.findViewById(R.id.qrCodeView).performClick();
        Intent scanIntent = shadowOf(clients).getNextStartedActivity();
        // The camera permission is granted before the scanner is built; without it nothing is
        // armed, as the next test shows.
        shadowOf(b.app).grantPermissions(Manifest.permission.CAMERA);
        ScanQrCodeActivity scan = Robolectric.buildActivity(ScanQrCodeActivity.class, scanIntent).setup().get();
        // A fake decode of "123456". The raw bytes, points and source image are left null, and the
        // callback needs only the text and format.
        decoded(scan).barcodeResult(new BarcodeResult(new Result("123456", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(scan.isFinishing());
        assertEquals("123456", shadowOf(scan).getResultIntent().getStringExtra("personal_code"));

        // With the personal code the client list finds the client itself and finishes, without the
        // cards screen.
        shadowOf(clients).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        Intent chosen = back(clients, settings);
        // Accumulation 3 comes through in the result, but like the discount it is dropped, and an
        // error dialog says so.
        assertEquals(3, chosen.getIntExtra("accumulation", 0));
        assertEquals(settings.getString(R.string.accumulation_service_not_active),
                ((TextView) latest(ErrorDialog.class).findViewById(R.id.message)).getText().toString());
        assertEquals("Смирнова Анна", text(settings, R.id.client));
        Backend.await(() -> text(settings, R.id.deposit).equals("300"));
        settings.findViewById(R.id.doneBtn).performClick();
        Backend.await(settings::isFinishing);
        // The sum is 0 and the deposit is 300.00; the card is ...822.
        assertEquals(SMIRNOVA + "|00000000-0000-0000-0000-000000000822|0|300.00", billClient());
        // After use, the personal code is marked activated on the server; a true boolean comes
        // back as the text "t".
        assertEquals("t", b.query("SELECT \"IsActivated\" FROM \"ClientRestaurantCode\" WHERE \"Code\" = '123456'"));

        // Reopens the settings for the same bill, which now has the client saved.
        BillSettingsActivity again = open(b);
        assertTrue(text(again, R.id.client).startsWith("Смирнова"));
        ClientListActivity remove = clientList(again);
        // Removing the client needs a confirmation in an OK/Cancel dialog before the list returns.
        remove.findViewById(R.id.deleteBtn).performClick();
        latest(OkCancelDialog.class).findViewById(R.id.okBtn).performClick();
        back(remove, again);
        assertEquals("", text(again, R.id.client));
        again.findViewById(R.id.doneBtn).performClick();
        Backend.await(again::isFinishing);
        // Both the screen result and the stored bill lose the client.
        assertNull(shadowOf(again).getResultIntent().getStringExtra("clientId"));
        assertEquals("t", b.query("SELECT \"ClientId\" IS NULL FROM \"Bill\" WHERE \"Id\" = '" + BILL + "'"));
    }

    @Test
    public void typedPersonalCodeIsUsedOnceAndScannedTextMustBeDigits() {
        BillSettingsActivity settings = open(b.loggedIn(IVAN));
        ClientListActivity clients = clientList(settings);
        // The code is typed as the halves 123 and 456, which together form the personal code of
        // SMIRNOVA, as in the scan test.
        typeCode(clients);
        Backend.await(clients::isFinishing);
        assertEquals(SMIRNOVA, shadowOf(clients).getResultIntent().getStringExtra("clientId"));

        clients = clientList(settings);
        // Typing the same code a second time finds no client, because the code was used once
        // already.
        typeCode(clients);
        assertEquals(clients.getString(R.string.client_not_found),
                ((TextView) latest(ErrorDialog.class).findViewById(R.id.message)).getText().toString());
        // On failure the list stays open behind the error dialog.
        assertFalse(clients.isFinishing());

        // Without the camera permission nothing is armed; granted in the app settings, it is.
        ScanQrCodeActivity scan = Robolectric.buildActivity(ScanQrCodeActivity.class).setup().get();
        assertNull(decoded(scan));
        shadowOf(b.app).grantPermissions(Manifest.permission.CAMERA);
        // Delivered as a cancelled result with no data, so only the permission granted above can
        // make the callback appear.
        scan.onActivityResult(1007, Activity.RESULT_CANCELED, null);
        // A scan that is not all digits still finishes with RESULT_OK, but without a personal_code
        // extra.
        decoded(scan).barcodeResult(new BarcodeResult(new Result("slip:12", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertNull(shadowOf(scan).getResultIntent().getStringExtra("personal_code"));
    }

    @Test
    public void cardPickedInInviteModeIsRegisteredOnTheServerOrTheFailureShown() {
        // Invite mode makes picking a card register the client on the server before the cards
        // screen returns.
        b.execute("UPDATE \"Setting\" SET \"IsInviteClient\" = true");
        b.loggedIn(IVAN);
        // The cards screen is built directly, with the client's cards loaded from the local copy,
        // skipping the search.
        Intent intent = new Intent(b.app, ClientCardsActivity.class).putExtra("clientId", PETROV)
                .putExtra("first_name", "Иван").putExtra("last_name", "Петров")
                .putExtra("cards", new RepositoryFactory(b.app).getDbManager().loadClientCards(PETROV));
        ClientCardsActivity cards = Robolectric.buildActivity(ClientCardsActivity.class, intent).setup().get();

        // With the Client table renamed, registration on the server fails. The screen shows a
        // network error and stays open.
        b.execute("ALTER TABLE \"Client\" RENAME TO \"ClientGone\"");
        pick((RecyclerView) cards.findViewById(R.id.recyclerView), "-5%");
        TextView message = latest(ErrorDialog.class).findViewById(R.id.message);
        // The message is filled in only when the failed call returns, so the test waits for text.
        Backend.await(() -> message.getText().length() > 0);
        assertEquals(cards.getString(R.string.error_network), message.getText().toString());
        assertFalse(cards.isFinishing());
        // The dialog is dismissed so the next pick starts cleanly.
        latest(ErrorDialog.class).findViewById(R.id.okBtn).performClick();

        // Restoring the table lets the same pick succeed, and the screen finishes with card
        // ...821.
        b.execute("ALTER TABLE \"ClientGone\" RENAME TO \"Client\"");
        pick((RecyclerView) cards.findViewById(R.id.recyclerView), "-5%");
        Backend.await(cards::isFinishing);
        assertEquals("00000000-0000-0000-0000-000000000821", shadowOf(cards).getResultIntent().getStringExtra("clientCardId"));
    }

    @Test
    public void depositWebQueryListsTheClientsCardsOrSaysNotFound() {
        b.loggedIn(IVAN);
        RepositoryFactory factory = new RepositoryFactory(b.app);
        // Every deposit query is sent with the sync key from the local settings.
        String syncKey = factory.getDbManager().getSettings().syncKey;

        // The first argument is a single key=value condition, here a card id.
        QueryResult<UIClientDepositInfo> byCard = factory.getApiManager()
                .getClientDeposit("client_card_id=00000000-0000-0000-0000-000000000821", PETROV, syncKey);
        // Status 0 with one client. Cards are keyed by client id, and deposits holds one value per
        // result.
        assertEquals(0, byCard.result.status);
        assertEquals(1, byCard.result.clients.size());
        assertEquals("Петров", byCard.result.clients.get(0).lastName);
        assertEquals(1500, byCard.result.cards.get(PETROV).get(0).deposit, 0.001);
        assertEquals(5, byCard.result.cards.get(PETROV).get(0).discount);
        assertTrue(byCard.result.cards.get(PETROV).get(0).isDeposit);
        assertEquals(1500, byCard.result.deposits[0], 0.001);

        // A personal code with no client is answered through the status, here 275, not through an
        // empty list.
        QueryResult<UIClientDepositInfo> byCode = factory.getApiManager().getClientDeposit("personal_code=654321", null, syncKey);
        assertEquals(275, byCode.result.status);

        // With SMIRNOVA's restaurant link deleted, the query fails at the request level and
        // requestResult carries the asserted value.
        b.execute("DELETE FROM \"ClientRestaurant\" WHERE \"ClientId\" = '" + SMIRNOVA + "'");
        assertEquals(19088737, factory.getApiManager().getClientDeposit("client_id=" + SMIRNOVA, SMIRNOVA, syncKey).requestResult);
        // No row is left in the WebQuery table after these calls.
        assertEquals("0", b.query("SELECT count(*) FROM internal.\"WebQuery\""));
    }

    /**
     * Joins client, card, discount plus accumulation, and deposit with "|". concat_ws skips NULL
     * arguments, so a bill without a client yields a shorter string.
     */
    private String billClient() {
        return b.query("SELECT concat_ws('|', \"ClientId\", \"ClientCardId\", \"Discount\" + \"AccumulationAccount\", "
                + "\"Deposit\") FROM \"Bill\" WHERE \"Id\" = '" + BILL + "'");
    }

    /**
     * Taps the client row of the settings screen and starts the client list it asks for.
     */
    private static ClientListActivity clientList(BillSettingsActivity settings) {
        settings.findViewById(R.id.clientContainer).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Checks that the tap really started the client list before it is built from that intent.
        assertEquals(ClientListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ClientListActivity.class, intent).setup().get();
    }

    /**
     * Waits for the client list to finish and hands its result to the settings screen.
     */
    private static Intent back(ClientListActivity clients, BillSettingsActivity settings) {
        Backend.await(clients::isFinishing);
        Intent result = shadowOf(clients).getResultIntent();
        // receiveResult finds the request by the started intent. The list was built from that
        // intent, so its getIntent matches the request the settings screen made.
        shadowOf(settings).receiveResult(clients.getIntent(), Activity.RESULT_OK, result);
        Backend.await(() -> true);
        return result;
    }

    private static void typeCode(ClientListActivity clients) {
        // Opens the entry for a typed personal code, whose two halves are then filled in.
        clients.findViewById(R.id.clientIdView).performClick();
        ((EditText) clients.findViewById(R.id.left)).setText("123");
        ((EditText) clients.findViewById(R.id.right)).setText("456");
        Backend.await(() -> true);
    }

    /**
     * The callback the scanner armed on its barcode view with decodeSingle.
     */
    private static BarcodeCallback decoded(ScanQrCodeActivity scan) {
        // The beep after a scan plays through MediaPlayer, which needs to know its sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The private callback field is read by reflection. It stays null until the scanner has
        // called decodeSingle.
        try {
            BarcodeView view = ((DecoratedBarcodeView) scan.findViewById(R.id.barcodeScanner)).getBarcodeView();
            Field callback = BarcodeView.class.getDeclaredField("callback");
            callback.setAccessible(true);
            return (BarcodeCallback) callback.get(view);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being passed on as a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
