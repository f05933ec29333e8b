package com.lorvivel.internal;

/**
 * Carries only a true/false outcome, with no error detail.
 */
public interface BooleanResultCallback {
    void onResult(boolean result);
}
