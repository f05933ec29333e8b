package com.lorvivel.core.data.collectors.receivers;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.internal.AppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class GoogleARReceiverTest {

    /**
     * An activity recognition update stores the most probable activity, and step collection,
     * restarted under the "AR" source, stores the steps counted since.
     */
    @Test
    public void activityUpdateIsStoredAndStepsAreCountedUnderIt() throws Exception {
        Application app = freshSdk();
        signIn(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabledForUser(true, android.os.Process.myUserHandle());
        AppContextHolder.getInstance().restartDataCollection(app);

        Intent update = new Intent("com.lorvivel.android.receiver.ACTIVITY_RECOGNITION_EVENT");
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(
                new DetectedActivity(DetectedActivity.WALKING, 90), System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime() + 1),
                update, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        new GoogleARReceiver().onReceive(app, update);

        ContentValues activity = rows(app, "recognition").get(0);
        assertEquals(DetectedActivity.WALKING, (int) activity.getAsInteger("activity_type"));
        assertEquals(90, (int) activity.getAsInteger("confidence"));

        for (float steps : new float[]{1000f, 1042f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(counter).setValues(new float[]{steps}).setTimestamp(0L).build());
        }
        await(() -> !rows(app, "table_steps_logging").isEmpty());
        ContentValues steps = rows(app, "table_steps_logging").get(0);
        assertEquals(42, (int) steps.getAsInteger("steps_count"));
        assertEquals("AR", steps.getAsString("steps_trigger"));
    }
}
