/*
 * Lazily created shared handler for the sourced-state table named charging_state; the base handler
 * does the storage and this class sets only the table name.
 */
package com.lorvivel.internal;

import com.lorvivel.android.database.SourcedStateTableHandler;

public class ChargingStateRecord extends SourcedStateTableHandler {
	
	public static ChargingStateRecord instance;

	@Override
	public String getTableName() {
		return "charging_state";
	}
	
	public static ChargingStateRecord getInstance() {
		if (instance == null) {
			instance = new ChargingStateRecord();
		}
		
		return instance;
	}
}
