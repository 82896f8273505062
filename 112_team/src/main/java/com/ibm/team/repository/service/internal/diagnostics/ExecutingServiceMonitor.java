/*
 * Records, for each thread, the outermost service call it is running, so other code can list what
 * is executing right now. preInvoke runs before a service method: only when the thread has no root
 * recorded and the method lacks IgnoreAsRootService does it build RootServiceData, with the user
 * id, start time, thread and any scenario. It stores that data in a thread-local and in a static
 * map keyed by thread id. Only the root call gets non-null state back, so postInvoke clears both
 * only when that root call returns. getCurrentlyExecutionServices reads the static map from any
 * thread.
 */
package com.ibm.team.repository.service.internal.diagnostics;

import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext.Scenario;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.monitoring.AbstractServiceExecutionMonitor;
import com.ibm.team.repository.service.internal.monitoring.IgnoreAsRootService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Tracks the root service currently executing on each thread.
 */
public class ExecutingServiceMonitor extends AbstractServiceExecutionMonitor<RootServiceData>{

    /**
     * The thread-local belongs to this instance, while the map is static and so is shared by every
     * instance and by the static reader.
     */
    private ThreadLocal<RootServiceData> rootService = new ThreadLocal<RootServiceData>();
    private static ConcurrentMap<Long, RootServiceData> activeRootServices = new ConcurrentHashMap<Long, RootServiceData>();
    
    @Override
    public RootServiceData preInvoke(Object service, Method method,
            Object[] arguments) {
        
        // A non-null value means a root call is already running on this thread, so nested calls
        // return null and are not tracked.
        if (rootService.get() == null) {
            if (method.getAnnotation(IgnoreAsRootService.class) != null) {
                // An ignored method that arrives first records nothing, so the next service call
                // on this thread can still become the root.
                return null;
            }

            String userId = TeamServiceContext.getCurrent().getUserid();
            RootServiceData data = new RootServiceData(service, method, System.currentTimeMillis(), userId, Thread.currentThread()); 
            Scenario scenario = TeamServiceContext.getCurrent().getScenario();
            if (scenario != null) {
                data.setScenario(scenario.getId(), scenario.getName());
            }
            rootService.set(data);
            long threadId = Thread.currentThread().getId();
            activeRootServices.put(threadId, data);
            return data;
        }
        return null;
    }
    
    @Override
    public void postInvoke(RootServiceData state, Object service, Method method, Object[] arguments, Throwable error) {
        // The state is non-null only for the call that became root, so nested calls returning do
        // not clear the record.
        if (state != null) {
            this.rootService.set(null);
            long threadId = Thread.currentThread().getId();
            activeRootServices.remove(threadId);
        }
    }

    /**
     * Takes a snapshot of the map into an array and skips null values; entries added or removed
     * while the map is being read may or may not appear.
     */
    public static RootServiceData[] getCurrentlyExecutionServices() {
        Set<Long> seenThreads = new HashSet<Long>();
        Set<Map.Entry<Long, RootServiceData>> entries = activeRootServices.entrySet();
        Collection<RootServiceData> values = new ArrayList<RootServiceData>(entries.size());
        for (Map.Entry<Long, RootServiceData> entry: entries) {
            if (seenThreads.add(entry.getKey())) {
                // don't add duplicate values
                RootServiceData value = entry.getValue();
                if (value != null) {
                    values.add(value);
                }
            }
        }
        RootServiceData[] result = new RootServiceData[values.size()];
        values.toArray(result);
        return result;
    }
}
