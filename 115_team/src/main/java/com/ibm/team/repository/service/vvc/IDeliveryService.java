/*
 * Contract for deliver sessions, which are addressed by a String id, the type that createSession
 * returns. Through that id, callers set the source, target, title and chosen change sets or
 * versions, read deliverable change sets, dependencies and deltas, and finally commit or delete
 * the session. Every method declares TeamRepositoryException.
 */
package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.Map;

public interface IDeliveryService {
	Collection<String> getAllConfigurations() throws TeamRepositoryException;
	
	/**
	 * The source and target given here are Strings, and setSessionSource and setSessionTarget take
	 * the same kind of value for an existing session.
	 */
	String createSession(DeliverSession.Type deliverSessionType,
			String srcDelivery, String targetDelivery, String sessionName) throws TeamRepositoryException;
	
	void deleteSession(String sessionId) throws TeamRepositoryException;

	DeliverSession getSession(String sessionId) throws TeamRepositoryException;
	
	void setSessionSource(String sessionId, String srcItemId) throws TeamRepositoryException;

	void setSessionTarget(String sessionId, String targetItemId) throws TeamRepositoryException;

	void setSessionTitle(String sessionId, String sessionTitle) throws TeamRepositoryException;

	Collection<ChangeSetInfo> getSessionDeliverableChangeSets(String sessionId)
			throws TeamRepositoryException;

	/**
	 * Keys and values are ChangeSetInfo, whose equals ignores modifier, stream and component, so
	 * infos that differ only there share one key.
	 */
	Map<ChangeSetInfo, Collection<ChangeSetInfo>> getSessionChangeSetDependencies(
			String sessionId, Collection<String> changeSetItemIds)
			throws TeamRepositoryException;

	void setSessionSelectedChangeSets(String sessionId,
			Collection<String> changeSetItemIds) throws TeamRepositoryException;

	Collection<Delta> getSessionDeltas(String sessionId)
			throws TeamRepositoryException;

	Collection<SelectedVersionInfo> getSessionSelectedVersionInfos(String sessionId)
			throws TeamRepositoryException;

	void setSessionSelectedVersionInfos(String sessionId,
			Collection<SelectedVersionInfo> versionInfos)
			throws TeamRepositoryException;

	String commitSession(String sessionId, String comment) throws TeamRepositoryException;
}
