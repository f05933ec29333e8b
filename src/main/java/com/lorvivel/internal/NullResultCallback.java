package com.lorvivel.internal;

/**
 * parseErrorBody discards the error body, so the listener hears only the fixed error text.
 */
public class NullResultCallback extends CallbackRequest {
    public NullResultCallback(ResponseListener responseListener, Object tag) {
        super(responseListener, tag);
    }

    @Override
    public void parseErrorBody(String errorBody) {
    }
}
