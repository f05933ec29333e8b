/*
 * Interface with no members, usable only as a marker type.
 */
package com.lorvivel.internal;

public interface EmptyMarker {
}
