package com.android.billingclient.api;

/**
 * Test-only switch that makes the billing stand-in report a paid user. Main code cannot reach the
 * package-private state it fills.
 */
public class BillingTestAccess {

    public static void givePurchase(String sku, String token) {
        synchronized (BillingClient.purchases) {
            BillingClient.purchases.add(new Purchase(sku, token));
        }
    }

    public static void giveHistory(String sku) {
        synchronized (BillingClient.history) {
            BillingClient.history.add(new PurchaseHistoryRecord(sku));
        }
    }

    public static void reset() {
        synchronized (BillingClient.purchases) {
            BillingClient.purchases.clear();
        }
        synchronized (BillingClient.history) {
            BillingClient.history.clear();
        }
    }
}
