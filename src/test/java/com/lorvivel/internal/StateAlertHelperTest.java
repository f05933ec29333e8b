package com.lorvivel.internal;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.runJob;
import static com.lorvivel.internal.SdkJobTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.resources.sensors.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateAlertHelperTest {

    /**
     * Location switched off while signed in: the SDK's state-alert broadcast reaches the app's
     * receiver, which schedules StateAlertJob; the job posts a notification naming the sensor,
     * whose tap opens the alert's screen with the alert's type and info; sensor ids outside the
     * four types name nothing.
     */
    @Test
    public void locationOffBroadcastEndsInItsNotification() throws Exception {
        Application app = freshSdk();
        signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SecurePreferences.getInstance(app).prefs.edit().putBoolean("location_permission_defined", true).apply();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        assertFalse(StateAlertManager.getInstance().handleLocationRequest(app));
        shadowOf(Looper.getMainLooper()).idle();
        runJob(app, 802160649);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification(SensorType.location.ordinal()) != null);
        Notification notification = shadowOf(manager).getNotification(SensorType.location.ordinal());
        assertEquals("Sensor turned off", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().contains("location"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lorvivel.dashboard.activity.TransparentPermissionActivity", tap.getComponent().getClassName());
        assertEquals(Consts.LorvivelStateAlert.Sensor.ordinal(), tap.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", -1));

        assertNull(SensorsManager.getInstance().getSensorAction(SensorType.values().length));
        assertNull(SensorsManager.getInstance().getSensorName(SensorType.values().length));
    }

    /**
     * An alert the user left unanswered: its removal request (the sensor is back on) takes the
     * notification away, and the next alert is shown again.
     */
    @Test
    public void removalOfAnUnansweredAlertLetsTheNextAlertShow() throws Exception {
        Application app = freshSdk();
        Bundle alert = new Bundle();
        alert.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Sensor.ordinal());
        alert.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", SensorType.location.ordinal());
        Bundle removal = new Bundle(alert);
        removal.putBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", true);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        StateAlertHelper.handleStateAlert(app, alert);
        assertNotNull(shadowOf(manager).getNotification(SensorType.location.ordinal()));
        StateAlertHelper.handleStateAlert(app, removal);
        assertNull(shadowOf(manager).getNotification(SensorType.location.ordinal()));
        StateAlertHelper.handleStateAlert(app, alert);
        assertNotNull(shadowOf(manager).getNotification(SensorType.location.ordinal()));
    }
}
