/*
 * Collects activity-recognition results into a per-minute batch. When a minute ends, it reduces
 * that batch to its most common activities, stores and syncs them, and may request a location fix.
 * Each ordinary intent is parsed by an ActivityRecognitionManager, reported, added to the batch
 * and forwarded to ActivityRecognitionTimerService. That service later sends back an intent
 * flagged ACTIVITY_TIMER_DONE, which drives processTimerExpired, onNewMinuteEnded and the flush.
 * An IntentService stops itself once its queue drains, so the batch and its timestamps are kept in
 * preferences and reloaded at the start of both intent paths; the fields are only a working copy
 * for one intent.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.gms.location.ActivityRecognitionManager;
import com.lorvivel.gms.location.BasePriority;
import com.lorvivel.state.StateManager;
import com.lorvivel.wtf.ActivityBatchManager;
import com.lorvivel.wtf.ActivityData;
import com.lorvivel.wtf.ActivityEventReporter;
import com.lorvivel.wtf.ActivityListUtils;
import com.lorvivel.wtf.ArResult;
import com.lorvivel.wtf.LocationPriorityManager;
import com.lorvivel.wtf.LocationSampleStore;
import com.lorvivel.wtf.Logger;
import com.lorvivel.wtf.PermissionPrefs;
import com.lorvivel.wtf.SyncManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityRecognitionIntentService
    extends IntentService {

    Logger logger;
    /**
     * Start of the minute the batch belongs to; reloaded from preferences on each ordinary intent
     * and written back after a result is added.
     */
    private long lastMinuteStartTime;
    /**
     * Working copy of the current minute's valid results. Both intent paths replace it from
     * preferences, so anything added here must also go through saveCurrentMinuteBatch to survive
     * to the next intent.
     */
    private ArrayList<ArResult> detectedActivities;

    public ActivityRecognitionIntentService() {
        super(ActivityRecognitionIntentService.class.getSimpleName());
        lastMinuteStartTime = System.currentTimeMillis();
        detectedActivities = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the logger is set by the time
        // onHandleIntent uses it.
        logger = Logger.getInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged and dropped; nothing is loaded or saved.
        if (intent == null) {
            logger.log("Error", "Received nullable intent (Activity Recognition)");
            return;
        }

        // The timer path returns before any parsing, so a timer intent never adds to the batch.
        if (intent.getBooleanExtra("ACTIVITY_TIMER_DONE", false)) {
            logger.log("ActRec", "ActivityRecognitionIntentService Finished running timer");
            processTimerExpired();
            return;
        } else {
            // Reloading before adding keeps results from earlier intents in the same minute; the
            // minute timestamp falls back to now when none was stored.
            detectedActivities = loadCurrentMinuteBatch();
            lastMinuteStartTime = getCurrentMinuteTimestamp();
        }

        // The extra is read as stored, null if absent, and handed to create, which builds a fresh
        // manager for every intent.
        ActivityRecognitionManager.ArEngineType engineType =
                (ActivityRecognitionManager.ArEngineType) intent.getSerializableExtra("com.lorvivel.AR_ENGINE_TYPE");
        ActivityRecognitionManager arManager = ActivityRecognitionManager.create(
                this,
                null,
                getClass().getSimpleName(),
                engineType
        );

        final ArResult currentDetectedActivity = arManager.parseResult(intent);

        //in case we didn't get an activity from the intent this is an unexpected error
        if (currentDetectedActivity == null) {
            logger.log("Error", "ActivityRecognitionIntentService Can't extract activity from intent");
        } else if (TextUtils.isEmpty(currentDetectedActivity.getActivityName()) || currentDetectedActivity.getTimestamp() == 0) {
            logger.log("Baidu", "ActivityRecognitionIntentService detected activity isn't valid");
        } else {
            // The wall-clock time, not the result's timestamp, is stored under the not-still key
            // whenever the manager reports no feature for this activity type.
            if (!arManager.hasFeature(currentDetectedActivity.getActivityType())) {
                setLastNotStillActivityTime(this, System.currentTimeMillis());
            }
            ActivityEventReporter.getInstance().report(getApplicationContext(), currentDetectedActivity);
            logger.log("Info", "ActivityRecognition minute event: " + currentDetectedActivity.getActivityName());

            // Every valid result starts the timer service. That service ignores starts while its
            // timer is pending, so the first result of a minute sets the deadline.
            Intent timerIntent = new Intent(getApplicationContext(), ActivityRecognitionTimerService.class);

            // If serialising fails, the timer is not started, but the result is still added to the
            // batch below.
            try {
                timerIntent.putExtra("ACTIVITY_DATA", currentDetectedActivity.toJson().toString());
                getApplicationContext().startService(timerIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Saving both the list and lastMinuteStartTime right after the append keeps
            // preferences equal to the in-memory batch.
            detectedActivities.add(currentDetectedActivity);
            saveCurrentMinuteBatch(detectedActivities);
            setCurrentMinuteTimestamp(lastMinuteStartTime);
        }
    }

    /**
     * Closes a minute: it tells ActivityBatchManager a new minute began and, if enabled, runs the
     * channel check on the batch's most common results. The check must come before
     * flushPreviousMinuteBatch2, which empties detectedActivities. The argument is the latest
     * entry chosen by processTimerExpired.
     */
    private void onNewMinuteEnded(ArResult currentDetectedActivity) {
        logger.log("Info", "onNewMinuteEnded " + (currentDetectedActivity != null ? currentDetectedActivity.getLabel() : "ERROR : nullable currentDetectedActivity"));
        ActivityBatchManager.getInstance(getApplicationContext()).onNewMinute();
        if(ActivityBatchManager.isChannelsCheckEnabled(this)){
            checkForRequiredChannels2(ActivityListUtils.getMostCommon(detectedActivities), currentDetectedActivity);
        }
        flushPreviousMinuteBatch2();

        lastMinuteStartTime = currentDetectedActivity.getTimestamp();
    }

    private void flushPreviousMinuteBatch2() {
        // Only a non-empty batch is reduced, stored, handed to the batch manager and synced.
        if (detectedActivities.size() != 0) {
            logger.log("Info", "flushPreviousMinuteBatch(): detected activities list calculated for this minutes: " + detectedActivities.size());

            //calculate the most occurring activities
            ArrayList<ArResult> mostCommonActivities = ActivityListUtils.getMostCommon(detectedActivities);

            //store the list of most common activities to the database for local persistence
            saveActivitiesToDatabase(mostCommonActivities);

            ActivityBatchManager.getInstance(getApplicationContext()).addActivities(mostCommonActivities);
            SyncManager.sync(this, false, false, Consts.SyncSource.ActivityRecognitionFlushPreviousMinuteBatch);
        }
        // Clearing and saving the empty list runs even when nothing was flushed. Without the save,
        // the next intent would reload these entries and flush them again.
        detectedActivities.clear();
        saveCurrentMinuteBatch(detectedActivities);
    }

    /**
     * Each result is saved on its own, so duplicates in the list are each stored.
     */
    private void saveActivitiesToDatabase(ArrayList<ArResult> activities) {
        for (ArResult activity : activities) {
            //save the activity to the database
            logger.log("Info", "saving to database ActivityRecognition minute event: " + activity.getActivityName());
            LocationSampleStore.getInstance().save(this, activity);
        }
    }

    /**
     * Works out the whole minutes since the previous check from activity timestamps, asks the
     * channels provider which channels are needed, then requests a location for each geoLocation
     * entry.
     */
    private void checkForRequiredChannels2(ArrayList<ArResult> mostCommonActivities, ArResult currentDetectedActivity) {
        logger.log("Info", "calling checkForRequiredChannels()");
        long minutesSinceLastMinute = 0;
        if (getLastTimeChannelsCalled() != 0) {
            minutesSinceLastMinute = (currentDetectedActivity.getTimestamp() - getLastTimeChannelsCalled()) / 1000 / 60;
        }
        // Integer division floors the gap and max keeps it at least 1. A 150000 ms gap gives 2. A
        // 30000 ms gap, a first call (stored 0) or a timestamp earlier than the stored one gives
        // 1.
        minutesSinceLastMinute = Math.max(1, minutesSinceLastMinute);
        logger.log("Info", ActivityRecognitionIntentService.class.getSimpleName() + ".checkForRequiredChannels(): " + minutesSinceLastMinute + " minutes passed from previous last minute batch started");

        ArrayList<ActivityData> list = ActivityListUtils.toActivityData(mostCommonActivities);
        // The gap is cast to int for the provider, along with a new RequiredChannelsListener.
        String[] requiredChannels = ActivityBatchManager.getInstance(this).getChannelsProvider().getRequiredChannels(list, new RequiredChannelsListener(this), (int) minutesSinceLastMinute);


        // The timestamp is stored before the result is examined, so even a null result moves the
        // reference point for the next gap.
        setLastTimeChannelsCalled(currentDetectedActivity.getTimestamp());
        if (requiredChannels != null) {
            for (int i = 0; i < requiredChannels.length; i++) {
                // Matching ignores case, and each matching entry issues its own request, so a
                // repeated geoLocation entry can request twice.
                if (requiredChannels[i].equalsIgnoreCase("geoLocation")) {
                    if (StateAlertManager.getInstance().handleLocationRequest(getApplicationContext())) {
                        // High accuracy is requested when StateManager says Google activity is in
                        // use, low power otherwise.
                        LocationPriorityManager.getInstance().requestLocation(
                                this,
                                StateManager.shouldUseGoogleActivity(this) ?
                                        BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY : BasePriority.PriorityLevel.PRIORITY_LOW_POWER);
                    }
                }
            }
        }
    }

    /**
     * 0 means no check has run yet, which checkForRequiredChannels2 treats as a one-minute gap.
     */
    private long getLastTimeChannelsCalled() {
        return PermissionPrefs.getInstance(this).getPreferences().getLong(lastTimeChannelsCalledKey, 0);
    }

    private void setLastTimeChannelsCalled(long timestamp) {
        PermissionPrefs.getInstance(this).getEditor().putLong(lastTimeChannelsCalledKey, timestamp).commit();
    }

    private void setCurrentMinuteTimestamp(long timestamp) {
        PermissionPrefs.getInstance(this).getEditor().putLong(currentMinuteTimestampKey, timestamp).commit();
    }

    private long getCurrentMinuteTimestamp() {
        return PermissionPrefs.getInstance(this).getPreferences().getLong(currentMinuteTimestampKey, System.currentTimeMillis());
    }

    /**
     * The whole list is rewritten as one JSON string on every call; commit writes synchronously,
     * so the batch is stored before the next step runs.
     */
    private void saveCurrentMinuteBatch(ArrayList<ArResult> activities) {
        PermissionPrefs.getInstance(this).getEditor().putString(currentMinuteTimestampBackupKey, ActivityListUtils.toJsonArray(activities, null).toString()).commit();
    }

    /**
     * Returns an empty list when nothing is stored or the stored text is not valid JSON, so a
     * fresh minute starts instead of the intent failing.
     */
    private ArrayList<ArResult> loadCurrentMinuteBatch() {
        ArrayList<ArResult> ret = null;
        String jsonArrayString = PermissionPrefs.getInstance(this).getPreferences().getString(currentMinuteTimestampBackupKey, null);

        if (jsonArrayString == null) {
            ret = new ArrayList<>();
        } else {
            try {
                ret = ActivityListUtils.fromJsonArray(this, new JSONArray(jsonArrayString));
            } catch (JSONException e) {
                e.printStackTrace();
                ret = new ArrayList<>();
            }
        }
        return ret;
    }


    private final String lastTimeChannelsCalledKey = "KEY_LAST_TIME_GET_REQUIRED_CHANNELS_CALLED";
    private final String currentMinuteTimestampKey = "KEY_CURRENT_MINUTE_TIMESTAMP";
    /**
     * This string differs from currentMinuteTimestampKey, so the batch JSON and the long timestamp
     * sit in separate preference entries. Changing either string leaves earlier stored data
     * unread.
     */
    private final String currentMinuteTimestampBackupKey = "KET_CURRENT_MINUTE_TIMESTAMP";

    /**
     * Uses the default shared preferences rather than PermissionPrefs, so any Context can read or
     * write it through these static methods.
     */
    public static void setLastNotStillActivityTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", time).commit();
    }

    public static long getLastNotStillActivityTime(Context context) {
        // With nothing stored, it returns the current time, so a caller cannot tell never-set from
        // just-set.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("com.lorvivel.android.KEY_LAST_TIME_NOT_STILL_ACTIVITY_WAS_DETECTED", System.currentTimeMillis());
    }

    /**
     * Reloads the stored batch, picks the entry with the greatest timestamp and closes the minute
     * with it; an empty batch does nothing. With timestamps 1000, 3000, 3000, the first 3000 entry
     * is picked, because only a strictly larger timestamp replaces the current pick.
     */
    public void processTimerExpired() {
        detectedActivities = loadCurrentMinuteBatch();
        if (detectedActivities == null || detectedActivities.isEmpty()) {
            return;
        } else {
            ArResult currentDetectedActivity = detectedActivities.get(0);
            logger.log("ActRec", "Current list (total " + detectedActivities.size() + " activities): ");
            for (int i = 0; i < detectedActivities.size(); i++) {
                ArResult detectedActivity = detectedActivities.get(i);
                logger.log("ActRec", detectedActivity.getLabel() + " : " + detectedActivity.getTimestamp());
                if (detectedActivity.getTimestamp() > currentDetectedActivity.getTimestamp()) {
                    currentDetectedActivity = detectedActivity;
                }
            }
            onNewMinuteEnded(currentDetectedActivity);
        }
    }
}
