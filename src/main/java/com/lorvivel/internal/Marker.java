package com.lorvivel.internal;

/**
 * Declares no members; types use it only as a tag.
 */
public interface Marker {
}
