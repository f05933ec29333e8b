/*
 * Feature engagement event that adds an action string to the base event's database row, cursor
 * loading and JSON form. It sets its type to FEATURE when constructed.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureEngagement extends EngagementEvent {

	public String action;

	public FeatureEngagement(Context context) {
		super(context);
		this.type = LorvivelEngagementType.FEATURE;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		super.loadFromCursor(cursor);

		// Read after the base fields; the cursor's query must select an action column, because
		// getColumnIndex returns -1 for a column it lacks.
		action = cursor.getString(cursor.getColumnIndex("action"));
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();

		values.put("action", action);

		return values;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();

		try {
			json.put("action", action);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
