package com.ibm.team.repository.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash values used as short, stable names: of a text (such as a lock file name derived from a
 * database location) and of the stack trace of an exception (a correlation id that is the same for
 * every occurrence of one failure, so a logged exception can be recognized again).
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * @return the SHA-1 hash of the text's UTF-8 bytes as 40 lower-case hex digits; null for null
     */
    public static String getHashValue(String text) {
        if (text == null) {
            return null;
        }
        return toHex(sha1().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The hash of the exception's stack: the class names and frames of the exception and of its
     * causes (not the messages, which may carry values that differ between occurrences).
     * 
     * @return 40 lower-case hex digits, or null when the exception has no stack frames
     */
    public static String getStacktraceHash(Throwable exception) {
        if (exception == null) {
            return null;
        }
        MessageDigest digest = sha1();
        boolean hasFrames = false;
        int depth = 0;
        // The walk ends at a cause that is its own cause and after 100 causes, so a chain that
        // loops back on itself cannot run forever.
        for (Throwable t = exception; t != null && depth < 100; t = t.getCause() == t ? null : t.getCause(), depth++) {
            digest.update(t.getClass().getName().getBytes(StandardCharsets.UTF_8));
            for (StackTraceElement frame : t.getStackTrace()) {
                hasFrames = true;
                digest.update(String.valueOf(frame).getBytes(StandardCharsets.UTF_8));
            }
        }
        // With no frames anywhere there is nothing stable to hash, so null is returned rather than
        // the hash of class names alone.
        return hasFrames ? toHex(digest.digest()) : null;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high half first; the masks keep a negative byte's sign
            // out, e.g. (byte) 0xA5 gives "a5".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
