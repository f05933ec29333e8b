/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which no Maven
 * registry serves. Plain: it only keeps the application context that the other Firebase
 * stand-ins use. Only the members the project calls.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sDefaultApp;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Initialises the default app once; later calls return the same app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefaultApp == null) {
            Context appContext = context.getApplicationContext();
            sDefaultApp = new FirebaseApp(appContext != null ? appContext : context);
        }
        return sDefaultApp;
    }

    /**
     * The default app. The manifest's FirebaseInitProvider initialises it when the process starts;
     * where the host ran no content providers, it is initialised here with the process's
     * Application, as the provider would have done. Like the real one it throws when there is no
     * application to initialise it with.
     */
    public static synchronized FirebaseApp getInstance() {
        if (sDefaultApp == null) {
            Context application = currentApplication();
            if (application == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            initializeApp(application);
        }
        return sDefaultApp;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
