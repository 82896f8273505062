/*
 * A check the startup registry collects; run may throw TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal.startup;

import com.ibm.team.repository.common.TeamRepositoryException;
public interface IStartupChecker {

    void run() throws TeamRepositoryException;
}
