package com.ibm.rdm.fronting.server.core.serviceInfo;

import java.util.List;

/**
 * Holds the services of the fronting server with their fronting names and JFS storage areas, and
 * maps resource URLs of either side to each other.
 */
public interface IServiceInfoRegistry {

	/**
	 * Registers a service; a service registered earlier under the same name is replaced.
	 * 
	 * @param serviceName the name the service is looked up by
	 * @param frontingName the path segment below the front side URL, or null
	 * @param storageName the JFS storage area (namespace), or null when the service keeps no data
	 *            in JFS storage
	 * @return the registered service info
	 */
	public ServiceInfo createServiceInfo(String serviceName, String frontingName, String storageName,
			String displayName, String description, ServiceInfo.INDEX_RULE indexRule,
			ServiceInfo.HISTORY_MODE historyMode);

	/**
	 * @return the service registered under the name, or null
	 */
	public ServiceInfo getServiceInfo(String serviceName);

	public List<ServiceInfo> listRegisteredServiceInfos();

	/**
	 * @return the mapping of the service itself (empty resource name)
	 * @throws IllegalArgumentException if no service is registered under the name
	 */
	public IRRSResourceMapping getServiceMapping(String serviceName) throws Exception;

	/**
	 * Same as getResourceMapping(uri, true).
	 */
	public IRRSResourceMapping getResourceMapping(String uri) throws Exception;

	/**
	 * Maps a fronting URL or a JFS storage URL of a registered service. A "revision" query
	 * parameter makes a revisioned mapping; other query parameters are not part of the mapping.
	 * 
	 * @param failIfUnmapped when true an URL of no registered service throws an
	 *            IllegalArgumentException, when false it gives null
	 */
	public IRRSResourceMapping getResourceMapping(String uri, boolean failIfUnmapped) throws Exception;

}
