package com.pridevex.mydays;

import static com.pridevex.mydays.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.PopupMenu;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsScreenTest {

    @Rule
    public final TestRule asyncTasks = AppStartSupport.asyncTasksEndWithTheirTest();

    @After
    public void forgetPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    @Test
    public void removeAdsOffersSubscriptionsButAnUnpaidPurchaseFailsAndAdsStay() {
        SubscriptionsActivity shop = clickAndOpen(openPreferences("Eva"), R.id.pref_remove_ads);
        assertEquals(shop.getString(R.string.subscriptions_text), text(shop, R.id.subscriptions_status));
        assertTrue(shop.findViewById(R.id.btn_subscribe_monthly).isEnabled());

        shop.findViewById(R.id.btn_subscribe_monthly).performClick();
        idle();
        assertEquals(shop.getString(R.string.subscription_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(SubscriptionManager.isAdsRemoved(shop));
    }

    @Test
    public void onlyAPaidSubscriptionRemovesTheAds() {
        SubscriptionsActivity shop = clickAndOpen(openPreferences("Eva"), R.id.pref_remove_ads);
        BillingClient.purchaseForTest("some_other_product", BillingClient.SkuType.INAPP);
        idle();
        assertFalse(SubscriptionManager.isAdsRemoved(shop));

        BillingClient.purchaseForTest(SubscriptionManager.YEARLY_SUBSCRIPTION_SKU_ID, BillingClient.SkuType.SUBS);
        idle();
        assertTrue(SubscriptionManager.isAdsRemoved(shop));
        assertEquals(shop.getString(R.string.subscriptions_active), text(shop, R.id.subscriptions_status));
        assertFalse(shop.findViewById(R.id.btn_subscribe_yearly).isEnabled());
    }

    @Test
    public void restorePurchasesFindsNothingUnpaidSoAdsStay() {
        datepicker calendar = calendar("Eva");
        shadowOf(calendar).clickMenuItem(R.id.menu_item_retore);
        idle();
        assertFalse(SubscriptionManager.isAdsRemoved(calendar));
        Menu menu = new PopupMenu(calendar, null).getMenu();
        calendar.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.upgrade_icon).isVisible());
    }
}
