/*
 * Broadcast receiver that records power-state changes. On API 23 and later it stores the current
 * idle flag with a seconds timestamp as a deduplicated row in the device_idle table through the
 * content provider. It skips that row when the remote configuration blacklists the "idles"
 * collector. It then branches on the intent action: leaving device idle mode triggers a forced
 * server sync, and any other action is stored as a battery-saver device-state row with "on" or
 * "off".
 */
package com.lorvivel.internal;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceIdleTableHandler;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

public class DeviceIdleReceiver extends BroadcastReceiver {
    /**
     * The service argument is not kept; the receiver holds no state of its own.
     */
    public DeviceIdleReceiver(DeviceIdleService service) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Context applicationContext = context.getApplicationContext();
        // Without a PowerManager nothing is recorded, stored or synced.
        PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                DeviceIdleTableHandler instance = DeviceIdleTableHandler.getInstance();
                // Time is in milliseconds and is cut to whole seconds below. Two broadcasts in the
                // same second with the same idle flag therefore collapse into one row.
                long time = LorvivelTimeStampUtil.getInstance().getTime(context);
                boolean isDeviceIdleMode = powerManager.isDeviceIdleMode();
                if (new RemoteConfig(SecurePreferences.getInstance(applicationContext).getRemoteConfiguration(), applicationContext).isNotInCollectorsBlackList("idles")) {
                    long timestampSeconds = time / 1000;
                    // Arguments match the placeholders in order: timestamp seconds, then "1" or
                    // "0" for the idle flag. For example, 12345678 ms gives "12345".
                    String[] selectionArgs = new String[]{String.valueOf(timestampSeconds), isDeviceIdleMode ? "1" : "0"};
                    String limit = String.valueOf(1);
                    Cursor cursor;
                    if (TextUtils.isEmpty("device_idle")) {
                        Logger.log(applicationContext, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
                        cursor = null;
                    } else {
                        // A limit of 1 is enough because the result is only tested for being
                        // empty.
                        Uri uri = DatabaseHelper.buildTableUri(applicationContext, "device_idle", null, null, limit);
                        try {
                            // An IllegalArgumentException from the provider is logged and treated
                            // as no cursor, which skips the insert.
                            cursor = applicationContext.getContentResolver().query(uri, null, "timestamp = ? AND device_idle_mode = ?", selectionArgs, "timestamp DESC");
                        } catch (IllegalArgumentException e) {
                            Logger.logException(applicationContext, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                            cursor = null;
                        }
                    }
                    if (cursor != null) {
                        try {
                            // Inserts only when no row with the same second and idle flag exists
                            // yet.
                            if (cursor.getCount() == 0) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("timestamp", Long.valueOf(timestampSeconds));
                                contentValues.put("device_idle_mode", Boolean.valueOf(isDeviceIdleMode));
                                DatabaseHelper.insert(applicationContext, "device_idle", contentValues);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The cursor is closed in finally, including when the insert throws.
                            cursor.close();
                        }
                    }
                } else {
                    Logger.log(applicationContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, instance.logTag, "insert()", "Doesn't write data to device_idle table exist in collector black list");
                }
            }
            // The sync runs only after the device has left idle mode. Entering idle mode only
            // stores the row above.
            if ("android.os.action.DEVICE_IDLE_MODE_CHANGED".equals(action)) {
                if (Build.VERSION.SDK_INT >= 23 && !powerManager.isDeviceIdleMode()) {
                    DataCollectionUtils.syncWithServerIfNecessary(applicationContext, true, SyncSource.ExitDeviceIdle, (RequestIdListener) null);
                }
            } else {
                // Any other action is recorded as the current battery-saver state, "on" or "off",
                // with source onChange.
                DeviceStateCollector.storeState(applicationContext, DeviceStateTableHandler.buildContentValues(context, "batterySaver", powerManager.isPowerSaveMode() ? "on" : "off", Consts.Source.onChange.name()));
            }
        }
    }
}
