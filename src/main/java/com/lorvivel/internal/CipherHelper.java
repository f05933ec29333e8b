/*
 * Base for string ciphers: subclasses supply encrypt and decrypt, working with the key store
 * wrapper, string cipher and key alias handed to the constructor.
 */
package com.lorvivel.internal;

public abstract class CipherHelper {
    public String keyAlias;
    public KeyStoreWrapper keyStore;
    public StringCipher stringCipher;

    public abstract String decrypt(String str);

    public abstract String encrypt(String str);

    public CipherHelper(KeyStoreWrapper keyStoreWrapper, StringCipher stringCipher, String alias) {
        this.keyAlias = alias;
        this.keyStore = keyStoreWrapper;
        this.stringCipher = stringCipher;
    }
}
