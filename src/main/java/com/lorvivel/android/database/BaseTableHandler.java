/*
 * Base for per-table handlers that read, delete and age out rows through DatabaseHelper and the
 * content resolver. Subclasses supply the table name and priority, and usually toJson.
 * queryRecords reads up to 500 rows in id order into a TimeRangeBatch that holds the first and
 * last ids, and deleteByIdRange removes the same id span with the BETWEEN selection.
 * eraseOlderThan trims by a millisecond timestamp column unless the priority is HIGH_NEVER_ERASE.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.TimeRangeBatch;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseTableHandler {
    public enum Priority {
        HIGH_NEVER_ERASE,
        HIGH,
        MEDIUM,
        LOW
    }

    public JSONObject toJson(Cursor cursor, SyncSource source) {
        // The default returns null, which queryRecords then puts into the array for each row.
        return null;
    }

    public abstract String getTableName();

    public String getIdColumn() {return "id";}

    public String getIdRangeSelection() {return "id BETWEEN ? AND ?";}

    public abstract Priority getPriority();

    public TimeRangeBatch queryRecords(Context context, String ds, SyncSource source) {
        TimeRangeBatch ret = null;

        JSONArray jsonArray = new JSONArray();

        long[] timestamps = new long[]{0, 0};


        String[] selection = null;

        String tableName = getTableName();
        String limit = String.valueOf(500);
        String idColumn = getIdColumn();
        Cursor cursor;
        if (TextUtils.isEmpty(tableName)) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "query()", "Params or table name cannot be empty, query is ignored");
            cursor = null;
        } else {
            Uri uri = DatabaseHelper.buildTableUri(context, tableName, idColumn, null, limit);
            try {
                // No selection is given and rows are sorted by id; the id column and the 500-row
                // limit are passed to the URI builder.
                cursor = context.getContentResolver().query(uri, null, null, selection, "id");
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                cursor = null;
            }
        }

        if (cursor != null)
        {
            try {
                cursor.moveToFirst();
                long timestamp = 0;
                while (!cursor.isAfterLast()) {
                    timestamp = cursor.getLong(cursor.getColumnIndex("id"));
                    // Keeps the first non-zero id as the batch start, while timestamp ends as the
                    // last row's id. For ids 7, 8 and 12, the batch runs from 7 to 12 and holds
                    // three objects.
                    if (timestamps[0] == 0) {
                        timestamps[0] = timestamp;
                    }
                    jsonArray.put(toJson(cursor, source));
                    cursor.moveToNext();
                }
                // An empty result returns null rather than an empty batch, and any exception while
                // reading also leaves ret null.
                if (jsonArray.length() != 0) {
                    ret = new TimeRangeBatch(timestamps[0], timestamp, jsonArray);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            finally {
                cursor.close();
            }
        }
        return ret;
    }

    public int deleteByIdRange(Context context, long startTimestamp, long endTimestamp) {
        String selection = getIdRangeSelection();
        String[] selectionArgs = new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp)};

        return DatabaseHelper.delete(context, getTableName(), selection, selectionArgs);
    }

    public void eraseOlderThan(Context context, int days) {
        if (getPriority() != Priority.HIGH_NEVER_ERASE) {
            // Timestamps in this table are in milliseconds, so the SQLite cutoff, which is in
            // seconds, is scaled by 1000; days set to 30 removes rows at or before now minus 30
            // days.
            String selection = "timestamp <= strftime('%s', 'now', '-" + days + " day') * 1000 ";
            DatabaseHelper.delete(context, getTableName(), selection, null);
        }
    }
}
