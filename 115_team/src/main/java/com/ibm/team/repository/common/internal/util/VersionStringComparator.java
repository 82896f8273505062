package com.ibm.team.repository.common.internal.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders version strings of dot-separated numbers ("1.0.0.2", "3.0") by their parts compared as
 * numbers, left to right; a missing or empty part counts as 0 (so "1.0" is below "1.0.1" and
 * ".6" below "1.0"). The result is -1, 0 or 1 (reversed when asked). A part that is no number
 * throws NumberFormatException.
 */
public class VersionStringComparator implements Comparator<String>, Serializable {

    /**
     * Serializable, so a sorted collection that holds this comparator can itself be serialized.
     */
    private static final long serialVersionUID = 1L;

    private final boolean reverse;

    public VersionStringComparator() {
        this(false);
    }

    /**
     * @param reverse whether higher versions come first
     */
    public VersionStringComparator(boolean reverse) {
        this.reverse = reverse;
    }

    public int compare(String version1, String version2) {
        String[] parts1 = version1.split("\\.", -1); //$NON-NLS-1$
        String[] parts2 = version2.split("\\.", -1); //$NON-NLS-1$
        int result = 0;
        // Stops at the first differing part. Parts compare as numbers, so "1.10" is above "1.9".
        for (int i = 0; result == 0 && i < Math.max(parts1.length, parts2.length); i++) {
            long part1 = part(parts1, i);
            long part2 = part(parts2, i);
            result = part1 < part2 ? -1 : (part1 > part2 ? 1 : 0);
        }
        return reverse ? -result : result;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        // Trimmed so that " 2" reads as 2. Text that is not a number, or is beyond the range of
        // long, throws NumberFormatException.
        return part.length() == 0 ? 0 : Long.parseLong(part);
    }
}
