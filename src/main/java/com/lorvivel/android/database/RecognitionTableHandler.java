/*
 * Stores and reads detected activity records in the recognition table. saveRecognition turns a
 * DetectedActivityData into a row and keeps its two JSON arrays as text, and parseRecognition
 * rebuilds the object from a cursor row, so the two must agree on column names. queryRecords
 * replaces the base paging so that each row is serialized through parseRecognition and
 * DetectedActivityData.toJson. It returns the first and last ids, so deleteByIdRange can drop the
 * same span.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.DetectedActivityData;
import com.lorvivel.internal.TimeRangeBatch;

import org.json.JSONArray;
import org.json.JSONException;

public class RecognitionTableHandler extends BaseTableHandler {

    public static RecognitionTableHandler instance = null;

    public static RecognitionTableHandler getInstance() {
        if (instance == null) instance = new RecognitionTableHandler();
        return instance;
    }

    @Override
    public String getTableName() {
        return "recognition";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    public void saveRecognition(Context context, DetectedActivityData detectedActivityData) {

        ContentValues contentValues = new ContentValues();
        contentValues
                .put("activity_type", detectedActivityData.activityType);
        contentValues
                .put("confidence", detectedActivityData.confidence);
        contentValues.put("name", detectedActivityData.name);
        contentValues.put("timestamp", detectedActivityData.start);
        contentValues.put("source", detectedActivityData.source);
        contentValues.put("synced_with_server", "no");
        // Both arrays must be non-null; they are stored as JSON text, which parseRecognition
        // parses back into arrays.
        contentValues.put("subActivityList",detectedActivityData.subActivities.toString());
        contentValues.put("probable_activities",detectedActivityData.probableActivities.toString());

        DatabaseHelper.insert(context, "recognition", contentValues);


    }

    @Override
    public TimeRangeBatch queryRecords(Context context, String timestamp, SyncSource source) {
        TimeRangeBatch ret = null;
        JSONArray jsonArray = new JSONArray();

        long[] timestamps = new long[]{0, 0};


        String[] selection = null;

        String limit = String.valueOf(500);
        Cursor cursor;
        if (TextUtils.isEmpty("recognition")) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "query()", "Params or table name cannot be empty, query is ignored");
            cursor = null;
        } else {
            // This is the same query as in the base class: up to 500 rows, sorted by id.
            Uri uri = DatabaseHelper.buildTableUri(context, "recognition", "id", null, limit);
            try {
                cursor = context.getContentResolver().query(uri, null, null, selection, "id");
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                cursor = null;
            }
        }

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                long id = 0;
                while (!cursor.isAfterLast()) {
                    id = cursor.getLong(cursor.getColumnIndex("id"));
                    // As in the base class, the batch runs from the first non-zero id to the last
                    // row's id; rows 3, 4 and 9 give a batch from 3 to 9.
                    if (timestamps[0] == 0) {
                        timestamps[0] = id;
                    }
                    DetectedActivityData data = parseRecognition(context, cursor);
                    // An exception from parsing or from toJson ends the loop, and the method
                    // returns null, because ret is set only after the loop.
                    jsonArray.put(data.toJson());
                    cursor.moveToNext();
                }
                if (jsonArray.length() != 0) {
                    ret = new TimeRangeBatch(timestamps[0], id, jsonArray);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * The five required columns are read directly, and getColumnIndex gives -1 for a missing
     * column, so those five must exist. The two array columns are checked first; a missing column,
     * a null value or bad JSON leaves the arrays as the DetectedActivityData constructor set them.
     */
    public final DetectedActivityData parseRecognition(Context context, Cursor cursor) {
        DetectedActivityData detectedData = new DetectedActivityData(context);
        String activityName = cursor.getString(cursor.getColumnIndex("name"));
        detectedData.name = activityName;
        int activityType = cursor.getInt(
                cursor.getColumnIndex("activity_type"));
        detectedData.activityType = activityType;
        int confidence = cursor.getInt(
                cursor.getColumnIndex("confidence"));
        detectedData.confidence = confidence;
        long timestamp = cursor.getLong(
                cursor.getColumnIndex("timestamp"));
        detectedData.start = timestamp;
        String source = cursor.getString(
                cursor.getColumnIndex("source"));
        detectedData.source = source;

        try {
            int index = cursor.getColumnIndex("subActivityList");
            if (index != -1) {
                String subActivitiesArrStr = cursor.getString(index);

                if (subActivitiesArrStr != null) {
                    detectedData.subActivities = new JSONArray(subActivitiesArrStr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            int index = cursor.getColumnIndex("probable_activities");
            if (index != -1) {
                String probableActivitiesArrStr = cursor.getString(index);
                if (probableActivitiesArrStr != null) {
                    detectedData.probableActivities = new JSONArray(probableActivitiesArrStr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return detectedData;
    }
}
