package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.StateAlertHelper;
import com.lorvivel.resources.sensors.SensorType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** From the SDK's state alert notification to the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class TransparentPermissionActivityTest {

    @Before
    public void freshPreferences() {
        // The singleton would otherwise keep an earlier test's application and its flags.
        SecurePreferences.sInstance = null;
    }

    /**
     * Posts the alert as the SDK does, then opens what a tap on its notification opens; the tap
     * takes the notification away.
     */
    private static Activity tapAlert(Bundle alert) {
        Application app = RuntimeEnvironment.getApplication();
        StateAlertHelper.handleStateAlert(app, alert);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("alert shown", 1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        manager.cancelAll();
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(TransparentPermissionActivity.class.getName(), tap.getComponent().getClassName());
        return Robolectric.buildActivity(TransparentPermissionActivity.class, tap).create().get();
    }

    @Test
    public void permissionAlertAsksForLocationAndRemembersNeverAskAgain() {
        Bundle alert = new Bundle();
        alert.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Permission.ordinal());
        alert.putString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = tapAlert(alert);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Denied with no rationale to show: the user ticked "Never ask again".
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(SecurePreferences.getInstance(activity).prefs
                .getBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", true));
        assertTrue(activity.isFinishing());
        // the answer is handled: the next alert is shown again
        tapAlert(alert);
    }

    @Test
    public void sensorAlertOpensTheSensorSettingsAndClosesWhenTheyReturn() {
        Bundle alert = new Bundle();
        alert.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Sensor.ordinal());
        alert.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", SensorType.location.ordinal());
        Activity activity = tapAlert(alert);

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        tapAlert(alert);
    }
}
