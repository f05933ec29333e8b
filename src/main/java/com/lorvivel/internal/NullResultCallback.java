package com.lorvivel.internal;

/**
 * parseErrorBody discards the error body, so the listener hears only the fixed error text.
 */
public class NullResultCallback extends CallbackRequest {
    public NullResultCallback(ResponseListener responseListener, Object obj) {
        super(responseListener, obj);
    }

    @Override
    public void parseErrorBody(String str) {
    }
}
