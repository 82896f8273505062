package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.UUID;

/**
 * UUIDs as they are stored in the database (their text form in a CHAR column).
 */
public final class DBUUID {

    private DBUUID() {
    }

    /**
     * The UUID of the stored text; <code>null</code> (a NULL column) and blank text give
     * <code>null</code> (CHAR columns may be padded with blanks).
     */
    public static UUID valueOfNullable(String value) {
        if (value == null) {
            return null;
        }
        // CHAR padding is trimmed before parsing, and text that is all blanks gives no UUID.
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : UUID.valueOf(trimmed);
    }
}
