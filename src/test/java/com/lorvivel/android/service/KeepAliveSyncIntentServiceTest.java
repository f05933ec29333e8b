package com.lorvivel.android.service;

import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.pendingJob;
import static com.lorvivel.internal.SdkJobTestSupport.signIn;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveSyncIntentServiceTest {

    /**
     * For a signed-in user whose collection services are all gone, the keep-alive service starts
     * coordination again; while one of them runs, or for a signed-out user, it leaves it be.
     */
    @Test
    public void restartsCoordinationWhenTheSignedInUsersServicesAreGone() throws Exception {
        Application app = freshSdk();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        KeepAliveSyncIntentService service = Robolectric.buildService(KeepAliveSyncIntentService.class).create().get();

        service.onHandleIntent(new Intent());
        assertNull(pendingJob(app, 802160647));

        signIn(app);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CommandService.class);
        shadowOf(am).setServices(Collections.singletonList(running));
        service.onHandleIntent(new Intent());
        assertNull(pendingJob(app, 802160647));

        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        service.onHandleIntent(new Intent());
        assertNotNull(pendingJob(app, 802160647));
    }
}
