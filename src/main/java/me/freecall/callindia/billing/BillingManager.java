/*
 * Runs the in-app purchase cycle. The product list is requested from CallCore (request 19) as
 * JSON, then Google Play Billing is connected and SKU details are queried. Only the products that
 * Play returns are kept, together with their prices. Purchases made through launchPurchase, and
 * purchases found again on connect, are handed to CallCore.submitPurchase. The core's answer
 * (request 21) consumes the token and tells the listener. The single instance keeps products,
 * skuDetailsMap and the numeric state shared by every step. loadProducts starts the chain, and
 * launchPurchase works only once SKU details are stored.
 */
package me.freecall.callindia.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.freecall.callindia.analytics.PurchaseEvent;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.core.CallCoreListener;

import net.whatscall.shadowcall.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener,
        CallCoreListener
{
    /**
     * Callbacks to the UI. onBillingReady fires in handlePurchase for purchases made by the user.
     * onPurchaseUpdate carries 0 on success, -1001 when the core rejects a purchase, or a raw
     * billing response code.
     */
    public interface BillingListener
    {
        void onBillingReady();
        void onPurchaseUpdate(int result, boolean fromUser);
    }

    private static BillingManager instance;

    private Context context;
    private BillingClient billingClient;
    private BillingListener listener;

    /**
     * Progress code as set in this class: 1 not started, 2 loading, 0 ready, 3 product list
     * request failed, 4 empty product list, 5 billing service disconnected, 6 billing setup
     * failed, 7 SKU details failed or matched nothing.
     */
    private int state = 1;
    /**
     * True only between a successful billing setup and a disconnect; connectBilling uses it to
     * choose between reconnecting and querying directly.
     */
    private boolean connected = false;
    private List<ProductInfo> products = new ArrayList<>();
    /**
     * SKU details by product id, filled in storeSkuDetails. launchPurchase needs an entry to open
     * the billing flow, and handlePurchase reads the price from it.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private String errorMessage = "";

    private BillingManager(Context aContext)
    {
        this.context = aContext;
    }

    /**
     * Lazily creates the one instance. The context given on the first call is kept, and contexts
     * passed later are ignored.
     */
    public static BillingManager getInstance(Context context)
    {
        if (null == instance)
        {
            instance = new BillingManager(context);
        }
        return instance;
    }

    public static BillingManager peekInstance()
    {
        return instance;
    }

    public synchronized void setListener(BillingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Synchronized with setListener so the listener cannot be swapped while a callback is being
     * delivered.
     */
    protected synchronized void notifyListener(int result, boolean fromUser)
    {
        if (this.listener != null)
        {
            this.listener.onPurchaseUpdate(result, fromUser);
        }
    }

    protected synchronized void notifyReady()
    {
        if (this.listener != null)
        {
            this.listener.onBillingReady();
        }
    }

    /**
     * Does nothing while loading (2) or ready (0), so repeated calls start no second request. On
     * the first run it asks the core for the product list. When products are already known but no
     * SKU details were stored, it only reconnects billing.
     */
    public void loadProducts()
    {
        if (state == 2 || state == 0)
        {
            return;
        }

        state = 2;

        if (products.size() == 0)
        {
            // Registering here lets onCoreEvent receive both the product list (19) and later
            // purchase answers (21), as accepted by acceptsEvent.
            CallCore.getInstance().addListener(this);
            CallCore.getInstance().requestProducts();
        }
        else if (skuDetailsMap.size() == 0)
        {
            // we have products, but
            // no sku details
            connectBilling();
        }
    }

    public List<ProductInfo> getProducts()
    {
        return this.products;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Returns -1 for an unknown SKU or one without stored SKU details, otherwise the response code
     * of launchBillingFlow. The purchase outcome itself arrives later in onPurchasesUpdated.
     */
    public int launchPurchase(Activity parent, String productSku)
    {
        ProductInfo product = findProduct(productSku);
        if (null == product)
        {
            return -1;
        }

        SkuDetails skuDetails = skuDetailsMap.get(productSku);
        if (skuDetails == null)
        {
            errorMessage =
                context.getString(R.string.error_product_wrong);

            return -1;
        }

        BillingFlowParams params =
                BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

        BillingResult rc =
            billingClient.launchBillingFlow(parent, params);

        return rc.getResponseCode();
    }

    @Override
    public void onCoreEvent(int requestCode, int status, Bundle data)
    {
        // Request 19 carries the product list as a JSON array under the key "products". Each item
        // needs product_id and credits, while hot and discount are optional.
        if (requestCode == 19)
        {
            if (status == 0)
            {
                try {
                    String info = data.getString("products");

                    JSONArray array = new JSONArray(info);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String sku = item.getString("product_id");
                        boolean hot = false;
                        try {
                            hot = (item.getInt("hot") == 1);
                        } catch (JSONException nx) {
                            hot = false;
                        }

                        // Only a discount in the range (0, 1] is taken. For example, 0.8 is kept,
                        // while 0, a negative value or 1.5 leaves the default 1.0, meaning no
                        // discount.
                        double discount = 1.0f;
                        try {
                            double discountValue = item.getDouble("discount");
                            if (!(discountValue <= 0) && !(discountValue > 1.0f)) {
                                discount = discountValue;
                            }
                        } catch (JSONException jex) {
                            discount = 1.0f;
                        }

                        // A missing credits field throws, which ends the loop in the outer catch.
                        // Items added before it stay in the list, and billing is not connected.
                        int credits = item.getInt("credits");

                        ProductInfo product = new ProductInfo();
                        product.sku = sku;
                        product.hot = hot;
                        product.discount = discount;
                        product.credits = credits;

                        products.add(product);
                    }

                    if (products.size() > 0) {
                        // connect to google play billing library
                        connectBilling();
                    } else {
                        // no products available
                        state = 4;
                    }
                } catch (JSONException ex) {
                    // failed to parse json string
                }
            }
            else
            {
                // failed to load product list
                state = 3;

                new PurchaseEvent().
                        setAction(1).
                        setResult(status)
                        .send();
            }
        }
        else if (requestCode == 21)
        {
            handlePurchaseResult(status, data);
        }
    }

    /**
     * Handles the core's answer to submitPurchase; data must carry from_user and purchase_token.
     * On 0 the token is consumed and the listener gets 0; otherwise the listener gets -1001. Both
     * outcomes are logged as action 6 with the result.
     */
    protected void handlePurchaseResult(int result, Bundle data)
    {
        boolean fromUser = data.getBoolean("from_user");
        String token = data.getString("purchase_token");

        if (result == 0)
        {
            // completed
            acknowledgePurchase(token);
            notifyListener(0, fromUser);

            new PurchaseEvent().setAction(6).setResult(0).send();
        }
        else
        {
            notifyListener(-1001, fromUser);
            new PurchaseEvent().setAction(6).setResult(result).send();
        }
    }

    private void connectBilling()
    {
        // The client is built once. setListener(this) routes purchase results to
        // onPurchasesUpdated, and the billing library requires enablePendingPurchases before build
        // succeeds.
        if (billingClient == null)
        {
            billingClient = BillingClient
                    .newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            connected = false;
        }

        if (!connected)
        {
            billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // On success both queries run: SKU details to price the products, and
                        // restorePurchases to resubmit purchases still owned.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            connected = true;

                            // connected
                            querySkuDetails();

                            // restore purchases
                            restorePurchases();
                        }
                        else
                        {
                            // failed to connect
                            state = 6;

                            new PurchaseEvent().setAction(2).setResult(billingResult.getResponseCode()).send();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // disconnected
                        state = 5;
                        // Cleared so the next connectBilling call starts a new connection instead
                        // of querying the old one.
                        connected = false;

                        new PurchaseEvent().setAction(2).setResult(-1).send();
                    }
                }
            );
        }
        else
        {
            querySkuDetails();
        }
    }

    private void querySkuDetails()
    {
        // Without products there is nothing to query, and the state is left as it is.
        if (products.size() == 0)
        {
            return;
        }

        List<String> skuList = new ArrayList<>();

        // add products to the list
        for (ProductInfo product : products)
        {
            skuList.add(product.sku);
        }

        // build query
        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();

        // "inapp" queries one-time products, matching the type used in restorePurchases.
        params
                .setSkusList(skuList)
                .setType("inapp");

        // query
        billingClient.querySkuDetailsAsync(
            params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            // success
                            storeSkuDetails(skuDetailsList);
                        }
                        else
                        {
                            // failed to load product IDs
                            state = 7;

                            new PurchaseEvent().
                                setAction(4).
                                setResult(billingResult.getResponseCode()).
                                    send();
                        }
                    }
                }
        );
    }

    /**
     * Rebuilds the product list from the products Play returned details for, in their original
     * order, filling price, formattedPrice and skuDetailsMap. For example, products A, B, C with
     * details for A and C leave the list as A, C. If nothing matches, the old list stays and state
     * becomes 7.
     */
    private void storeSkuDetails(List<SkuDetails> skuDetailsList)
    {
        List<ProductInfo> newProducts = new ArrayList<>();

        // loop through products
        for (int i = 0; i < products.size(); i++)
        {
            ProductInfo product = products.get(i);

            // loop through sku list
            for (SkuDetails skuDetail : skuDetailsList)
            {
                if (skuDetail.getSku().equals(product.sku))
                {
                    product.price = skuDetail.getPrice();
                    product.formattedPrice =
                            formatPrice(product.price, product.discount);

                    newProducts.add(product);
                    skuDetailsMap.put(product.sku, skuDetail);

                    // next product
                    break;
                }
            }
        }

        if (newProducts.size() > 0)
        {
            products.clear();
            products = newProducts;

            state = 0; // completed / ready
        }
        else
        {
            // cannot get any product
            // something wrong
            state = 7;

            new PurchaseEvent().setAction(4).setResult(-1).send();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // callback when purchase
        int responseCode = billingResult.getResponseCode();
        // Called by the billing client after a billing flow; each returned purchase goes to
        // handlePurchase as user-initiated.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase, true);
            }
        }
        else
        {
            // Any other outcome, such as a user cancel, is passed on as the raw billing response
            // code and logged as action 5.
            notifyListener(responseCode, true);

            new PurchaseEvent().setAction(5).setResult(responseCode).send();
        }
    }

    /**
     * Shows the undiscounted price by dividing the amount by the discount while keeping the
     * currency prefix. Example: "$0.99" with discount 0.5 finds the first digit at index 1, keeps
     * "$", computes 0.99 / 0.5 = 1.98 and returns "$1.98".
     */
    protected String formatPrice(String formattedPrice, double discount)
    {
        if (discount >= 1.0f)
        {
            return formattedPrice;
        }

        int pos = 0;

        for (int i = 0; i < formattedPrice.length(); i++)
        {
            if (formattedPrice.charAt(i) >= '0' && formattedPrice.charAt(i) <= '9')
            {
                pos = i;
                break;
            }
        }

        // Index 0 means either no digit at all or a price that starts with a digit, such as "99.00
        // €"; both return the price unchanged.
        if (pos == 0)
        {
            return formattedPrice;
        }

        String result = formattedPrice.substring(0, pos);
        try
        {
            // Parsing fails on grouping separators or trailing text, for example "₹1,299.00", and
            // the catch then returns the original string.
            double price = Double.parseDouble(formattedPrice.substring(pos));
            price /= discount;

            // The pattern "##0.00" always gives two decimals and at least one integer digit, so
            // 0.5 becomes "0.50".
            NumberFormat format =
                    new DecimalFormat("##0.00");

            result += format.format(price);

        }
        catch(NumberFormatException nfex)
        {
            result = formattedPrice;
        }

        return result;
    }

    /**
     * Linear search by SKU; returns null when no product matches.
     */
    protected ProductInfo findProduct(String sku)
    {
        for (ProductInfo product : products)
        {
            if (product.sku.equals(sku))
            {
                return product;
            }
        }

        return null;
    }

    /**
     * Runs on a new thread that waits three seconds and then calls the synchronous queryPurchases
     * for in-app items. On an OK result, each owned purchase goes to handlePurchase with fromUser
     * false, so onBillingReady is not fired for them.
     */
    protected void restorePurchases() {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt only cuts the wait short; the query still runs.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // query the owned purchases on this worker thread
                        Purchase.PurchasesResult purchasesResult =
                                billingClient.queryPurchases("inapp");

                        BillingResult billingResult = purchasesResult.getBillingResult();
                        List<Purchase> purchases = purchasesResult.getPurchasesList();

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase, false);
                            }
                        }
                    }
                }
            ).start();

    }

    /**
     * Submits one purchase to the core with its token, order id, package name and stored display
     * price. When the core's answer arrives as request 21, onCoreEvent routes it to
     * handlePurchaseResult.
     */
    protected void handlePurchase(Purchase purchase, boolean fromUser) {

        String token = purchase.getPurchaseToken();

        String orderId = purchase.getOrderId();
        String packageName = purchase.getPackageName();
        String sku = purchase.getSku();

        if (fromUser)
        {
            notifyReady();
        }

        SkuDetails skuDetails =
            skuDetailsMap.get(sku);

        // Stays empty when the SKU has no stored details, for example for a restored purchase
        // whose product Play did not return.
        String formattedPrice = "";
        if (null != skuDetails)
        {
            formattedPrice = skuDetails.getPrice();
        }

        // hand the purchase over to the core
        CallCore.getInstance().submitPurchase(
                formattedPrice, token,
                orderId, packageName,
                fromUser);
    }

    /**
     * Consumes the purchase through consumeAsync, which lets the same one-time product be bought
     * again; the consume result is not checked.
     */
    protected void acknowledgePurchase(String purchaseToken) {
        ConsumeParams params =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.consumeAsync(
            params,
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // nothing
                    }
                }
        );
    }

    /**
     * Only request codes 19 (product list) and 21 (purchase answer) are accepted.
     */
    @Override
    public boolean acceptsEvent(int event, int tag) {
        return (event == 19
                || event == 21);
    }
}
