/*
 * Chooses one backing data service when the service is activated. If a catalog server URL is
 * configured, that URL is used; otherwise a configured cluster id is used; if neither yields a
 * service, an in-memory one is used. Every getter hands out maps, value holders or signals from
 * that service, wrapped so that DistributedOperationException becomes TeamRepositoryException.
 * isInCluster records which case won, and getMapWithOverride uses it to send non-distributed map
 * requests to a second, lazily created in-memory service. activate must run before any getter,
 * because mapService stays null until then; deactivate shuts down both services.
 */
package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.InMemoryDataService;
import com.ibm.team.jfs.app.distributed.NodeIdUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.IOException;

public class RepoCacheService extends AbstractService implements IDistributedOperationService {
	/**
	 * Read only when no catalog server URL is configured.
	 */
	public static final String CLUSTER_ID_PROPERTY = "cluster.id";
	/**
	 * Multicast IP address to use together with the cluster id.
	 */
	private static final String CLUSTER_MULTICAST_PROPERTY = "cluster.multicastAddress";
	/**
	 * URL of a catalog server. If set, it takes precedence over the cluster id.
	 */
	private static final String CATALOG_SERVER_PROPERTY = "cluster.catalogServerURL";
	/**
	 * Whether a local ObjectGrid container should be started when connecting
	 * through a catalog server.
	 */
	private static final String USE_LOCAL_CONTAINER_PROPERTY = "cluster.createLocalContainer";
	/**
	 * Set in activate and not reassigned afterwards. Each getter except the local branch of
	 * getMapWithOverride reads it.
	 */
	private IDistributedDataService mapService;
	/**
	 * Keeps the maps that callers want kept by this server alone (see getMapWithOverride).
	 */
	private IDistributedDataService localMapService;
	/**
	 * True only when activate ended with a catalog- or cluster-backed service; false means
	 * mapService is the in-memory fallback.
	 */
	private boolean isInCluster;

	public RepoCacheService() {
	}
	
	@Override
	protected void activate() {
		super.activate();
		// Read on every activation but passed on only in the catalog-URL branch.
		Boolean useLocalContainer = getBooleanConfigProperty(USE_LOCAL_CONTAINER_PROPERTY);
		//see if a catalog url is provided:
		String catalogServerURL = getStringConfigProperty(CATALOG_SERVER_PROPERTY);
		// A catalog URL takes precedence, so the cluster id is not even read when one is
		// configured.
		if (catalogServerURL != null) {
			// ObjectGridHelper turns any reflection failure, such as a missing ObjectGrid library,
			// into UnsupportedOperationException. That exception leaves activate, so it does not
			// reach the in-memory fallback below.
			mapService = ObjectGridHelper.createCacheServiceFromCatalogURL(catalogServerURL, useLocalContainer);
		} else { 
			String clusterId = getStringConfigProperty(CLUSTER_ID_PROPERTY);
			if (clusterId != null) {
					// Passed on as is, including null.
					String multicastAddress = getStringConfigProperty(CLUSTER_MULTICAST_PROPERTY); //may be null
					try {
						// ObjectGridHelper unwraps an IOException thrown by the factory method
						// from its InvocationTargetException, so it arrives here as an
						// IOException; other failures still come out as
						// UnsupportedOperationException.
						mapService = ObjectGridHelper.createCacheServiceFromClusterId(clusterId, multicastAddress);
					} catch (IOException e) {
						String message = NLS.bind(Messages.getServerString("RepoCacheService.FailureConnectingToDistributedCache"), clusterId); //$NON-NLS-1$
						// Activation fails with a localized message that names the cluster id
						// instead of silently falling back to memory.
						throw new RuntimeException(message, e);
					}
			}
		}
		// Set first and cleared below when mapService is still null. That happens when neither
		// property is set, or when the factory returned null.
		isInCluster = true;

		if (mapService == null) {
			//could not create a cluster-based map service, so create an InMemory one:
			mapService = new InMemoryDataService(useSerializedInMemoryMap());
			isInCluster = false;
		}
	}
	
	@Override
	protected void deactivate() {
		// The null check covers a deactivate call that follows an activate which did not complete.
		if (mapService != null) {
			mapService.shutdown();
		}
		// Takes the same lock as getMapWithOverride, so the local service is not being created
		// while it is shut down. Clearing the field lets a later call build a new one.
		synchronized (this) {
			if (localMapService != null) {
				localMapService.shutdown();
				localMapService = null;
			}
		}
		super.deactivate();
	}
	
	/**
	 * No key serializer is passed; the backing service receives the String keys directly.
	 */
	public <V> IDistributedOperationService.IDistributedMap<String, V> getStringKeyedMap(String cacheName, com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException {
		com.ibm.team.jfs.app.distributed.IDistributedMap<String, V, DistributedOperationException> map;
		try {
			map = mapService.getMap(cacheName, valueSerializer);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
		return new RepoDistributedMapWrapper<String, V>(map);
	}
	
	public <K, V> IDistributedOperationService.IDistributedMap<K, V> getMap(String cacheName, com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer<K, String> keySerializer, com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer<V, byte[]> valueSerializer)  throws TeamRepositoryException {
		com.ibm.team.jfs.app.distributed.IDistributedMap<K, V, DistributedOperationException> map;
		try {
			map = mapService.getMap(cacheName, keySerializer, valueSerializer);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
		return new RepoDistributedMapWrapper<K, V>(map);
	}
	
	public <K, V> IDistributedOperationService.IDistributedMap<K, V> getMapWithOverride(boolean distributed, String cacheName, com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer<K, String> keySerializer, com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException {
		// Example: distributed=false with isInCluster=true goes to the local service.
		// distributed=false with isInCluster=false uses mapService, which is already in memory.
		if (distributed || !isInCluster) {
			return getMap(cacheName, keySerializer, valueSerializer);
		}
		IDistributedDataService local;
		synchronized (this) {
			if (localMapService == null) {
				localMapService = new InMemoryDataService(useSerializedInMemoryMap());
			}
			// Copied under the lock so the getMap call below runs outside it and is not affected
			// if deactivate clears the field meanwhile.
			local = localMapService;
		}
		try {
			return new RepoDistributedMapWrapper<K, V>(local.getMap(cacheName, keySerializer, valueSerializer));
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Does not depend on which data service was chosen.
	 */
	public String humanReadableNodeId() {
		return NodeIdUtil.getHumanReadableNodeId();
	}

	/**
	 * Always uses mapService; value holders have no local override.
	 */
	public <V> IDistributedOperationService.IDistributedValue<V> getValueHolder(String valueName, com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer<V, byte[]> serializer) throws TeamRepositoryException {
		com.ibm.team.jfs.app.distributed.IDistributedValue<V, DistributedOperationException> valueHolder;
		try {
			valueHolder = mapService.getValueHolder(valueName, serializer);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
		return new RepoDistributedValueWrapper<V>(valueHolder);
	}
	
	public IDistributedOperationService.IDistributedSignal getSignal(String signalName) throws TeamRepositoryException {
		com.ibm.team.jfs.app.distributed.IDistributedSignal signal;
		try {
			signal = mapService.getSignal(signalName);
		} catch (DistributedOperationException e) {
			throw new TeamRepositoryException(e);
		}
		return new RepoDistributedSignalWrapper(signal);
	}
 
	public boolean isInCluster() {
		return isInCluster;
	}
	
	/**
	 * Whether the in-memory map should store its values serialized to a byte[];
	 * subclasses may override.
	 */
	protected boolean useSerializedInMemoryMap() {
		// Defaults to false when the repository property is absent. It is read on each call, both
		// in activate and when the local service is created.
		return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.useSerializedInMemoryMap", false);
	}

}
