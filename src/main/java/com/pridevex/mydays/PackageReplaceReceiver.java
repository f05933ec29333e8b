/*
 * Reacts to a broadcast by restoring the Lorvivel session state. With a logged-in user it
 * refreshes the CTA subscription and the Crashlytics user ID. Otherwise it clears the logout flag,
 * initialises Firebase and starts background authentication.
 */
package com.pridevex.mydays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PackageReplaceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences upgradePrefs  = context.getSharedPreferences("UPGRADE_PREFS", Context.MODE_PRIVATE);

        // When logged in, renews the CTA event subscription and tags Crashlytics with the Lorvivel
        // user ID once that ID is ready.
        if (LorvivelConnection.getInstance().isLoggedIn() ) {
            LorvivelConnection.getInstance().subscribeToCTAEvents();

            LorvivelConnection.getInstance().getLorvivelUserId(new LorvivelConnection.onUserIdIsReady() {
                @Override
                public void userIdIsReady(String userId) {
                    // Sets the Crashlytics user ID to the Lorvivel user ID handed to this
                    // callback.
                    FirebaseCrashlytics.getInstance().setUserId(userId);
                }
            });

        }else{
            // Resets should_logout in UPGRADE_PREFS to false before authenticating; apply writes
            // the change asynchronously.
            upgradePrefs.edit().putBoolean("should_logout", false).apply();
            FirebaseApp.initializeApp(context);
            LorvivelConnection.getInstance().authenticateBackground(context, null);


        }
    }
}
