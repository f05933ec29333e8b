/*
 * Keeps one lazily created InstanceHolder, built on the first getInstance call and returned on
 * every later call.
 */
package com.lorvivel.internal;

public class InstanceHolder {
    public static InstanceHolder instance;

    public static InstanceHolder getInstance() {
        if (instance == null) {
            instance = new InstanceHolder();
        }
        return instance;
    }
}
