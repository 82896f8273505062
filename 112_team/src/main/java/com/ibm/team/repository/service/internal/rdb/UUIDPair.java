/*
 * Holds a pair of UUIDs that serves as the state cache's internal key (item id, state id).
 * Ordering, equality and hashing treat major as required and let minor be null.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.UUID;

public class UUIDPair implements Comparable {

    public final UUID major;
    public final UUID minor;

    public UUIDPair(UUID major, UUID minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof UUIDPair) {
            UUIDPair pair = (UUIDPair) o;
            int majorCompare = major.compareTo(pair.major);
            if (majorCompare != 0)
                return majorCompare;
            // A null minor sorts before any non-null one. Comparing (A,null) with (A,s) gives -1,
            // the reverse gives 1, and two nulls give 0.
            if (minor != null && pair.minor != null)
                return minor.compareTo(pair.minor);
            else if (minor == null)
                return pair.minor == null ? 0 : -1;
            else if (pair.minor == null)
                return 1;
            else
                return 0;
        }
        // Any object that is not a UUIDPair compares as smaller than this pair.
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof UUIDPair))
            return false;
        UUIDPair pair = (UUIDPair) o;
        // minor may be null, as compareTo allows
        boolean sameMinor = minor == null ? pair.minor == null : minor.equals(pair.minor);
        if (sameMinor && major.equals(pair.major))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // The two hashes are XORed, and a null minor adds 0. This matches equals, which treats two
        // null minors as equal.
        return major.hashCode() ^ (minor == null ? 0 : minor.hashCode());
    }
}
