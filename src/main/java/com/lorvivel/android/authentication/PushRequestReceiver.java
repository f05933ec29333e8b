/*
 * Handles the retry-push broadcast. When the intent carries the retry action and a non-empty
 * request code, it asks AuthenticateManager to schedule the next push request and then sends the
 * current one at once. The outcome is only logged; any other action, or a missing or empty code,
 * does nothing.
 */
package com.lorvivel.android.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.internal.AuthenticateManager;
import com.lorvivel.internal.ResponseListener;

public class PushRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if("action.alarm.retry_push_request".equals(action)) {
            if(intent.hasExtra("REQUEST_CODE")) {
                final String requestCode = intent.getStringExtra("REQUEST_CODE");
                if (!TextUtils.isEmpty(requestCode)) {
                    AuthenticateManager authState = AuthenticateManager.getInstance(context.getApplicationContext());
                    // The scheduling call comes before the send, so it runs whether or not the
                    // send later fails.
                    authState.schedulePushRequest(context.getApplicationContext());
                    // The receiver's own context goes to the send and to the logging callbacks,
                    // while the manager is obtained through the application context.
                    authState.sendPushRequest(context, requestCode, new ResponseListener() {
                        @Override
                        public void onResultError(String failureReason, Object o) {
                            Logger.log(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "PushRequestReceiver", "sendPushRequest()", "Faield: " + failureReason);
                        }

                        @Override
                        public void onResultSuccess(BaseResponseData baseResponse, Object o) {
                            Logger.log(context, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "PushRequestReceiver", "sendPushRequest()", "Success");
                        }
                    });
                }
            }


        }
    }
}
