// Stand-in for the store's billing client (the real library is not served and is inert without the store app).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String mSku;
    private final String mPurchaseToken;

    Purchase(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(mSku);
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
