package com.lorvivel.internal;

/**
 * onResult discards the result, so the listener hears nothing from a successful call.
 */
public class NullResultCallback extends CallbackRequest {
    public NullResultCallback(ResponseListener responseListener, Object obj) {
        super(responseListener, obj);
    }

    @Override
    public void onResult(String str) {
    }
}
