package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractComponentPermissionParticipant extends AbstractService implements IComponentPermissionParticipant {

	/**
	 * 
	 * A default implementation that allows administrators to override component permission checks.
	 * @see com.ibm.team.repository.service.IComponentPermissionParticipant#allowAdminsToFetchItems()
	 */
	public boolean allowAdminsToFetchItems() {
		// Returning true lets administrators fetch items even where isAuthorizedItems would deny
		// them; subclasses return false to apply the check to administrators too.
		return true;
	}

	/**
	 * Returns one flag per entry of items; callers read each flag by the index of the matching
	 * item.
	 */
	public abstract boolean[] isAuthorizedItems(IManagedItem[] items) throws TeamRepositoryException;
}
