/*
 * Groups upload records under one device-info header; the no-argument constructor starts with an
 * empty list of capacity 10.
 */
package com.lorvivel.internal;

import java.util.ArrayList;
import java.util.List;

public class DataBatch {
	public NetworkDeviceInfo header;
	public List<UploadRecord> items;

	public DataBatch() {
		items = new ArrayList<>(10);
	}

	public DataBatch(NetworkDeviceInfo header, List<UploadRecord> items) {
		this.header = header;
		this.items = items;
	}
}
