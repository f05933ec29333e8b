package com.lorvivel.internal;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for NativeLibLoader under Robolectric, named in robolectric.properties. There the SQLite
 * bindings are the stand-ins under stubs/java/org/sqlite, which hand on to android.database.sqlite
 * and need no native library, and the app has no native library directory; so loading "sqliteX"
 * loads nothing. On a device NativeLibLoader runs as written.
 */
@Implements(value = NativeLibLoader.class, isInAndroidSdk = false)
public class ShadowNativeLibLoader {

    @Implementation
    protected static void loadSqliteLibrary(Context context) {
    }
}
