// Stand-in for the store's billing client (the real library is not served and is inert without the store app).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once and answers from its own small catalogue. Nobody has paid: there are no
 * purchases, the history is empty and a purchase flow ends cancelled. Only the test-side
 * BillingTestAccess fills the package-private lists below. Every answer arrives on the main thread.
 */
public class BillingClient {

    static final List<Purchase> purchases = new ArrayList<Purchase>();
    static final List<PurchaseHistoryRecord> history = new ArrayList<PurchaseHistoryRecord>();

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored here, whereas the library uses it to bind to the store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * This build accepts a null listener, unlike the library's build, which throws
         * IllegalArgumentException when no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Setup always reports OK on a later main-loop turn, while the library can report other codes,
     * such as an unavailable service.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResult.OK));
            }
        });
    }

    /**
     * Details come from each sku string alone, not from the store's catalogue: "sub_year" gives
     * the yearly entry at $49.99, and any sku without "year" gives $4.99.
     */
    public void querySkuDetailsAsync(List<String> skus, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : skus) {
            if (sku.contains("year")) {
                details.add(new SkuDetails(sku, "Yearly subscription", "All issues for a year", "$49.99"));
            } else {
                details.add(new SkuDetails(sku, "Monthly subscription", "All issues for a month", "$4.99"));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResult.OK), details);
            }
        });
    }

    /**
     * Ends cancelled with no purchase, unless a test has given a purchase of this sku.
     */
    public BillingResult launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        final List<Purchase> bought = new ArrayList<Purchase>();
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(skuDetails.getSku())) {
                    bought.add(purchase);
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (bought.isEmpty()) {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResult.USER_CANCELED), null);
                } else {
                    mListener.onPurchasesUpdated(new BillingResult(BillingResult.OK), bought);
                }
            }
        });
        return new BillingResult(BillingResult.OK);
    }

    public void queryPurchasesAsync(final PurchasesResponseListener listener) {
        final List<Purchase> current;
        synchronized (purchases) {
            current = new ArrayList<Purchase>(purchases);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResult.OK), current);
            }
        });
    }

    public void queryPurchaseHistoryAsync(final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records;
        synchronized (history) {
            records = new ArrayList<PurchaseHistoryRecord>(history);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(BillingResult.OK), records);
            }
        });
    }
}
