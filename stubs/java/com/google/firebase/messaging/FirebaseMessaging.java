/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
 * which no Maven registry serves. It makes one token per install (kept in the app's private
 * prefs; the first time, the app's messaging service hears onNewToken) and delivers messages to
 * the app as the real service would: deliverMessage finds the service the manifest declares for
 * com.google.firebase.MESSAGING_EVENT, creates it with the app's context and calls
 * onMessageReceived with a RemoteMessage of the given data.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String PREF_TOKEN = "token";

    private static FirebaseMessaging sInstance;

    private final Context mContext;

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    /**
     * The instance of the default FirebaseApp (which must be initialised, as with the real one).
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The install's token, made and stored on the first call; that first time the app's messaging
     * service hears onNewToken (on the main thread, after this returns).
     */
    public Task<String> getToken() {
        String token;
        boolean isNew = false;
        synchronized (this) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            token = prefs.getString(PREF_TOKEN, null);
            if (token == null) {
                token = makeToken();
                prefs.edit().putString(PREF_TOKEN, token).commit();
                isNew = true;
            }
        }
        if (isNew) {
            final String newToken = token;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    FirebaseMessagingService service = createMessagingService(mContext);
                    if (service != null) {
                        service.onNewToken(newToken);
                        service.onDestroy();
                    }
                }
            });
        }
        return Tasks.forResult(token);
    }

    /**
     * Delivers a data message to the app's messaging service on the calling thread, as a push
     * from the server would arrive. Returns false when the app declares no such service.
     */
    public static boolean deliverMessage(Context context, Map<String, String> data) {
        FirebaseMessagingService service = createMessagingService(context.getApplicationContext());
        if (service == null) {
            Log.w(TAG, "deliverMessage: no service for " + FirebaseMessagingService.ACTION_MESSAGING_EVENT);
            return false;
        }
        Bundle bundle = new Bundle();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        try {
            service.onMessageReceived(new RemoteMessage(bundle));
        } finally {
            service.onDestroy();
        }
        return true;
    }

    /**
     * Creates the service the manifest declares for MESSAGING_EVENT, with the app's context.
     */
    private static FirebaseMessagingService createMessagingService(Context context) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null) {
            return null;
        }
        for (ResolveInfo info : services) {
            if (info.serviceInfo == null) {
                continue;
            }
            try {
                Class<?> serviceClass = Class.forName(info.serviceInfo.name, true, context.getClassLoader());
                if (!FirebaseMessagingService.class.isAssignableFrom(serviceClass)) {
                    continue;
                }
                FirebaseMessagingService service = (FirebaseMessagingService) serviceClass.getDeclaredConstructor().newInstance();
                service.attachContext(context);
                service.onCreate();
                return service;
            } catch (Exception e) {
                Log.e(TAG, "cannot create " + info.serviceInfo.name, e);
            }
        }
        return null;
    }

    /**
     * A random token in the shape of a registration token: an instance part, ':' and a longer
     * random part.
     */
    private static String makeToken() {
        SecureRandom random = new SecureRandom();
        byte[] instance = new byte[16];
        byte[] body = new byte[100];
        random.nextBytes(instance);
        random.nextBytes(body);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString(instance, flags) + ":APA91b" + Base64.encodeToString(body, flags);
    }
}
