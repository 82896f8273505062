package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Base of the item access validators contributed by components: an extension service that
 * decides, for the current server mode, whether an item of the component may be read or written.
 */
public abstract class AbstractRepositoryItemAccessValidator extends AbstractService implements IRepositoryItemAccessValidator {

    /**
     * Reads and writes are decided separately, so a server mode may allow reading an item while
     * refusing to write it.
     */
    public abstract boolean isReadAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item)
            throws TeamRepositoryException;

    public abstract boolean isWriteAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item)
            throws TeamRepositoryException;
}
