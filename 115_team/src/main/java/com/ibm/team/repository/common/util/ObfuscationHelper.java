package com.ibm.team.repository.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps secrets (passwords in configuration files and build definitions) out of plain sight. The
 * bytes are encrypted with AES/GCM under a key built into the product and written as Base64 text
 * (the random nonce first), so the result can be stored in text files. This hides values from the
 * eye; it does not protect them from someone with the product's code. Decrypting bytes that were
 * not made by {@link #encrypt(byte[])} fails with an exception (the authentication tag does not
 * match), which callers use to tell encrypted values from plain ones.
 */
public final class ObfuscationHelper {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //$NON-NLS-1$
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKeySpec KEY = key();

    private ObfuscationHelper() {
    }

    /**
     * @return the Base64 text (as ASCII bytes) of the encrypted bytes
     */
    public static byte[] encrypt(byte[] clear) throws GeneralSecurityException {
        // A fresh random nonce for each call makes the same clear text give a different result
        // each time; GCM must not reuse a nonce under one key.
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, nonce));
        byte[] sealed = cipher.doFinal(clear);
        // Layout before Base64: the 12-byte nonce, then the cipher text with the 16-byte tag at
        // its end. For example, 5 clear bytes give 12 + 5 + 16 = 33 bytes, which is 44 Base64
        // characters.
        ByteBuffer buffer = ByteBuffer.allocate(nonce.length + sealed.length);
        buffer.put(nonce).put(sealed);
        return Base64.getEncoder().encode(buffer.array());
    }

    /**
     * @param encrypted what {@link #encrypt(byte[])} answered
     * @return the clear bytes
     * @throws GeneralSecurityException when the bytes were not made by {@link #encrypt(byte[])}
     */
    public static byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        byte[] raw;
        try {
            // Text that is not Base64 is reported as a GeneralSecurityException too, so callers
            // catch only that one kind to tell plain values from encrypted ones.
            raw = Base64.getDecoder().decode(encrypted);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted value", e); //$NON-NLS-1$
        }
        // The shortest valid value is a nonce and a tag (12 + 128 / 8 = 28 bytes, from empty clear
        // bytes). Anything shorter is rejected before the cipher sees it.
        if (raw.length < NONCE_LENGTH + TAG_BITS / 8) {
            throw new GeneralSecurityException("Not an encrypted value"); //$NON-NLS-1$
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, Arrays.copyOf(raw, NONCE_LENGTH)));
        return cipher.doFinal(raw, NONCE_LENGTH, raw.length - NONCE_LENGTH);
    }

    public static String encryptString(String clear) throws GeneralSecurityException {
        return new String(encrypt(clear.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }

    public static String decryptString(String encrypted) throws GeneralSecurityException {
        // Text with non-ASCII characters cannot be Base64, so it fails in decrypt.
        return new String(decrypt(encrypted.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
    }

    /**
     * The key is the first 16 bytes of the SHA-256 of this class name, so it is the same in every
     * process and values written by one run decrypt in another. Changing this text makes every
     * stored value unreadable.
     */
    private static SecretKeySpec key() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest( //$NON-NLS-1$
                    "com.ibm.team.repository.common.util.ObfuscationHelper".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"); //$NON-NLS-1$
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
