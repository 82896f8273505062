/*
 * Routes change-model update requests to the jobs of an EventManagerJobPool and lets callers wait
 * until those jobs go idle. A request goes to the primary job by default. It goes to the
 * suspended-sources job for mutators under a SuspendedActivitySource or for the suspend-refresh
 * operation, and to a per-repository secondary job when a repository is given. With
 * ComponentSyncModel.DEGRADED_NOMULTIPLEUPDATEJOBS set, getUpdateChangesJob and update send
 * everything to the primary job. The pool is built once in the constructor, and block polls it.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.update.util;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.IUpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.SuspendedActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.EventManagerJobPool;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.UpdateChangesJob;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.EventSource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeoutException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UpdateManager extends EventSource implements IUpdateManager {
    EventManagerJobPool pool;
    
    public UpdateManager(ComponentSyncModel model, IActiveWorkspaceManager manager) {
        this.pool = new EventManagerJobPool(this, model, manager);
    }

    // Passes no repository hint, so the job is either the primary or the suspended-sources job,
    // chosen by type.
    public IUpdateManager requestModelUpdate(final Object type) {
        return getUpdateChangesJob(type).requestModelUpdate(type);
    }

    public IUpdateManager requestUpdate(final IMutate element) {
        UpdateChangesJob job;
        // The degraded flag is not checked here, so a mutator whose parent is a
        // SuspendedActivitySource always goes to the suspended-sources job.
        if(element.getModelMutator().getParent() instanceof SuspendedActivitySource) {
             job = pool.getUpdateSuspendedActivitySourcesJob();
        } else {
            job = pool.getPrimaryJob();            
        }
        return job.requestUpdate(element);
    }

    public IUpdateManager requestUpdate(final Set elements, final Object type) {
        // For the dirty-items refresh every element must be an IModelMutator, or the cast fails.
        // The set is split by parent so each job gets only its own mutators.
        if(type == "MODEL_MUTATOR_REFRESH_DIRTY_ITEMS") { //$NON-NLS-1$
            Set<IModelMutator> suspended = new HashSet<IModelMutator>();
            Set<IModelMutator> other = new HashSet<IModelMutator>();
            for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
                IModelMutator element = (IModelMutator) iterator.next();
                if(element.getParent() instanceof SuspendedActivitySource) {
                    suspended.add(element);
                } else {
                    other.add(element);
                }
            }
            // An empty half is not sent, so a set holding only suspended mutators reaches only the
            // suspended-sources job.
            if(suspended.size() != 0) {
                pool.getUpdateSuspendedActivitySourcesJob().requestUpdate(suspended, type);
            }
            if(other.size() != 0) {
                pool.getPrimaryJob().requestUpdate(other, type);
            }
            // Returns this manager, not a job's result, because up to two jobs were asked.
            return this;
        }
        return getUpdateChangesJob(type).requestUpdate(elements, type);
    }
    
    public void dispose() {
    }
    
    // The order of checks sets priority: the degraded flag beats a repository hint, and a hint
    // beats the suspend operation.
    private UpdateChangesJob getUpdateChangesJob(Object operation, ITeamRepository repoHint) {
        if(ComponentSyncModel.DEGRADED_NOMULTIPLEUPDATEJOBS) {
            return pool.getPrimaryJob();
        }            
        if(repoHint != null) {
            return pool.getSecondaryJob(repoHint);
        }
        if(operation == "CONTEXT_REFRESH_SUSPEND_OPERATION") { //$NON-NLS-1$
            return pool.getUpdateSuspendedActivitySourcesJob();
        }
        return pool.getPrimaryJob();            
    }

    private UpdateChangesJob getUpdateChangesJob(Object operation) {
        return getUpdateChangesJob(operation, null);
    }

    public void update(Object operation, Collection wrappers, ITeamRepository repoHint) {
        // The event is queued before any routing, so it is sent even for operations that dispatch
        // nothing.
        queueEvent(new UpdateEvent(this, "Update Status Queued", operation, wrappers)); //$NON-NLS-1$
        if(ComponentSyncModel.DEGRADED_NOMULTIPLEUPDATEJOBS) {
            // In degraded mode any operation becomes an OSLC link-target refresh on the primary
            // job, carrying repoHint and a new HashSet of the wrappers.
            pool.getPrimaryJob().requestSecondaryUpdate("REFRESH_OSLC_LINK_TARGETS_BY_REPO_OPERATION", repoHint, new HashSet<Object>(wrappers)); //$NON-NLS-1$
            return;
        }
        // Otherwise only this operation is dispatched, to repoHint's secondary job; any other
        // operation ends after the event.
        if(operation == "REFRESH_OSLC_LINK_TARGETS_BY_REPO_OPERATION") { //$NON-NLS-1$
            pool.getSecondaryJob(repoHint).requestSecondaryUpdate("REFRESH_OSLC_LINK_TARGETS_BY_REPO_OPERATION", repoHint, new HashSet<Object>(wrappers)); //$NON-NLS-1$
            return;            
        }
    }
    
    // Polls once per second, and timeoutSeconds counts sleeps; -1 waits without limit. With 3, the
    // pool is checked three times and the third sleep ends in a TimeoutException. With 0 it still
    // checks and sleeps once before timing out.
    public void block(int timeoutSeconds) throws TimeoutException {
        EventManagerJobPool jobPool = getJobPool();
        int total = 0;
        try {
            while(true) {
                if(!jobPool.isBusy()) {
                    return;
                }
                Thread.sleep(1000);
                total++;
                if(timeoutSeconds != -1 && total >= timeoutSeconds) {
                    throw new TimeoutException();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait. It is logged and block returns normally, with no
            // TimeoutException.
            FileSystemResourcesPlugin.log(e);
        }

    }
    
    public EventManagerJobPool getJobPool() {
        return pool;
    }
}
