package com.lorvivel.internal;

/**
 * Completion callback that carries no result or error.
 */
public interface Callback2 {
    void onComplete();
}
