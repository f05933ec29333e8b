/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
 * (com.google.firebase:firebase-messaging), which no Maven registry serves. The app subclasses it
 * and declares the subclass in the manifest for com.google.firebase.MESSAGING_EVENT; messages
 * reach it through FirebaseMessaging.deliverMessage, and onNewToken when FirebaseMessaging makes
 * the install's token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /**
     * Called for every message delivered to the app.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Called when the install's token is made.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gives an instance made by FirebaseMessaging (not by the system) its context.
     */
    void attachContext(Context base) {
        attachBaseContext(base);
    }
}
