package com.pridevex.mydays;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lorvivel.standalonesdk.engagement.EngagementFeatureAction;

import java.util.List;

/**
 * Offers the subscriptions that remove the ads (monthly, quarterly, yearly) and buys the chosen
 * one through SubscriptionManager.buyItem. Shows whether a subscription is already active; that
 * state only ever comes from the billing client's purchases (SubscriptionManager.isAdsRemoved).
 * Opened from the calendar's upgrade icon and from SubscriptionManager's in-app dialog.
 */
public class SubscriptionsActivity extends ThemedActivity {

    private SubscriptionManager mSubscriptionManager;
    private TextView mStatus;
    private Button mMonthly, mQuarterly, mYearly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);
        setTitle(R.string.subscriptions_title);

        mStatus = (TextView) findViewById(R.id.subscriptions_status);
        mMonthly = (Button) findViewById(R.id.btn_subscribe_monthly);
        mQuarterly = (Button) findViewById(R.id.btn_subscribe_quarterly);
        mYearly = (Button) findViewById(R.id.btn_subscribe_yearly);

        mSubscriptionManager = SubscriptionManager.getInstance(this, new SubscriptionManager.onAppPurchaseEvent() {
            @Override
            public void onPurchasesListIsUpdated(List<Purchase> purchases) {
                showStatus(SubscriptionManager.isAdsRemoved(SubscriptionsActivity.this));
            }

            @Override
            public void onConsumeSuccessfully(String purchaseToken) {
            }

            @Override
            public void onConsumeFailed(int responseCode) {
            }

            @Override
            public void onPurchaseFailed(int responseCode) {
                Toast.makeText(SubscriptionsActivity.this, R.string.subscription_purchase_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBillingClientConnected() {
                refreshStatus();
            }
        });

        mMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(SubscriptionManager.MONTHLY_SUBSCRIPTION_SKU_ID, Analytics.TYPE_INAPP_BOUGHT_MONTHLY,
                        LorvivelEngagementWrapper.TYPE_INAPP_BOUGHT_MONTHLY);
            }
        });
        mQuarterly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(SubscriptionManager.QUARTER_SUBSCRIPTION_SKU_ID, Analytics.TYPE_INAPP_BOUGHT_QUARTER,
                        LorvivelEngagementWrapper.TYPE_INAPP_BOUGHT_QUARTER);
            }
        });
        mYearly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(SubscriptionManager.YEARLY_SUBSCRIPTION_SKU_ID, Analytics.TYPE_INAPP_BOUGHT_YEARLY,
                        LorvivelEngagementWrapper.TYPE_INAPP_BOUGHT_YEARLY);
            }
        });

        showStatus(SubscriptionManager.isAdsRemoved(this));
    }

    /**
     * Asks the billing client for the current purchases; updateStatus stores the result.
     */
    private void refreshStatus() {
        mSubscriptionManager.updateStatus(new SubscriptionManager.onUpdateStatusListener() {
            @Override
            public void userStatus(boolean isSubscribed) {
                showStatus(isSubscribed);
            }
        });
    }

    private void buy(String skuId, String analyticsEvent, int engagementType) {
        Analytics.logEvent(this, analyticsEvent + SubscriptionManager.generateAnalyticsString(this));
        Analytics.logEvent(this, analyticsEvent);
        LorvivelEngagementWrapper.triggerEngagement(this, engagementType, EngagementFeatureAction.SUCCESS);
        mSubscriptionManager.buyItem(skuId, BillingClient.SkuType.SUBS);
    }

    private void showStatus(boolean isSubscribed) {
        mStatus.setText(isSubscribed ? R.string.subscriptions_active : R.string.subscriptions_text);
        mMonthly.setEnabled(!isSubscribed);
        mQuarterly.setEnabled(!isSubscribed);
        mYearly.setEnabled(!isSubscribed);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreenStart(this, "subscriptions_screen");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.logScreenStop(this, "subscriptions_screen");
    }
}
