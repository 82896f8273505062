package com.ibm.team.repository.migration.internal.service;

import com.ibm.juno.core.filters.DateFilter;

/**
 * REST filter writing dates as ISO 8601 date-times in UTC with millisecond precision, e.g.
 * 2012-01-01T12:30:45.123Z, so that exported timestamps keep their milliseconds; read back in
 * any of the ISO 8601 forms {@link DateFilter} reads.
 */
public class ISO8601DTP extends DateFilter {

    public ISO8601DTP() {
        // SSS keeps the milliseconds; XXX writes the zone offset, printed as Z for UTC.
        super("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); //$NON-NLS-1$
    }
}
