package com.pridevex.mydays;

import static com.pridevex.mydays.ReminderTestSupport.posted;
import static com.pridevex.mydays.RemindersManager.ReminderType.Ovulation;
import static com.pridevex.mydays.RemindersManager.ReminderType.Period;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.lorvivel.standalonesdk.service.BackendTestSupport;
import com.lorvivel.standalonesdk.service.LorvivelApiClient;
import com.pridevex.mydays.helpers.WorkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Lorvivel events fire the period and ovulation reminders that the first visit of the reminders
 * screen turned into intelligent (days-before) reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvivelEventsRemindersTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        ReminderTestSupport.localTime(12, 0);
        ReminderTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
        // Anna's period is due in 2 days (her ovulation is past), Bea's ovulation in 4 (her period in 18)
        ReminderTestSupport.periodStarted(app, "Anna", -26);
        ReminderTestSupport.periodStarted(app, "Bea", -10);
        for (String user : new String[]{"Anna", "Bea"}) {
            ReminderTestSupport.reminder(app, user, Period, new RemindersManager.ReminderTriggerTime(8, 0), 3);
            ReminderTestSupport.reminder(app, user, Ovulation, new RemindersManager.ReminderTriggerLorvivelEvent("userArrivedHome"), 6);
        }
        RemindersActivity.migrateToSmartNotifications(app, "Anna");
    }

    @After
    public void tearDown() {
        ReminderTestSupport.restore();
    }

    private void eventWork(String eventName) {
        Bundle event = new Bundle();
        event.putString(LorvivelEventsRemindersIntentService.EXTRA_EVENT_NAME, eventName);
        WorkHelper.executeWork(app, LorvivelEventsRemindersIntentService.class, LorvivelEventsRemindersWorker.class, event);
        ReminderTestSupport.idle();
    }

    @Test
    public void eventsFireMigratedRemindersInsideTheirDaysBefore() {
        ReminderTestSupport.syncWorkManager(app);
        eventWork("userArrivedHome");
        assertNotNull(posted(app, Period, "Anna"));
        assertNull(posted(app, Ovulation, "Anna"));
        assertNotNull(posted(app, Ovulation, "Bea"));
        assertNull(posted(app, Period, "Bea"));

        ReminderTestSupport.notifications(app).cancelAll();
        Robolectric.setupService(LorvivelEventsRemindersIntentService.class).onHandleIntent(
                new Intent(app, LorvivelEventsRemindersIntentService.class)
                        .putExtra(LorvivelEventsRemindersIntentService.EXTRA_EVENT_NAME, "userWokeUp"));
        assertNotNull(posted(app, Period, "Anna"));
        assertNull(posted(app, Ovulation, "Bea"));
    }

    @Test
    public void snoozedReminderWaitsForASnoozeEventAfterItsShortestSnooze() {
        RemindersManager anna = new RemindersManager(app, "Anna");
        RemindersManager.ReminderSettings period = anna.getReminderSettings(Period);
        long now = System.currentTimeMillis();
        period.setLastTimeNotificationShownTimestamp(now - 120 * 60000L);
        period.setReminderSnoozeTimestamp(now - 30 * 60000L);
        anna.setReminderSettings(period);

        LorvivelEventsRemindersIntentService.handleEventName(app, "userIsIdleAtHome");
        assertNull(posted(app, Period, "Anna"));

        period.setReminderSnoozeTimestamp(now - 41 * 60000L);
        anna.setReminderSettings(period);
        LorvivelEventsRemindersIntentService.handleEventName(app, "userWokeUp");
        assertNull(posted(app, Period, "Anna"));
        LorvivelEventsRemindersIntentService.handleEventName(app, "userIsIdleAtHome");
        assertNotNull(posted(app, Period, "Anna"));
    }

    @Test
    public void eventTheServerPushesForTheRemindersSubscriptionFiresItAndSnoozeSubscribesItsEvents() throws Exception {
        BackendTestSupport server = new BackendTestSupport();
        try {
            LorvivelApiClient client = server.signIn();
            RemindersService.subscribeLorvivelEvents(app);
            BackendTestSupport.waitFor("the period reminder's subscriptions", () -> server.backend.users().get(0)
                    .subscriptions.keySet().containsAll(Arrays.asList("userWokeUp", "userGotUp", "userArrivedHome")));

            client.simulateAnEvent("userArrivedHome", new BackendTestSupport.Answer());
            BackendTestSupport.waitFor("the reminders of the pushed event", () -> posted(app, Period, "Anna") != null);
            assertNotNull(posted(app, Ovulation, "Bea"));

            // snoozing it waits (off the main thread) for the subscriptions of the snooze events
            Intent snooze = shadowOf(posted(app, Period, "Anna").actions[0].actionIntent).getSavedIntent();
            ReminderNotificationActionService service = Robolectric.setupService(ReminderNotificationActionService.class);
            Thread action = new Thread(() -> service.onHandleIntent(snooze));
            action.start();
            BackendTestSupport.waitFor("the snooze events' subscriptions", () -> !action.isAlive() && server.backend.users().get(0)
                    .subscriptions.keySet().containsAll(Arrays.asList("userIsIdleFor1Hour", "userIsIdleFor2Hours")));
        } finally {
            server.close();
        }
    }
}
