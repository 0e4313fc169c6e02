// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails: the SKU and its
// formatted price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /** The product id. */
    public String getSku() {
        return sku;
    }

    /** The formatted price, e.g. "$4.99". */
    public String getPrice() {
        return price;
    }
}
