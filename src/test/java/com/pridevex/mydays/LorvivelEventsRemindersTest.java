package com.pridevex.mydays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Bundle;

import com.pridevex.mydays.helpers.WorkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LorvivelEventsRemindersTest {

    private Application app;

    @Before
    public void setUp() {
        Issue6TestSupport.localTime(12, 0);
        app = RuntimeEnvironment.getApplication();
        Issue6TestSupport.syncWorkManager(app);
    }

    @After
    public void tearDown() {
        Issue6TestSupport.restoreZone();
    }

    @Test
    public void eventFiresMigratedPeriodReminder() {
        Issue6TestSupport.periodStarted(app, "Anna", -26);
        RemindersManager rm = new RemindersManager(app, "Anna");
        RemindersManager.ReminderSettings p = rm.getReminderSettings(RemindersManager.ReminderType.Period);
        p.setActive(true);
        rm.setReminderSettings(p);
        RemindersActivity.migrateToSmartNotifications(app, "Anna");
        org.robolectric.shadows.ShadowLog.stream = System.out; System.out.println("I6 proc " + Application.getProcessName() + " / " + app.getApplicationInfo().processName);
        Bundle b = new Bundle();
        b.putString(LorvivelEventsRemindersIntentService.EXTRA_EVENT_NAME, "userArrivedHome");
        WorkHelper.executeWork(app, LorvivelEventsRemindersIntentService.class, LorvivelEventsRemindersWorker.class, b);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        System.out.println("I6 " + shadowOf(nm).getAllNotifications().size());
        assertNotNull(shadowOf(nm).getNotification(("Period" + "Anna").hashCode()));
        System.out.println("I6 " + shadowOf(nm).getNotification(("Period" + "Anna").hashCode()).extras);
    }
}
