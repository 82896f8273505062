/*
 * Declares three internal delivery operations, each able to throw TeamRepositoryException, all
 * identifying workspaces or streams by string ids.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;

import java.util.Collection;

public interface IInternalDeliveryService {

	void updateDeliveredChanges(String workspaceId) throws TeamRepositoryException;

	/**
	 * Returns the internal vvcmodel DeliverSession while taking its Type from the public vvc
	 * DeliverSession.
	 */
	DeliverSession getInternalSession(String currentSessionWorkspace,
			com.ibm.team.repository.service.vvc.DeliverSession.Type changedlines) throws TeamRepositoryException;

	Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(
			String recommendedSource, String destinationWorkspace) throws TeamRepositoryException;
	

}
