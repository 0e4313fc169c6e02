// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails, with the
// obfuscated getter names the app calls: a() is the SKU, d() the formatted price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /** The product id (getSku). */
    public String a() {
        return sku;
    }

    /** The formatted price, e.g. "$4.99" (getPrice). */
    public String d() {
        return price;
    }
}
