/*
 * Uploads stored debug log rows as a secondary sync job and deletes them locally once the server
 * accepts them. doSync checks the remote configuration first, then reads rows from the "logs"
 * table through the content resolver, ordered by id, into a JSON array. The array is posted under
 * "data" only when it holds more than 150 rows; otherwise the sync completes without a request.
 * The posted body stays in jsonParams, so onResultSuccess can delete exactly those rows.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.database.LogsTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLogsSync extends SecondarySyncJob {

    public DebugLogsSync(Context context, SyncSource source, SyncCallback listener) {
        this(context, false, source, listener);
    }

    public DebugLogsSync(Context context, boolean forced, SyncSource source, SyncCallback listener) {
        super(context, forced, source, listener);
        logTag = "DebugLogsSync";
    }

    @Override
    public String getTaskName() {
        return "api/logging/debug_logs";
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.DEBUG_LOGS;
    }

    @Override
    public boolean isStepsSync() {
        return true;
    }

    @Override
    public void doSync() {

        // When this job is disallowed, completion is still reported, so whoever waits on the sync
        // callback is not left hanging.
        if (!isAllowedByConfig()) {
            onSyncComplete(getSyncType(), isForced);
            logger.log(Logger.Level.DEBUG,
                    Logger.Category.COMMAND,
                    Logger.Type.SYNC,
                    "DebugLogsSync",
                    "sync()",
                    "api/logging/debug_logs is restricted from remote configuration");
            return;
        }

        // The operation name is the device id followed by the task path.
        final String logOperationName = deviceId + "api/logging/debug_logs";

        final JSONArray debugLogs = loadDebugLogs();
        // Example: 120 rows only completes the sync; 151 rows are posted. The query asks for a
        // limit of 500.
        if (debugLogs != null && debugLogs.length() > 150) {
            // jsonParams is set here and read back in onResultSuccess, which relies on it still
            // holding this request's body.
            JSONObject logsJson = jsonParams = new JSONObject();
            try {
                logsJson.put("data", debugLogs);
            } catch (JSONException ex) {
                // A failed put is only logged; the request is still sent with whatever jsonParams
                // holds.
                Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, logTag, "sync", ex);
            }

            runSecondarySync(logOperationName, Request.Method.POST, jsonParams, "1");
        } else {
            onSyncComplete(getSyncType(), isForced);
        }
    }

    /**
     * Returns an empty array rather than null when the query fails or yields no cursor. Each row
     * becomes an object with id, timestamp, category, source and content.
     */
    public JSONArray loadDebugLogs() {
        LogsTableHandler.getInstance();
        JSONArray logs = new JSONArray();
        String limit = String.valueOf(500);
        boolean empty = TextUtils.isEmpty("logs");
        Cursor cursor = null;
        if (empty) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "query()", "Params or table name cannot be empty, query is ignored");
        } else {
            Uri uri = DatabaseHelper.buildTableUri(context, "logs", "id", null, limit);
            try {
                // A provider IllegalArgumentException is logged and leaves cursor null, so the
                // method returns an empty array.
                cursor = context.getContentResolver().query(uri, null, null, null, "id");
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
            }
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject log = new JSONObject();
                    // If a put fails, the row is still appended with the fields set before the
                    // failure.
                    try {
                        log.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                        log.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
                        log.put("category", cursor.getString(cursor.getColumnIndex("category")));
                        log.put("source", cursor.getString(cursor.getColumnIndex("source")));
                        log.put("content", cursor.getString(cursor.getColumnIndex("content")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    logs.put(log);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return logs;
    }

    @Override
    public void onResultSuccess(BaseResponseData response, Object body) {

        try {
            // Deletion uses the same array that was sent. A JSON error skips deletion, but success
            // is still passed to the superclass.
            JSONArray syncedDebugLogs = jsonParams.getJSONArray("data");
            LogsTableHandler.getInstance().deleteLogsInRange(context, syncedDebugLogs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.onResultSuccess(response, body);
    }
}
