/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, putting the IV the cipher
 * generates in front of the ciphertext and carrying the whole result as Base64 text. encrypt and
 * decrypt are the string entry points: they return null for empty input and hand off to
 * encryptString and decryptBytes, which do the stream work. Each direction has its own Cipher and
 * its own lock, so calls through encrypt or decrypt are serialised per direction, while one
 * encryption and one decryption can run at once. Every failure is logged and returns null rather
 * than throwing.
 */
package com.lorvivel.internal;

import android.text.TextUtils;
import android.util.Base64;

import com.lorvivel.android.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

public class AsymmetricCipherWrapper extends StringCipher {
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	public final Object encryptLock;
	public final Object decryptLock;
	public Cipher encryptCipher;
	public Cipher decryptCipher;
	public Logger logger;

	public AsymmetricCipherWrapper(Logger logger) {
		this.encryptLock = new Object();
		this.decryptLock = new Object();
		this.logger = logger;

		try {
			// If getInstance throws, any cipher not yet created stays null; later calls then fail
			// inside their try blocks and return null.
			this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		} catch (Exception e) {
			if (logger != null) {
				logger.logException(Logger.Level.ERROR, Logger.Category.ENCRYPTION, "MAsymetricCipherWrapper", "CipherWrapper()", e);
				return;
			}

			e.printStackTrace();
		}
	}

	@Override
	public String decrypt(String value, Key key) {
		synchronized (this.decryptLock) {
			try {
				if (TextUtils.isEmpty(value)) {
					return null;
				}

				// Malformed Base64 makes decode throw, and the catch below turns that into null.
				byte[] bytes = Base64.decode(value, Base64.DEFAULT);
				return this.decryptBytes(key, bytes);
			} catch (Exception e) {
				if (this.logger != null) {
					Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "MAsymetricCipherWrapper", "decrypt()", e);
					return null;
				}

				e.printStackTrace();
				return null;
			}
		}
	}

	@Override
	public String encrypt(String value, Key key) {
		synchronized (this.encryptLock) {
			try {
				if (TextUtils.isEmpty(value)) {
					return null;
				}

				byte byteResult[] = encryptString(key, value);
				if (byteResult == null) {
					return null;
				}
				// Flags value 0 is Base64.DEFAULT, the same mode decrypt uses to decode.
				return Base64.encodeToString(byteResult, 0);
			} catch (Exception e) {
				if (this.logger != null) {
					Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "MAsymetricCipherWrapper", "encrypt()", e);
					return null;
				}

				e.printStackTrace();
				return null;
			}
		}
	}

	// The output starts with the IV, followed by the ciphertext.
	public final byte[] encryptString(Key key, String value) {
		try {
			// Initialising without an IV makes the cipher pick a fresh random one on each call, so
			// the same text encrypts differently every time; getIV then reads it back so it can be
			// written first.
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, key);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] iv = this.encryptCipher.getIV();
			baos.write(iv, 0, iv.length);
			CipherOutputStream cos = new CipherOutputStream(baos, this.encryptCipher);
			cos.write(value.getBytes(UTF8_CHARSET));
			// Closing the stream runs the final padded block; without it the last block would be
			// missing. Example: a 5-byte UTF-8 string pads to one 16-byte block, so the result is
			// 16 IV bytes plus 16 ciphertext bytes, 32 in all.
			cos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			if (this.logger != null) {
				Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "MAsymetricCipherWrapper", "encryptString()", e);
				// Only the input's length is logged, never its content; value is null-checked
				// because encryptString is public and can be called directly.
				this.logger.log(Logger.Level.ERROR, Logger.Category.ENCRYPTION, Logger.Type.DEFAULT,
						"MAsymmetricCipherWrapper",
						"encryptString()", "String trying to encrypt:  (" + (value == null ? 0 : value.length()) + " chars)");
			} else {
				e.printStackTrace();
			}
		}

		return null;
	}

	// Expects the 16-byte IV in front of the ciphertext.
	public final String decryptBytes(Key key, byte[] valueBytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(valueBytes);
			// 16 bytes is the AES block size and so the length of the IV that encryptString wrote
			// first; after this read the stream holds only ciphertext.
			byte[] iv = new byte[16];
			bais.read(iv, 0, iv.length);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			CipherInputStream cis = new CipherInputStream(bais, decryptCipher);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int count;
			byte[] buffer = new byte[1024];

			// Copies decrypted bytes in 1024-byte chunks until read returns -1 at end of stream,
			// or 0.
			while((count = cis.read(buffer, 0, buffer.length)) > 0) {
				baos.write(buffer, 0, count);
			}

			byte[] res = baos.toByteArray();
			String decipheredString = new String(res, UTF8_CHARSET);
			return decipheredString;
		} catch (Exception e) {
			if (this.logger != null) {
				Logger.logException(this.logger.context, Logger.Level.ERROR, Logger.Category.ENCRYPTION, "MAsymetricCipherWrapper", "decryptBytes()", e);
			} else {
				e.printStackTrace();
			}

			return null;
		}
	}
}
