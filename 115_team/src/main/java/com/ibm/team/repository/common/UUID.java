package com.ibm.team.repository.common;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * The identifier of repository items, item states and content. Its text form is an underscore
 * followed by 22 characters of the URL-safe base 64 alphabet that encode 128 bits, for example
 * <code>_YNh4MOlsEdq4xpiOKg5hvA</code>.
 */
public final class UUID implements Serializable, Comparable<UUID> {

    private static final long serialVersionUID = 1L;

    /**
     * One '_' plus 22 characters of 6 bits each; 22 × 6 = 132 bits cover the 128.
     */
    private static final int LENGTH = 23;

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray(); //$NON-NLS-1$

    /**
     * One generator is shared by all calls to generate.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String uuidValue;

    private UUID(String uuidValue) {
        // Private, so instances come only from generate or valueOf.
        this.uuidValue = uuidValue;
    }

    /**
     * Makes a new random identifier.
     */
    public static UUID generate() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(LENGTH);
        sb.append('_');
        // 128 bits give 21 full 6-bit groups and 2 bits left over for the 22nd character.
        int bitBuffer = 0;
        int bitCount = 0;
        for (byte b : bytes) {
            // The mask stops negative bytes from sign-extending into the buffer. Bits shifted off
            // the top are lost, but at most 13 low bits are ever read.
            bitBuffer = (bitBuffer << 8) | (b & 0xff);
            bitCount += 8;
            while (bitCount >= 6) {
                bitCount -= 6;
                sb.append(ALPHABET[(bitBuffer >> bitCount) & 0x3f]);
            }
        }
        if (bitCount > 0) {
            // Two bits remain after 21 characters. Shifting them left by 4 gives index 0, 16, 32
            // or 48, so the last character is 'A', 'Q', 'g' or 'w'.
            sb.append(ALPHABET[(bitBuffer << (6 - bitCount)) & 0x3f]);
        }
        return new UUID(sb.toString());
    }

    /**
     * Returns the identifier with the given text form.
     *
     * @throws IllegalArgumentException if the text is not the text form of an identifier
     */
    public static UUID valueOf(String uuidValue) {
        // Only length, the leading '_' and the alphabet are checked. Any alphabet character is
        // accepted in the last position, not just the four that generate produces.
        if (uuidValue == null || uuidValue.length() != LENGTH || uuidValue.charAt(0) != '_') {
            throw new IllegalArgumentException("Not a valid UUID: " + uuidValue); //$NON-NLS-1$
        }
        for (int i = 1; i < LENGTH; i++) {
            char c = uuidValue.charAt(i);
            boolean valid = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
            if (!valid) {
                throw new IllegalArgumentException("Not a valid UUID: " + uuidValue); //$NON-NLS-1$
            }
        }
        return new UUID(uuidValue);
    }

    /**
     * Returns the text form of this identifier.
     */
    public String getUuidValue() {
        return uuidValue;
    }

    @Override
    public int compareTo(UUID other) {
        // Orders by text, consistent with equals; this is not an order of the underlying bits.
        return uuidValue.compareTo(other.uuidValue);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UUID && ((UUID) obj).uuidValue.equals(uuidValue);
    }

    @Override
    public int hashCode() {
        return uuidValue.hashCode();
    }

    @Override
    public String toString() {
        return uuidValue;
    }
}
