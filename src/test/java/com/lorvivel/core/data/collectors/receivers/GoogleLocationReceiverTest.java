package com.lorvivel.core.data.collectors.receivers;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.pendingJob;
import static com.lorvivel.internal.SdkJobTestSupport.quietDeviceSyncs;
import static com.lorvivel.internal.SdkJobTestSupport.runJob;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.lorvivel.backend.LorvivelBackendStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GoogleLocationReceiverTest {

    /** The first geolocation the channels uploads carried, or null. */
    private static JSONObject geolocation(LorvivelBackendStandIn backend) {
        for (JSONObject upload : uploads(backend, "api/channels")) {
            JSONObject channel = upload.optJSONObject("channel");
            if (channel != null && channel.optJSONArray("geolocations") != null) {
                return channel.optJSONArray("geolocations").optJSONObject(0);
            }
        }
        return null;
    }

    /**
     * A fused-location update goes through the receiver's work and LocationHandlerJob into
     * location_loging, and its sync source uploads it as a geolocation.
     */
    @Test
    public void locationUpdateIsLoggedAndUploaded() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        quietDeviceSyncs(app);
        Location fix = new Location("fused");
        fix.setLatitude(47.37);
        fix.setLongitude(8.54);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        Intent update = new Intent("com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix)));

        new GoogleLocationReceiver().onReceive(app, update);
        await(() -> pendingJob(app, 802160646) != null);
        runJob(app, 802160646);

        await(() -> geolocation(backend) != null);
        JSONObject geolocation = geolocation(backend);
        assertEquals(47.37, geolocation.getDouble("lat"), 1e-6);
        assertEquals("onDemand", geolocation.getString("source"));
    }
}
