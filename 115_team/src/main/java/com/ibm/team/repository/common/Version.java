package com.ibm.team.repository.common;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A dotted version number ("4.0.3"). Parts are compared as numbers; missing trailing parts count
 * as 0 (so "1" equals "1.0.0") and an empty part is 0 (".20" equals "0.20").
 */
public final class Version implements Comparable<Version> {

    /**
     * Grows by one entry for each distinct text passed to getVersion; entries are never removed.
     */
    private static final Map<String, Version> CACHE = new ConcurrentHashMap<String, Version>();

    private final String text;
    private final int[] parts;

    /**
     * @throws NumberFormatException when a part is not a number
     */
    public Version(String version) {
        this.text = version;
        // The limit of -1 keeps trailing empty parts, so "1." gives the parts "1" and "", and the
        // empty one parses as 0.
        String[] split = version.trim().split("\\.", -1); //$NON-NLS-1$
        int[] numbers = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            numbers[i] = split[i].length() == 0 ? 0 : Integer.parseInt(split[i].trim());
        }
        // Trailing zeros are dropped, so "1.0.0" and "1" hold the same parts and so have equal
        // hash codes.
        this.parts = trim(numbers);
    }

    /**
     * The text is built from the numbers as given, trailing zeros included, so {4, 0} reads "4.0"
     * but equals "4".
     */
    private Version(int[] parts) {
        this.parts = trim(parts);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            text.append(i == 0 ? "" : ".").append(parts[i]); //$NON-NLS-1$ //$NON-NLS-2$
        }
        this.text = text.toString();
    }

    /** The version of the text, shared by all callers asking for the same text. */
    public static Version getVersion(String version) {
        // A null text fails here, since ConcurrentHashMap takes no null keys.
        Version result = CACHE.get(version);
        if (result == null) {
            result = new Version(version);
            CACHE.put(version, result);
        }
        return result;
    }

    public boolean isAtLeast(Version other) {
        return compareTo(other) >= 0;
    }

    public boolean isAtLeast(String other) {
        return isAtLeast(getVersion(other));
    }

    /**
     * Each element is one part, so {4, 0, 3} stands for 4.0.3.
     */
    public boolean isAtLeast(int[] other) {
        return isAtLeast(new Version(other));
    }

    public boolean isGreaterThan(Version other) {
        return compareTo(other) > 0;
    }

    /** -1, 0 or 1. */
    public int compareTo(Version other) {
        // Missing parts read as 0, and parts compare as numbers: 1.2 is less than 1.10 because 2 <
        // 10.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the trimmed parts, not the text, so "1.0" equals "1".
        return obj instanceof Version && Arrays.equals(parts, ((Version) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return text;
    }

    // trailing zeros don't make a version different
    private static int[] trim(int[] numbers) {
        int length = numbers.length;
        while (length > 0 && numbers[length - 1] == 0) {
            length--;
        }
        return Arrays.copyOf(numbers, length);
    }
}
