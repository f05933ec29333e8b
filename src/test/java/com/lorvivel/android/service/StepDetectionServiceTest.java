package com.lorvivel.android.service;

import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepDetectionServiceTest {

    /**
     * Each start of the step service closes the minute bucket only once the minute is over: the
     * steps of the running minute wait, those of a past minute are stored under that minute.
     */
    @Test
    public void stepsAreStoredPerFinishedMinute() throws Exception {
        Application app = freshSdk();
        signIn(app);
        StepDetectionService service = Robolectric.buildService(StepDetectionService.class).create().get();

        service.stepCount = 3;
        service.onStartCommand(null, 0, 1);
        shadowOf(service.looper).idle();
        assertTrue(rows(app, "table_steps_logging").isEmpty());

        long minute = service.lastMinute - 60_000L;
        service.lastMinute = minute;
        service.onStartCommand(null, 0, 2);
        shadowOf(service.looper).idle();
        ContentValues bucket = rows(app, "table_steps_logging").get(0);
        assertEquals(3, (int) bucket.getAsInteger("steps_count"));
        assertEquals(minute, (long) bucket.getAsLong("timestamp"));
    }
}
