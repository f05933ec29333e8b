package com.lorvivel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.SyncAlarmScheduler;
import com.lorvivel.internal.AppContextHolder;
import com.lorvivel.internal.CredentialStore;
import com.lorvivel.internal.DataCollectionUtils;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.StateAlertHelper;
import com.lorvivel.networkproxy.sync.SyncSource;

/**
 * The SDK's own receiver: every broadcast that targets it explicitly (authentication succeeded,
 * the post-authentication alarms, logout, a new push registration id, a state alert) is handled here.
 */
public class LorvivelReceiver extends BroadcastReceiver {

    public static final String ACTION_USER_LOGGED_OUT = "com.lorvivel.android.ACTION_USER_LOGGED_OUT";
    public static final String ACTION_GCM_REGISTRATION_ID_UPDATED = "com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED";
    public static final String SDK_AUTHENTICATE_SUCCESSFUL = "com.lorvivel.android.SDK_AUTHENTICATE_SUCCESSFUL";
    public static final String ACTION_DATA_COLLECTION_ACTIVATION_NEEDED = "com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED";
    public static final String ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION = "com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION";
    public static final String ACTION_LORVIVEL_STATE_ALERT = "com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT";
    public static final String EXTRA_REGISTRATION_ID = "com.lorvivel.android.EXTRA_REGISTRATION_ID";
    public static final String AUTHORIZED_APP = "com.lorvivel.android.AUTHORIZED_APP";

    private static final String TAG = "LorvivelReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        Logger.log(appContext, Logger.Level.DEBUG, Logger.Category.RECEIVER, Logger.Type.DEFAULT, TAG, "onReceive()",
                action + " from " + intent.getStringExtra(AUTHORIZED_APP));
        switch (action) {
            case SDK_AUTHENTICATE_SUCCESSFUL:
                // the SDK holds its access token now: activate data collection and send what was
                // collected before, each a minute from now
                SyncAlarmScheduler.scheduleActivationAlarm(appContext);
                SyncAlarmScheduler.scheduleSyncAlarm(appContext);
                break;
            case ACTION_DATA_COLLECTION_ACTIVATION_NEEDED:
                try {
                    AppContextHolder.getInstance().startAllTasks(appContext);
                } catch (Exception e) {
                    Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.RECEIVER, TAG, "startAllTasks", e);
                }
                break;
            case ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION:
                if (SecurePreferences.getInstance(appContext).isLoggedIn()) {
                    DataCollectionUtils.syncWithServerIfNecessary(appContext, true,
                            SyncSource.SyncCollectedLocationsAndActivities, null);
                }
                break;
            case ACTION_USER_LOGGED_OUT:
                AppContextHolder.getInstance().stopAllTasks(appContext);
                break;
            case ACTION_GCM_REGISTRATION_ID_UPDATED:
                String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
                if (!TextUtils.isEmpty(registrationId)) {
                    // kept as the push credential that the next authentication sends
                    SecurePreferences preferences = SecurePreferences.getInstance(appContext);
                    preferences.prefs.edit().putString("KEY_FIREBASE_TOKEN", preferences.cipher.encrypt(registrationId)).apply();
                    new CredentialStore().setCredential(appContext, registrationId, 1);
                }
                break;
            case ACTION_LORVIVEL_STATE_ALERT:
                // a permission or sensor alert of the SDK: its notification is posted by StateAlertJob
                StateAlertHelper.scheduleStateAlert(appContext, intent.getExtras());
                break;
            default:
                break;
        }
    }
}
