/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): makes cache keys fit for
 * memcached (at most 250 characters, no spaces or control characters): such a key is kept as it
 * is, any other becomes the hex SHA-1 of its UTF-8 bytes.
 */
package com.ibm.team.jfs.app.cache.provider.memcached;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DefaultMemcachedKeyDigest {

	private static final int MAX_KEY_LENGTH = 250;

	public String digest(String key) {
		if (key.length() <= MAX_KEY_LENGTH && isPlain(key)) {
			return key;
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isPlain(String key) {
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (c <= ' ' || c >= 127) {
				return false;
			}
		}
		return true;
	}
}
