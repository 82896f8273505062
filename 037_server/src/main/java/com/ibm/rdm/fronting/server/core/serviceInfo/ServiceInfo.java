package com.ibm.rdm.fronting.server.core.serviceInfo;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.util.IConfig;

/**
 * A service of the fronting server: the names it goes by, the JFS storage area that holds its
 * data and the rules that storage area is created with.
 */
public class ServiceInfo {

	/**
	 * Which content of the storage area the JFS indexer indexes.
	 */
	public enum INDEX_RULE {
		/**
		 * getValue gives the lower-case form used for the storage area, not name().
		 */
		ALL("all"), //$NON-NLS-1$
		RDF("rdf"), //$NON-NLS-1$
		NONE("none"); //$NON-NLS-1$

		private final String value;

		INDEX_RULE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Whether the storage area keeps the revisions of its resources.
	 */
	public enum HISTORY_MODE {
		/**
		 * getValue gives the lower-case form, not name().
		 */
		SINGLE("single"), //$NON-NLS-1$
		NONE("none"); //$NON-NLS-1$

		private final String value;

		HISTORY_MODE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private final IInternalServiceProvider serviceProvider;
	private final String serviceName;
	private final String frontingName;
	private final String storageName;
	private final String displayName;
	private final String description;
	private final INDEX_RULE indexRule;
	private final HISTORY_MODE historyMode;
	/**
	 * Set after construction and read by other threads; volatile makes the set value visible to
	 * them without locking.
	 */
	private volatile IInternalDomainService internalDomainService;

	/**
	 * @param serviceProvider gives the IConfig whose front side URL and JFS storage URL the
	 *            mappings built by this service info are based on
	 */
	public ServiceInfo(IInternalServiceProvider serviceProvider, String serviceName, String frontingName,
			String storageName, String displayName, String description, INDEX_RULE indexRule,
			HISTORY_MODE historyMode) {
		this.serviceProvider = serviceProvider;
		this.serviceName = serviceName;
		this.frontingName = frontingName;
		this.storageName = storageName;
		this.displayName = displayName;
		this.description = description;
		this.indexRule = indexRule;
		this.historyMode = historyMode;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getFrontingName() {
		return frontingName;
	}

	public String getStorageName() {
		return storageName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public INDEX_RULE getIndexRule() {
		return indexRule;
	}

	public HISTORY_MODE getHistoryMode() {
		return historyMode;
	}

	/**
	 * Without a storage name, mappings give null as the storage URL.
	 */
	public boolean isBackedByJfsStorage() {
		return storageName != null;
	}

	public IInternalDomainService getInternalDomainService() {
		return internalDomainService;
	}

	public void setInternalDomainService(IInternalDomainService internalDomainService) {
		this.internalDomainService = internalDomainService;
	}

	/**
	 * @param resourceName the name below the service; "" for the service itself
	 * @param revision the revision, or null for the current state
	 */
	public IRRSResourceMapping buildResourceMapping(String resourceName, String revision) {
		// The config is read on each call, so every mapping uses the current front side and
		// storage URLs.
		IConfig config = serviceProvider.getService(IConfig.class);
		// Null becomes "" because RRSResourceMapping calls length() on the resource name.
		return new RRSResourceMapping(resourceName == null ? "" : resourceName, revision, this, //$NON-NLS-1$
				config.getRDMFrontSideURL(), config.getJFSStorageUrl());
	}

	/**
	 * @return the mapping of the storage area itself
	 */
	public IRRSResourceMapping buildStorageAreaMapping() {
		// The empty name maps the storage area itself, with no revision.
		return buildResourceMapping("", null); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		// Absent names show as "null".
		return serviceName + " (" + frontingName + ", " + storageName + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
