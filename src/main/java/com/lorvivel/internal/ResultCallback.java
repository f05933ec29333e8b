package com.lorvivel.internal;

/**
 * Carries only a true/false outcome, with no error detail.
 */
public interface ResultCallback {
    void onResult(boolean result);
}
