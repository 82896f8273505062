/*
 * Reports whether the repository database and its package map exist, and recomputes that state on
 * request.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IDatabaseStateService {
	public boolean databaseExists() throws TeamRepositoryException;
        public boolean packageMapExists()throws TeamRepositoryException;
	public void refreshState();
}
