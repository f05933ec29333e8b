/*
 * Uploads rows of the local monitoring table as a periodic sync every 50 minutes. doSync loads up
 * to 500 rows in _id order, stores them as the data array of jsonParams and posts them to
 * api/logging/monitoring. onResultSuccess then deletes the uploaded _id range, read back from the
 * same jsonParams, before the base class handles the success. When remote configuration restricts
 * the task, the table is blacklisted or no rows remain, the sync completes without a request.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringSync extends BaseSyncTask {

	public MonitoringSync(Context context, SyncSource source, SyncCallback listener) {
		super(context, source, listener);
	}

	public MonitoringSync(Context context, boolean manually, SyncSource source, SyncCallback listener) {
		super(context, manually, source, listener);
	}
	
	@Override
	public SyncType getSyncType() {
		return SyncType.MONITORING;
	}

	@Override
	public String getTaskName() {
		return "api/logging/monitoring";
	}

	/**
	 * Uploads the next chunk of monitoring rows; with none left, or when remote configuration
	 * restricts the endpoint, the sync completes.
	 */
	@Override
	public void doSync() {
		if (!isAllowedByConfig()) {
			logger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag, "sync()",
					getTaskName() + " is restricted from remote configuration");
			onSyncComplete(getSyncType(), isForced);
			return;
		}
		JSONArray monitoringData = loadMonitoringData();
		// An empty array also results from the blacklist check or a failed query, not only from an
		// empty table.
		if (monitoringData.length() == 0) {
			onSyncComplete(getSyncType(), isForced);
			return;
		}
		// Kept in a field because onResultSuccess reads the sent ids back from it, so it must not
		// change between the request and its response.
		jsonParams = new JSONObject();
		try {
			jsonParams.put("data", monitoringData);
		} catch (JSONException e) {
			Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, logTag, "sync", e);
			onSyncResult(getSyncType(), false, e.getMessage(), -1, isForced);
			return;
		}
		NetworkRequestWrapper.sendSyncRequest(new RequestConfig(context, deviceId + getTaskName(), Request.Method.POST, null, this), jsonParams, "1", source);
	}
	
	@Override
	public long getSyncInterval() {
		int delayInMin = 50;
		// 50 minutes: 60 × 1000 × 50 = 3,000,000 ms.
		return 60 * 1000 * delayInMin;
	}

	@Override
	public long getMinSyncInterval() {
		return getSyncInterval();
	}

	@Override
	public void onResultSuccess(BaseResponseData response, Object result) {
		try {
			// Rows were loaded in ascending _id order, so the first item carries the smallest id.
			// For ids 7 to 506 this deletes _id 7 through 506, including any row in that range
			// that loading skipped after a JSON error.
			JSONArray unsyncdItems = jsonParams.getJSONArray("data");
			if (unsyncdItems != null && unsyncdItems.length() > 0) {

				try {
					JSONObject firstItem = (JSONObject) unsyncdItems.get(0);
					JSONObject lastItem = (JSONObject) unsyncdItems.get(unsyncdItems.length()-1);

                    long idFirst = firstItem.optLong("id");
                    long idLast = lastItem.optLong("id");
					DatabaseHelper.delete(context, "monitoring", "_id BETWEEN ? AND ?", new String[]{String.valueOf(idFirst), String.valueOf(idLast)});

				} catch (JSONException e) {
					e.printStackTrace();

				}
			}

		} catch (final JSONException e1) {
			e1.printStackTrace();
		}
		// Runs after the delete, so the uploaded rows are removed before the base class handles
		// the success.
		super.onResultSuccess(response, result);
	}
    public JSONArray loadMonitoringData() {
        JSONArray array = new JSONArray();
        RemoteConfig rc = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
        if (rc.isNotInSyncBlackList("systemMonitor")) {
            // At most 500 rows go in one upload; the rest wait for a later sync.
            String limit = String.valueOf(500);
            Cursor c = null;
            if (TextUtils.isEmpty("monitoring")) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                        "query()", "Params or table name cannot be empty, query is ignored");
            } else {
                Uri uri = DatabaseHelper.buildTableUri(context, "monitoring", "_id", null, limit);
                try {
                    // An IllegalArgumentException from the query is logged and leaves the cursor
                    // null, which gives an empty result.
                    c = context.getContentResolver().query(uri, null, null, null, "_id");
                } catch (IllegalArgumentException e) {
                    Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                }
            }
            if (c != null) {
                while (c.moveToNext()) {
                    JSONObject object = new JSONObject();
                    JSONObject contentDict = new JSONObject();

                    UUID dbActionId = UUID.randomUUID();
                    // A malformed action_id, or an action, type or result name that matches no
                    // enum constant, throws IllegalArgumentException, which is not caught here.
                    dbActionId = UUID.fromString(c.getString(c.getColumnIndex("action_id")));

                    MonitorAction dbAction = MonitorAction.valueOf(c.getString(c.getColumnIndex("action")));
                    SystemMonitor.ActionType dbType = SystemMonitor.ActionType.valueOf(c.getString(c.getColumnIndex("type")));
                    long dbTriggeredAt = c.getLong(c.getColumnIndex("triggered_at"));
                    String dbTrigger = c.getString(c.getColumnIndex("trigger"));
                    String dbExtInfo = c.getString(c.getColumnIndex("ext_info"));
                    JSONObject dbExtInfoJSON = new JSONObject();
                    try {
                        // An ext_info value that fails to parse is sent as an empty object.
                        dbExtInfoJSON = new JSONObject(dbExtInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SystemMonitor.ActionResult dbResult = SystemMonitor.ActionResult.valueOf(c.getString(c.getColumnIndex("result")));

                    try {
                        // Each row becomes an entry with id, timestamp, the fixed category SYSTEM
                        // and source MONITORING, plus the row's columns under content_dict; id
                        // carries _id for the later delete.
                        object.put("id", c.getLong(c.getColumnIndex("_id")));
                        object.put("timestamp", dbTriggeredAt);
                        object.put("category", Logger.Category.SYSTEM.name());
                        object.put("source", Logger.Type.MONITORING.name());

                        contentDict.put("action_id", dbActionId);
                        contentDict.put("action", dbAction.name());
                        contentDict.put("type", dbType.name());
                        contentDict.put("triggered_at", dbTriggeredAt);
                        contentDict.put("trigger", dbTrigger);
                        contentDict.put("ext_info", dbExtInfoJSON);
                        contentDict.put("result", dbResult.name());
                        object.put("content_dict", contentDict);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                c.close();
            }
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "MonitoringSync", "queryData()",
                    "Doesn't sync monitoring according to black list");
        }
        return array;
    }
	
	
}
