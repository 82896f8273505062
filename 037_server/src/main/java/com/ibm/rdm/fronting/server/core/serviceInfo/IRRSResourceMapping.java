package com.ibm.rdm.fronting.server.core.serviceInfo;

/**
 * Relates one resource as the fronting server names it (front side URL, service segment,
 * resource name) to the same resource in the JFS storage area of its service. A mapping of the
 * service itself has the empty resource name. A revisioned mapping carries the revision in both
 * URLs as "?revision=".
 */
public interface IRRSResourceMapping {

	/**
	 * @return the resource name below the service segment of the fronting URL; the empty string
	 *         for the service itself
	 */
	public String getFrontingResourceName();

	/**
	 * @return the resource name below the storage area
	 */
	public String getJFSResourceName() throws Exception;

	/**
	 * @return the URL of the resource in the JFS storage area, or null when the service is not
	 *         backed by JFS storage
	 */
	public String getJFSStorageAreaResourceUrl() throws Exception;

	/**
	 * @return the URL of the resource on the fronting server
	 */
	public String getRRSFrontingResourceUrl();

	/**
	 * @return the revision named by the URL, or null
	 */
	public String getRevision();

	/**
	 * Whether the mapping names a revision rather than the current state.
	 */
	public boolean isRevisioned();

	/**
	 * @return the service the resource belongs to
	 */
	public ServiceInfo getAssociatedServiceInfo();

}
