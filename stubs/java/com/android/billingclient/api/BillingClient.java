/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which no
 * Maven registry serves here. It answers as Play would for a user who has paid nothing: setup
 * succeeds, purchase queries answer OK with no purchases, product queries list the asked-for
 * products, and a launched purchase flow fails with BILLING_UNAVAILABLE, since no payment can be
 * made here. Only a test's own call to the static purchaseForTest makes a purchase (nothing in
 * the app calls it). Answers arrive on the main thread, as with the real client.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener);

    public abstract BillingResult isFeatureSupported(String feature);

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;
        private boolean mPendingPurchasesEnabled;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder enablePendingPurchases() {
            mPendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!mPendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new StandInClient(mListener);
        }
    }

    /* * * * * * * * * * * * * * * *
     *   The stand-in's own state    *
     * * * * * * * * * * * * * * * */

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** What the user owns: filled only by purchaseForTest. */
    private static final List<Purchase> sOwnedPurchases = new ArrayList<Purchase>();

    /** Clients whose purchases listener hears about a purchase. */
    private static final List<StandInClient> sClients = new ArrayList<StandInClient>();

    /**
     * For tests only: the user buys skuId (of type SkuType.INAPP or SUBS) outside any flow of the
     * app, as if paid in the Play Store. The purchase is owned from now on, and every connected
     * client's PurchasesUpdatedListener hears OK with it (on the main thread).
     */
    public static void purchaseForTest(String skuId, String skuType) {
        final Purchase purchase = new Purchase(skuId, skuType, UUID.randomUUID().toString(), Purchase.PurchaseState.PURCHASED);
        final List<StandInClient> clients;
        synchronized (BillingClient.class) {
            sOwnedPurchases.add(purchase);
            clients = new ArrayList<StandInClient>(sClients);
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StandInClient client : clients) {
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(purchase);
                    client.mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
    }

    /**
     * For tests only: forgets every purchase made with purchaseForTest.
     */
    public static void clearPurchasesForTest() {
        synchronized (BillingClient.class) {
            sOwnedPurchases.clear();
        }
    }

    private static final class StandInClient extends BillingClient {
        private final PurchasesUpdatedListener mPurchasesUpdatedListener;
        private boolean mReady;

        StandInClient(PurchasesUpdatedListener listener) {
            mPurchasesUpdatedListener = listener;
        }

        @Override
        public boolean isReady() {
            return mReady;
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            synchronized (BillingClient.class) {
                if (!sClients.contains(this)) {
                    sClients.add(this);
                }
            }
            mReady = true;
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
                }
            });
        }

        @Override
        public void endConnection() {
            synchronized (BillingClient.class) {
                sClients.remove(this);
            }
            mReady = false;
        }

        @Override
        public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
            final List<Purchase> purchases = new ArrayList<Purchase>();
            synchronized (BillingClient.class) {
                for (Purchase purchase : sOwnedPurchases) {
                    if (purchase.getSkuType().equals(skuType)) {
                        purchases.add(purchase);
                    }
                }
            }
            final boolean ready = mReady;
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!ready) {
                        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), new ArrayList<Purchase>());
                        return;
                    }
                    listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            });
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
            final List<SkuDetails> details = new ArrayList<SkuDetails>();
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku));
            }
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
                }
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            final BillingResult result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                    "no payment can be made through this stand-in");
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPurchasesUpdatedListener.onPurchasesUpdated(result, null);
                }
            });
            return result;
        }

        @Override
        public void consumeAsync(ConsumeParams consumeParams, final ConsumeResponseListener listener) {
            final String token = consumeParams.getPurchaseToken();
            boolean owned = false;
            synchronized (BillingClient.class) {
                for (int i = 0; i < sOwnedPurchases.size(); i++) {
                    if (sOwnedPurchases.get(i).getPurchaseToken().equals(token)
                            && SkuType.INAPP.equals(sOwnedPurchases.get(i).getSkuType())) {
                        sOwnedPurchases.remove(i);
                        owned = true;
                        break;
                    }
                }
            }
            final int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConsumeResponse(new BillingResult(code, ""), token);
                }
            });
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
                return new BillingResult(BillingResponseCode.OK, "");
            }
            return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
        }
    }
}
