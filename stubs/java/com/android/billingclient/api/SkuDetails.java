/*
 * Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing), which no Maven
 * registry serves here. One product the app offers (here only its id).
 */
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
