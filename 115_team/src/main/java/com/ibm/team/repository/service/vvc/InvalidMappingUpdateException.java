package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * An update of a configuration's version mappings was refused (for example internal and other
 * versions mixed in one update).
 */
public class InvalidMappingUpdateException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only the message, so the message must name the refused mappings.
     */
    public InvalidMappingUpdateException(String message) {
        super(message);
    }
}
