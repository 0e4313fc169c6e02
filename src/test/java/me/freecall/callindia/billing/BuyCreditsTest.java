/*
 * Opens the buy screen as a user does, from MainActivity after the account exists, and checks
 * listing, messages and purchases against the account server and the BillingClient store. The
 * store starts each test unpaid, and PaidStore stands in for one that completes purchases and
 * records consumed tokens. The tests assume the server's three-product list, with credits_5000 at
 * index 1, and a new balance of 1000.
 */
package me.freecall.callindia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import net.whatscall.shadowcall.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.freecall.callindia.TestApp;
import me.freecall.callindia.Wait;
import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.ui.BuyCreditsActivity;
import me.freecall.callindia.ui.MainActivity;

/** Buying credits (BuyCreditsActivity, BillingManager, the billing stand-in) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditsTest {

    /** A Play Store that answers paid. */
    static class PaidStore implements BillingClient.Store {
        /**
         * Copy-on-write lists, so the test thread can poll them while purchases are added and
         * consumed.
         */
        final List<Purchase> owned = new CopyOnWriteArrayList<>();
        final List<String> consumed = new CopyOnWriteArrayList<>();

        public String price(String sku) {
            return "$4.99";
        }

        public int launch(Activity a, SkuDetails d, PurchasesUpdatedListener l) {
            Purchase p = new Purchase(d.getSku(), d.getSku() + ":" + System.nanoTime(), "GPA.1", a.getPackageName());
            // The result is posted rather than delivered inside launch, so the listener runs only
            // after launch returns, when the main looper is idled.
            new Handler(Looper.getMainLooper()).post(() -> l.onPurchasesUpdated(new BillingResult(0),
                    Collections.singletonList(p)));
            return 0;
        }

        public List<Purchase> owned() {
            return owned;
        }

        public int consume(String token) {
            // Removing the consumed purchase from owned is what the restore test waits for.
            owned.removeIf(p -> p.getPurchaseToken().equals(token));
            consumed.add(token);
            return 0;
        }
    }

    private BuyCreditsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until("the new account", () -> CallCore.getInstance().getUserId().length() == 8);
        main.findViewById(R.id.scoreCreditCotainer).performClick();
        // Building from the intent MainActivity started gives the screen the same extras as in the
        // app.
        return Robolectric.buildActivity(BuyCreditsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Waits, advancing the screen's state checks, until it lists n products or shows a message. */
    private static ListView listed(Activity a, int n) {
        ListView list = a.findViewById(R.id.buy_credits_list);
        Wait.until(n + " products", () -> {
            // Each poll moves the looper 500 ms ahead so that the screen's delayed state checks
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Besides the row count, the BillingManager state must have left 2 before the list
            // counts as settled.
            return list.getCount() == n && BillingManager.peekInstance().getState() != 2;
        });
        // One more half second lets an update that is due after the last poll run before callers
        // read the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return list;
    }

    private static String text(Activity a, int position, int id) {
        ListView list = a.findViewById(R.id.buy_credits_list);
        // Passing a null convert view makes the adapter build a new row, so any position can be
        // read, not just laid-out ones.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static int serverBalance() throws Exception {
        // The balance comes from the server's account record, which proves the credit reached the
        // server and not just the app.
        return new JSONObject(TestApp.server.getAccount(CallCore.getInstance().getUserId())).getInt("balance");
    }

    private static void toast(Activity a, int id) {
        String text = a.getString(id);
        // Only the latest toast counts, so an earlier toast with other text does not satisfy the
        // wait.
        Wait.until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void buy(Activity a, int position) {
        ListView list = listed(a, 3);
        // The position also serves as the row id, and clicking it starts the purchase of that
        // product.
        list.performItemClick(null, position, position);
    }

    @Test
    public void productsAreListedWithPrices() {
        BuyCreditsActivity a = open();
        listed(a, 3);
        assertEquals("1000 credits", text(a, 0, android.R.id.text1));
        // Index 1 is credits_5000, which has hot set to 1 on the server, hence the "(HOT)" suffix.
        assertEquals("5000 credits (HOT)", text(a, 1, android.R.id.text1));
        assertTrue(text(a, 0, android.R.id.text2).startsWith("$"));
    }

    @Test
    public void emptyOrFailedListShowsAMessage() {
        TestApp.server.setProducts("[]");
        try {
            BuyCreditsActivity a = open();
            TextView message = listed(a, 0).getRootView().findViewById(R.id.buy_credits_message);
            assertEquals(a.getString(R.string.buy_credits_empty), message.getText().toString());
            // Port 1 on the loopback address is not the test server's port, so the product request
            // fails.
            AppConfig.getInstance().setServerUrl("http://127.0.0.1:1");
            Activity again = Robolectric.buildActivity(BuyCreditsActivity.class).setup().get();
            message = listed(again, 0).getRootView().findViewById(R.id.buy_credits_message);
            assertEquals(a.getString(R.string.buy_credits_failed), message.getText().toString());
        } finally {
            // The server lives for the whole JVM, so the three-product list is put back even when
            // an assertion fails.
            TestApp.server.setProducts("[{\"product_id\":\"credits_1000\",\"credits\":1000},"
                    + "{\"product_id\":\"credits_5000\",\"credits\":5000,\"hot\":1},"
                    + "{\"product_id\":\"credits_12000\",\"credits\":12000,\"discount\":0.8}]");
        }
    }

    @Test
    public void unpaidPurchaseCreditsNothing() throws Exception {
        BuyCreditsActivity a = open();
        buy(a, 1);
        toast(a, R.string.buy_credits_fail);
        // The default store does not pay, so the balance stays at the new account's 1000.
        assertEquals(1000, serverBalance());
    }

    @Test
    public void paidPurchaseIsCreditedAndConsumed() throws Exception {
        PaidStore store = new PaidStore();
        // A static store, replaced here for this test only, since the app is reset to UNPAID when
        // the next test starts.
        BillingClient.store = store;
        BuyCreditsActivity a = open();
        buy(a, 1);
        toast(a, R.string.buy_credits_success);
        // Buying index 1 adds 5000 to the starting 1000, which makes 6000.
        assertEquals(6000, serverBalance());
        // The purchase is consumed after it is credited, so this waits rather than checking at
        // once.
        Wait.until("the purchase consumed", () -> store.consumed.size() == 1);
        assertTrue(store.consumed.get(0).startsWith("credits_5000:"));
        assertEquals(a.getString(R.string.buy_credits_balance, 6000),
                ((TextView) a.findViewById(R.id.buy_credits_balance)).getText().toString());
    }

    @Test
    public void ownedPurchaseIsRestoredOnce() throws Exception {
        PaidStore store = new PaidStore();
        // A purchase that is already owned but not yet consumed should be credited when the screen
        // opens: 1000 plus 1000 is 2000.
        store.owned.add(new Purchase("credits_1000", "credits_1000:" + System.nanoTime(), "GPA.2", "p"));
        BillingClient.store = store;
        BuyCreditsActivity a = open();
        Wait.until("the restored purchase consumed", () -> store.owned.isEmpty());
        toast(a, R.string.buy_credits_success);
        assertEquals(2000, serverBalance());
        // Exactly one consume shows that the restored purchase was credited only once.
        assertEquals(1, store.consumed.size());
    }

    @Test
    public void formatPriceUndoesTheDiscount() {
        BillingManager m = BillingManager.getInstance(RuntimeEnvironment.getApplication());
        // The shown price is divided by the discount, so $4.99 at 0.5 reads $9.98. Prices without
        // a leading $ sign, or with a thousands comma, come back unchanged.
        assertEquals("$9.98", m.formatPrice("$4.99", 0.5));
        assertEquals("$4.99", m.formatPrice("$4.99", 1.0));
        assertEquals("4.99", m.formatPrice("4.99", 0.5));
        assertEquals("$1,299.00", m.formatPrice("$1,299.00", 0.5));
    }

    @Test
    public void productParsingFillsOptionalFields() {
        BillingManager m = BillingManager.getInstance(RuntimeEnvironment.getApplication());
        Bundle data = new Bundle();
        data.putString("products", "[{\"product_id\":\"a\",\"credits\":10},"
                + "{\"product_id\":\"b\",\"credits\":20,\"hot\":1,\"discount\":0.5},"
                + "{\"product_id\":\"c\",\"credits\":30,\"hot\":0,\"discount\":1.5}]");
        // Feeds a product list straight into the core-event handler, without going through the
        // server.
        m.onCoreEvent(19, 0, data);
        List<ProductInfo> p = m.getProducts();
        assertEquals(3, p.size());
        // A missing hot flag reads as false, and a missing discount reads as 1.0.
        assertTrue(!p.get(0).hot && p.get(0).discount == 1.0 && p.get(0).credits == 10);
        assertTrue(p.get(1).hot && p.get(1).discount == 0.5);
        // A discount above 1, here 1.5, is read as 1.0.
        assertTrue(!p.get(2).hot && p.get(2).discount == 1.0);
    }
}
