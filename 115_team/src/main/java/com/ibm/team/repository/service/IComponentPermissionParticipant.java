/*
 * Two permission queries: a yes/no answer on whether admins may fetch items, and a boolean array
 * answering a batch of managed items.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
public interface IComponentPermissionParticipant {

    boolean allowAdminsToFetchItems();

    boolean[] isAuthorizedItems(IManagedItem[] items) throws TeamRepositoryException;
}
