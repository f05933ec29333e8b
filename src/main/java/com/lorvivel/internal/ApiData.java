package com.lorvivel.internal;

/**
 * The data of an authenticated API request (the type argument of AuthenticatedRequest). It has no
 * members; each request class carries its own fields.
 */
public interface ApiData {
}
