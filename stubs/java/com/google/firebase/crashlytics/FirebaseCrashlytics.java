/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no Maven
 * registry serves. Plain: it keeps the user id for the log only and reports nothing. Only the
 * members the project calls.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics sInstance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public void setUserId(String identifier) {
        Log.v(TAG, "setUserId: " + identifier);
    }
}
