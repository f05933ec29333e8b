/*
 * Lazily created shared handler for the sourced-state table named airplane_mode_state; the base
 * handler does the storage and this class sets only the table name.
 */
package com.lorvivel.internal;

import com.lorvivel.android.database.SourcedStateTableHandler;

public class AirplaneModeStateRecord extends SourcedStateTableHandler {
	
	public static AirplaneModeStateRecord instance;

	@Override
	public String getTableName() {
		return "airplane_mode_state";
	}
	
	public static AirplaneModeStateRecord getInstance() {
		if (instance == null) 
			instance = new AirplaneModeStateRecord();
		
		return instance;
	}

}
