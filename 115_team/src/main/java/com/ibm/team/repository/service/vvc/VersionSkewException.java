package com.ibm.team.repository.service.vvc;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Configurations read together hold different versions of the same items (version skew); the
 * message lists the items.
 */
public class VersionSkewException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public VersionSkewException(List<UUID> skewedItemIds) {
        // The ids go only into the message; no data is attached for handlers.
        super("Version skew in items: " + skewedItemIds); //$NON-NLS-1$
    }
}
