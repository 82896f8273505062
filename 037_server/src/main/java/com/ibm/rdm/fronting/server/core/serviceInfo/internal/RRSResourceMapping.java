package com.ibm.rdm.fronting.server.core.serviceInfo.internal;

import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;

/**
 * The mapping of one resource of a service. Fronting URL:
 * front side URL / fronting name [/ resource name] [?revision=r]; storage URL:
 * JFS storage URL storage name [/ resource name] [?revision=r].
 */
public class RRSResourceMapping implements IRRSResourceMapping {

	static final String REVISION_PARAMETER = "revision"; //$NON-NLS-1$

	private final String resourceName;
	private final String revision;
	private final ServiceInfo serviceInfo;
	private final String frontingServerUrl;
	private final String jfsStorageUrl;

	/**
	 * A mapping of the current state of the resource.
	 * 
	 * @param resourceName the name below the service; "" for the service itself
	 * @param frontingServerUrl the front side URL
	 * @param jfsStorageUrl the JFS storage URL
	 */
	public RRSResourceMapping(String resourceName, ServiceInfo serviceInfo, String frontingServerUrl, String jfsStorageUrl) {
		this(resourceName, null, serviceInfo, frontingServerUrl, jfsStorageUrl);
	}

	/**
	 * @param revision the revision, or null for the current state
	 */
	public RRSResourceMapping(String resourceName, String revision, ServiceInfo serviceInfo, String frontingServerUrl,
			String jfsStorageUrl) {
		this.resourceName = resourceName;
		this.revision = revision;
		this.serviceInfo = serviceInfo;
		this.frontingServerUrl = withoutTrailingSlash(frontingServerUrl);
		this.jfsStorageUrl = jfsStorageUrl == null || jfsStorageUrl.endsWith("/") ? jfsStorageUrl : jfsStorageUrl + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getFrontingResourceName() {
		return resourceName;
	}

	/**
	 * The resource is named the same on both sides.
	 */
	public String getJFSResourceName() throws Exception {
		return resourceName;
	}

	public String getJFSStorageAreaResourceUrl() throws Exception {
		// A service without storage has no storage URL.
		if (!serviceInfo.isBackedByJfsStorage()) {
			return null;
		}
		return buildUrl(jfsStorageUrl + serviceInfo.getStorageName());
	}

	public String getRRSFrontingResourceUrl() {
		// A service without a fronting name has no fronting URL, so toString gives null as well.
		if (serviceInfo.getFrontingName() == null) {
			return null;
		}
		String frontingName = withoutTrailingSlash(serviceInfo.getFrontingName());
		return buildUrl(frontingName.length() == 0 ? frontingServerUrl : frontingServerUrl + "/" + frontingName); //$NON-NLS-1$
	}

	public String getRevision() {
		return revision;
	}

	public boolean isRevisioned() {
		return revision != null;
	}

	public ServiceInfo getAssociatedServiceInfo() {
		return serviceInfo;
	}

	private String buildUrl(String serviceUrl) {
		StringBuilder url = new StringBuilder(serviceUrl);
		// The empty name, which stands for the service itself, adds no path segment.
		if (resourceName.length() > 0) {
			url.append('/').append(resourceName);
		}
		if (revision != null) {
			url.append('?').append(REVISION_PARAMETER).append('=').append(revision);
		}
		return url.toString();
	}

	static String withoutTrailingSlash(String url) {
		String result = url;
		// All trailing slashes are removed, not just one; null passes through unchanged.
		while (result != null && result.endsWith("/")) { //$NON-NLS-1$
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	@Override
	public String toString() {
		return getRRSFrontingResourceUrl();
	}
}
