// Stand-in for the store's billing client (the real library is not served and is inert without the store app).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {

    private final String mSku;

    PurchaseHistoryRecord(String sku) {
        mSku = sku;
    }

    public List<String> getSkus() {
        return Collections.singletonList(mSku);
    }
}
