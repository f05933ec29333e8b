/*
 * Adds nothing of its own; listener and key go to ErrorResponseListener.
 */
package com.lorvivel.internal;

public class CallbackRequest extends ErrorResponseListener {

    public CallbackRequest(ResponseListener listener, Object key) {
        super(listener, key);
    }
}
