package com.lorvivel.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvivel.android.utils.Logger;

/**
 * Gets the device's push registration id in the background when none is stored, then stores it
 * with GcmRegistration and broadcasts it to LorvivelReceiver, as registerFirebaseToken does for an
 * id it already has.
 */
public class DeviceSetupTask extends AsyncTask<Void, Void, String> {

    public final GcmRegistration registration;
    public final String senderId;
    public final Context context;

    public DeviceSetupTask(GcmRegistration registration, String senderId, Context context) {
        this.registration = registration;
        this.senderId = senderId;
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, "DeviceSetupTask", "doInBackground", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String registrationId) {
        if (TextUtils.isEmpty(registrationId)) {
            return;
        }
        registration.registrationId = registrationId;
        new CredentialStore().setCredential(context, registrationId, 1);
        registration.storeRegistrationId(context, registrationId);
        registration.broadcastRegistrationId(context);
    }
}
