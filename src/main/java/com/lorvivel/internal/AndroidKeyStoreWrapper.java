/*
 * Supplies an AES key that lives in the Android Keystore under a given alias, and creates the key
 * the first time it is asked for. getKey checks the alias with the inherited isAliasExist. If the
 * alias is missing, it generates the key using the spec that initKeyGenSpec builds. It then reads
 * the key back from the inherited keyStore. Failures are logged and give null. getKeyPair always
 * returns null.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.lorvivel.android.utils.Logger;

import java.security.Key;
import java.security.KeyPair;

import javax.crypto.KeyGenerator;

public class AndroidKeyStoreWrapper extends KeyStoreWrapper {

    public AndroidKeyStoreWrapper(Context context) {
        super(context);
    }

    /**
     * When generation fails, the error is only logged and the lookup below still runs, so the
     * result is whatever keyStore holds for the alias, possibly null. A null alias skips
     * generation and goes straight to the lookup.
     */
    @Override
    public Key getKey(String keyWrapperAlias) {
        try {
            if (keyWrapperAlias != null) {
                boolean isKeyExist = isAliasExist(keyWrapperAlias);
                // check if the current key wrapper alias already exists, otherwise generate the new key
                if (!isKeyExist) {
                    // generate the key
                    try {
                        KeyGenerator aesKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                "AndroidKeyStore");
                        initKeyGenSpec(aesKeyGenerator, keyWrapperAlias);
                        aesKeyGenerator.generateKey();

                    } catch (Exception e) {
                        Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                                "MAsynetricKSWrapper", "createAndroidKeyStoreAsymmetricKey()", e);
                    }
                }

            }

            return keyStore.getKey(keyWrapperAlias, null);

        } catch (Exception e) {
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                    "MAsynetricKSWrapper", "getAndroidKeyStoreKey()", e);
            return null;
        }
    }

    /**
     * Sets up the generator for a 256-bit key that can both encrypt and decrypt, using CBC with
     * PKCS7 padding. Randomized encryption is required, so the Keystore rejects a caller-chosen IV
     * when encrypting. Any error is logged and leaves the generator uninitialized, which then
     * makes generateKey fail in getKey.
     */
    public final void initKeyGenSpec(KeyGenerator aesKeyGenerator, String aKeyAlias) {
        try {
            KeyGenParameterSpec genParameterSpec = null;

            genParameterSpec = new KeyGenParameterSpec.Builder(aKeyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(
                    KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_PKCS7).setRandomizedEncryptionRequired(true)
                    .setKeySize(256).build();

            aesKeyGenerator.init(genParameterSpec);

        } catch (Exception e) {
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION,
                    "MAsynetricKSWrapper", "initGeneratorWithKeyGenParameterSpec()", e);
        }

    }

    @Override
    public KeyPair getKeyPair(String keyWrapperAlias) {
        return null;
    }
}
