package com.ibm.rdm.fronting.server.core.serviceInfo.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The default service info registry. Fronting URLs are recognised by the service segment that
 * follows the front side URL, storage URLs by the storage area name that follows the JFS storage
 * URL. An URL on another host is recognised by its path alone.
 */
public class RRSServiceInfoRegistry implements IServiceInfoRegistry {

	/**
	 * Set once by the constructor; map() reads the front side and storage URLs from its config on
	 * every call, so configuration changes take effect without re-registering.
	 */
	private final IInternalServiceProvider serviceProvider;

	/** Guarded by this; all three keep the services in registration order. */
	private final Map<String, ServiceInfo> byServiceName = new LinkedHashMap<String, ServiceInfo>();
	private final Map<String, ServiceInfo> byFrontingName = new LinkedHashMap<String, ServiceInfo>();
	private final Map<String, ServiceInfo> byStorageName = new LinkedHashMap<String, ServiceInfo>();

	public RRSServiceInfoRegistry(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	/**
	 * Registering an existing service name replaces its entry but keeps its place in the listing
	 * order, because LinkedHashMap.put on an existing key does not move it.
	 */
	public synchronized ServiceInfo createServiceInfo(String serviceName, String frontingName, String storageName,
			String displayName, String description, ServiceInfo.INDEX_RULE indexRule,
			ServiceInfo.HISTORY_MODE historyMode) {
		ServiceInfo info = new ServiceInfo(serviceProvider, serviceName, frontingName, storageName, displayName,
				description, indexRule, historyMode);
		// The old info is unlinked from the name maps first, so a service that re-registers under
		// a new fronting or storage name stops answering to the old one.
		ServiceInfo previous = byServiceName.put(serviceName, info);
		if (previous != null) {
			byFrontingName.values().remove(previous);
			byStorageName.values().remove(previous);
		}
		// The context root ("/") names no service segment of its own.
		if (frontingName != null && frontingName.length() > 0 && !"/".equals(frontingName)) { //$NON-NLS-1$
			// A fronting name already used by another service is taken over here. That service
			// stays listed under its service name but no longer resolves by URL.
			byFrontingName.put(frontingName, info);
		}
		if (storageName != null && storageName.length() > 0) {
			byStorageName.put(storageName, info);
		}
		return info;
	}

	public synchronized ServiceInfo getServiceInfo(String serviceName) {
		return byServiceName.get(serviceName);
	}

	public synchronized List<ServiceInfo> listRegisteredServiceInfos() {
		return new ArrayList<ServiceInfo>(byServiceName.values());
	}

	public IRRSResourceMapping getServiceMapping(String serviceName) throws Exception {
		ServiceInfo info = getServiceInfo(serviceName);
		if (info == null) {
			throw new IllegalArgumentException("No service registered as " + serviceName); //$NON-NLS-1$
		}
		return info.buildStorageAreaMapping();
	}

	public IRRSResourceMapping getResourceMapping(String uri) throws Exception {
		return getResourceMapping(uri, true);
	}

	public IRRSResourceMapping getResourceMapping(String uri, boolean failIfUnmapped) throws Exception {
		// A null URI is never mapped. With failIfUnmapped false the caller gets null instead of an
		// exception.
		IRRSResourceMapping mapping = uri == null ? null : map(uri);
		if (mapping == null && failIfUnmapped) {
			throw new IllegalArgumentException("No service maps the URI " + uri); //$NON-NLS-1$
		}
		return mapping;
	}

	private IRRSResourceMapping map(String uri) {
		String path = uri;
		String query = null;
		int hash = path.indexOf('#');
		if (hash >= 0) {
			path = path.substring(0, hash);
		}
		int question = path.indexOf('?');
		if (question >= 0) {
			query = path.substring(question + 1);
			path = path.substring(0, question);
		}
		String revision = getParameter(query, RRSResourceMapping.REVISION_PARAMETER);

		IConfig config = serviceProvider.getService(IConfig.class);
		String frontSideBase = RRSResourceMapping.withoutTrailingSlash(config.getRDMFrontSideURL()) + "/"; //$NON-NLS-1$
		String storageBase = config.getJFSStorageUrl();
		// A null storage URL leaves storageBase null, and remainder then rejects both storage
		// attempts.
		if (storageBase != null && !storageBase.endsWith("/")) { //$NON-NLS-1$
			storageBase += "/"; //$NON-NLS-1$
		}

		// Full URL matches are tried before path-only ones, so a URL on this host is never claimed
		// by path by the other kind of base. Path-only matching tries storage before fronting.
		String rest = remainder(path, frontSideBase, false);
		if (rest != null) {
			return map(rest, revision, true);
		}
		rest = remainder(path, storageBase, false);
		if (rest != null) {
			return map(rest, revision, false);
		}
		rest = remainder(path, storageBase, true);
		if (rest != null) {
			return map(rest, revision, false);
		}
		rest = remainder(path, frontSideBase, true);
		if (rest != null) {
			return map(rest, revision, true);
		}
		return null;
	}

	/**
	 * @param rest "segment" or "segment/resource name"
	 */
	private IRRSResourceMapping map(String rest, String revision, boolean fronting) {
		// "reqs/abc/def" gives segment "reqs" and resource name "abc/def"; "reqs" alone gives an
		// empty resource name. An empty segment never resolves, since empty names are never
		// registered.
		int slash = rest.indexOf('/');
		String segment = slash < 0 ? rest : rest.substring(0, slash);
		String resourceName = slash < 0 ? "" : rest.substring(slash + 1); //$NON-NLS-1$
		ServiceInfo info;
		// Only the lookup holds the lock; buildResourceMapping runs outside it.
		synchronized (this) {
			info = fronting ? byFrontingName.get(segment) : byStorageName.get(segment);
		}
		if (info == null) {
			return null;
		}
		return info.buildResourceMapping(resourceName, revision);
	}

	/**
	 * @param byPathOnly compare the paths only, ignoring scheme and authority
	 * @return what follows base in url, or null when url is not below base
	 */
	private static String remainder(String url, String base, boolean byPathOnly) {
		if (base == null) {
			return null;
		}
		if (byPathOnly) {
			url = pathOf(url);
			base = pathOf(base);
			if (base.length() <= 1) {
				return null; // a root path would claim every URL
			}
		}
		if (url.startsWith(base)) {
			return url.substring(base.length());
		}
		// the base itself, without its trailing slash
		if (base.endsWith("/") && url.equals(base.substring(0, base.length() - 1))) { //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		return null;
	}

	private static String pathOf(String url) {
		int scheme = url.indexOf("://"); //$NON-NLS-1$
		if (scheme < 0) {
			return url;
		}
		int path = url.indexOf('/', scheme + 3);
		return path < 0 ? "/" : url.substring(path); //$NON-NLS-1$
	}

	private static String getParameter(String query, String name) {
		if (query == null) {
			return null;
		}
		// The first pair with the name wins. A bare name gives "", and values are not URL-decoded.
		for (String pair : query.split("&")) { //$NON-NLS-1$
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			if (key.equals(name)) {
				return equals < 0 ? "" : pair.substring(equals + 1); //$NON-NLS-1$
			}
		}
		return null;
	}
}
