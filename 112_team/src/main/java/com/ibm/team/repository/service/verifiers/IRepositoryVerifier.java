package com.ibm.team.repository.service.verifiers;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks the consistency of a component's data in the repository.
 */
public interface IRepositoryVerifier {

    /**
     * Runs the checks of the given level (1 to 10, higher levels check more) and returns their
     * combined status; problems found are reported in the status, not thrown.
     */
    IStatus verify(int level);
}
