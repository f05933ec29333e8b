package com.lorvivel.core.monitoring;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Records how one collection or sync action went. Extra information gathered while the action
 * runs (addExtInfo, recordFailure) goes into ext_info; insertRecord writes the whole record as one
 * row of the "monitoring" table, which MonitoringSync uploads. Enum values are stored by name.
 */
public class SystemMonitor {

    public enum ActionType {
        AR,
        AWARENESS,
        BLUETOOTH,
        CHANNELS,
        CH_AR,
        CH_IDLES,
        CH_FENCES,
        CH_AP,
        CH_LOCATION,
        CH_SENSORS,
        CH_TRANSIT,
        CH_AWARENESS,
        CH_CHARGER_STATE,
        CH_SCREEN_STATE,
        CH_AIRPLANE_STATE,
        CH_BTS_CONNECTED,
        CH_BTS_SCAN,
        WIFI,
        FENCE,
        GOOGLE_API_CLIENT,
        LOCATION_ONGOING
    }

    public enum ActionResult {
        SUCCESS,
        FAILURE
    }

    public enum Info {
        NONE,
        CONNECT,
        COMPLETE,
        CHUNK,
        IN_PROCESS,
        EXIST_DATA,
        NO_DATA,
        NOT_LOGGED_IN,
        DC_INTERVAL,
        DC_SYNC_REMOTELY_DISABLED,
        NETWORK_ERROR,
        NO_INTERNET,
        NO_AR_PERMISSION,
        NO_LOCATION_PERMISSION,
        NO_BT,
        BT_DISABLED,
        WIFI_DISABLED
    }

    public static final String TAG = "SystemMonitor";

    public final UUID actionId = UUID.randomUUID();
    public final String trigger;
    public MonitorAction action;
    public ActionType actionType;
    public ActionResult result;
    public long triggeredAt;
    public final JSONObject extInfo = new JSONObject();

    public SystemMonitor() {
        this(null);
    }

    /**
     * @param trigger what started the action, for example the sync source name.
     */
    public SystemMonitor(String trigger) {
        this.trigger = trigger;
    }

    public void start(Context context, MonitorAction action, ActionType actionType) {
        this.action = action;
        this.actionType = actionType;
        this.triggeredAt = LorvivelTimeStampUtil.getInstance().getTime(context);
    }

    /**
     * Adds the state of one part of the action (for example one channel of a sync) to ext_info.
     */
    public synchronized void addExtInfo(Context context, ActionType type, Info info) {
        try {
            extInfo.put(type.name(), info.name());
        } catch (JSONException e) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.SYSTEM, TAG, "addExtInfo", e);
        }
    }

    /**
     * Marks the action as failed and keeps the message, the code and the infos in ext_info. Nothing
     * is written until insertRecord.
     */
    public synchronized void recordFailure(String message, int code, Info... infos) {
        result = ActionResult.FAILURE;
        try {
            if (message != null) {
                extInfo.put("message", message);
            }
            extInfo.put("code", code);
            if (infos != null && infos.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (Info info : infos) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(info.name());
                }
                extInfo.put("info", sb.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fail(Context context, String message, int code, Info info) {
        recordFailure(message, code, info);
        insertRecord(context);
    }

    public void fail(Context context, Info info) {
        recordFailure(null, 0, info);
        insertRecord(context);
    }

    public void succeed(Context context, Info info) {
        finish(context, info);
    }

    /**
     * Ends the action successfully with the given info and writes the record.
     */
    public synchronized void finish(Context context, Info info) {
        result = ActionResult.SUCCESS;
        try {
            extInfo.put("info", info.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insertRecord(context);
    }

    /**
     * Writes the record as one row of the "monitoring" table. A record that was never started has
     * no action or type and is not written.
     */
    public synchronized void insertRecord(Context context) {
        if (context == null || action == null || actionType == null) {
            return;
        }
        if (result == null) {
            result = ActionResult.SUCCESS;
        }
        ContentValues values = new ContentValues();
        values.put("triggered_at", triggeredAt);
        values.put("trigger", trigger);
        values.put("action", action.name());
        values.put("action_id", actionId.toString());
        values.put("type", actionType.name());
        values.put("result", result.name());
        values.put("ext_info", extInfo.toString());
        DatabaseHelper.insert(context.getApplicationContext(), "monitoring", values);
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.SYSTEM, Logger.Type.MONITORING, TAG, "insertRecord",
                action.name() + " " + actionType.name() + " " + result.name() + " " + extInfo.toString());
    }
}
