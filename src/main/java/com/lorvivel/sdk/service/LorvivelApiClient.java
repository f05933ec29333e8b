package com.lorvivel.sdk.service;

import android.content.Context;
import android.content.ServiceConnection;

import com.lorvivel.sdk.util.Builder;

/**
 * Base of the Lorvivel clients. It holds the application context and the app's credentials, and
 * the binder of the Lorvivel app's service while a client is connected to it. The standalone
 * client never connects, so for it isConnected is false and disconnect does nothing.
 */
public class LorvivelApiClient {

    protected Context mContext;

    private String mAppUid;
    private String mAppSecret;

    /**
     * The Lorvivel app's service while connected, else null.
     */
    protected LorvivelServiceBinder mServiceBinder;

    /**
     * The connection bound to the Lorvivel app's service, else null.
     */
    protected ServiceConnection mServiceConnection;

    protected LorvivelApiClient() {
    }

    public LorvivelApiClient(Builder builder) {
        mContext = builder.getContext();
    }

    public String getAppUid() {
        return mAppUid;
    }

    public void setAppUid(String appUid) {
        mAppUid = appUid;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * True while the binder of the Lorvivel app's service is held and its process is alive.
     */
    public boolean isConnected() {
        return mServiceBinder != null && mServiceBinder.asBinder().isBinderAlive();
    }

    public LorvivelServiceBinder getLorvivelServiceBinder() {
        return mServiceBinder;
    }

    /**
     * Unbinds from the Lorvivel app's service if bound, and drops its binder.
     */
    public void disconnect() {
        if (mServiceConnection != null && mContext != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = null;
        mServiceBinder = null;
    }
}
