/*
 * Wraps the billing client in one shared instance that connects when first created and sends every
 * query, purchase and consume through executeServiceRequest, which reconnects when the connection
 * flag is false. Results go to the onAppPurchaseEvent listener. Purchases are checked for the
 * three subscription SKUs, and the outcome is stored as a boolean in the "in_app_prefs"
 * preferences, which isAdsRemoved reads without an instance. The same preferences hold an
 * interstitial counter and a randomly chosen interval: userWatchedInterstitial advances the
 * counter and shows an upsell dialog when the count is a multiple of the interval, until the user
 * opts out. Every getInstance call replaces the held activity, which is kept through a
 * SoftReference, and the listener.
 */
package com.pridevex.mydays;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Summary:
 * ----------
 * this class is an helper class to:
 * - maintain user purchases.
 * - consume purchase when needed.
 * - simplify the main code base of app purchases (remove noise).
 * <p>
 * Singleton pattern - to have one in-app purchase client.
 */
public class SubscriptionManager implements PurchasesUpdatedListener, ConsumeResponseListener {

    private static final String TAG = "InAppPurchaseManager";
    /**
     * The three subscription ids are compared by exact string equality in
     * containsPurchasedSubscription and in the switch of updateStatus, and they are sent to the
     * SKU details query in buyItem. Any change must match the store product id character for
     * character.
     */
    public static final String MONTHLY_SUBSCRIPTION_SKU_ID = "md_monthly_subscription";
    /**
     * The trailing underscore is part of the id as compared, so keep it verbatim.
     */
    public static final String YEARLY_SUBSCRIPTION_SKU_ID = "md_yearly_subscription_";
    public static final String QUARTER_SUBSCRIPTION_SKU_ID = "md_quarter_subscription";
    /**
     * Every preference read and write in this class uses this file name. It is package-visible so
     * other classes can open the same file.
     */
    static final String IN_APP_PREFS = "in_app_prefs";
    /**
     * Written true by onPurchasesUpdated, written true or false by updateStatus and
     * saveAdsRemoved, and read by isAdsRemoved with a default of false.
     */
    private static final String IS_ADS_REMOVED = "is_ads_removed";
    /**
     * Read with a default of 1 in userWatchedInterstitial but with a default of 0 in
     * generateAnalyticsString.
     */
    static final String INTERSTITIALS_COUNTER = "interstitial_counter";

    /**
     * Set when the dialog is dismissed with the checkbox ticked. Once it is true,
     * userWatchedInterstitial returns before counting, so the dialog never shows again. Nothing in
     * this class sets it back to false.
     */
    private static final String USER_PICKED_NEVER_SHOW_AGAIN = "user_picked_never_show_again";
    private static final String USER_PRESSED_SHOW_ME_LATER = "user_pressed_show_me_later";
    /**
     * Counts how many times the upsell dialog has been shown. The "do not ask" checkbox is hidden
     * while this count is below 3.
     */
    private static final String DIALOG_SHOWS_COUNTER = "dialog_shows_counter";

    /**
     * random ads interval - how many interstitials we can show the user?
     */
    static final String RANDOM_ADS_INTERVAL = "random_ads_interval";
    /**
     * Together with the maximum below this gives an inclusive range of 2 to 5 for the stored
     * interval.
     */
    static final int MIN_INTERSTITIALS_INTERVAL = 2; // between ads
    private static final int MAX_INTERSTITIALS_INTERVAL = 5; // between ads

    /**
     * Created on first use. A token stays in the set once added, so a later consumeAsync call with
     * the same token is skipped.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Read each time a callback fires, not captured, so a listener swapped in by getInstance
     * receives later events.
     */
    private onAppPurchaseEvent mListener;
    // we hold a soft reference to the activity
    private SoftReference<Activity> mActivity;
    /**
     * Becomes true only when setup finishes with OK and false when the service disconnects.
     * executeServiceRequest decides from this flag whether to run a request now or reconnect
     * first.
     */
    private boolean mIsConnected;

    /**
     * onPurchasesUpdated appends to this list, while getPurchases clears it and refills it from a
     * successful query.
     */
    private final ArrayList<Purchase> mPurchases = new ArrayList<>();

    /**
     * A new client is built on every startServiceConnection call; destroy sets it to null after
     * ending a ready connection.
     */
    private BillingClient mBillingClient;

    private static SubscriptionManager mInstance;

    /**
     * mActivity must be set before startServiceConnection, which takes the application context
     * from it. The Runnable reads mListener only when setup succeeds.
     */
    private SubscriptionManager(Activity activity, onAppPurchaseEvent listener) {
        try {
            mActivity = new SoftReference<>(activity);
            mListener = listener;
            startServiceConnection(new Runnable() {

                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onBillingClientConnected();
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * The first call creates the instance and starts the connection. Later calls only swap the
     * activity and the listener: they open no new connection and do not fire
     * onBillingClientConnected again.
     */
    public static SubscriptionManager getInstance(Activity activity, onAppPurchaseEvent listener) {
        if (mInstance == null) {
            mInstance = new SubscriptionManager(activity, listener);
        } else {
            mInstance.mActivity = new SoftReference<>(activity);
            mInstance.mListener = listener;
        }
        return mInstance;
    }

    /**
     * update status callback - for someone who is not releated to inApp flow
     */
    public interface onUpdateStatusListener {
        void userStatus(boolean isSubscribed);
    }

    public interface onAppPurchaseEvent {

        void onPurchasesListIsUpdated(List<Purchase> purchases);

        void onConsumeSuccessfully(String purchaseToken);

        void onConsumeFailed(int responseCode);

        void onPurchaseFailed(int responseCode);

        void onBillingClientConnected();
    }

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        try {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (mListener != null) {
                    mListener.onConsumeSuccessfully(purchaseToken);
                }
            } else {
                Toast.makeText(mActivity.get(), "CONSUMED FAILED", Toast.LENGTH_LONG).show();
                if (mListener != null) {
                    mListener.onConsumeFailed(result.getResponseCode());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        try {
            // PURCHASE SUCCEED
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only a PURCHASED item carrying one of the three subscription SKUs sets the flag,
                // so a pending purchase leaves it as it was. This path only ever writes true.
                if (mActivity != null && mActivity.get() != null && containsPurchasedSubscription(purchases)) {
                    SharedPreferences editor = mActivity.get().getSharedPreferences(IN_APP_PREFS, Activity.MODE_PRIVATE);
                    editor.edit().putBoolean(IS_ADS_REMOVED, true).commit();
                }
                // The listener receives the whole accumulated mPurchases list, not just the
                // purchases in this update.
                mPurchases.addAll(purchases);
                if (mListener != null) {
                    mListener.onPurchasesListIsUpdated(mPurchases);
                }
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i(TAG, "user has canceled the purchase");
            }
            // PURCHASE FAILED CALLBACK
            else {
                Log.e(TAG, "purchase filed, response code:" + result.getResponseCode());
                if (mListener != null) {
                    mListener.onPurchaseFailed(result.getResponseCode());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * The client is built on the application context so it does not hold the activity, and this
     * instance is registered as the purchase listener. The Runnable runs only when setup returns
     * OK. On any other result the flag is left unchanged and the Runnable is dropped.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        try {
            mBillingClient = BillingClient.newBuilder(mActivity.get().getApplicationContext())
                    .enablePendingPurchases().setListener(SubscriptionManager.this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mIsConnected = true;
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    mIsConnected = false;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * When the flag is false, the request is deferred until a fresh client finishes setup. If that
     * setup fails, the request never runs and no callback reports it.
     */
    private void executeServiceRequest(Runnable runnable) {
        try {
            if (mIsConnected) {
                runnable.run();
            } else {
                // If billing service was disconnected, we try to reconnect 1 time.
                startServiceConnection(runnable);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * First queries in-app purchases. If that query fails, only a log line is written and the
     * listener is not called. If it succeeds with items, those are reported. If it succeeds with
     * none, subscriptions are queried and that list is reported as received, which may be empty or
     * null. The listener receives the query's list, not mPurchases.
     */
    void getPurchases(final onAppPurchaseEvent listener) {
        try {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                    if (mBillingClient != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // mPurchases is cleared before it is filled, so after a
                                        // successful query it mirrors the latest result rather
                                        // than accumulating.
                                        mPurchases.clear();
                                    } else {
                                        Log.e(TAG, "Error on getPurchases() " + billingResult.getResponseCode());
                                        return;
                                    }
                                    if (purchases != null && purchases.size() > 0) {
                                        mPurchases.addAll(purchases);
                                        if (listener != null) {
                                            listener.onPurchasesListIsUpdated(purchases);
                                        }
                                    } else {
                                        // no in-app purchases - query subscriptions
                                        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(BillingResult subBillingResult, List<Purchase> subPurchases) {
                                                        // The subscription query's response code is not
                                                        // examined; only the list decides what is added.
                                                        if (subPurchases != null && subPurchases.size() > 0) {
                                                            mPurchases.addAll(subPurchases);
                                                        }
                                                        if (listener != null) {
                                                            listener.onPurchasesListIsUpdated(subPurchases);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Ends the connection and drops the client only when it reports ready, so a client that is
     * still connecting is left in place.
     */
    void destroy() {
        Log.i(TAG, "Destroy()");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Fetches details for the single requested SKU of the given type, then launches the purchase
     * flow on the current activity. The outcome arrives later in onPurchasesUpdated.
     */
    void buyItem(final String skuId, final String type /*BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS*/) {
        try {
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    List<String> skuList = new ArrayList<>(1);
                    skuList.add(skuId);
                    skuDetailsParamsBuilder.setSkusList(skuList).setType(type);
                    mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // When the list is null or has no entry for the SKU, the flow
                                    // is not launched and no callback reports it.
                                    if (skuDetailsList != null) {
                                        SkuDetails skuDetail = findSKUByID(skuDetailsList, skuId);
                                        if (skuDetail != null) {
                                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetail)
                                                    .build();
                                            mBillingClient.launchBillingFlow(mActivity.get(), flowParams);
                                        }
                                    }
                                }
                            });
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Each token is scheduled once. The consume result comes back through onConsumeResponse, since
     * this instance is passed as the response listener.
     */
    private void consumeAsync(final String purchaseToken) {
        try {
            if (mTokensToBeConsumed == null) {
                mTokensToBeConsumed = new HashSet<>();
            } else if (mTokensToBeConsumed.contains(purchaseToken)) {
                Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
                return;
            }
            mTokensToBeConsumed.add(purchaseToken);
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchaseToken)
                                    .build();
                    mBillingClient.consumeAsync(consumeParams, SubscriptionManager.this);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * The counter value read before the increment is tested against the interval. With interval 3,
     * successive calls read 1, 2, 3, 4, 5, 6 and store 2 through 7, so the dialog shows on the
     * third and sixth calls. A missing activity or an opt-out returns before the counter changes.
     */
    void userWatchedInterstitial() {
        try {
            if (mActivity == null || mActivity.get() == null) {
                Log.e(TAG, "userWatchedInterstitial() activity is null");
                return;
            }
            SharedPreferences editor = mActivity.get().getSharedPreferences(IN_APP_PREFS, Context.MODE_PRIVATE);
            boolean isNeverShowAgain = editor.getBoolean(USER_PICKED_NEVER_SHOW_AGAIN, false);
            if (isNeverShowAgain) {
                Log.w(TAG, "userWatchedInterstitial aborted - user pressed never show again");
                return;
            }
            int interstitialsCount = editor.getInt(INTERSTITIALS_COUNTER, 1); // default is 1 on first ad
            Log.i(TAG, "userWatchedInterstitial() interstitialsCount" + interstitialsCount);
            // increase counter based on interstitialsCount number.
            editor.edit().putInt(INTERSTITIALS_COUNTER, interstitialsCount + 1).commit();
            // The interval is drawn once and saved, so every later call uses the same value while
            // the preferences are kept.
            if (editor.contains(RANDOM_ADS_INTERVAL)) {
                // use the saved interval between interstitials.
                int interval = editor.getInt(RANDOM_ADS_INTERVAL, MIN_INTERSTITIALS_INTERVAL);
                Log.i(TAG, "random interval:" + interval);
                if (interstitialsCount % interval == 0) {
                    showInAppDialog();
                }
            } else {
                // generate between interstitials.
                int interval = generateRandomInterval();
                Log.i(TAG, "random interval:" + interval);
                // Save interval
                editor.edit().putInt(RANDOM_ADS_INTERVAL, interval).apply();
                if (interstitialsCount % interval == 0) {
                    showInAppDialog();
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Static so callers without an instance can check the flag; it returns false when the flag was
     * never written.
     */
    static boolean isAdsRemoved(Context context) {
        SharedPreferences editor = context.getSharedPreferences(IN_APP_PREFS, Context.MODE_PRIVATE);
        return editor.getBoolean(IS_ADS_REMOVED, false);
    }

    /**
     * Stores the ads-removed state that the given purchases (as getPurchases answers them) give:
     * true when they hold a bought subscription. Returns that state.
     */
    static boolean saveAdsRemoved(Context context, List<Purchase> purchases) {
        boolean adsRemoved = containsPurchasedSubscription(purchases);
        // Unlike onPurchasesUpdated this writes false as well, so a list without a bought
        // subscription clears the flag.
        context.getSharedPreferences(IN_APP_PREFS, Context.MODE_PRIVATE).edit().putBoolean(IS_ADS_REMOVED, adsRemoved).commit();
        return adsRemoved;
    }

    /**
     * Derives the status from getPurchases and writes the flag to match. When that query fails,
     * the listener is never called. When every purchase has an empty SKU list, the loop finishes
     * with no callback and no write.
     */
    void updateStatus(final onUpdateStatusListener listener) {
        try {
            // The activity is read up front. If it has been collected, the call throws here, the
            // catch logs it, and the listener is not called.
            final SharedPreferences editor = mActivity.get().getSharedPreferences(IN_APP_PREFS, Context.MODE_PRIVATE);
            getPurchases(new onAppPurchaseEvent() {
                @Override
                public void onPurchasesListIsUpdated(List<Purchase> purchases) {
                    if (purchases != null && purchases.size() > 0) {
                        for (Purchase item : purchases) {
                            for (String sku : item.getSkus()) {
                                // Example: for a list whose first purchase carries some other SKU
                                // and whose second carries a purchased monthly subscription, the
                                // default branch runs first, so the status is false and the flag
                                // is cleared.
                                switch (sku) {
                                    case MONTHLY_SUBSCRIPTION_SKU_ID:
                                    case YEARLY_SUBSCRIPTION_SKU_ID:
                                    case QUARTER_SUBSCRIPTION_SKU_ID:
                                        // A subscription that is still pending reports false and
                                        // clears the flag.
                                        if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            editor.edit().putBoolean(IS_ADS_REMOVED, true).commit();
                                            if (listener != null) {
                                                listener.userStatus(true);
                                            }
                                            // Paid user
                                        } else {
                                            if (listener != null) {
                                                listener.userStatus(false);
                                            }
                                            // purchase not completed yet - no adds removed.
                                            editor.edit().putBoolean(IS_ADS_REMOVED, false).commit();
                                        }
                                        break;
                                    default:
                                        if (listener != null) {
                                            listener.userStatus(false);
                                        }
                                        // no adds removed.
                                        editor.edit().putBoolean(IS_ADS_REMOVED, false).commit();
                                }
                                // the first sku found decides the status
                                return;
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.userStatus(false);
                        }
                        // no adds removed.
                        editor.edit().putBoolean(IS_ADS_REMOVED, false).commit();
                    }
                }

                @Override
                public void onConsumeSuccessfully(String purchaseToken) {
                    // do nothing
                }

                @Override
                public void onConsumeFailed(int responseCode) {
                    // do nothing
                }

                @Override
                public void onPurchaseFailed(int responseCode) {
                    // do nothing
                }

                @Override
                public void onBillingClientConnected() {
                    // do nothing
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * generates a random interval, starting at MIN_INTERSTITIALS_INTERVAL.
     *
     * @return random generated interval number.
     */
    private int generateRandomInterval() {
        Random randomGenerator = new Random();
        // nextInt(5 - 2 + 1) yields 0 to 3, so the interval is 2, 3, 4 or 5 with equal chance.
        int interval = MIN_INTERSTITIALS_INTERVAL + randomGenerator.nextInt(MAX_INTERSTITIALS_INTERVAL - MIN_INTERSTITIALS_INTERVAL + 1);
        Log.i(TAG, "Random Interval: " + interval);
        return interval;
    }

    /**
     * Shows the upsell dialog only on a BaseActivity and only when the client reports subscription
     * support. It first dismisses any dialog the activity holds, then stores the new one in the
     * activity's mDialog.
     */
    private void showInAppDialog() {
        try {
            final Activity activity = mActivity.get();
            if (activity != null) {
                if (!(activity instanceof BaseActivity)) {
                    Log.e(TAG, "dialog is supported on Activities who are sub classed of BaseActivity only.");
                    return;
                }
                // check if we can subscribe user to get inApp info - If google billing is supported on user device.
                if (!areSubscriptionsSupported()) {
                    Log.e(TAG, "Oops... Subscriptions are not supported on this device - we cannot use In App purchase flow.");
                    return;
                }
                final SharedPreferences editor = activity.getSharedPreferences(IN_APP_PREFS, Context.MODE_PRIVATE);
                // The count is read before it is incremented: shows one and two read 1 and 2 and
                // hide the checkbox, and from the third show on it is visible.
                int showsCount = editor.getInt(DIALOG_SHOWS_COUNTER, 1);
                // save new count
                editor.edit().putInt(DIALOG_SHOWS_COUNTER, showsCount + 1).apply();
                final int mainColor = ((BaseActivity) activity).getThemeColor();
                ((BaseActivity) activity).dismissDialog();
                final Dialog dialog = new Dialog(activity);
                ((BaseActivity) activity).mDialog = dialog;
                dialog.setContentView(R.layout.dialog_in_app_purchase);
                TextView turnOffAds = (TextView) dialog.findViewById(R.id.turn_of_ads);
                turnOffAds.setTextColor(mainColor);
                turnOffAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The suffix is "interval_counter" from generateAnalyticsString, logged
                        // alongside the bare event name.
                        Analytics.logEvent(mActivity.get(), "inapp_remove_ads_" + generateAnalyticsString(mActivity.get()));
                        Analytics.logEvent(mActivity.get(), "inapp_remove_ads_");
                        LorvivelEngagementWrapper.triggerEngagement(mActivity.get(), 26, EngagementFeatureAction.SUCCESS);
                        dialog.dismiss();
                        // The dialog is dismissed before SubscriptionsActivity starts, so the
                        // dismiss listener also runs for this tap.
                        Intent intent = new Intent(activity, SubscriptionsActivity.class);
                        activity.startActivity(intent);
                    }
                });
                final CheckBox done_ask_me_again_cb = (CheckBox) dialog.findViewById(R.id.do_not_ask_cb);
                if (showsCount < 3) {
                    done_ask_me_again_cb.setVisibility(View.GONE);
                }
                TextView no_thanks = (TextView) dialog.findViewById(R.id.no_thanks);
                no_thanks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Registered after show. It fires on every dismissal, whether from either button
                // or from back, and reads the checkbox only at that moment.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (done_ask_me_again_cb.isChecked()) {
                            // Saving this flag makes userWatchedInterstitial return early on all
                            // later calls.
                            editor.edit().putBoolean(USER_PICKED_NEVER_SHOW_AGAIN, true).apply();
                            Analytics.logEvent(mActivity.get(), "inapp_never_again_" + generateAnalyticsString(mActivity.get()));
                            Analytics.logEvent(mActivity.get(), "inapp_never_again_");
                            LorvivelEngagementWrapper.triggerEngagement(mActivity.get(), 25, EngagementFeatureAction.OPT_OUT);
                        } else {
                            Analytics.logEvent(mActivity.get(), "inapp_no_thanks_" + generateAnalyticsString(mActivity.get()));
                            Analytics.logEvent(mActivity.get(), "inapp_no_thanks_");
                            LorvivelEngagementWrapper.triggerEngagement(mActivity.get(), 24, EngagementFeatureAction.SNOOZE);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Checks if subscription purchases are supported.
     *
     * @return true if subscriptions are supported.
     */
    public boolean areSubscriptionsSupported() {
        // This is a synchronous check against the current client, so the client must already exist
        // when this is called.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Joins the stored interval and counter with an underscore, defaulting to 2 and 0. For
     * interval 3, the dialog appears when the counter reads 3 and stores 4, so an event from that
     * dialog gets the suffix "3_4".
     */
    public static String generateAnalyticsString(Context context) {
        SharedPreferences editor = context.getSharedPreferences(IN_APP_PREFS, Context.MODE_PRIVATE);
        return editor.getInt(RANDOM_ADS_INTERVAL, MIN_INTERSTITIALS_INTERVAL) +
                "_" + editor.getInt(INTERSTITIALS_COUNTER, 0);
    }

    /**
     * Returns true on the first PURCHASED item that carries any of the three subscription SKUs.
     * Items in other states are skipped, and a null list gives false.
     */
    private static boolean containsPurchasedSubscription(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String sku : purchase.getSkus()) {
                if (MONTHLY_SUBSCRIPTION_SKU_ID.equals(sku) || YEARLY_SUBSCRIPTION_SKU_ID.equals(sku)
                        || QUARTER_SUBSCRIPTION_SKU_ID.equals(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses exact, case-sensitive matching and returns null when no entry has the id.
     */
    private SkuDetails findSKUByID(List<SkuDetails> skuDetailsList, String skuID) {
        for (SkuDetails skuDetail : skuDetailsList) {
            if (skuDetail.getSku().equals(skuID)) {
                return skuDetail;
            }
        }
        return null;
    }
}
