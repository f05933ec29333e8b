package com.lorvivel.internal;

/**
 * Outcome of a data collection or scan: onStart when it has finished with data, onError with a
 * code and a message when it could not be done.
 */
public interface NetworkCallback {
    void onStart();

    void onError(int code, String message);
}
