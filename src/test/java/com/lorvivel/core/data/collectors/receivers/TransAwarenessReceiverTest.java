package com.lorvivel.core.data.collectors.receivers;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.quietDeviceSyncs;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.backend.LorvivelBackendStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TransAwarenessReceiverTest {

    /** A transition from the transit collector is stored and, as it starts, synced at once. */
    @Test
    public void activityTransitionIsStoredAndSynced() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        quietDeviceSyncs(app);
        Intent transit = new Intent("com.lorvivel.core.data.collectors.receivers.ACTION_TRANSIT");
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                        SystemClock.elapsedRealtimeNanos()))),
                transit, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");

        new TransAwarenessReceiver().onReceive(app, transit);

        await(() -> !uploads(backend, "api/channels").isEmpty());
        JSONObject row = uploads(backend, "api/channels").get(0).getJSONObject("channel").getJSONArray("transit").getJSONObject(0);
        assertEquals("in_vehicle", row.getString("type"));
        assertEquals("start", row.getString("state"));
    }
}
