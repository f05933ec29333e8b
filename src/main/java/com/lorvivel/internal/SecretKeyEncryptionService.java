package com.lorvivel.internal;

import java.security.Key;

public class SecretKeyEncryptionService extends CipherHelper {
    public SecretKeyEncryptionService(StringCipher stringCipher, KeyStoreWrapper keyStoreWrapper, String alias) {
        super(keyStoreWrapper, stringCipher, alias);
    }

    @Override
    public String decrypt(String value) {
        Key key = this.keyStore.getKey(this.keyAlias);
        if (key != null) {
            return this.stringCipher.decrypt(value, key);
        }
        return null;
    }

    @Override
    public String encrypt(String value) {
        Key key = this.keyStore.getKey(this.keyAlias);
        if (key != null) {
            return this.stringCipher.encrypt(value, key);
        }
        return null;
    }
}
