/*
 * Callback with a single hook to run when an operation completes.
 */
package com.lorvivel.internal;

public interface CompletionCallback {
    void onComplete();
}
