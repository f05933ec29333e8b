package com.pridevex.mydays;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyDaysFireBaseInstanceIdService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // After a token change, a logged-in connection re-registers for push. Otherwise a
        // background authentication is tried.
        if (LorvivelConnection.getInstance() != null)
            if (LorvivelConnection.getInstance().isLoggedIn())
                LorvivelConnection.getInstance().registerFcm();
            else
                LorvivelConnection.getInstance().authenticateBackground(getApplicationContext(), null);
    }
}
