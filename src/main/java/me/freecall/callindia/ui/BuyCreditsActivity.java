/*
 * Shows the current credit balance and the products loaded by the shared BillingManager, and
 * starts a purchase when a row is tapped. The product list comes from polling getState every 500
 * ms while loading, and also from onBillingReady. Billing callbacks are posted to the main thread
 * before they touch views. onDestroy cancels the pending poll and detaches the listener.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import me.freecall.callindia.billing.BillingManager;
import me.freecall.callindia.billing.ProductInfo;
import me.freecall.callindia.core.CallCore;

import net.whatscall.shadowcall.R;

/**
 * Lists the products that BillingManager loaded and buys the one tapped.
 */
public class BuyCreditsActivity extends AppCompatActivity implements BillingManager.BillingListener,
        AdapterView.OnItemClickListener {

    protected BillingManager billingManager;
    protected TextView balanceText;
    protected TextView messageText;
    protected ArrayAdapter<ProductInfo> adapter;
    /**
     * The adapter is built on this same list object, so it is only cleared and refilled, never
     * reassigned.
     */
    protected List<ProductInfo> products = new ArrayList<>();
    /**
     * Main-looper handler used both for the polling timer and for moving billing callbacks onto
     * the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    // BillingManager reports no callback when its products are ready, so the state is checked
    // until the load has ended.
    protected Runnable stateCheck = new Runnable() {
        @Override
        public void run() {
            // Each run reads the state again and, while still loading, schedules the next check.
            refreshProducts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.buy_credits_title);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        balanceText = findViewById(R.id.buy_credits_balance);
        messageText = findViewById(R.id.buy_credits_message);
        ListView listView = findViewById(R.id.buy_credits_list);
        // simple_list_item_2 gives two text rows: credits on top, the formatted price below.
        adapter = new ArrayAdapter<ProductInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1, products) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ProductInfo product = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getString(
                        product.hot ? R.string.buy_credits_item_hot : R.string.buy_credits_item, product.credits));
                ((TextView) view.findViewById(android.R.id.text2)).setText(product.formattedPrice);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The application context keeps the billing singleton from holding this activity.
        billingManager = BillingManager.getInstance(getApplicationContext());
        billingManager.setListener(this);
        billingManager.loadProducts();

        refreshBalance();
        // Reads the state right after loadProducts, so the first screen usually shows the loading
        // text and starts polling.
        refreshProducts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending stateCheck so it cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null);
        // Detaches the listener so late billing results no longer reach this activity.
        billingManager.setListener(null);
    }

    protected void refreshBalance() {
        // Uses getInstance() without a context, so CallCore must already have been created.
        balanceText.setText(getString(R.string.buy_credits_balance, CallCore.getInstance().getBalance()));
    }

    /**
     * State 0 lists the products; 1 and 2 are still loading; 4 is an empty list and the others
     * are failures.
     */
    protected void refreshProducts() {
        // Cancels any queued check first, so calls from onBillingReady and from the timer leave at
        // most one pending.
        handler.removeCallbacks(stateCheck);
        int state = billingManager.getState();
        // Cleared before branching, so every state other than 0 shows an empty list under the
        // message.
        products.clear();
        if (state == 0) {
            products.addAll(billingManager.getProducts());
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setVisibility(View.VISIBLE);
            if (state == 1 || state == 2) {
                messageText.setText(R.string.buy_credits_loading);
                handler.postDelayed(stateCheck, 500);
            } else {
                // For example, state 3 shows the failure text and stops polling.
                messageText.setText(state == 4 ? R.string.buy_credits_empty : R.string.buy_credits_failed);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes products directly because the adapter shows that list in order. A
        // nonzero result means the purchase flow did not start.
        if (billingManager.launchPurchase(this, products.get(position).sku) != 0) {
            Toast.makeText(this, R.string.buy_credits_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBillingReady() {
        // The callback may come off the main thread, and refreshProducts touches views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshProducts();
            }
        });
    }

    /**
     * Result 0 means the server credited the purchase; a failed restore (fromUser false) is not
     * shown.
     */
    @Override
    public void onPurchaseUpdate(final int result, final boolean fromUser) {
        // Posted because the toast and balance text must be updated on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    Toast.makeText(BuyCreditsActivity.this, R.string.buy_credits_success, Toast.LENGTH_SHORT).show();
                    refreshBalance();
                } else if (fromUser) {
                    Toast.makeText(BuyCreditsActivity.this, R.string.buy_credits_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
