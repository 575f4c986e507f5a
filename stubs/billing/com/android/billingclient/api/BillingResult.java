// Stand-in for the store's billing client (the real library is not served and is inert without the store app).
package com.android.billingclient.api;

public class BillingResult {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
