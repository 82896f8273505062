/*
 * Wraps a distributed operation service so that each map, signal and value holder it hands out has
 * its name prefixed with the UUID of the repository root item. The three-argument
 * createWrappedService returns the service unchanged. The four-argument form wraps the service
 * only when the item service appears among the dependent service's prerequisites. The inner
 * decorator rewrites names and forwards every call to the wrapped service. The node id and cluster
 * queries are passed through without change.
 */
package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.IService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.repository.service.internal.IServiceProviderWrapperFactory2;

import java.util.Map;

public class RepoCacheServiceWrapperFactory implements IServiceProviderWrapperFactory<IDistributedOperationService>,
IServiceProviderWrapperFactory2<IDistributedOperationService>{

    /**
     * This path never applies a prefix, so callers reaching the service through it share
     * unprefixed names.
     */
    public IDistributedOperationService createWrappedService(
            IDistributedOperationService service,
            Map prerequisiteServices,
            String dependentComponentId) {
        return service;
    }

    public IDistributedOperationService createWrappedService(
            IDistributedOperationService service,
            Map<String, Object> prerequisiteServices,
            IService dependentService,
            Map<String, Object> dependentServicePrerequisites) {

        // The lookup key is the item service interface's class name. When the dependent service
        // does not list that service as a prerequisite, get yields null and the plain service is
        // returned.
        IRepositoryItemService itemService = (IRepositoryItemService) dependentServicePrerequisites.get(IRepositoryItemService.class.getName());
        if (itemService != null) {
            try {
                // The prefix is read once, when the wrapper is built, and stays fixed for the
                // wrapper's lifetime.
                return new PrefixedDistributedOperationService(service, itemService.getRepositoryRoot().getItemId().getUuidValue());
            } catch (TeamRepositoryException e) {
                // The checked exception is rethrown unchecked because this method declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
        } else
            return service;

    }


    /**
     * Decorator holding the delegate and its prefix. Each name-taking accessor passes the name
     * through getPrefixedName before delegating, and leaves the serializers and the distributed
     * flag untouched.
     */
    class PrefixedDistributedOperationService implements IDistributedOperationService {

        private final IDistributedOperationService orig;
        private final String prefix;

        public PrefixedDistributedOperationService(IDistributedOperationService orig, String prefix) {
            this.orig = orig;
            this.prefix = prefix;
        }

        public <K, V> IDistributedMap<K, V> getMap(String name, Serializer<K, String> keySerializer,
                Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException {
            return orig.getMap(getPrefixedName(name), keySerializer, valueSerializer);
        }

        public <K, V> IDistributedMap<K, V> getMapWithOverride(boolean distributed, String name, Serializer<K, String> keySerializer,
                Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException {
            return orig.getMapWithOverride(distributed, getPrefixedName(name), keySerializer, valueSerializer);
        }

        public IDistributedSignal getSignal(String name) throws TeamRepositoryException {
            return orig.getSignal(getPrefixedName(name));
        }

        public <V> IDistributedMap<String, V> getStringKeyedMap(String name, Serializer<V, byte[]> serializer)
                throws TeamRepositoryException {
            return orig.getStringKeyedMap(getPrefixedName(name), serializer);
        }

        public <V> IDistributedValue<V> getValueHolder(String name, Serializer<V, byte[]> serializer)
                throws TeamRepositoryException {
            return orig.getValueHolder(getPrefixedName(name), serializer);
        }

        /**
         * Joins prefix and name with a dot; for example, prefix "abc" and name "locks" give
         * "abc.locks". Because String.valueOf takes an Object here, a null prefix becomes
         * "null.locks" and does not throw.
         */
        private String getPrefixedName(String name) {
            return new StringBuilder(String.valueOf(prefix)).append('.').append(name).toString();
        }

        /**
         * The node id names the node rather than a shared resource, so it is not prefixed.
         */
        public String humanReadableNodeId() {
            return orig.humanReadableNodeId();
        }

        /**
         * Reports whether the wrapped service runs in a cluster.
         */
        public boolean isInCluster() {
            return orig.isInCluster();
        }

    }
}
