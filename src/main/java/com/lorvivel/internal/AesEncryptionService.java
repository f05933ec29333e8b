package com.lorvivel.internal;

import android.content.Context;
import android.util.Base64;

import com.lorvivel.android.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores values encrypted with AES-CBC under a key derived from androidId. A value can only be
 * read back while androidId stays the same.
 */
public class AesEncryptionService extends DeviceIdentifier {
	
	public static final SecureRandom secureRandom = new SecureRandom();
	
	public AesEncryptionService(Context context) {
		super(context);
	}
	
	@Override
	public String readValue(String prefVal) {
		synchronized (DeviceIdentifier.fileLock) {
			String plainText = null;
			
			// Base64 never produces "]", so it works as a safe separator. A null prefVal throws
			// here, outside the try, while input with fewer than three parts fails inside it and
			// returns null.
			String[] parts = prefVal.split("]");
			try {
				// [salt]iv[ciphertext] all parts are base64 encoded
				
				// Get the salt
				byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
				
				// Get the IV bytes
				byte[] ivBytes = Base64.decode(parts[1], Base64.NO_WRAP);
				
				// Get the encrypted data
				byte[] encrypted = Base64.decode(parts[2], Base64.NO_WRAP);
				
				// Derive the key, given password and salt
				SecretKey key = deriveKey(androidId, salt);
				
				// Decrypt the message, given derived key and initialization vector
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// A wrong key, a changed androidId or damaged data fails here or in doFinal. The
				// exception is logged and null is returned.
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
				byte[] plainTextBytes = cipher.doFinal(encrypted);
				plainText = new String(plainTextBytes, StandardCharsets.UTF_8);
				
			} catch (Exception e) {
				Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION,
						"NPlainEncryptionService", "decrypt()", e);
			}
			return plainText;
		}
	}
	
	@Override
	public String writeValue(String clearText) {
		synchronized (DeviceIdentifier.cacheLock) {
			String cipherText = null;
			try {
				// Generate salt - each password has its own random salt
				byte[] salt = new byte[32];
				// A fresh 32-byte salt is made on every write, so the same clear text encrypts to
				// a different string each time.
				secureRandom.nextBytes(salt);
				// Derive the key, given password and salt
				SecretKey key = deriveKey(androidId, salt);
				
				// Encrypt the message, given derived key and initialization vector
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// Generate IV - each encryption call has its own vector
				byte[] iv = new byte[cipher.getBlockSize()];
				// The IV is the cipher block size, 16 bytes for AES.
				secureRandom.nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				byte[] result = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
				
				// Output is salt]iv]ciphertext. For a 3-byte clear text this is 44 + 1 + 24 + 1 +
				// 24 = 94 characters, because 3 bytes pad to one 16-byte block.
				cipherText = String.format("%s%s%s%s%s",
						Base64.encodeToString(salt, Base64.NO_WRAP),
						"]",
						Base64.encodeToString(iv, Base64.NO_WRAP),
						"]",
						Base64.encodeToString(result, Base64.NO_WRAP));
				
			} catch (Exception e) {
				Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION,
						"NPlainEncryptionService", "encrypt()", e);
				return null;
			}
			
			return cipherText;
		}
	}
	
	/**
	 * PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit AES key. Changing any of these makes
	 * earlier values undecryptable.
	 */
	public final SecretKey deriveKey(String password, byte[] salt) {
		try {
			int pbkdf2Iterations = 1000; // Must be same for decryption
			int outputKeyLength = 256;
			PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, pbkdf2Iterations, outputKeyLength);
			SecretKey secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec);
			byte[] encoded = secretKey.getEncoded();
			return new SecretKeySpec(encoded, "AES");
		} catch (GeneralSecurityException e) {
			// Wrapped as a RuntimeException. Both readValue and writeValue catch it and return
			// null.
			throw new RuntimeException(e);
		}
	}
}
