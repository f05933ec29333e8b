package com.lorvivel.internal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

/**
 * Stand-in for AndroidKeyStoreWrapper under Robolectric, named in robolectric.properties. There the
 * JVM has no "AndroidKeyStore" provider, so the wrapper would find no key and SecurePreferences
 * would store every token, id and credential as null. Here a key alias gets its 256-bit AES key
 * once, kept for the process as the device's key store keeps it; the SDK's own ciphers then
 * encrypt and decrypt with it. On a device AndroidKeyStoreWrapper runs as written.
 */
@Implements(value = AndroidKeyStoreWrapper.class, isInAndroidSdk = false)
public class ShadowAndroidKeyStoreWrapper {

    private static final Map<String, Key> KEYS = new HashMap<>();

    @Implementation
    protected Key getKey(String keyWrapperAlias) throws NoSuchAlgorithmException {
        if (keyWrapperAlias == null) {
            return null;
        }
        synchronized (KEYS) {
            Key key = KEYS.get(keyWrapperAlias);
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                KEYS.put(keyWrapperAlias, key);
            }
            return key;
        }
    }
}
