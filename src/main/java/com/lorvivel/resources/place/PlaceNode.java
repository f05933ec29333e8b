/*
 * Pairs an address string with a creation time; both are set only in the constructor and are read
 * through getters.
 */
package com.lorvivel.resources.place;

public class PlaceNode {

	private String mAddress;
	private long mCreatedAt;

	public PlaceNode(String address, long createdAt) {
		mAddress = address;
		mCreatedAt = createdAt;
	}

	public String getAddress() {
		return mAddress;
	}

	public long getCreatedAt() {
		return mCreatedAt;
	}
}
