/*
 * Turns Activity Recognition transition broadcasts into stored rows and follow-up work. For the
 * transit action, each ActivityTransitionEvent becomes an ActivityTransitionRecord, is inserted
 * into the "transit" table, and is passed to triggerScanAndSyncIfNeeded, which may start a sync
 * plus location, Wi-Fi and Bluetooth collection. The event may also be reported to WakeupDetector.
 * SecurePreferences keeps, under each activity type as key, the time that type last triggered a
 * sync, which limits triggers to one per type per minute.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.lorvivel.android.database.TransitTableHandler;
import com.lorvivel.android.utils.DeviceStateMonitor;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.BluetoothDataProvider;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.ServiceDataProvider;
import com.lorvivel.core.data.providers.StepsDataProvider;
import com.lorvivel.core.data.providers.WifiDataProvider;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.ActivityTransitionRecord;
import com.lorvivel.internal.BluetoothScanCallback;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.DataProviderManager;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.GoogleLocationCollector;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.SyncManager;
import com.lorvivel.internal.WakeupDetector;
import com.lorvivel.internal.WifiScanCallback;

public class TransAwarenessReceiver extends BaseReceiver {

    /**
     * Dispatches on the inherited action field rather than on intent.getAction(); device states
     * are refreshed before the switch, so that happens for every action this receiver gets,
     * including the awareness action, which has no case here.
     */
    @Override
    public void handleIntent(Context context, Intent intent) {


        final String action = this.action;
        DeviceStateMonitor.refreshStates(context, 2);
        switch (action) {
            case "com.lorvivel.core.data.collectors.receivers.ACTION_TRANSIT":
                // Intents delivered for this action without transition data are skipped, and the
                // steps source is left unchanged for them.
                if (ActivityTransitionResult.hasResult(intent)) {
                    ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                    // The steps source is set once per intent that carries a result, before any
                    // event is processed and even if the extracted result then turns out null.
                    StepsDataProvider.setStepsSource(context, "TAAPI");

                    if (result != null) {
                        // Events are handled one at a time in delivery order; each is stored
                        // before its sync check, so a throttled event still gets its row.
                        for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                            ActivityTransitionRecord record = new ActivityTransitionRecord(context, event);
                            TransitTableHandler.getInstance();
                            ContentValues values = new ContentValues();
                            values.put("type", record.activityType);
                            values.put("state", record.transitionType);
                            values.put("timestamp", record.timestamp);
                            values.put("real_time", record.realTime);
                            DatabaseHelper.insert(context, "transit", values);
                            triggerScanAndSyncIfNeeded(context, record.activityType, record.transitionType);
                            WakeupDetector wakeupDetector = WakeupDetector.getInstance();
                            // a "still" transition only counts as a wake up when it ends
                            boolean isWakeUpTransition = true;
                            // The activity type is compared ignoring case, but the transition type
                            // must be exactly "end": still/end gives true, still/start gives
                            // false, and any other type such as walking/start stays true.
                            if (record.activityType.equalsIgnoreCase("still")) {
                                isWakeUpTransition = record.transitionType.equals("end");
                            }
                            // Both conditions must hold; with wake up disabled no event is
                            // created, while the debug log below runs either way.
                            if (isWakeUpTransition && wakeupDetector.isWakeUpEnabled(context)) {
                                wakeupDetector.onWakeUpDetected(context,
                                        wakeupDetector.createEvent(context, "tapi_event"));
                                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA,
                                        Logger.Type.WAKEUP, wakeupDetector.TAG, "tapiEvent()",
                                        "call to onWakeUpDetected");
                            }
                            Logger.getInstance(context).log(Logger.Level.DEBUG, Logger.Category.DATA,
                                    Logger.Type.TAPPI, "TransAwarenessReceiver", "handleBroadcast",
                                    "Transit " + record.activityType + "-" + record.transitionType + " was received");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Starts sync and scans for a non-empty activity type whose transition is anything but "end",
     * at most once a minute per type. transitionType must not be null, since equals is called on
     * it directly. The last trigger time defaults to 0, so the first event of a type always
     * passes.
     */
    private void triggerScanAndSyncIfNeeded(Context context, String activityType, String transitionType) {
        Context applicationContext = context.getApplicationContext();
        if (!TextUtils.isEmpty(activityType) && !transitionType.equals("end")) {
            // Times are in milliseconds: with a stored time of 1,000,000 and a current time of
            // 1,030,000 the difference 30,000 is under 60,000 and the event is rejected; at
            // 1,060,000 the difference is exactly 60,000, not less, so the sync goes ahead.
            if (LorvivelTimeStampUtil.getInstance().getTime(applicationContext)
                    - SecurePreferences.getInstance(applicationContext).prefs.getLong(activityType, 0L) < 60000L) {
                Logger.getInstance(applicationContext).log(Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.TAPPI, "TransAwarenessReceiver", "triggerScanAndSyncIfNeeded",
                        activityType + " was rejected - same event already triggered sync in the last minute");
            } else {
                SyncType[] syncTypes = {SyncType.CHANNELS, SyncType.WIFI};
                SyncManager syncManager = SyncManager.getInstance();
                SyncSource source = SyncSource.Tappi;
                syncManager.startSync(applicationContext, true, source, syncTypes);
                // remember when this activity type last triggered a sync
                SecurePreferences preferences = SecurePreferences.getInstance(applicationContext);
                // Saving the current time under this activity type's key restarts its one-minute
                // window; other activity types use separate keys and are throttled independently.
                preferences.prefs.edit().putLong(activityType,
                        LorvivelTimeStampUtil.getInstance().getTime(preferences.context)).commit();
                Logger.getInstance(applicationContext).log(Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.TAPPI, "TransAwarenessReceiver", "triggerScanAndSyncIfNeeded",
                        activityType + "of type Start triggered Sync");
                DataProviderManager providerManager = DataProviderManager.getInstance();
                DataProvider.DataType locationType = DataProvider.DataType.LOCATION;
                // Immediate location is asked for only when syncProvider does not return -1; the
                // cast assumes that a LOCATION ServiceDataProvider's collector is a
                // GoogleLocationCollector.
                if (providerManager.syncProvider(true, locationType, null) != -1) {
                    AbstractScanCommand collector = new ServiceDataProvider(applicationContext, locationType).collector;
                    if (collector != null) {
                        ((GoogleLocationCollector) collector).requestImmediateLocation(true, source);
                    }
                }
                DataProvider.DataType wifiType = DataProvider.DataType.WIFI;
                // Each provider gets its listener before collect is called, so scan results reach
                // callbacks that hold this receiver and the application context.
                WifiScanCallback wifiCallback = new WifiScanCallback(this, applicationContext);
                WifiDataProvider wifiProvider = new WifiDataProvider(applicationContext, wifiType);
                wifiProvider.listener = wifiCallback;
                DataProvider.DataType bluetoothType = DataProvider.DataType.BLUETOOTH;
                BluetoothScanCallback bluetoothCallback = new BluetoothScanCallback(this, applicationContext);
                BluetoothDataProvider bluetoothProvider = new BluetoothDataProvider(applicationContext, bluetoothType);
                bluetoothProvider.listener = bluetoothCallback;
                Context wifiContext = wifiProvider.context;
                // The Wi-Fi and Bluetooth scans are gated independently: each needs a non-null
                // provider context and a passing DataProviderManager.isAllowed check.
                if (wifiContext != null && DataProviderManager.isAllowed(wifiContext)) {
                    wifiProvider.collect(true);
                }
                Context bluetoothContext = bluetoothProvider.context;
                if (bluetoothContext != null && DataProviderManager.isAllowed(bluetoothContext)) {
                    bluetoothProvider.collect(true);
                }
            }
        }
    }

    @Override
    public String[] getActions() {
        return new String[]{"com.lorvivel.core.data.collectors.receivers.ACTION_AWARENESS",
                "com.lorvivel.core.data.collectors.receivers.ACTION_TRANSIT"};
    }
}
