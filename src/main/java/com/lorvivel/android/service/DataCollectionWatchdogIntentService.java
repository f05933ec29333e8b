/*
 * Checks whether location and activity samples have stopped arriving, and for each overdue source
 * restarts collection and schedules the next watchdog alarm. onHandleIntent reads both last-sample
 * times through needsLocationUpdate and needsActivityUpdate, which share isSampleOverdue. Each
 * overdue source then gets setWatchdogAlarm and a registration limited to that source;
 * LocationClient.restart runs only on the location path. When neither source is overdue, nothing
 * is restarted and no alarm is scheduled here.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.service.commands.LocationAndActivityUpdatesRegistrationCommand;
import com.lorvivel.gms.location.LocationClient;
import com.lorvivel.state.StateManager;
import com.lorvivel.wtf.ActivitySampleStore;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.wtf.DateFormatter;
import com.lorvivel.wtf.LocationSampleStore;
import com.lorvivel.wtf.Logger;
import com.lorvivel.wtf.WatchdogConfig;

public class DataCollectionWatchdogIntentService extends IntentService {

    /**
     * Read once when the class loads; every threshold and alarm offset in this class uses this
     * value.
     */
    public final static long watchdogIntervalMs = new WatchdogConfig().intervalMs;

    public DataCollectionWatchdogIntentService() {
        super(DataCollectionWatchdogIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger logger = Logger.getInstance(this);
        // Both checks run before any restart, so the activity decision is made on the state before
        // the location restart.
        boolean needsLocationUpdate = needsLocationUpdate(logger);
        boolean needActivityUpdate = needsActivityUpdate(logger);

        logger.log("Location", "DataCollectionWatchdogIntentService init : needLocationUpdate = " + needsLocationUpdate + " needActivityUpdate = " + needActivityUpdate + " shouldUseGoogleLocation = " + StateManager.shouldUseGoogleLocation(getApplicationContext()) + " shouldUseGoogleActivity = " + StateManager.shouldUseGoogleActivity(getApplicationContext()));

        if (needsLocationUpdate) {
            LocationClient.restart(getApplicationContext());
            logger.log("Location", "DataCollectionWatchdogIntentService restart location");
            // The last sample time is read again after the restart and anchors the next alarm.
            long locationTimestamp = LocationSampleStore.getInstance().getLastSampleTime(getApplicationContext());
            setWatchdogAlarm(logger, locationTimestamp);
            LocationAndActivityUpdatesRegistrationCommand.register(this, true, false, true, false, LocationAndActivityUpdatesRegistrationCommand.OnlyAction.OnlyLocation);
        }

        if (needActivityUpdate) {
            logger.log("Location", "DataCollectionWatchdogIntentService restart activity recognition");
            long activityTimestamp = ActivitySampleStore.getInstance().getLastSampleTime(getApplicationContext());
            // When both sources are overdue, setWatchdogAlarm runs once per source, each time with
            // that source's own last sample time.
            setWatchdogAlarm(logger, activityTimestamp);
            LocationAndActivityUpdatesRegistrationCommand.register(this, true, true, false, false, LocationAndActivityUpdatesRegistrationCommand.OnlyAction.OnlyActivity);
        }
    }

    /**
     * Schedules the next check at last sample time plus the interval. A zero timestamp, meaning no
     * sample yet, is replaced by now, so the alarm lands one interval from the current time.
     */
    private void setWatchdogAlarm(Logger logger, long sampleTimestamp) {
        if (sampleTimestamp == 0) {
            sampleTimestamp = System.currentTimeMillis();
        }
        logger.log("ArLocWatchdog", "DataCollectionWatchdogIntentService setting watchdog alarm to latest activity/location time or to current time : " + sampleTimestamp + " : " + DateFormatter.formatDefault(sampleTimestamp));
        ConfigManager.getInstance().scheduleWatchdogAlarm(getApplicationContext(), (watchdogIntervalMs + sampleTimestamp));
    }

    private boolean needsLocationUpdate(Logger logger) {
        long locationTimestamp = LocationSampleStore.getInstance().getLastSampleTime(getApplicationContext());
        return isSampleOverdue(logger, locationTimestamp, "location");
    }

    private boolean needsActivityUpdate(Logger logger) {
        long activityTimestamp = ActivitySampleStore.getInstance().getLastSampleTime(getApplicationContext());
        return isSampleOverdue(logger, activityTimestamp, "activity");
    }

    /**
     * A source is overdue when the gap is at least the interval. A timestamp of 0 gives a gap
     * equal to the current time, so a source with no stored sample counts as overdue. Logged
     * minutes use integer division, so 119999 ms shows as 1.
     */
    private boolean isSampleOverdue(Logger logger, long timestamp, String sampleType) {
        long timeSinceLast = System.currentTimeMillis() - timestamp;
        if (timeSinceLast >= watchdogIntervalMs) {
            logger.log("Location", "DataCollectionWatchdogIntentService detected that " + sampleType + " sample didn't occurred for at least " + (watchdogIntervalMs / 60000) + " minutes"
                    + "(exactly " + (timeSinceLast / 60000) + " minutes)");
            return true;
        } else {
            logger.log("Location", "DataCollectionWatchdogIntentService detected that " + sampleType + " sample occurred in the last " + (watchdogIntervalMs / 60000) + " minutes"
                    + "(exactly " + (timeSinceLast / 60000) + " minutes)");
            return false;
        }
    }
}
