/*
 * Decides read and write access to one item handle under a server mode. Each check returns a
 * boolean and may throw TeamRepositoryException.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
public interface IRepositoryItemAccessValidator {

    boolean isReadAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) throws TeamRepositoryException;

    boolean isWriteAllowed(IRepositoryItemAccessValidationService.ServerMode serverMode, IItemHandle item) throws TeamRepositoryException;
}
