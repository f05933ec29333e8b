/*
 * Represents one engagement record in two forms: a SQLite row, written by toContentValues and read
 * back by loadFromCursor, and a JSON body built by toJson. A new event takes its timestamp from
 * LorvivelTimeStampUtil divided by 1000. The label comes from EngagementRecord, and callers fill
 * the remaining fields.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.core.engagement.LorvivelEngagementType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EngagementEvent  extends EngagementRecord {
    public String value;
    public String sdkVersion;
    public String appVersion;
    public String instanceId;
    public int id;

    /**
     * A new event starts as ATTEMPT with id -1. loadFromCursor replaces the id with the row's
     * _id.
     */
    public EngagementEvent(Context context) {
        super();
        this.timestamp = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000;
        this.type = LorvivelEngagementType.ATTEMPT;
        this.id = -1;
    }
    @Override
    public int getId() {
        return id;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("timestamp", this.timestamp);
        // Stored as an ordinal, which loadFromCursor reads back by index. Reordering or removing
        // LorvivelEngagementType constants changes the meaning of stored rows.
        contentValues.put("type", this.type.ordinal());
        contentValues.put("sdk_version", this.sdkVersion);
        contentValues.put("app_version", this.appVersion);
        // Empty or null value, label and instanceId are not put, so those columns get whatever the
        // table gives an omitted column.
        if (!TextUtils.isEmpty(this.value))
            contentValues.put("value", this.value);
        if (!TextUtils.isEmpty(this.label))
            contentValues.put("feature_name", this.label);
        if (!TextUtils.isEmpty(this.instanceId))
            contentValues.put("instance_id", this.instanceId);
        return contentValues;
    }

    @Override
    public JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("timestamp", this.timestamp);
            // The JSON type is the enum name lowercased, e.g. ATTEMPT becomes "attempt", while the
            // row stores the ordinal.
            body.put("type", this.type.name().toLowerCase());
            body.put("sdkVersion", this.sdkVersion);
            body.put("appVersion", this.appVersion);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so the caller gets an exception rather than a
            // partial body.
            throw new RuntimeException(e);
        }
        try {
            if (!TextUtils.isEmpty(label)) {
                body.put("featureName", this.label);
            }
            if (!TextUtils.isEmpty(instanceId)) {
                body.put("instanceId", this.instanceId);
            }
            // Unlike the other optional fields, value has no emptiness check: an empty string is
            // sent as "", and with org.json a null value leaves the key out.
            body.put("value", this.value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return body;
    }

    public void loadFromCursor(Cursor cursor) {
        // The cursor must be positioned on a row and include every column read below;
        // getColumnIndex gives -1 for an absent column.
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        int typeInt = cursor.getInt(cursor.getColumnIndex("type"));
        // The stored ordinal indexes values() directly; a number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        this.type = LorvivelEngagementType.values()[typeInt];
        this.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        this.sdkVersion = cursor.getString(cursor.getColumnIndex("sdk_version"));
        this.appVersion = cursor.getString(cursor.getColumnIndex("app_version"));
        this.value = cursor.getString(cursor.getColumnIndex("value"));
        this.label = cursor.getString(cursor.getColumnIndex("feature_name"));
        this.instanceId = cursor.getString(cursor.getColumnIndex("instance_id"));
    }
}
