/*
 * Contract for encrypting and decrypting strings with a key the caller supplies.
 */
package com.lorvivel.internal;

import java.security.Key;

public abstract class StringCipher {

    public abstract String decrypt(String cipherText, Key key);

    public abstract String encrypt(String plainText, Key key);
}
