/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing), which no Maven
 * registry serves here. One purchase the user owns. Only a test's own call to
 * BillingClient.purchaseForTest makes one.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final List<String> mSkus;
    private final String mSkuType;
    private final String mPurchaseToken;
    private final int mPurchaseState;

    Purchase(String sku, String skuType, String purchaseToken, int purchaseState) {
        mSkus = new ArrayList<String>();
        mSkus.add(sku);
        mSkuType = skuType;
        mPurchaseToken = purchaseToken;
        mPurchaseState = purchaseState;
    }

    public List<String> getSkus() {
        return new ArrayList<String>(mSkus);
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    String getSkuType() {
        return mSkuType;
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }
}
