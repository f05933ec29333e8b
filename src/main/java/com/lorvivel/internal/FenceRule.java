/*
 * Abstract type with no members; GoogleFenceCollector keeps an array of these.
 */
package com.lorvivel.internal;

public abstract class FenceRule {
}
