/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvivel.internal;

public class Stub {
}
