package com.lorvivel.internal;

import android.content.Context;

import com.android.volley.VolleyError;

public class ConfigFetchRunnable implements Runnable {

    public final AuthFailureManager syncTask;
    public final Context context;
    public final AccessTokenBroadcaster.AuthCallback callback;

    public ConfigFetchRunnable(AuthFailureManager authFailureManager, Context context, AccessTokenBroadcaster.AuthCallback callback) {
        this.syncTask = authFailureManager;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        TokenNetwork tokenNetwork = new TokenNetwork();
        try {
            Token token = tokenNetwork.refreshToken(this.context);
            if (token == null) {
                this.syncTask.reAuthenticate(this.context, false, this.callback);
                return;
            }
            tokenNetwork.saveToken(this.context, token);
            this.syncTask.notifyCallbacks(this.context, true);
        } catch (VolleyError e) {
            this.syncTask.reAuthenticate(this.context, false, this.callback);
        } finally {
            AuthFailureManager.setRefreshing(this.syncTask, false);
        }
    }
}
