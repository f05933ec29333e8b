package com.pridevex.mydays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LorvivelCTATest {

    private Application app;

    @Before
    public void setUp() {
        Issue6TestSupport.localTime(12, 0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Issue6TestSupport.restoreZone();
    }

    @Test
    public void eightPmCheckPostsPeriodPredictionAndOpensReminderDialog() {
        LorvivelCTAManager.init(app).userEnteredPeriodData(Issue6TestSupport.daysFromToday(-22));
        AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        System.out.println("I6 alarm " + new java.util.Date(alarm.getTriggerAtMs()) + " " + alarm.getIntervalMs() + " " + shadowOf(alarm.operation).getSavedIntent());
        new LorvivelCTA8PmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(LorvivelCTAManager.PERIOD_PREDICTION_IN_A_WEEK);
        assertNotNull(n);
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("I6 click " + click + " " + click.getExtras());
        datepicker d = Robolectric.buildActivity(datepicker.class, click).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("cta_dialog_fragment");
        assertNotNull(f);
        f.getDialog().findViewById(R.id.btnYesPlease).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("I6 next " + next + " " + next.getExtras());
        ShadowLog.stream = System.out;
        Intent del = shadowOf(n.deleteIntent).getSavedIntent();
        new NotificationDismissReceiver().onReceive(app, del);
    }
}
