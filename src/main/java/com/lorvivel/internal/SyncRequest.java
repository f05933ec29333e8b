/*
 * Describes one sync: the types to run, whether it is forced, a listener and a random UUID made at
 * construction. Passing no types gives an empty list.
 */
package com.lorvivel.internal;

import com.lorvivel.networkproxy.sync.SyncType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class SyncRequest {
	public ArrayList<SyncType> syncTypes;
	public boolean forced;
	public RequestIdListener listener;
	public UUID requestId = UUID.randomUUID();

	public SyncRequest(boolean forced, SyncType... syncTypes) {
		this.forced = forced;
		this.syncTypes = new ArrayList<>(syncTypes.length);
		this.syncTypes.addAll(Arrays.asList(syncTypes));
	}
}
