/*
 * Stand-in for com.ibm.team.repository.provision.IAppConfDirectoryService of the team server
 * platform, which can't be had: the OSGi service that tells where the application's configuration
 * directory is. The repository tools register their own implementations of it.
 */
package com.ibm.team.repository.provision;

import java.net.URL;

public interface IAppConfDirectoryService {

	/**
	 * @return the URL of the configuration directory (ending with a separator), or null when it
	 *         can't be told
	 */
	URL getConfDirectory();
}
