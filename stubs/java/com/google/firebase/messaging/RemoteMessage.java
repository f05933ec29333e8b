/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
 * which no Maven registry serves: one received message and its data payload. Only the members
 * the project needs.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle mBundle;
    private Map<String, String> mData;

    /**
     * As the real class: a message made of the string entries of a bundle.
     */
    public RemoteMessage(Bundle bundle) {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    /**
     * The message's data payload (key/value pairs), never null.
     */
    public Map<String, String> getData() {
        if (mData == null) {
            Map<String, String> data = new HashMap<String, String>();
            for (String key : mBundle.keySet()) {
                Object value = mBundle.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
            mData = Collections.unmodifiableMap(data);
        }
        return mData;
    }
}
