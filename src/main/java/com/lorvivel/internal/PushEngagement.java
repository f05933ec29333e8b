/*
 * Push-type engagement that adds an optional trigger JSON object, under the key "trigger", to the
 * base engagement's cursor, ContentValues and JSON forms.
 */
package com.lorvivel.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.core.engagement.LorvivelEngagementType;

import org.json.JSONException;
import org.json.JSONObject;

public class PushEngagement extends FeatureEngagement {
	public JSONObject trigger;

	public PushEngagement(Context context) {
		super(context);
		this.type = LorvivelEngagementType.PUSH;
		this.label = "push";
		this.action = "push";
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		super.loadFromCursor(cursor);
		// Empty or null text leaves trigger as it was; text that is not valid JSON throws a
		// RuntimeException wrapping the JSONException instead of being skipped.
		String triggerStr = cursor.getString(cursor.getColumnIndex("trigger"));
		if (!TextUtils.isEmpty(triggerStr)) {
			try {
				this.trigger = new JSONObject(triggerStr);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		// Without a trigger the column is left out of the values, not written as null.
		if (this.trigger != null && !TextUtils.isEmpty(this.trigger.toString())) {
			values.put("trigger", this.trigger.toString());
		}
		return values;
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = super.toJson();
		if (this.trigger != null && !TextUtils.isEmpty(this.trigger.toString())) {
			try {
				// The trigger is nested here as an object, whereas toContentValues stores its
				// string form.
				obj.put("trigger", this.trigger);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		return obj;
	}
}
