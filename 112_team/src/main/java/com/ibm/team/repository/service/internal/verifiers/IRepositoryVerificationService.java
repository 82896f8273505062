package com.ibm.team.repository.service.internal.verifiers;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IStatus;

/**
 * Runs all repository verifiers together and reports their combined status.
 */
public interface IRepositoryVerificationService {

    /**
     * Runs the repository verifiers at the given level (1 to 10) and returns their combined
     * status.
     */
    IStatus verify(int level) throws TeamRepositoryException;
}
