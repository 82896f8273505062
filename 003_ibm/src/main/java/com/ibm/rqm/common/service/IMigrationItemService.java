/*
 * Declares saving of migration items, either unconditionally or only when no matching item already
 * exists.
 */
package com.ibm.rqm.common.service;

import com.ibm.rqm.common.IMigrationItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IMigrationItemService {

	void saveMigrationItem(IMigrationItem item) throws TeamRepositoryException;

	boolean saveMigrationItemIfNotExists(IMigrationItem item) throws TeamRepositoryException;

}
