package com.lorvivel.internal;

import android.content.Context;
import android.os.Build;

import com.lorvivel.android.utils.Logger;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class PreNPlainEncryptionService extends DeviceIdentifier {
    public PreNPlainEncryptionService(Context context) {
        super(context);
        this.logger = Logger.getInstance(context);
    }

    @Override
    public String readValue(String hex) {
        String value;
        synchronized (fileLock) {
            try {
                byte[] key = deriveKey(androidId.getBytes());
                int length = hex.length() / 2;
                byte[] encrypted = new byte[length];
                for (int i = 0; i < length; i++) {
                    int offset = i * 2;
                    encrypted[i] = Integer.valueOf(hex.substring(offset, offset + 2), 16).byteValue();
                }
                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] decrypted = cipher.doFinal(encrypted);
                value = new String(decrypted);
            } catch (Exception e) {
                Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "PreNPlainEncryptionService", "decrypt()", e);
                return null;
            }
        }
        return value;
    }

    @Override
    public String writeValue(String value) {
        String hex;
        synchronized (cacheLock) {
            try {
                byte[] key = deriveKey(androidId.getBytes());
                byte[] bytes = value.getBytes();
                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                hex = toHex(cipher.doFinal(bytes));
            } catch (Exception e) {
                Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "PreNPlainEncryptionService", "encrypt()", e);
                return null;
            }
        }
        return hex;
    }

    public final String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(bytes.length * 2);
        for (byte b : bytes) {
            stringBuffer.append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
        }
        return stringBuffer.toString();
    }

    // Derives the AES key from a seeded SHA1PRNG; returns null from API 24 on
    public final byte[] deriveKey(byte[] seed) throws Exception {
        if (Build.VERSION.SDK_INT < 24) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            secureRandom.setSeed(seed);
            keyGenerator.init(128, secureRandom);
            return keyGenerator.generateKey().getEncoded();
        }
        return null;
    }
}
