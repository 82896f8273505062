/*
 * Builds a RepoCacheService for tests that runs on an in-memory data service and a counter service
 * that records nothing. Instances come only from the static factories, because the constructor is
 * private. The factory sets an empty configuration first, then binds both services through a map
 * keyed by their interface class names. The result always reports that it is outside a cluster and
 * returns a fixed component id.
 */
package com.ibm.team.repository.internal.tests.distributed;

import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.InMemoryDataService;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.counters.IScenarioCounter;
import com.ibm.team.repository.service.internal.distributed.RepoCacheService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class TestableDistributedOperationService extends RepoCacheService {
    
    /**
     * The supportsSerialize flag goes straight to the InMemoryDataService. Each call builds a new
     * data store, so services made by separate calls share no data.
     */
    public static TestableDistributedOperationService createInMemoryService(boolean supportsSerialize) { 
        InMemoryDataService mds = new InMemoryDataService(supportsSerialize);
        TestableDistributedOperationService service = new TestableDistributedOperationService();
        // An empty map leaves the base service with no configuration entries. This step runs
        // before the services are bound.
        service.updateConfigurationProperties(new HashMap<String,Object>());
        Map<String, Object> services = new HashMap<String, Object>();
        // Keys are fully qualified interface names, such as
        // "com.ibm.team.jfs.app.distributed.IDistributedDataService", which is the form
        // bindRequiredServices receives here.
        services.put(IDistributedDataService.class.getName(), mds);
        services.put(ICounterService.class.getName(), getCounterService());
        service.bindRequiredServices(services);
        return service;
    }

    /**
     * Same as createInMemoryService(false), so the in-memory store is made without serialization
     * support.
     */
    public static TestableDistributedOperationService createInstance() throws IOException {
        return createInMemoryService(false);
    }
    
    
    /**
     * Each call returns a new FakeCounterService, so services built by separate factory calls do
     * not share one counter service.
     */
    private static ICounterService getCounterService() {
        return new FakeCounterService();
    }
    
    /**
     * Private, so callers must use the factories, which bind the required services before
     * returning.
     */
    private TestableDistributedOperationService() { }

    /**
     * Always false, so this service never reports being part of a cluster.
     */
    public boolean isInCluster() {
        return false;
    }

    public String getComponentId() {
        return "com.ibm.team.repository";
    }
    
    /**
     * Every create and lookup method returns null, and every update, reset, delete and write
     * method does nothing. Callers get no counter objects and no counter data from it.
     */
    private static class FakeCounterService implements ICounterService {
        public IRangeCounter createRangeCounter(final String component, final String name,
                final String requestKind) {
            return null;
        }

        public IIntegralRangeCounter createIntegralRangeCounter(final String component,
                final String name, final String requestKind) {
            return null;
        }

        @Override
        public IScalarCounter createScalarCounter(final String component, final String name,
                final String requestKind) {
            return null;
        }

        public ICounter[] getAllCounters() {
            return null;
        }

        public ICounter getCounter(final String group, final String name, final String requestKind) {
            return null;
        }

        public ICounter[] getCountersByGroup(final String group) {
            return null;
        }

        public String[] getGroups() {
            return null;
        }

        public void resetAllCounters() {
        }

        public void resetCounter(final ICounter counter) {
        }

        public void deleteCounter(final ICounter counter) {
        }

        public void updateCounter(final IRangeCounter counter, final double value) {
        }

        public void updateIntegralRangeCounter(final IIntegralRangeCounter counter,
                final long delta) {
        }

        @Override
        public void incrementCounter(final IScalarCounter counter, final long delta) {
        }

        public void decrementCounter(final IScalarCounter counter, final long delta) {
        }
        

        public void writeCounterDataOn(final PrintWriter out) {
        }

        public String[] getScenarios() {
            return null;
        }

        public IScenarioCounter getScenarioCounter(final String group, final String name,
                final String requestKind) {
            return null;
        }

        public IScenarioCounter[] getScenarioCounters() {
            return null;
        }

        public ICounter getCounterByScenario(final String group, final String name,
                final String requestKind, final String scenario) {
            return null;
        }

        public IScenarioCounter[] getScenarioCountersByGroup(final String group) {
            return null;
        }

        public ICounter[] getCountersByGroupAndScenario(final String group, final String scenario) {
            return null;
        }
        
    }
}
