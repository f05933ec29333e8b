/*
 * Base for Android Keystore access: the constructor opens the "AndroidKeyStore" provider once,
 * isAliasExist queries it, and subclasses return keys by alias.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

import java.lang.ref.SoftReference;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;

public abstract class KeyStoreWrapper {
    public KeyStore keyStore;
    public Logger logger;
    public SoftReference<Context> contextRef;

    /**
     * The logger must be set before createKeyStore runs, because a failure there logs through
     * this.logger.context.
     */
    public KeyStoreWrapper(Context context) {
        this.logger = Logger.getInstance(context);
        this.keyStore = this.createKeyStore();
        contextRef = new SoftReference<>(context);
    }

    public final KeyStore createKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore is loaded with null before use; any failure is logged and
            // leaves keyStore null.
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "KeyStoreWrapper", "createKeyStore()", e);
            return null;
        }
    }

    /**
     * With a null keyStore this throws NullPointerException, which the catch turns into false like
     * any keystore error.
     */
    public boolean isAliasExist(String alias) {
        try {
            return this.keyStore.containsAlias(alias);
        } catch (Exception e) {
            Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "KeyStoreWrapper", "isAliasExist()", e);
            return false;
        }
    }

    public abstract Key getKey(String alias);

    public abstract KeyPair getKeyPair(String alias);
}
