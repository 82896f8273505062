package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.Map;

/**
 * A component's part in a server rename (registered through the ServerRenameHandlerRegistry): it is told the
 * repository root and the URL changes of the rename, and names the configuration properties of its services that change
 * with the URLs.
 */
public interface IServerRenameEventHandler {

	/**
	 * Sets the name the handler is registered under.
	 */
	void setName(String name);

	/**
	 * Sets the item id of the repository root the rename runs in (called before {@link #handleRenameEvent(Map)}).
	 */
	void setRootRootId(UUID repositoryRootId);

	/**
	 * Updates the component's own data for the rename.
	 *
	 * @param urlChanges
	 *            the old URL mapped to the new URL
	 */
	void handleRenameEvent(Map<String, String> urlChanges) throws TeamRepositoryException;

	/**
	 * @param urlChanges
	 *            the old URL mapped to the new URL
	 * @return the service implementation classes mapped to the configuration property values they get with the new URLs;
	 *         null or empty when nothing changes
	 */
	@SuppressWarnings("rawtypes")
	Map<Class, Map<String, String>> getTeamServerPropertiesConfigurationFileChanges(Map<String, String> urlChanges)
			throws TeamRepositoryException;
}
