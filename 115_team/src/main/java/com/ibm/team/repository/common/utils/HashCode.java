package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The 64-bit hash of a content's bytes, as computed by {@link HashComputingInputStream}. Two
 * contents with the same bytes have equal hash codes.
 */
public class HashCode {

    private final long value;

    public HashCode(long value) {
        this.value = value;
    }

    /**
     * Reads the stream to its end and returns the hash of the bytes read. The stream is not
     * closed.
     */
    public static HashCode createHashCode(InputStream in) throws IOException {
        HashComputingInputStream hashing = new HashComputingInputStream(in);
        byte[] buffer = new byte[8192];
        // Reading through the hashing stream is what feeds the hash; the bytes left in the buffer
        // are not used.
        while (hashing.read(buffer, 0, buffer.length) != -1) {
            // read to the end
        }
        return new HashCode(hashing.getHash());
    }

    public long getValue() {
        return value;
    }

    /**
     * Tells whether this hash code has the given value.
     */
    public boolean equalsHash(long hash) {
        return value == hash;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HashCode && ((HashCode) obj).value == value;
    }

    @Override
    public int hashCode() {
        // Both halves of the 64 bits are folded in, so values that differ only in the upper half
        // still give different hash codes.
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
