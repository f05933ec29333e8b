package com.lorvivel.internal;

/**
 * Shared empty arrays, so callers need not allocate one each time.
 */
public final class EmptyArrays {

    public static final FenceRule[] FENCE_RULES = new FenceRule[0];

    public static FenceRule[] empty() {
        return FENCE_RULES;
    }
}
