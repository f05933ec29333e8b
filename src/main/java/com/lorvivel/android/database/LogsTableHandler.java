/*
 * Writes log entries to the logs table, serializes them for upload and deletes an uploaded batch
 * by id range. insertLog stamps each entry with the time from LorvivelTimeStampUtil as returned,
 * and toJson emits the timestamp, category, source and content. deleteLogsInRange then removes
 * every row whose id lies between the ids of the first and last objects in the sent array. One
 * shared handler is created lazily by getInstance.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogsTableHandler extends BaseTableHandler {

    public static LogsTableHandler instance;

    public LogsTableHandler() {
    }

    public static LogsTableHandler getInstance() {
        if (instance == null) {
            instance = new LogsTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "logs";
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource syncSource) {
        JSONObject finalObj = new JSONObject();
        try {
            finalObj.put("timestamp", cursor.getLong(cursor.getColumnIndex("timestamp")));
            finalObj.put("category", cursor.getString(cursor.getColumnIndex("category")));
            finalObj.put("source", cursor.getString(cursor.getColumnIndex("source")));
            finalObj.put("content", cursor.getString(cursor.getColumnIndex("content")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return finalObj;
    }

    public void insertLog(Context context,
                          Logger.Category category,
                          String source,
                          String content) {

        ContentValues values = new ContentValues();
        // Stored as returned, without the division by 1000 that the other handlers apply.
        long timeStamp = LorvivelTimeStampUtil.getInstance().getTime(context);
        values.put("timestamp", timeStamp);
        // The enum name is stored; for example, Logger.Category.DATABASE becomes "DATABASE".
        values.put("category", category.name());
        values.put("source", source);
        values.put("content", content);

        DatabaseHelper.insert(context, getTableName(), values);
    }

    /**
     * Elements must be JSON objects that carry an "id"; a missing id reads as 0. The array must be
     * in ascending id order: ids 10 to 15 delete rows 10 through 15 inclusive, including any rows
     * not in the array, while a descending array makes BETWEEN match nothing. Null or empty input
     * does nothing.
     */
    public void deleteLogsInRange(Context context, JSONArray logsArr) {
        if (logsArr != null && logsArr.length() > 0) {
            try {
                JSONObject firstLog = (JSONObject) logsArr.get(0);
                long firstId = firstLog.optLong("id");
                JSONObject lastLog = (JSONObject) logsArr.get(logsArr.length() - 1);
                long lastId = lastLog.optLong("id");

                String where = "id BETWEEN ? AND ?";
                // Both ids are passed as bound arguments, not concatenated into the SQL.
                DatabaseHelper.delete(context, getTableName(), where, new String[]{String.valueOf(firstId), String.valueOf(lastId)});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
