package com.ibm.rdm.repository.client.impl;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts the passwords the client stores in integration documents (e.g. the ReqPro
 * synchronisation password) the way the server's synchronisation service decrypts them: DES/ECB
 * with PKCS5 padding, Base64 encoded. The key is shared with the server; the client reads it from
 * the system property {@value #KEY_PROPERTY}.
 */
public class PasswordUtils {

	public static final String KEY_PROPERTY = "com.ibm.rdm.integration.passwordKey"; //$NON-NLS-1$

	private static final String ALGORITHM = "DES"; //$NON-NLS-1$
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding"; //$NON-NLS-1$
	/**
	 * The password bytes and the Base64 text are both UTF-8, in both directions.
	 */
	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	private PasswordUtils() {
	}

	/**
	 * The Base64 text of the encrypted password; an empty or null password stays as it is.
	 * 
	 * @throws GeneralSecurityException when no usable key is set
	 */
	public static String encrypt(String password) throws GeneralSecurityException, UnsupportedEncodingException {
		if (password == null || password.length() == 0) {
			return password;
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		// The same password and key always give the same text; no extra data is stored with it.
		return new String(Base64.encodeBase64(cipher.doFinal(password.getBytes(ENCODING))), ENCODING);
	}

	/**
	 * The password from its encrypted Base64 text; an empty or null text stays as it is.
	 * 
	 * @throws GeneralSecurityException when no usable key is set or the text was not encrypted
	 *             with it
	 */
	public static String decrypt(String encryptedPassword) throws GeneralSecurityException, UnsupportedEncodingException {
		if (encryptedPassword == null || encryptedPassword.length() == 0) {
			return encryptedPassword;
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		// A wrong key or altered text usually fails the padding check with a
		// GeneralSecurityException.
		return new String(cipher.doFinal(Base64.decodeBase64(encryptedPassword.getBytes(ENCODING))), ENCODING);
	}

	private static SecretKey getKey() throws GeneralSecurityException, UnsupportedEncodingException {
		String key = System.getProperty(KEY_PROPERTY);
		// Read on every call, so a key set after start-up is used.
		if (key == null) {
			throw new GeneralSecurityException("No password key is set (system property " + KEY_PROPERTY + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// DESKeySpec uses the first 8 bytes of the key's UTF-8 form and throws InvalidKeyException
		// when there are fewer.
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(key.getBytes(ENCODING)));
	}
}
