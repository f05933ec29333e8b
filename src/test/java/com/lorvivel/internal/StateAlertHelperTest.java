package com.lorvivel.internal;

import static com.lorvivel.internal.Issue8TestSupport.await;
import static com.lorvivel.internal.Issue8TestSupport.freshSdk;
import static com.lorvivel.internal.Issue8TestSupport.runJob;
import static com.lorvivel.internal.Issue8TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.resources.sensors.SensorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateAlertHelperTest {

    /**
     * A sensor alert scheduled as StateAlertJob posts a notification naming the sensor, whose tap
     * opens the alert's screen with the alert's type and info; sensor ids outside the four types
     * name nothing.
     */
    @Test
    public void sensorAlertJobPostsItsNotification() throws Exception {
        Application app = freshSdk();
        signIn(app);
        Bundle alert = new Bundle();
        alert.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", Consts.LorvivelStateAlert.Sensor.ordinal());
        alert.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", SensorType.network.ordinal());

        StateAlertHelper.scheduleStateAlert(app, alert);
        runJob(app, 802160649);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getNotification(SensorType.network.ordinal()) != null);
        Notification notification = shadowOf(manager).getNotification(SensorType.network.ordinal());
        assertEquals("Sensor turned off", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().contains("network"));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lorvivel.dashboard.activity.TransparentPermissionActivity", tap.getComponent().getClassName());
        assertEquals(Consts.LorvivelStateAlert.Sensor.ordinal(), tap.getIntExtra("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT", -1));

        assertNull(SensorsManager.getInstance().getSensorAction(SensorType.values().length));
        assertNull(SensorsManager.getInstance().getSensorName(SensorType.values().length));
    }
}
