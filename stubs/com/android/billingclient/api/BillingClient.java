// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient. There is no Play
// Store here: it connects at once, prices every SKU asked by a fixed rule, owns no purchases, and a
// launched purchase closes unpaid (reported as USER_CANCELED). All of that is the Store below; the
// static field "store" is the one place a test can put a store that answers paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** What the Play Store would answer. */
    public interface Store {
        /** The formatted price of a SKU. */
        String price(String sku);

        /** Runs the purchase screen; reports its end to listener; returns the launch code. */
        int launch(Activity activity, SkuDetails skuDetails, PurchasesUpdatedListener listener);

        /** The purchases owned and not yet consumed. */
        List<Purchase> owned();

        /** Consumes a purchase; returns the response code. */
        int consume(String purchaseToken);
    }

    private static final String[] PRICE_TIERS = {"$0.99", "$1.99", "$2.99", "$4.99", "$9.99", "$19.99"};

    /** The unpaid store: nothing is ever paid for, so nothing is owned. */
    public static final Store UNPAID = new Store() {
        @Override
        public String price(String sku) {
            return PRICE_TIERS[Math.abs(sku.hashCode() % PRICE_TIERS.length)];
        }

        @Override
        public int launch(Activity activity, SkuDetails skuDetails, final PurchasesUpdatedListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            });
            return BillingResponseCode.OK;
        }

        @Override
        public List<Purchase> owned() {
            return Collections.emptyList();
        }

        @Override
        public int consume(String purchaseToken) {
            return BillingResponseCode.OK;
        }
    };

    public static Store store = UNPAID;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Billing answers on the main thread, as Play Billing does. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, store.price(sku)));
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(store.launch(activity, params.getSkuDetails(), listener));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(store.owned()));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final int code = store.consume(params.getPurchaseToken());
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
