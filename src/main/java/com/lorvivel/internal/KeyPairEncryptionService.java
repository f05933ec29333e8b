package com.lorvivel.internal;

import java.security.KeyPair;

public class KeyPairEncryptionService extends CipherHelper {
    public KeyPairEncryptionService(StringCipher stringCipher, KeyStoreWrapper keyStoreWrapper, String alias) {
        super(keyStoreWrapper, stringCipher, alias);
    }

    @Override
    public String decrypt(String value) {
        KeyPair keyPair = this.keyStore.getKeyPair(this.keyAlias);
        if (keyPair != null) {
            return this.stringCipher.decrypt(value, keyPair.getPrivate());
        }
        return null;
    }

    @Override
    public String encrypt(String value) {
        KeyPair keyPair = this.keyStore.getKeyPair(this.keyAlias);
        if (keyPair != null) {
            return this.stringCipher.encrypt(value, keyPair.getPublic());
        }
        return null;
    }
}
