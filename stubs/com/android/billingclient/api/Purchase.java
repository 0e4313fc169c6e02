// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (and its
// PurchasesResult), with the obfuscated getter names the app calls.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final String orderId;
    private final String packageName;
    private final long purchaseTime;

    public Purchase(String sku, String purchaseToken, String orderId, String packageName) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.packageName = packageName;
        this.purchaseTime = System.currentTimeMillis();
    }

    /** getSku */
    public String a() {
        return sku;
    }

    /** getPackageName */
    public String b() {
        return packageName;
    }

    /** getPurchaseTime */
    public long c() {
        return purchaseTime;
    }

    /** getPurchaseState: 1 = purchased (a Purchase exists only once paid). */
    public int d() {
        return 1;
    }

    /** getPurchaseToken */
    public String e() {
        return purchaseToken;
    }

    /** getOrderId */
    public String f() {
        return orderId;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
