package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateCallBack;

/**
 * Result of LorvivelApiClient.authenticate. Both methods are called off the main thread.
 */
public interface AnonymousAuthenticateCallBack extends BaseAuthenticateCallBack {

    void onSuccess(AnonymousAuthenticateData data);
}
