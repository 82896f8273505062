/*
 * Maps a change event to the UUID of its context; lookups can fail with TeamRepositoryException.
 */
package com.ibm.team.repository.service.permission.read;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
public interface IChangeEventContextResolver {

    UUID getChangeEventContextId(IChangeEvent changeEvent) throws TeamRepositoryException;
}
