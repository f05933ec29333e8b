package com.lorvivel.internal;

import android.content.ContentValues;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONObject;

/**
 * Base for engagement records. Subclasses supply the id, the database row and the JSON.
 */
public abstract class EngagementRecord {
    public long timestamp;
    public String label;
    public LorvivelEngagementType type;
    public int status;

    public abstract int getId();

    public abstract ContentValues toContentValues();

    public abstract JSONObject toJson();
}
