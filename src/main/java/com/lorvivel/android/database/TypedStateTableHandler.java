/*
 * Base for tables of typed state rows. It converts each row into a JSON object of type, state,
 * timestamp and real_time, and trims old rows by a timestamp in seconds.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.networkproxy.sync.SyncSource;

import org.json.JSONObject;

public abstract class TypedStateTableHandler extends BaseTableHandler {
    @Override
    public JSONObject toJson(Cursor cursor, SyncSource source) {
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("type", cursor.getString(cursor.getColumnIndex("type")));
            obj.put("state", cursor.getString(cursor.getColumnIndex("state")));
            obj.put("timestamp", cursor.getInt(cursor.getColumnIndex("timestamp")));
            obj.put("real_time", cursor.getInt(cursor.getColumnIndex("real_time")));
        } catch (Exception ex) {
            // A missing column or any read error turns the whole row into null.
            return null;
        }
        return obj;
    }

    /**
     * These rows are stamped in seconds, so the cutoff is compared in seconds.
     */
    @Override
    public void eraseOlderThan(Context context, int days) {
        // No priority check is made, so subclasses are trimmed whatever getPriority returns.
        DatabaseHelper.delete(context, getTableName(), "timestamp <= strftime('%s', 'now', '-" + days + " day') ", null);
    }
}
