package com.pridevex.mydays;

import static com.pridevex.mydays.AppStartSupport.openCalendar;
import static com.pridevex.mydays.AppStartSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridevex.mydays.gdpr.GDPRObj;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The consent and location-permission dialogs, as the calendar (a BaseActivity) shows them. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static SharedPreferences lorvivelPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Lorvivel_Prefs", 0);
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Moves the time of the last ask back by a day (the app reads the wall clock). */
    private static void aDayPasses() {
        long asked = lorvivelPrefs().getLong("ASKED_LOCATION_PERMISSION_AT", 0);
        lorvivelPrefs().edit().putLong("ASKED_LOCATION_PERMISSION_AT", asked - Duration.ofHours(25).toMillis()).commit();
    }

    @Test
    public void consentWithoutItsConfigHostShowsTheDefaultTermsAndAgreeingLeadsToThePermissionDialog() {
        datepicker a = openCalendar().get();
        // the consent-config host can't be reached: the built-in terms are shown
        Dialog consent = shownDialog();
        LinearLayout rows = consent.findViewById(R.id.checkboxes_ll);
        assertEquals(GDPRObj.getDefaultGDPRObj().getRows().size(), rows.getChildCount());
        View agree = consent.findViewById(R.id.agree);
        assertFalse(agree.isEnabled());

        consent.findViewById(R.id.not_agree).performClick();
        assertEquals(a.getString(R.string.in_order_to_use), ((TextView) consent.findViewById(R.id.body_consent_text)).getText().toString());
        consent.findViewById(R.id.ok_btn).performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());

        for (int i = 0; i < rows.getChildCount(); i++) {
            assertFalse(agree.isEnabled());
            ((CheckBox) rows.getChildAt(i).findViewById(R.id.cb)).setChecked(true);
        }
        assertTrue(agree.isEnabled());
        agree.performClick();
        settle();
        assertTrue(lorvivelPrefs().getBoolean("USER_AGREED", false));
        assertNotNull(shownDialog().findViewById(R.id.enable_tv));
    }

    @Test
    public void consentConfigWithoutItsVersionGivesTheDefaultTerms() throws Exception {
        GDPRObj consent = new GDPRObj(new JSONObject("{\"mandatory\": true, \"list\": []}"));
        assertTrue(consent.isDefault());
        assertEquals(GDPRObj.getDefaultGDPRObj().getRows().size(), consent.getRows().size());
    }

    @Test
    public void locationPermissionIsAskedAtMostDailyUntilTheUserOptsOut() {
        lorvivelPrefs().edit().putBoolean("USER_AGREED", true).putBoolean("CONSENT_IS_SENT_SUCCESSFULLY", true).commit();
        ActivityController<datepicker> calendar = openCalendar();
        datepicker a = calendar.get();
        Dialog ask = shownDialog();
        ask.findViewById(R.id.enable_tv).performClick();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION}, request.requestedPermissions);
        assertNull(shownDialog());

        // not again within a day
        calendar.pause().stop().restart().resume();
        settle();
        assertNull(shownDialog());

        // a day later it is asked again; a denial that Android won't explain again ends the asking
        aDayPasses();
        calendar.pause().stop().restart().resume();
        settle();
        assertNotNull(shownDialog().findViewById(R.id.enable_tv));
        shownDialog().findViewById(R.id.enable_tv).performClick();
        settle();
        a.onRequestPermissionsResult(1000, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(lorvivelPrefs().getBoolean("USER_ASKED_DONT_SHOW_AGAIN_LOCATION", false));
        aDayPasses();
        calendar.pause().stop().restart().resume();
        settle();
        assertNull(shownDialog());
    }
}
