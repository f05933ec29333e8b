/*
 * Plain mutable holder for one record's id, type, name, string payload and timestamp.
 */
package com.lorvivel.internal;

public class UploadRecord {
	public String id;
	public String type;
	public String name;
	public String payload;
	public long timestamp;
}
