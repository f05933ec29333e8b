/*
 * Receives Firebase Cloud Messaging callbacks: a refreshed token either re-registers with the
 * connection singleton or starts a background login, and each incoming message is handed to the
 * push SDK.
 */
package com.pridevex.mydays;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvivel.standalonesdk.events.LorvivelEvent;
import com.lorvivel.standalonesdk.service.LorvivelPushHandler;
import com.pridevex.mydays.helpers.WorkHelper;

public class MyDaysFireBaseInstanceIdService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The else belongs to the inner if: a missing instance does nothing, a logged-in one
        // re-registers for push, and otherwise a background login starts.
        if (LorvivelConnection.getInstance() != null)
            if (LorvivelConnection.getInstance().isLoggedIn())
                LorvivelConnection.getInstance().registerFcm();
            else
                LorvivelConnection.getInstance().authenticateBackground(getApplicationContext(), null);
    }

    /**
     * Pushes of the Lorvivel server go to the SDK; an event it hands back goes on to the
     * event reminders and to the CTA manager.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        LorvivelEvent event = LorvivelPushHandler.handlePush(getApplicationContext(), remoteMessage.getData());
        // A null event means the SDK produced nothing to act on, so no analytics, work or CTA
        // update happens; otherwise the event name travels in the extras to the work started by
        // WorkHelper.
        if (event != null) {
            Analytics.logEvent(getApplicationContext(), Analytics.EVENT_NAME_LORVIVEL_PUSH_RECEIVED);
            Bundle extras = new Bundle();
            extras.putString(LorvivelEventsRemindersIntentService.EXTRA_EVENT_NAME, event.getEventName());
            WorkHelper.executeWork(getApplicationContext(), LorvivelEventsRemindersIntentService.class,
                    LorvivelEventsRemindersWorker.class, extras);
            LorvivelCTAManager.init(getApplicationContext()).newLorvivelEvent(event);
        }
    }
}
