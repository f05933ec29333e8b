package com.lorvivel.internal;

import android.content.Context;

import java.util.List;

public class EngagementStore {

	public boolean insertEngagement(Context context, EngagementRecord engagement) {
		long result = DatabaseHelper.insert(context, "lorvivel_engagements", engagement.toContentValues());
		return result > 0;
	}
	
	/**
	 * Expects a non-empty list with the newest record first. It deletes every row whose _id lies
	 * between the last entry's id and the first entry's id.
	 */
	public int deleteEngagements(Context context, List<EngagementRecord> engagements) {
		EngagementRecord first = engagements.get(engagements.size() - 1);// oldest record
		EngagementRecord last = engagements.get(0);//latest record
		int deleted = DatabaseHelper.delete(context, "lorvivel_engagements", "_id BETWEEN ? AND  ? ", new String[]{String.valueOf(first.getId()), String.valueOf(last.getId())});

		return deleted;
	}
	
}
