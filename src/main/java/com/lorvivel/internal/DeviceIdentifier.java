/*
 * Abstract base that captures the device's Android ID and a logger when built, leaving readValue
 * and writeValue to subclasses. Both locks are static, so one pair is shared by every instance.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.provider.Settings;

import com.lorvivel.android.utils.Logger;

public abstract class DeviceIdentifier {
	public static final Object fileLock = new Object();
	public static final Object cacheLock = new Object();
	public String androidId;
	public Logger logger;

	public DeviceIdentifier(Context context) {
		this.androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
		this.logger = Logger.getInstance(context);
	}

	public abstract String readValue(String value);

	public abstract String writeValue(String value);
}
