/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no Maven
 * registry serves. Plain: events and user properties are only written to the log; nothing is
 * sent anywhere. Only the members the project calls.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.v(TAG, "logEvent: " + name + (params != null ? " " + params : ""));
    }

    public void setUserProperty(String name, String value) {
        Log.v(TAG, "setUserProperty: " + name + " = " + value);
    }
}
