/*
 * Looks up subscription identifiers for an event and app pair in the event subscribers table,
 * through the content resolver, as a lazily created singleton. Its rows are exempt from age-based
 * erasing, and it keeps the base toJson.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.DatabaseHelper;

import java.util.ArrayList;

public class EventSubscribersTableHandler extends BaseTableHandler {
    public static EventSubscribersTableHandler instance = null;

    public static EventSubscribersTableHandler getInstance() {
        if (instance == null) {
            instance = new EventSubscribersTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "event_subsribers";
    }

    public ArrayList<String> getSubscriptionIds(Context context, String eventId, String appId) {
        ArrayList<String> ids = new ArrayList<>();

        // Both values are bound as arguments, so each must match exactly; the sort order is null,
        // so no order is requested.
        String selection = "event_id = ? AND app_id = ?";
        String[] selectionArgs = new String[]{eventId, appId};
        Cursor cursor = null;
        if (TextUtils.isEmpty("event_subsribers")) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "query()", "Params or table name cannot be empty, query is ignored");
        } else {
            Uri uri = DatabaseHelper.buildTableUri(context, "event_subsribers", null, null, null);
            try {
                cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
            }
        }

        // If the query throws or returns no cursor, the method still returns an empty list rather
        // than null; a read error keeps whatever ids were collected before it.
        if (cursor != null){
            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    ids.add(cursor.getString(cursor.getColumnIndex("subscription_identifier")));
                    cursor.moveToNext();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
        // Do not erase eventSubscribes table
    }
    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }
}
