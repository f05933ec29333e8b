/*
 * Uploads stored user engagements to the logging endpoint as one sync task. doSync first checks
 * remote configuration and the sync black list. If either blocks it, the task reports completion
 * and clears isRunning without sending anything. Otherwise it reads the 50 newest rows of
 * lorvivel_engagements and rebuilds each as the engagement subclass its type column selects. It
 * posts them as {"items": [...]} through NetworkRequestWrapper, handing EngagementSyncCallback the
 * store, the holder and the exact list sent. An empty table ends the task the same way a blocked
 * sync does.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.engagement.LorvivelEngagementType;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngagementSync extends BaseSyncTask {

    /**
     * Given to EngagementSyncCallback, so the response handling works on the same store instance.
     */
    public EngagementStore dbHelper = new EngagementStore();

    public EngagementSync(Context context, SyncSource source, SyncCallback listener) {
        super(context, source, listener);
    }


    public EngagementSync(Context context, boolean isForced, SyncSource source, SyncCallback listener) {
        super(context, isForced, source, listener);
    }


    @Override
    public long getSyncInterval() {
        // Runs started by the night job use the night interval; every other source uses the day
        // interval.
        return (source == SyncSource.NightSyncJob) ? getNightSyncInterval() : getDaySyncInterval();
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.ENGAGEMENTS;
    }

    @Override
    public String getTaskName() {
        // The same path string is appended to the logging base URL in doSync and checked in the
        // config log message.
        return "api/v1.1/logging/user_engagements";
    }

    @Override
    public void doSync() {
        Context appContext = context;

        // Each early exit must both notify the listener and clear isRunning; leaving out either
        // one would leave the task looking active.
        if (!isAllowedByConfig()) {
            Logger.log(appContext, Logger.Level.WARNING, Logger.Category.NETWORK, Logger.Type.SYNC, "EngagementSync", "syncEngagements", "api/v1.1/logging/user_engagements is restricted on remote configuration");
            listener.onSyncComplete(SyncType.ENGAGEMENTS, isForced);
            isRunning = false;
            return;
        }

        // A blacklisted sync reports completion in the same way.
        if (!new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context).isNotInSyncBlackList("engagements")) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "EngagementSync", "syncEngagements()", "Doesn't sync engagements according to sync black list");
            listener.onSyncComplete(SyncType.ENGAGEMENTS, isForced);
            isRunning = false;
            return;
        }
        List<EngagementRecord> engagements;

        // Groups this task with its context so the empty-result branch and the callback can reach
        // the listener, isForced and dbHelper.
        ConfigContextHolder configContextHolder = new ConfigContextHolder(this, appContext);

        String sortOrder = "_id DESC";
        // With "_id DESC" this selects the 50 most recently inserted rows. Older rows wait for a
        // later run.
        String limit = String.valueOf(50);

        String tableName = "lorvivel_engagements";
        if (!TextUtils.isEmpty(tableName)) {
            Uri uri = DatabaseHelper.buildTableUri(appContext, tableName, null, null, limit);
            Cursor cursor = null;
            try {
                cursor = appContext.getContentResolver().query(uri, null, null, null, sortOrder);
            } catch (IllegalArgumentException e) {
                Logger.logException(appContext, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
            }

            // A null cursor, from a failed query, is treated as an empty table.
            if (cursor == null) {
                engagements = new ArrayList<>();
            } else {
                engagements = new ArrayList<>(cursor.getCount());

                // This branch closes the cursor itself because the loop branch closes it only
                // after iterating.
                if (cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    while (cursor.moveToNext()) {
                        // The "type" column stores a LorvivelEngagementType ordinal. Reordering that
                        // enum changes how existing rows load, and an out-of-range value throws
                        // ArrayIndexOutOfBoundsException.
                        int ordinal = cursor.getInt(cursor.getColumnIndex("type"));
                        EngagementEvent engagement;

                        // ATTEMPT rows load as the base EngagementEvent. Any unlisted type falls
                        // back to FeatureEngagement.
                        switch (LorvivelEngagementType.values()[ordinal]) {
                            case FEATURE:
                                engagement = new FeatureEngagement(appContext);
                                break;
                            case PUSH:
                                engagement = new PushEngagement(appContext);
                                break;
                            case SESSION:
                                engagement = new SessionEngagement(appContext);
                                break;
                            case ATTEMPT:
                                engagement = new EngagementEvent(appContext);
                                break;
                            default:
                                engagement = new FeatureEngagement(appContext);
                                break;
                        }

                        // The subclass fills its own fields from the current row, so the cursor
                        // must stay positioned on this row until the call returns.
                        engagement.loadFromCursor(cursor);
                        engagements.add(engagement);
                    }
                    cursor.close();
                }
            }

        } else {
            Logger.log(appContext, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
            engagements = new ArrayList<>();
        }

        // No rows means no request: completion is reported at once with the task's isForced flag.
        if (engagements.isEmpty()) {
            Logger.log(configContextHolder.context, Logger.Level.INFO, Logger.Category.NETWORK, Logger.Type.CALLBACK, "EngagementSync", "syncEngagements:onSyncComplete", "synced: " + engagements.size() + " engagements");

            if (!engagements.isEmpty()) {
                configContextHolder.config.dbHelper.deleteEngagements(configContextHolder.context, engagements);
            }

            BaseSyncTask config = configContextHolder.config;
            config.listener.onSyncComplete(SyncType.ENGAGEMENTS, configContextHolder.config.isForced);
            config.isRunning = false;
        } else {
            JSONArray items = new JSONArray();
            for (EngagementRecord engagement : engagements) {
                items.put(engagement.toJson());
            }
            JSONObject allItems = new JSONObject();
            try {
                allItems.put("items", items);
            } catch (JSONException e) {
                // A JSONException becomes an unchecked exception, which ends doSync without
                // notifying the listener.
                throw new RuntimeException(e);
            }

            // The full URL is the logging base from ServerUrlProvider plus the task path, so the
            // base must end with a separator.
            String requestUrl = ServerUrlProvider.getLoggingBaseUrl(appContext) + "api/v1.1/logging/user_engagements";
            RequestConfig requestConfig = new RequestConfig(appContext, requestUrl, Request.Method.POST, "ENGAGEMENTS", new EngagementSyncCallback(dbHelper, configContextHolder, engagements, appContext));
            NetworkRequestWrapper.sendSyncRequest(requestConfig, allItems, "1", source);
        }
    }

}
