/*
 * Pairs a JSON array of items with a start and end time; the constructor stores the caller's
 * array, not a copy.
 */
package com.lorvivel.internal;

import org.json.JSONArray;

public class TimeRangeBatch {
	public JSONArray items;
	public long startTime;
	public long endTime;

	public TimeRangeBatch(long startTime, long endTime, JSONArray items) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.items = items;
	}
}
