/*
 * Connects to the store's billing client, loads the subscription products named in Config, and
 * turns a store purchase token into an app login. New purchases from launchPurchase arrive in
 * onPurchasesUpdated, and restored ones through queryPurchases. Both go to signIn, which exchanges
 * the token with the server for a username and password on a background thread. It then passes
 * them to CredentialsManager.attemptLogin, whose broadcast reports the outcome. getSkus stays
 * empty until connect's product query has answered.
 */
package com.fenlarex.android.services.contentmanager.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fenlarex.android.Config;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.StoreLoginKey;
import com.fenlarex.android.services.contentmanager.SynchronousContentDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the store billing client. A purchase, new or restored, signs in by sending its token to
 * the server; the result arrives as a LOGIN_SUCCESS or LOGIN_FAILED broadcast.
 */
public class PurchaseService implements PurchasesUpdatedListener {

    private static final String TAG = "PurchaseService";

    private final Context mContext;
    private final BillingClient mBillingClient;
    /**
     * Bound to the main looper, so onReady runs on the UI thread whatever thread the billing
     * callbacks use.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by the product query. It is cleared first, so a second connect replaces the products
     * instead of appending duplicates.
     */
    private final List<SkuDetails> mSkus = new ArrayList<SkuDetails>();

    public PurchaseService(Activity activity) {
        mContext = activity.getApplicationContext();
        mBillingClient = BillingClient.newBuilder(mContext).setListener(this).build();
    }

    /**
     * Runs onReady on the main thread once billing is connected and the products are known. It is
     * not run when the connection fails.
     */
    public void connect(final Runnable onReady) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a failed setup only a warning is logged and nothing is retried.
                if (billingResult.getResponseCode() != BillingResult.OK) {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode());
                    return;
                }
                List<String> skus = Arrays.asList(Config.getSubscriptionSkus(mContext));
                mBillingClient.querySkuDetailsAsync(skus, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        mSkus.clear();
                        // A null list leaves mSkus empty, but onReady is still posted. The result
                        // code of this query is not checked, so a ready service may offer no
                        // products.
                        if (skuDetailsList != null) {
                            mSkus.addAll(skuDetailsList);
                        }
                        mHandler.post(onReady);
                    }
                });
            }
        });
    }

    public List<SkuDetails> getSkus() {
        // Returns a copy, so callers can't change the cached list.
        return new ArrayList<SkuDetails>(mSkus);
    }

    public void launchPurchase(SkuDetails skuDetails, Activity activity) {
        mBillingClient.launchBillingFlow(activity, skuDetails);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled flow signs nobody in and shows nothing.
        if (billingResult.getResponseCode() == BillingResult.OK && purchases != null && !purchases.isEmpty()) {
            // Only the first purchase's token is used; any others in the list are ignored.
            signIn(purchases.get(0).getPurchaseToken());
        }
    }

    /**
     * Restores an existing purchase.
     */
    public void queryPurchases() {
        mBillingClient.queryPurchasesAsync(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // An error or an empty result broadcasts LOGIN_FAILED directly. A screen waiting
                // on a restore therefore always hears an outcome, even when nothing was bought.
                if (billingResult.getResponseCode() == BillingResult.OK && !purchases.isEmpty()) {
                    signIn(purchases.get(0).getPurchaseToken());
                } else {
                    broadcastLoginFailed();
                }
            }
        });
    }

    /**
     * The history reply goes to the caller's listener, not out as a broadcast.
     */
    public void checkAsync(PurchaseHistoryResponseListener listener) {
        mBillingClient.queryPurchaseHistoryAsync(listener);
    }

    private void signIn(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The StoreLoginKey result is used as username at index 0 and password at index 1.
                // A null result becomes LOGIN_FAILED. Otherwise the login runs with free content
                // off, so the saved account is marked as paid.
                String[] account = (String[]) new SynchronousContentDownloader(ContentManagerFactory.getContentManager())
                        .downloadContent(new StoreLoginKey(token), false, mContext);
                if (account == null) {
                    broadcastLoginFailed();
                } else {
                    CredentialsManager.getInstance(mContext).attemptLogin(account[0], account[1], false);
                }
            }
        }).start();
    }

    private void broadcastLoginFailed() {
        mContext.sendBroadcast(new Intent("LOGIN_FAILED").setPackage(mContext.getPackageName()));
    }
}
