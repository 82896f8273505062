/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the root services
 * documents the host keeps for the servers it calls.
 */
package com.ibm.team.jfs.app.discovery.utils;

import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;

import java.io.IOException;

public final class RootServicesUtil {

	private RootServicesUtil() {
	}

	/**
	 * Fetches the root services document at the URL anew, replacing the kept copy.
	 * @return a helper over the fresh document
	 */
	public static IDiscoveryHelper refresh(String rootServicesUrl) throws IOException {
		return Discovery.refresh(rootServicesUrl);
	}
}
