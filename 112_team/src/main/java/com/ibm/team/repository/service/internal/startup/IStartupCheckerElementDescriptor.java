package com.ibm.team.repository.service.internal.startup;

/**
 * A startupChecker element: a check run when the team server servlet starts.
 */
public interface IStartupCheckerElementDescriptor {

    /**
     * @return the checker, or null when it can't be made
     */
    IStartupChecker getChecker();

    /**
     * @return whether the checker is to run (its enablement expression, if any, holds)
     */
    boolean isEnabled();
}
