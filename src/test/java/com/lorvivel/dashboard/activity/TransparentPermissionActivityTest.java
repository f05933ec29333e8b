package com.lorvivel.dashboard.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.resources.sensors.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TransparentPermissionActivityTest {

    private static Intent alert(Consts.LorvivelStateAlert kind, int info) {
        return new Intent(RuntimeEnvironment.getApplication(), TransparentPermissionActivity.class)
                .putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", kind.ordinal())
                .putExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", info);
    }

    @Test
    public void permissionAlertAsksForLocationAndRemembersNeverAskAgain() {
        Activity activity = Robolectric.buildActivity(TransparentPermissionActivity.class,
                alert(Consts.LorvivelStateAlert.Permission, -1)).create().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Denied with no rationale to show: the user ticked "Never ask again".
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(SecurePreferences.getInstance(activity).prefs
                .getBoolean("SHOULD_DISPLAY_PERMISSION_LOCATION_DIALOG", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sensorAlertOpensTheSensorSettingsAndClosesWhenTheyReturn() {
        Activity activity = Robolectric.buildActivity(TransparentPermissionActivity.class,
                alert(Consts.LorvivelStateAlert.Sensor, SensorType.location.ordinal())).create().get();

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
